/*
 * Coordinates device binding and the device network-setup work. startBind asks BindHelper for the
 * device's bind state and hands each answer to an abstract bind or unbind hook that subclasses
 * implement. The begin methods each exit the current work, record a mode number, and build and
 * start a new WorkTask. The pause, continue and exit methods forward to whichever work is current.
 * Only one work object is held at a time.
 */
package com.nordaren.core.sys;

import android.content.Context;
import android.util.Log;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLinkType;
import com.nordaren.core.sysInterface.IXmBinderManager;

public abstract class BinderManager extends BaseManager implements WorkController, IXmBinderManager {

    private int mode = 0;

    private WorkTask work;

    /**
     * Shared with each work object the begin methods build, so setup and bind-state queries go
     * through the same helper.
     */
    BindHelper binder;

    public BinderManager(BindHelper binder) {
        this.binder = binder;
    }

    /**
     * The same xmid is passed as both user name and device uuid to the bind hooks.
     */
    @Override
    public void startBind(final String xmid) {
        binder.getBindState(xmid, new BindHelper.BindListener() {
            @Override
            public void onBindBySelf() {
                logger.log("@startBind　onBindBySelf  uuid：{}-----", xmid);
                bindBySelf(xmid, xmid);
            }

            @Override
            public void onBindByOther() {
                Log.d("XmBaseBinderM", "Bind:startBind:xmGetBindSate:onBindByOther: ");
                bindByOther(xmid, xmid);
                logger.log("@startBind　onBindByOther  uuid：{}-----", xmid);

                // Bound-by-other and unbound answers are also recorded with LoginTracker;
                // bound-by-self is only logged.
                LoginTracker.updateAction(ActionType.AddDev,new LogParam("otherbind",xmid));
            }

            @Override
            public void onUnBind() {
                logger.log("@onUnBind  uuid：{}-----", xmid);
                Log.d("XmBaseBinderM", "Bind:startBind:xmGetBindSate:onUnBind: ");
                unBind(xmid, xmid);

                LoginTracker.updateAction(ActionType.AddDev,new LogParam("canbind",xmid));
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                // An error only logs the code; no bind hook runs, and the caller gets no callback
                // from here.
                logger.log("@startBind　xmGetBindState errcode:{} uuid：{}-----", errInfo.errCode, xmid);
            }
        });
    }

    protected abstract boolean bindBySelf(final String userName, final String deviceUuid);

    protected abstract boolean bindByOther(final String userName, final String deviceUuid);

    @Override
    public void beginApWork(final Context context, final String ssid, final String password) {
        // The previous work, if any, is exited before the new work replaces it.
        exitAllWork();
        mode = 1;
        // ApWork is built with none of this method's arguments, unlike the other work types.
        work = new ApWork();
        work.start();
    }

    @Override
    public void beginBoYunWork(final Context context, final String ssid, final String password) {
        exitAllWork();
        mode = 4;
        work = new BoYunWork(ssid, password, this, context, binder, system,logger);
        work.start();
    }

    @Override
    public void beginJustConfigWifi(final Context context, final String ssid, final String password) {
        exitAllWork();
        mode = 5;
        // Uses the same work class as beginWork with the mixed link type. The just-configure-WiFi
        // flag is set before start so that the work sees it from the beginning.
        work = new ConfigWifiWork(ssid, password, XmLinkType.MixLink, this, context, binder, system, logger);
        ((ConfigWifiWork)work).setJustConfigWifi(true);
        work.start();
    }

    @Override
    public void beginLanWork(final Context context, final String ssid, final String password) {
        exitAllWork();
        mode = 3;
        work = new LanWork(ssid, password, this, context, binder, system,logger);
        work.start();
    }

    @Override
    public void beginWork(final Context context, final String ssid, final String password) {
        // Defaults to the mixed link type.
        beginWork(context, ssid, password, XmLinkType.MixLink);
    }

    @Override
    public void beginWork(final Context context, final String ssid, final String password, final XmLinkType xmLinkType)
    {
        exitAllWork();
        mode = 2;
        work = new ConfigWifiWork(ssid, password, xmLinkType, this, context, binder, system, logger);
        work.start();
    }

    @Override
    public void continueWork() {
        // Does nothing when no work has been started.
        if (work != null) work.resume();
    }

    protected abstract boolean unBind(String uuid, final String operator);

    @Override
    public void exitAllWork() {
        // Stops sending before searching. The work reference is kept, so continueWork and
        // pauseWork still reach the same object afterwards.
        if (work != null) {
            work.exitSend();
            work.exitSearch();
        }
    }

    @Override
    public void exitSearchWork() {
        if (work != null) {
            work.exitSearch();
        }

    }

    @Override
    public void exitSendWork() {
        if (work != null) {
            work.exitSend();
        }
    }

    @Override
    public void pauseWork() {
        if (work != null) {
            work.pause();
        }

    }

}

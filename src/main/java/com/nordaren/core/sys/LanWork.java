/*
 * Registers a listener on the shared LAN search of IXmSystem's extra binder manager, and forwards
 * each accepted, not yet handled uuid to the controller's startBind. The searching and
 * searchExited flags and the handled set share the handled lock, so begin and end each run once
 * per pause-resume cycle even if called twice. BinderManager is stored as the WorkController, so
 * it must implement that interface.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmSystem;

import java.util.HashSet;
import java.util.Set;

/**
 * Wired adding: searches the LAN for the camera with the given uuid (passed as ssid; psw carries
 * its IP) and hands it to the controller for binding, once per search run.
 */
public class LanWork implements WorkTask {

    protected final String ssid;
    protected final String psw;
    protected final WorkController controller;
    protected final Context context;
    protected final BindHelper binder;
    protected final IXmSystem system;
    protected final LogCallback logger;

    private final Set<String> handled = new HashSet<>();
    private boolean searching = false;
    private boolean searchExited = false;

    private final IXmOnLanSearchDevListener searchListener = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(XmDevice device) {
            String uuid = device.getmUuid();
            synchronized (handled) {
                // Results are dropped in this order: those arriving after endSearch, null uuids,
                // devices accept rejects, and repeats. Because null is checked before accept,
                // accept can call getmUuid directly. For example, uuid A reported twice in one run
                // is bound once, since the second add returns false.
                if (!searching || uuid == null || !accept(device) || !handled.add(uuid)) {
                    return;
                }
            }
            logger.log("@work found uuid:" + uuid);
            // Called outside the lock, so a slow bind does not hold up other results.
            controller.startBind(uuid);
        }
    };

    public LanWork(String ssid, String psw, BinderManager controller, Context context, BindHelper binder, IXmSystem system, LogCallback logger) {
        this.ssid = ssid;
        this.psw = psw;
        this.controller = controller;
        this.context = context;
        this.binder = binder;
        this.system = system;
        this.logger = logger;
    }

    protected boolean accept(XmDevice device) {
        return device.getmUuid().equals(ssid);
    }

    @Override
    public void start() {
        beginSearch();
    }

    @Override
    public void resume() {
        beginSearch();
    }

    @Override
    public void pause() {
        endSearch();
    }

    @Override
    public void exitSend() {
    }

    @Override
    public void exitSearch() {
        searchExited = true;
        endSearch();
    }

    private void beginSearch() {
        IXmExtraBinderManager lan = system.xmGetExtraBinderManager();
        synchronized (handled) {
            if (searchExited || searching) {
                return;
            }
            searching = true;
            // Cleared at each begin, so after pause and resume a camera found earlier goes to
            // startBind again.
            handled.clear();
        }
        // Added before the search starts so the first results reach it.
        lan.xmAddLanSearchListener(searchListener);
        lan.xmBeginSearchDevInLan(context, null);
    }

    private void endSearch() {
        synchronized (handled) {
            if (!searching) {
                return;
            }
            searching = false;
        }
        IXmExtraBinderManager lan = system.xmGetExtraBinderManager();
        lan.xmRemoveLanSearchListener(searchListener);
        lan.xmEndSearchDev(null);
    }
}

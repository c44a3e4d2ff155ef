/*
 * Keeps one dispatcher listener that the native LAN search reports to, and fans each result out to
 * every registered listener, so several works can share one search. Begin and end call the native
 * start and stop and report the outcome through an optional OnXmSimpleListener, using the system's
 * error info on failure. Both also return the native result.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LAN search: one native search whose results go to every registered listener.
 */
public class ExtraBinderManager extends BaseManager implements IXmExtraBinderManager {

    private final CopyOnWriteArrayList<IXmOnLanSearchDevListener> lanSearchListeners = new CopyOnWriteArrayList<>();

    private final IXmOnLanSearchDevListener dispatcher = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(XmDevice device) {
            // The copy-on-write list iterates over a snapshot, so a listener may remove itself
            // during a callback without a ConcurrentModificationException.
            for (IXmOnLanSearchDevListener l : lanSearchListeners) {
                l.onSearchedLanDev(device);
            }
        }
    };

    public ExtraBinderManager() {
    }

    @Override
    public void xmAddLanSearchListener(IXmOnLanSearchDevListener listener) {
        if (listener != null) {
            // Nulls are ignored and addIfAbsent skips duplicates, so a listener added twice still
            // gets each device only once.
            lanSearchListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void xmRemoveLanSearchListener(IXmOnLanSearchDevListener listener) {
        lanSearchListeners.remove(listener);
    }

    @Override
    public boolean xmBeginSearchDevInLan(Context context, OnXmSimpleListener listener) {
        boolean res = sysApi.native_lanSearchStart(dispatcher);
        logger.log("@xmBeginSearchDevInLan res:" + res);
        // LanWork passes null here, so for it the outcome is only logged.
        if (listener != null) {
            if (res) {
                listener.onSuc();
            } else {
                listener.onErr(system.xmGetErrInfo());
            }
        }
        return res;
    }

    @Override
    public boolean xmEndSearchDev(OnXmSimpleListener listener) {
        boolean res = sysApi.native_lanSearchStop();
        if (listener != null) {
            if (res) {
                listener.onSuc();
            } else {
                listener.onErr(system.xmGetErrInfo());
            }
        }
        return res;
    }

    @Override
    public boolean xmIsLanSearching() {
        return sysApi.native_lanIsSearching();
    }
}

/*
 * Sticky service that re-establishes the manager-server connection. A start request or a
 * disconnect notice calls signin. signin returns early when the service has stopped, an attempt is
 * pending or the connection is already up. A rejected or failed attempt schedules another try five
 * seconds later. Every signin call and every signingIn change goes through a main-looper handler,
 * so they all happen on one thread.
 */
package com.pelrelio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.pelrelio.myutil.log.AppLog;

/** Keeps the manager-server connection up: connects again while it is not connected. */
public class XmMgrServerConnectService extends Service {
    private static final long RETRY_DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IXmSystem xmSystem;
    /**
     * Cleared in onDestroy so that a retry already queued by a callback cannot start a new
     * attempt.
     */
    private boolean running;
    /**
     * True from the start of an attempt until its listener reports back, so duplicate triggers are
     * dropped meanwhile.
     */
    private boolean signingIn;

    private final Runnable signinTask = new Runnable() {
        @Override
        public void run() {
            signin();
        }
    };

    private final OnXmMgrConnectStateChangeListener connectListener = new OnXmMgrConnectStateChangeListener() {
        @Override
        public void onChange(boolean connected) {
            AppLog.log("mgr connect state:{}", connected);
            if (!connected) {
                // Posted rather than called directly, so signin runs on the main looper whatever
                // thread reports the change.
                handler.post(signinTask);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        xmSystem = DeviceManager.getInstance();
        running = true;
        xmSystem.registerOnMgrConnectChangeListener(connectListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        signin();
        // Sticky: the system recreates the service after killing it, and onStartCommand then calls
        // signin again.
        return START_STICKY;
    }

    private void signin() {
        if (!running || signingIn || xmSystem.isXmMgrConnected()) {
            return;
        }
        signingIn = true;
        boolean started = xmSystem.xmSetMgrConnect(new XmMgrBaseConnect(), new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signingIn = false;
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo info) {
                AppLog.log("xmSetMgrConnect err:{}", info);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signingIn = false;
                        handler.postDelayed(signinTask, RETRY_DELAY_MS);
                    }
                });
            }
        });
        // A false return means the attempt did not start, so the guard is reset here and a retry
        // is scheduled directly; a failure at 0 s retries at 5 s.
        if (!started) {
            signingIn = false;
            handler.postDelayed(signinTask, RETRY_DELAY_MS);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops any queued retry; running being false covers retries posted after this point.
        handler.removeCallbacks(signinTask);
        xmSystem.unregisterOnMgrConnectChangeListener(connectListener);
        super.onDestroy();
    }
}

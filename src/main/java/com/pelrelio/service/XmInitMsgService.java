/*
 * Started service that initialises the SDK once and then stops itself. If the SDK is already
 * initialised, it only sets the static flag. Otherwise it reads the saved country and developer
 * server code from private preferences and starts one of two init calls. The listener clears the
 * running guard, sets the flag on success and stops the service in both outcomes.
 */
package com.pelrelio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.pelrelio.myutil.log.AppLog;

/**
 * Initialises the SDK with the saved country, or with the developer server code when one is set.
 * A country the SDK cannot resolve sends the country-choice broadcast.
 */
public class XmInitMsgService extends Service {
    public static final String ACTION_CHOOSE_COUNTRY = "GOTO_CHOISE_COUNTRY_ACTION";
    private static final int ERR_PARSE_LOGIN_IP = 30001;

    public static boolean loginFlag = false;
    public static boolean initialized = false;

    /**
     * Stops a second start request from launching another init while one is still pending.
     */
    private boolean initRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IXmSystem xmSystem = DeviceManager.getInstance();
        if (xmSystem.isInited()) {
            initialized = true;
            stopSelf();
        } else if (!initRunning) {
            initRunning = true;
            SharedPreferences sp = getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
            String country = sp.getString("keyCountryPolitical", "");
            String serverCodeDev = sp.getString("keyServerCodeDev", "");
            AppLog.log("xmInit country:{} serverCodeDev:{}", country, serverCodeDev);
            OnXmSimpleListener listener = new OnXmSimpleListener() {
                @Override
                public void onSuc() {
                    AppLog.log("xmInit suc");
                    initialized = true;
                    initRunning = false;
                    stopSelf();
                }

                @Override
                public void onErr(XmErrInfo info) {
                    AppLog.log("xmInit err:{}", info);
                    initRunning = false;
                    // Only this error code sends the country-choice broadcast; any other error
                    // just stops the service.
                    if (info != null && info.errCode == ERR_PARSE_LOGIN_IP) {
                        sendBroadcast(new Intent(ACTION_CHOOSE_COUNTRY));
                    }
                    stopSelf();
                }
            };
            // An empty or missing developer code selects the plain init. The country is passed
            // either way, as an empty string if none was saved.
            if (TextUtils.isEmpty(serverCodeDev)) {
                xmSystem.xmInit(getApplicationContext(), country, listener);
            } else {
                xmSystem.xmInitWithServerCodeAndCountryCode(getApplicationContext(), serverCodeDev, country, listener);
            }
        }
        // Not sticky: a killed process does not bring the service back, so init runs again only on
        // a new start request.
        return START_NOT_STICKY;
    }
}

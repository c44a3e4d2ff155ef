// Stand-in for Tencent XG push (XGPushManager): no push server here; registration answers through its callback.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class XGPushManager {
    public static final int ERR_NO_ACCOUNT = 10004;

    private static XGPushNotifactionCallback notifactionCallback;
    private static String token;
    private static String account;

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    /** Binds the device token to an account ("*" unbinds); the answer arrives on the main looper. */
    public static void registerPush(Context context, final String pushAccount, final XGIOperateCallback callback) {
        // The context is ignored and no network request is made; the callback always answers from
        // the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(pushAccount)) {
                    callback.onFail(null, ERR_NO_ACCOUNT, "empty account");
                    return;
                }
                synchronized (XGPushManager.class) {
                    if (token == null) {
                        // This stub makes the token locally as a random UUID, unlike XG, whose
                        // device token comes from its push server.
                        token = UUID.randomUUID().toString().replace("-", "");
                    }
                    account = "*".equals(pushAccount) ? null : pushAccount;
                }
                callback.onSuccess(token, 0);
            }
        });
    }

    /** The push server sends a notification to this device: it reaches the app's callback only while an account is bound. */
    public static boolean push(XGNotifaction notifaction) {
        XGPushNotifactionCallback callback;
        synchronized (XGPushManager.class) {
            if (account == null || notifactionCallback == null) {
                return false;
            }
            callback = notifactionCallback;
        }
        callback.handleNotify(notifaction);
        return true;
    }
}

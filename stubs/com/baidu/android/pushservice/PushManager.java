// Stand-in for Baidu push (PushManager): no push server here; it keeps whether push work runs and with which key.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    private static boolean working;
    private static String apiKey;

    /**
     * Only records key and flag; no push service is bound.
     */
    public static synchronized void startWork(Context context, int loginType, String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        apiKey = key;
        working = true;
    }

    public static synchronized void stopWork(Context context) {
        working = false;
    }
}

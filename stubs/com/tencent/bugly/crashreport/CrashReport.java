// Stand-in for Tencent Bugly (CrashReport), a remote crash-report service: it keeps the app id and user id.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static String appId;
    private static String userId;

    /**
     * This stub only stores the id and ignores the context and debug flag, unlike Bugly, which
     * starts crash capture and reporting.
     */
    public static synchronized void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }
}

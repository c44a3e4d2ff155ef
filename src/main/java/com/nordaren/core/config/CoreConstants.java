/*
 * Holds process-wide app settings in static fields that load fills from the application's label
 * and manifest meta-data. Call load before reading appName, appTypeId or appTypePrefix, or before
 * calling hasValidMetaData; until then they hold 0 and null.
 */
package com.nordaren.core.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class CoreConstants {
    private static final String XM_OS_TYPE_ID_KEY = "XM_OS_TYPE_ID_KEY";
    private static final String XM_OS_TYPE_PREFIX_KEY = "XM_OS_TYPE_PREFIX_KEY";

    public static Context appContext;
    public static String appName;
    public static int appTypeId;
    public static String appTypePrefix;

    /**
     * Reads the app type id and prefix from the application's manifest meta-data.
     */
    public static void load(Context context) {
        appContext = context;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = String.valueOf(info.loadLabel(pm));
            Bundle meta = info.metaData;
            // With no meta-data bundle at all, both type fields keep their earlier values.
            if (meta != null) {
                Object typeId = meta.get(XM_OS_TYPE_ID_KEY);
                // A missing key gives 0. A value that is not an integer throws
                // NumberFormatException, which the catch below absorbs, so appTypePrefix is then
                // left unread and unchanged.
                appTypeId = typeId == null ? 0 : Integer.parseInt(typeId.toString());
                Object prefix = meta.get(XM_OS_TYPE_PREFIX_KEY);
                appTypePrefix = prefix == null ? null : prefix.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasValidMetaData(Context context) {
        // Reads only the fields that load set; the context argument is not consulted. An id of 0
        // or less, or a null or empty prefix, fails the check.
        return appTypeId > 0 && !TextUtils.isEmpty(appTypePrefix);
    }
}

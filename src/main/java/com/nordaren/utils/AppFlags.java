/*
 * Static helpers for app and device facts: fixed feature flags, process and foreground checks
 * through ActivityManager, manifest metadata and package version lookups, device identifiers,
 * version-string comparison, and launching market or settings screens. Most lookups catch failures
 * and return a neutral value such as "", 0 or false instead of throwing, so callers cannot tell a
 * missing value from a failed query. The version checks build on compareVersions and, for the
 * installed version, on getVersionName.
 */
package com.nordaren.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class AppFlags {

    /**
     * Constant false, as are isSoftDecodeForced and isStorageDenied; none of them consults any
     * setting or device state.
     */
    public static boolean useSystemToast() {
        return false;
    }

    public static boolean isSoftDecodeForced() {
        return false;
    }

    public static boolean isStorageDenied() {
        return false;
    }

    /**
     * True when the current process is the one named pkg, or when the process list is not known.
     */
    public static boolean isInMainProcess(Context context, String pkg) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    // The first entry with our pid decides, and its name must equal pkg exactly,
                    // so a process named "com.app:push" checked against pkg "com.app" gives false.
                    return pkg.equals(info.processName);
                }
            }
        }
        // Also reached when the list has no entry for our pid, so an unknown process counts as the
        // main one.
        return true;
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Matches by process name, so only the process named exactly like the package is
                // checked and the app's other processes are ignored.
                if (info.processName.equals(context.getPackageName())) {
                    // Any importance other than foreground, including visible, counts as
                    // background.
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // With no process list or no matching entry, the app is treated as being in the
        // foreground.
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isTopActivity(Context context, Class<?> cls) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested, and only its top activity is compared.
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        // Needs an exact fully-qualified class name match, so a subclass of cls does not count.
        return top != null && cls.getName().equals(top.getClassName());
    }

    public static String getSuffix(Context context) {
        return "";
    }

    public static String getMetaString(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            // Non-string metadata values are turned into text, so an integer 5 in the manifest
            // gives "5".
            if (meta != null && meta.get(key) != null) {
                return String.valueOf(meta.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing key and a failed lookup both end here with "".
        return "";
    }

    public static String getChannel(Context context) {
        return getMetaString(context, "CHANNEL");
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getBuildCode(Context context) {
        PackageInfo pi = packageInfo(context);
        // 0 when the package info cannot be read.
        return pi == null ? 0 : pi.versionCode;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Gives "" on a missing telephony service, a null id, or any thrown exception, such as
            // a SecurityException when the phone permission is not granted.
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getArch() {
        // "" when the os.arch property is not set.
        return System.getProperty("os.arch", "");
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Compares dot-separated numeric versions part by part; a leading "v" and non-digits are
     * ignored, and a missing part counts as 0.
     */
    static int compareVersions(String a, String b) {
        // Everything except digits and dots is stripped before splitting, so "v1.10.2" becomes [1,
        // 10, 2]; digits after a suffix join their part, so "1.2-rc3" becomes [1, 23].
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        // Runs to the longer length and pads the shorter side with 0, so "1.0" equals "1", and
        // "v1.10.2" beats "1.9" at the second part, returning 1.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Empty parts, as from "1..2" or an all-letter string, count as 0; a part too large
            // for int throws NumberFormatException out of this method.
            int x = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean isNewerThanCurrent(Context context, String version) {
        // A null version is never newer; when the installed versionName is unknown the comparison
        // is against "", which reads as 0, so any version with a nonzero part is newer.
        return version != null && compareVersions(version, getVersionName(context)) > 0;
    }

    public static boolean isVersionNewer(Context context, String saved, String remote) {
        if (remote == null) {
            return false;
        }
        // No saved version means any non-null remote one is newer; equal versions are not newer.
        return saved == null || compareVersions(remote, saved) > 0;
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // Any failure, normally the package not being found, means not installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openMarketDetail(Context context, String appPkg, String marketPkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            // Limiting the intent to marketPkg makes startActivity throw when that app is missing
            // or cannot handle the link, and that is reported as false.
            intent.setPackage(marketPkg);
            // Required for starting an activity from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // There is no try here, so unlike openMarketDetail a failure to start the settings screen
        // reaches the caller.
        context.startActivity(intent);
    }
}

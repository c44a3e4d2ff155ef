/*
 * Maps the notification's detail extra to a marker and stores it in shared preferences, then
 * either signals the running app or launches it from the background.
 */
package com.pelrelio.xgreceicer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordaren.utils.AppFlags;

/**
 * Tap on a push notification: records what was tapped ("xgpush" for an alarm, "call" for a call)
 * for the main screen, then brings the app up.
 */
public class XgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String detail = intent.getStringExtra("detail");
        // Any detail other than call or alarm leaves push null, so nothing is stored and no alarm
        // broadcast is sent, but a background app is still launched.
        String push = null;
        if ("call".equals(detail)) {
            push = "call";
        } else if ("alarm".equals(detail)) {
            push = "xgpush";
        }
        if (push != null) {
            context.getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", push).commit();
        }
        if (!AppFlags.isAppInBackground(context)) {
            if ("xgpush".equals(push)) {
                context.sendBroadcast(new Intent("com.xm.XmAlarmAction").setPackage(context.getPackageName()));
            }
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK is needed because a receiver's context is not an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}

/*
 * Applies the framework's slide and fade animations to an activity change; call right after
 * startActivity or finish so they apply to that change.
 */
package com.pelrelio.myutil.anim;

import android.app.Activity;

public class ActivityTransition {
    public static void enter(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void exit(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }
}

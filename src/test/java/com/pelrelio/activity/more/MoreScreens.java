package com.pelrelio.activity.more;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What a user does on the "more" pages: clicks, waits for a message or a log line. */
final class MoreScreens {
    private MoreScreens() {
    }

    static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    static void click(final View v) {
        onMain(v::performClick);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            Thread.sleep(20);
        }
    }

    static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        View v = ShadowToast.getLatestToast().getView();
        TextView text = v == null ? null : v.findViewById(android.R.id.text1);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(Activity a, int resId) throws Exception {
        String want = a.getString(resId);
        waitFor(() -> want.equals(toast()));
    }

    /** The last log line under the tag that starts with the prefix, without the prefix; waits for it. */
    static String logged(String tag, String prefix) throws Exception {
        final String[] found = new String[1];
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) found[0] = item.msg.substring(prefix.length());
            }
            return found[0] != null;
        });
        return found[0];
    }
}

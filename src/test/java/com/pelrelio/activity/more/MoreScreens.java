/*
 * Helpers shared by the more-page tests. UI actions run synchronously on the main thread, and log
 * lines are polled from Robolectric's captured log.
 */
package com.pelrelio.activity.more;

import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelrelio.AppSdk;

import org.robolectric.shadows.ShadowLog;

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

    /** The last log line under the tag that starts with the prefix, without the prefix; waits for it. */
    static String logged(String tag, String prefix) throws Exception {
        // The one-element array lets the lambda store a match. It is never cleared, so once a pass
        // finds a line the wait ends. A later matching line in the same pass replaces an earlier
        // one.
        final String[] found = new String[1];
        AppSdk.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) found[0] = item.msg.substring(prefix.length());
            }
            return found[0] != null;
        });
        return found[0];
    }
}

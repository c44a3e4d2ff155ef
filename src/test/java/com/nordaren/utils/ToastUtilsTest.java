/*
 * Checks that ToastUtils.showShort shows a toast whether it is called on the main thread with a
 * string or from a worker thread with a resource id. Each check reads the text from the toast's
 * own view.
 */
package com.nordaren.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void toastShowsFromMainAndFromWorkerThreads() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // runOnMainSync blocks until the call has run on the main thread, so the toast already
        // exists when the assertion reads it.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShort(context, "saved");
            }
        });
        assertEquals("saved", latestToastText());

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // This overload runs off the main thread, so any work it hands to the main thread
                // must finish before the check.
                ToastUtils.showShort(context, android.R.string.ok);
            }
        });
        worker.start();
        worker.join();
        // Runs the messages the worker posted to the main thread before the latest toast is read.
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // The expected text comes from the same resource, so the assertion holds whatever the
        // string's wording.
        assertEquals(context.getString(android.R.string.ok), latestToastText());
    }

    /** The application gives toasts its own layout, whose text view is android.R.id.text1. */
    private static String latestToastText() {
        TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.text1);
        return text.getText().toString();
    }
}

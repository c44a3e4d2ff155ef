/*
 * Sends MediaMonitor capture broadcasts for three temp files with fixed modification times. It
 * checks that the monitor files them into the caller's byDay map under yyyy-MM-dd keys, newest
 * first within a day, with one observer update per capture. Removal by path and by a delete_media
 * broadcast must then drop days that become empty.
 */
package com.pelrelio.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelrelio.model.MediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MediaMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Passed to the monitor and read directly by the assertions, so the monitor has to fill this
     * map, not a copy of it.
     */
    private final HashMap<String, ArrayList<MediaItem>> byDay = new HashMap<>();
    private MediaMonitor monitor;

    /**
     * The modification time is parsed as local time; the day key and the order within a day come
     * from it, not from the file name or the broadcast order.
     */
    private File capture(String name, String when) throws Exception {
        File f = tmp.newFile(name);
        f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(when).getTime());
        return f;
    }

    /**
     * setPackage keeps the broadcast inside this app, and waitForIdleSync lets the main looper
     * deliver it before the assertions run.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
    }

    private void captured(File f) {
        broadcast(new Intent("com.SIGHTLIGHT.new_capture").putExtra("camera_capture_path", f.getPath()));
    }

    @Test
    public void capturesAreGroupedByDayNewestFirst() throws Exception {
        final AtomicInteger changes = new AtomicInteger();
        // The monitor is built on the main thread, where its receivers are registered and called.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                monitor = new MediaMonitor(byDay, app);
                monitor.addObserver(new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        changes.incrementAndGet();
                    }
                });
            }
        });
        File a = capture("a.jpg", "2024-03-01 10:00");
        File b = capture("b.jpg", "2024-03-01 11:00");
        File c = capture("c.mp4", "2024-03-02 09:30");
        // Sent in the order a, c, b, unlike their times, so the check that b (11:00) comes before
        // a (10:00) shows the items are sorted.
        captured(a);
        captured(c);
        captured(b);

        assertEquals(new TreeSet<>(Arrays.asList("2024-03-01", "2024-03-02")), new TreeSet<>(byDay.keySet()));
        ArrayList<MediaItem> first = monitor.getMediaByDay("2024-03-01");
        assertEquals(2, first.size());
        assertEquals(b.getPath(), first.get(0).getPath());
        assertEquals(a.getPath(), first.get(1).getPath());
        // Three captures must give exactly three observer updates.
        assertEquals(3, changes.get());

        monitor.removeMedia(c.getPath());
        // Removing the only item of a day removes the day key, so getMediaByDay returns null.
        assertNull(monitor.getMediaByDay("2024-03-02"));
        // With an empty item list and the day 2024-03-01, the whole day is expected to go, leaving
        // the map empty although a and b were in it.
        broadcast(new Intent("delete_media").putExtra("delete_media_array", new ArrayList<MediaItem>())
                .putExtra("delete_media_day", "2024-03-01"));
        assertEquals(0, byDay.size());
        monitor.onDestroy();
    }
}

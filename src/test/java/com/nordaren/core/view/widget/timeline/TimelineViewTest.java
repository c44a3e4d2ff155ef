/*
 * Drives TimelineView through its listeners: the range it asks for on first layout, playback or
 * no-file reports when the center is scrolled onto or off a recording, and live mode when scrolled
 * past now. setUp wires the four listeners into lists and a counter, reads the current time and
 * lays the view out 1080 pixels wide, which triggers the first range request. Scroll distances use
 * PX_PER_HOUR, so -270 px moves the center one hour back.
 */
package com.nordaren.core.view.widget.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Time;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {
    private static final long HOUR = 3600000L;
    // 1080 px showing 4 hours: 270 px per hour.
    private static final float PX_PER_HOUR = 270f;

    private TimelineView timeline;
    private final List<long[]> ranges = new ArrayList<>();
    private final List<Object[]> playbacks = new ArrayList<>();
    private final List<Long> noFiles = new ArrayList<>();
    private int livePoints;
    private long now;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        timeline = new TimelineView(context, new View(context));
        // Listener times are stored as millis so the assertions compare plain numbers.
        timeline.setRangeListener((begin, end) -> ranges.add(new long[]{begin.toMillis(false), end.toMillis(false)}));
        timeline.setPlaybackListener((range, centerMs) -> playbacks.add(new Object[]{range, centerMs}));
        timeline.setNoFileListener(time -> noFiles.add(time.toMillis(false)));
        timeline.setLiveListener(() -> livePoints++);
        // Read before setBounds, so the first range's end must fall within 2 seconds of it.
        now = timeNow();
        timeline.setBounds(0, 1080, 0, 100);
    }

    // The clock android.text.format.Time reads, which the view uses for now.
    private static long timeNow() {
        Time t = new Time();
        t.setToNow();
        return t.toMillis(false);
    }

    private static Time at(long ms) {
        Time t = new Time();
        t.set(ms);
        return t;
    }

    @Test
    public void firstLayoutAsksForTheLastDay() {
        assertEquals(1, ranges.size());
        long[] range = ranges.get(0);
        assertEquals(24 * HOUR, range[1] - range[0]);
        // One request covering 24 hours and ending about now.
        assertTrue(Math.abs(range[1] - now) < 2000);
    }

    @Test
    public void scrollingOntoARecordingEntersPlaybackAndIntoAGapReportsNoFile() {
        long center = timeline.getCenterTime().toMillis(false);
        // A 20 minute recording centred one hour before the current center.
        TimeRange recording = new TimeRange(at(center - HOUR - 10 * 60000L), at(center - HOUR + 10 * 60000L));
        // The time rects get a copy while the sign rects get the recording itself, and playback
        // must report the latter, as assertSame checks.
        timeline.setTimeRects(Collections.singletonList(new TimeRange(recording.beginTime, recording.endTime)));
        timeline.appendSignRects(Collections.singletonList(recording));

        // -270 px puts the center at about center - 1 h, inside the recording, so notifying
        // reports playback there.
        timeline.stopRestoreAndScroll(-PX_PER_HOUR);
        timeline.notifyCenterPlayback();
        assertEquals(1, playbacks.size());
        assertSame(recording, playbacks.get(0)[0]);
        assertTrue(Math.abs((Long) playbacks.get(0)[1] - (center - HOUR)) < 1000);
        assertTrue(noFiles.isEmpty());

        // A second hour back lands at center - 2 h, outside the recording: no new playback, one
        // no-file report, and the last range request equals the recording's bounds.
        timeline.stopRestoreAndScroll(-PX_PER_HOUR);
        timeline.notifyCenterPlayback();
        assertEquals(1, playbacks.size());
        assertEquals(1, noFiles.size());
        assertTrue(Math.abs(noFiles.get(0) - (center - 2 * HOUR)) < 2000);
        long[] last = ranges.get(ranges.size() - 1);
        assertEquals(recording.beginTime.toMillis(false), last[0]);
        assertEquals(recording.endTime.toMillis(false), last[1]);
    }

    @Test
    public void scrollingPastNowEntersLiveAndReturnsToNow() throws Exception {
        // 135 px, which is half an hour past now.
        timeline.stopRestoreAndScroll(PX_PER_HOUR / 2);
        assertTrue(timeline.getCenterTime().toMillis(false) > timeNow());

        timeline.notifyCenterPlayback();
        assertEquals(1, livePoints);
        long deadline = System.currentTimeMillis() + 3000;
        // Polls for up to 3 seconds for the view to bring the center back to now on its own.
        while (timeline.getCenterTime().toMillis(false) > timeNow() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(timeline.getCenterTime().toMillis(false) <= timeNow());
        assertTrue(playbacks.isEmpty());
    }
}

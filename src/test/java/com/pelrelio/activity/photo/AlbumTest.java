/*
 * Takes two pictures and a clip through live view, plus one picture dated three days back. It
 * checks that the main screen's photo tab groups them by day, and that deleting two selected items
 * in that day's album removes those files and their media store rows while the older picture
 * stays. Finally, an album for a day with no files left is opened and put into selection mode with
 * nothing in it.
 */
package com.pelrelio.activity.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.SdkTestSupport;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.PhotoItem;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.myutil.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private Captures captures;

    @After
    public void tearDown() {
        // captures is null if its constructor threw, and then there is no live view to stop.
        if (captures != null) captures.end();
    }

    @Test
    public void capturesAreGroupedByDayAndSelectedOnesAreDeleted() throws Exception {
        MediaStoreRows store = MediaStoreRows.install();
        captures = new Captures();
        List<File> today = captures.pictures("door1", "door2");
        File clip = captures.clip("clip1");
        File older = captures.pictures("door0").get(0);
        // Moves this file three days back, so it falls on a different day than the other three
        // captures.
        assertTrue(older.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        String day = TimeUtils.formatDate(today.get(0).lastModified());

        V2MainActivity main = AppSdk.start(V2MainActivity.class, new Intent());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1));
        SdkTestSupport.waitFor(() -> {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            ListView v = main.findViewById(R.id.lv_photo);
            // Idles the main thread on each poll until the photo list has filled to four entries.
            // The checks below expect today's entry at index 1.
            return v != null && v.getAdapter() != null && v.getAdapter().getCount() == 4;
        });
        ListView days = main.findViewById(R.id.lv_photo);
        assertEquals(day, ((PhotoItem) days.getAdapter().getItem(1)).day);
        // Today has three items: two pictures and the clip.
        assertEquals(3, ((PhotoItem) days.getAdapter().getItem(1)).count);

        V2PhotoActivity album = AppSdk.start(V2PhotoActivity.class, new Intent().putExtra("media_day", day));
        GridView grid = album.findViewById(R.id.gridview_photo);
        assertEquals(3, grid.getAdapter().getCount());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // Enters selection mode, selects grid positions 0 and 2, taps delete and confirms in
            // the dialog, all in one main-thread step.
            album.findViewById(R.id.btn_common_title_next).performClick();
            grid.performItemClick(null, 0, 0);
            grid.performItemClick(null, 2, 2);
            album.findViewById(R.id.tv_photo_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        });
        SdkTestSupport.waitFor(() -> {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            return grid.getAdapter().getCount() == 1;
        });
        int left = 0;
        for (File f : new File[]{today.get(0), today.get(1), clip}) if (f.exists()) left++;
        // Which of today's files survives depends on grid order, so only the count is checked.
        assertEquals(1, left);
        assertTrue(older.exists());
        // Each deleted file drops one media store row by its path, which gives two.
        assertEquals(2, store.deletedPaths.size());
        // The main screen's day entry follows the delete, going from 3 items to 1.
        SdkTestSupport.waitFor(() -> ((PhotoItem) days.getAdapter().getItem(1)).count == 1);
        assertFalse(album.isFinishing());

        // Deletes the remaining files directly, so the album for that day opens with nothing to
        // show.
        for (File f : new File[]{today.get(0), today.get(1), clip}) f.delete();
        V2PhotoActivity emptied = AppSdk.start(V2PhotoActivity.class, new Intent().putExtra("media_day", day));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                emptied.findViewById(R.id.btn_common_title_next).performClick());
        assertEquals(0, ((GridView) emptied.findViewById(R.id.gridview_photo)).getAdapter().getCount());
    }
}

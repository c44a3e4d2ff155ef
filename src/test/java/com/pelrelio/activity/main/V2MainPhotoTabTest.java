/*
 * Checks that the photo tab groups captures and recordings by day, newest day first, with a total
 * count row under each date header. A new-capture broadcast then raises today's count, and
 * clicking a group opens V2PhotoActivity for that day. Files are written straight into the user's
 * capture and record directories with chosen modification times. rows() reads each adapter row as
 * either its date header or its count text.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nordaren.core.sys.DeviceManager;
import com.pelrelio.R;
import com.pelrelio.activity.photo.V2PhotoActivity;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class V2MainPhotoTabTest {
    /**
     * One day in milliseconds; the long literal keeps the product from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private V2MainActivity main;

    @After
    public void tearDown() throws Exception {
        MainScreen.close(main);
    }

    private static File file(String dir, String name, long time) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Three bytes so the file is not empty; its modification time is then set to the
            // moment the test places it at.
            out.write(new byte[]{1, 2, 3});
        }
        f.setLastModified(time);
        return f;
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (View row : MainScreen.rows(main, R.id.lv_photo)) {
            // Header rows carry tv_group_date; all other rows are read by their count text.
            out.add(row.findViewById(R.id.tv_group_date) != null ? MainScreen.text(row, R.id.tv_group_date)
                    : MainScreen.text(row, R.id.tv_photo_count_str));
        }
        return out;
    }

    @Test
    public void capturesAndClipsAreGroupedByDayNewestFirst() throws Exception {
        main = MainScreen.open("C0A80115A001");
        String user = DeviceManager.getInstance().xmGetCurAccount().getmUsername();
        long now = System.currentTimeMillis();
        String today = TimeUtils.formatDate(now), earlier = TimeUtils.formatDate(now - 3 * DAY);
        file(CacheDirUtil.getCaptureDir(user), "old.jpg", now - 3 * DAY);
        file(CacheDirUtil.getCaptureDir(user), "a.jpg", now - 60000);
        file(CacheDirUtil.getRecordDir(user), "b.mp4", now - 30000);
        String pieces = RuntimeEnvironment.getApplication().getString(R.string.pieces);
        String total = RuntimeEnvironment.getApplication().getString(R.string.total);

        MainScreen.tab(main, 1);
        // Expected rows: today's header, a count of 2 (a.jpg and b.mp4), the header for three days
        // ago, then a count of 1 (old.jpg). The total and pieces strings join the number with no
        // spaces.
        MainScreen.waitFor(() -> rows().toString().equals(
                "[" + today + ", " + total + 2 + pieces + ", " + earlier + ", " + total + 1 + pieces + "]"));

        File shot = file(CacheDirUtil.getCaptureDir(user), "c.jpg", now);
        Intent capture = new Intent("com.SIGHTLIGHT.new_capture");
        capture.putExtra("camera_capture_path", shot.getPath());
        main.sendBroadcast(capture);
        // The broadcast names c.jpg, which brings row 1, today's count, to 3.
        MainScreen.waitFor(() -> rows().get(1).equals(total + 3 + pieces));

        MainScreen.onMain(() -> {
            ((ListView) main.findViewById(R.id.lv_photo)).performItemClick(null, 1, 1);
        });
        Intent open = MainScreen.nextStarted(main);
        assertEquals(V2PhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(today, open.getStringExtra("media_day"));
    }
}

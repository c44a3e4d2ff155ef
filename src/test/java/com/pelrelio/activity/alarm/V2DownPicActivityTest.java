package com.pelrelio.activity.alarm;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.AlarmItem2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class V2DownPicActivityTest {
    @After
    public void tearDown() {
        AlarmScreens.logout();
    }

    @Test
    public void aPictureGoneFromTheCardOrNoCardIsReportedAndNothingIsWritten() throws Exception {
        int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        DbXmAlarm wiped = AlarmScreens.raise(cameraId);
        DbXmAlarm noCard = AlarmScreens.raise(cameraId);

        StandIn.get().formatCard(cameraId);
        open(cameraId, wiped);
        AlarmScreens.waitForToast(R.string.file_notexit);
        assertFalse(new File(wiped.getPath()).exists());

        StandIn.get().put(cameraId, "tf", new int[]{0, 0, 0});
        open(cameraId, noCard);
        AlarmScreens.waitForToast(R.string.no_tf_card_was_detected);
        assertFalse(new File(noCard.getPath()).exists());
    }

    private static void open(int cameraId, DbXmAlarm alarm) throws Exception {
        AlarmItem2 item = new AlarmItem2();
        item.setAlarm(alarm);
        Intent intent = AlarmScreens.today(V2DownPicActivity.class, cameraId).putExtra("cur_alarm", item);
        AppSdk.start(V2DownPicActivity.class, intent);
    }
}

/*
 * Each test registers a fresh user, binds the front-door camera to it on the StandIn, logs in and
 * waits until the system can find the device. Writes go through an info manager. Reads come after
 * reMoveInfoManager, so a new manager asks the camera rather than answering from the old one. The
 * tests cover volume, brightness and timezone, the offline error, firmware upgrade, a round trip
 * of several settings, and card formatting.
 */
package com.nordaren.core.sys;

import static com.nordaren.core.sys.SdkTestSupport.encoded;
import static com.nordaren.core.sys.SdkTestSupport.login;
import static com.nordaren.core.sys.SdkTestSupport.newName;
import static com.nordaren.core.sys.SdkTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmWifi;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.model.XmVolume.TipVolumeType;
import com.nordaren.core.model.XmVolume.VolumeValueType;
import com.nordaren.core.sys.SdkTestSupport.Result;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmVolumeSwitchListener;
import com.nordaren.stub.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.text.format.Time;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoManagerTest {
    private IXmSystem sys;
    private int id;

    @Before
    public void setUp() throws Exception {
        sys = SdkTestSupport.setUp();
        String name = newName();
        register(sys, name, "secret1");
        // bindTo returns the camera id that every later call in the test uses.
        id = StandIn.get().bindTo(encoded(name), "C0A80115A001");
        login(sys, name, "secret1");
        // The list answer is not awaited; instead, waitFor polls until xmFindDevice knows the id.
        sys.xmGetDeviceList(new Result<>());
        SdkTestSupport.waitFor(() -> sys.xmFindDevice(id) != null);
    }

    /** Reads the volume state as a fresh manager sees it, straight from the camera. */
    private Object[] volume() throws Exception {
        // Removing the cached manager makes the next xmGetInfoManager build a new one that has to
        // ask the camera.
        sys.reMoveInfoManager(id);
        Object[] got = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        sys.xmGetInfoManager(id).xmGetVolumeState(new OnXmVolumeSwitchListener() {
            @Override
            public void onSuc(HashMap<TipVolumeType, Boolean> switches, HashMap<VolumeValueType, Integer> values) {
                got[0] = switches;
                got[1] = values;
                done.countDown();
            }

            @Override
            public void onErr(XmErrInfo info) {
                // On error, both slots stay null, so a caller that reads them fails.
                done.countDown();
            }
        });
        // Waits at most 10 s for either answer.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void volumeWritesChangeOnlyTheTouchedSwitchOrLevel() throws Exception {
        Result<Void> off = new Result<>();
        sys.xmGetInfoManager(id).xmSetVolumeSwitch(off, TipVolumeType.Welcome, false);
        off.get();
        Result<Void> level = new Result<>();
        sys.xmGetInfoManager(id).xmSetVolumeValue(level, VolumeValueType.TipVolume, 80);
        level.get();

        Object[] v = volume();
        HashMap<TipVolumeType, Boolean> switches = (HashMap<TipVolumeType, Boolean>) v[0];
        HashMap<VolumeValueType, Integer> values = (HashMap<VolumeValueType, Integer>) v[1];
        // Only Welcome was switched off and only TipVolume was set to 80. DingDong staying on and
        // MicVolume staying at 50 show that each write left the other entries alone.
        assertFalse(switches.get(TipVolumeType.Welcome));
        assertTrue(switches.get(TipVolumeType.DingDong));
        assertEquals(80, (int) values.get(VolumeValueType.TipVolume));
        assertEquals(50, (int) values.get(VolumeValueType.MicVolume));
    }

    @Test
    public void brightnessAndTimezoneAreKeptByTheCamera() throws Exception {
        IXmInfoManager info = sys.xmGetInfoManager(id);
        Result<Void> set = new Result<>();
        info.xmSetBrightness(75, set);
        set.get();
        Result<Void> zone = new Result<>();
        info.xmSetTimezoneType(zone, new XmTimezone(5));
        zone.get();

        // Brightness 75 and timezone type 5 must survive dropping the manager that wrote them.
        sys.reMoveInfoManager(id);
        Result<XmLedBright> bright = new Result<>();
        sys.xmGetInfoManager(id).xmGetBrightness(bright);
        assertEquals(75, bright.get().getValue());
        Result<XmTimezone> tz = new Result<>();
        sys.xmGetInfoManager(id).xmGetTimezoneType(tz);
        assertEquals(5, tz.get().getZoneType());
    }

    @Test
    public void offlineCameraAnswersWithTheOfflineCode() throws Exception {
        // The camera is taken offline and the manager is dropped, so the new manager's read has to
        // reach the camera and fails with 12005.
        StandIn.get().setOnline(id, false);
        sys.reMoveInfoManager(id);
        Result<XmLedBright> bright = new Result<>();
        sys.xmGetInfoManager(id).xmGetBrightness(bright);
        assertEquals(12005, bright.error().errCode);
    }

    @Test
    public void upgradeReportsProgressThenTheNewVersion() throws Exception {
        File firmware = File.createTempFile("firmware", ".bin");
        // The firmware file holds only a version line; after the upgrade, xmGetWifi reports
        // "3.3.0".
        Files.write(firmware.toPath(), "3.3.0\n".getBytes(StandardCharsets.UTF_8));
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CountDownLatch upgraded = new CountDownLatch(1);
        XmSysEvent.OnInviteUpAckListener l = new XmSysEvent.OnInviteUpAckListener() {
            @Override
            public void onUpgradeProgress(int cameraId, int pct) {
                progress.add(pct);
            }

            @Override
            public void onUpgradeSuccess(int cameraId) {
                upgraded.countDown();
            }

            @Override
            public void onUpgradeFailed(int cameraId, int error) {
            }
        };
        // Registered before the upgrade starts so no event is missed, and removed in finally even
        // when the wait fails.
        sys.xmGetSysEventDistributor().registerOnInviteUpAckListener(l);
        try {
            Result<Void> start = new Result<>();
            sys.xmGetInfoManager(id).xmStartUpgrade(firmware.getPath(), start);
            start.get();
            assertTrue(upgraded.await(10, TimeUnit.SECONDS));
        } finally {
            sys.xmGetSysEventDistributor().unregisterOnInviteUpAckListener(l);
        }
        // The first progress report is 0.
        assertEquals(0, (int) progress.get(0));
        sys.reMoveInfoManager(id);
        Result<XmWifi> wifi = new Result<>();
        sys.xmGetInfoManager(id).xmGetWifi(wifi);
        assertEquals("3.3.0", wifi.get().getVersion());
    }

    @Test
    public void eachSettingWrittenIsReadBackFromTheCamera() throws Exception {
        IXmInfoManager info = sys.xmGetInfoManager(id);
        XmRecordTime time = new XmRecordTime();
        time.setBegin_time(3600);
        time.setEnd_time(7200);
        // The five writes are issued without waiting between them and are awaited together
        // afterwards.
        Result<Void> w1 = new Result<>(), w2 = new Result<>(), w3 = new Result<>(), w4 = new Result<>(), w5 = new Result<>();
        info.xmSetRecordTime(time, w1);
        info.xmSetAlarmSwitchState(new XmAlarmInfo(1), w2);
        info.xmSetLanguageType(w3, new XmLanguage(2));
        info.xmSetInstallState(w4, new XmInstallState(90));
        XmRecordStorageLocation location = new XmRecordStorageLocation();
        location.setMode(1);
        info.xmSetRecordStorageLocation(location, w5);
        for (Result<Void> w : new Result[]{w1, w2, w3, w4, w5}) w.get();

        sys.reMoveInfoManager(id);
        IXmInfoManager fresh = sys.xmGetInfoManager(id);
        Result<XmRecordTime> rt = new Result<>();
        fresh.xmGetRecordTime(rt);
        // Only the end time is checked: 7200 was written.
        assertEquals(7200, rt.get().getEnd_time());
        Result<XmAlarmInfo> alarm = new Result<>();
        fresh.xmGetAlarmSwitchState(alarm);
        assertEquals(1, alarm.get().getState());
        Result<XmLanguage> lang = new Result<>();
        fresh.xmGetLanguage(lang);
        assertEquals(2, lang.get().getLangType());
        Result<XmInstallState> angle = new Result<>();
        fresh.xmGetInstallState(angle);
        assertEquals(90, angle.get().getmAngle());
        Result<XmRecordStorageLocation> loc = new Result<>();
        fresh.xmGetRecordStorageLocation(loc);
        assertEquals(1, loc.get().getMode());
    }

    @Test
    public void formattingTheCardClearsItsRecordings() throws Exception {
        // Asks for the current day from 00:00:00 to 23:00:00, the same range as the playback test.
        Time from = new Time();
        from.set(System.currentTimeMillis());
        from.set(0, 0, 0, from.monthDay, from.month, from.year);
        Time to = new Time(from);
        to.hour = 23;
        Result<List<XmRemoteFile>> before = new Result<>();
        sys.xmGetRemoteDeviceListFromNet(id, from, to, before);
        // The card must hold recordings before formatting, or the test would prove nothing.
        assertFalse(before.get().isEmpty());
        Result<Void> format = new Result<>();
        sys.xmGetInfoManager(id).xmFormatTfCard(format);
        format.get();
        Result<List<XmRemoteFile>> after = new Result<>();
        sys.xmGetRemoteDeviceListFromNet(id, from, to, after);
        // After formatting, either a null list or an empty one is accepted.
        assertTrue(after.get() == null || after.get().isEmpty());
    }
}

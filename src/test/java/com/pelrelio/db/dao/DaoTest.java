/*
 * Robolectric tests of the DAOs obtained from DaoProvider. Device tests cover insert, update and
 * delete by a two-part key, along with the change events each step fires. Alarm tests cover
 * counting and listing by camera and time range, and new-alarm tests cover deletions and the user
 * id reported to the delete listener. One test builds a version 10 data.db by hand and checks that
 * AppDatabaseHelper reopens it at version 15 with a usable device table. The account test checks
 * lookup by name, update and delete.
 */
package com.pelrelio.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.pelrelio.db.AppDatabaseHelper;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.db.model.DbXmNewAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceRowsAreStoredUpdatedAndRemovedWithListenersTold() {
        IDeviceDao dao = DaoProvider.getDeviceDao(app);
        final List<String> events = new ArrayList<>();
        IDeviceDao.OnDevDbChangeListener listener = new IDeviceDao.OnDevDbChangeListener() {
            @Override
            public void onDbInsert(DbXmDevice device) {
                events.add("insert " + device.getCameraId());
            }

            @Override
            public void onDbUpdate(DbXmDevice device) {
                events.add("update " + device.getName());
            }

            @Override
            public void onDbDelete(DbXmDevice device) {
                events.add("delete " + device.getCameraId());
            }
        };
        // Registered through a separate getDeviceDao call, yet it receives events from dao, so
        // both calls reach the same listener list.
        DaoProvider.getDeviceDao(app).registerOnDbChangeListener(listener);

        DbXmDevice dev = new DbXmDevice(7, 501, "/tmp/501.jpg", 1);
        dev.setUuid("uuid-501");
        dev.setOwnerType(3);
        dao.insertOrUpdate(dev);
        DbXmDevice read = dao.queryByKey(7, 501);
        assertEquals("/tmp/501.jpg", read.getTinyImgFilePath());
        assertEquals(1, read.getUseFreq());
        assertEquals("uuid-501", dao.queryByOwnerTypeAndUuid(3, "uuid-501").getUuid());
        // Rows are keyed by both values: (8, 501) finds nothing even though camera 501 exists
        // under 7.
        assertNull(dao.queryByKey(8, 501));

        read.setName("garage");
        read.setScreenBand(true);
        dao.updateDevice(read);
        DbXmDevice again = dao.queryByKey(7, 501);
        assertEquals("garage", again.getName());
        assertTrue(again.isScreenBand());
        // The updated row is the last entry the owner-type query returns.
        assertEquals("garage", dao.queryByOwnerType(3).get(dao.queryByOwnerType(3).size() - 1).getName());

        // The null element is skipped, and only one delete event is fired.
        dao.Remove(Arrays.asList(again, null));
        assertNull(dao.queryByKey(7, 501));
        assertEquals(Arrays.asList("insert 501", "update garage", "delete 501"), events);
        dao.unregisterOnDbChangeListener(listener);
    }

    @Test
    public void anInstallOlderThanVersion11GetsTheCurrentTablesInItsOwnFile() throws Exception {
        // Simulates an older install: schema version 10 with a device table that has only id and
        // cameraId.
        SQLiteDatabase old = app.openOrCreateDatabase("data.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE tb_device (id INTEGER PRIMARY KEY AUTOINCREMENT, cameraId INTEGER)");
        old.setVersion(10);
        old.close();
        AppDatabaseHelper helper = new AppDatabaseHelper(app);
        Dao devices = helper.getDao(DbXmDevice.class);
        devices.create(new DbXmDevice(7, 501, "/tmp/501.jpg", 1));
        helper.close();
        SQLiteDatabase reopened = app.openOrCreateDatabase("data.db", Context.MODE_PRIVATE, null);
        // After the upgrade the file reports version 15, and the device table takes a row built
        // from the current model.
        assertEquals(15, reopened.getVersion());
        assertEquals(1, DatabaseUtils.queryNumEntries(reopened, "tb_device"));
        reopened.close();
    }

    @Test
    public void alarmsAreCountedAndListedByCameraAndTimeRange() {
        IAlarmDao dao = DaoProvider.getAlarmDao(app);
        dao.insertAlarm(new DbXmAlarm(21, 9, 2, 100, "", 1000, 1010));
        dao.insertAlarm(new DbXmAlarm(21, 9, 40, 101, "/a.jpg", 2000, 2010));
        dao.insertAlarm(new DbXmAlarm(21, 9, 2, 102, "", 5000, 5010));
        dao.insertAlarm(new DbXmAlarm(21, 10, 2, 103, "", 1500, 1510));

        // For user 21, camera 9, alarms at 1000 and 2000 are counted, while the 5000 alarm and the
        // camera-10 alarm at 1500 are not.
        assertEquals(2, dao.queryCountByCameraIdAndTime(21, 9, 1000, 2000));
        List<DbXmAlarm> inRange = dao.queryByCameraIdAndTime(21, 9, 0, 3000);
        // Results come newest first: record 101 (time 2000) comes before record 100 (time 1000).
        assertEquals(101, inRange.get(0).getRecordId());
        assertEquals(100, inRange.get(1).getRecordId());
        assertEquals(com.pelrelio.myutil.TimeUtils.alarmTimeMillis(2000), dao.queryLatestTimeByCameraId(21, 9, 0, 3000));
        // Returns 0 when no alarm falls in the range.
        assertEquals(0, dao.queryLatestTimeByCameraId(21, 9, 6000, 7000));

        dao.remove(inRange);
        assertEquals(0, dao.queryCountByCameraIdAndTime(21, 9, 0, 3000));
        // Only the camera-9 alarm at 5000 remains.
        assertEquals(1, dao.queryCountByCameraIdAndTime(21, 9, 0, 9000));
    }

    @Test
    public void deletingUnreadAlarmsTellsTheListenersTheUser() {
        INewAlarmDao dao = DaoProvider.getNewAlarmDao(app);
        final List<Integer> deletedFor = new ArrayList<>();
        INewAlarmDao.OnDataDeletedListener listener = new INewAlarmDao.OnDataDeletedListener() {
            @Override
            public void onNewAlarmDbDeleted(int userId) {
                deletedFor.add(userId);
            }
        };
        dao.registerOnDataDeleteListener(listener);
        dao.insertNewAlarm(new DbXmNewAlarm(31, 9, 200, 1000));
        dao.insertNewAlarm(new DbXmNewAlarm(31, 9, 201, 2000));
        dao.insertNewAlarm(new DbXmNewAlarm(31, 10, 202, 2000));

        assertEquals(2, dao.queryAllCountByCameraIdAndTime(31, 9, 0, 3000));
        assertEquals(3, dao.queryAllByTime(31, 0, 3000).size());

        // Record 202 is deleted and 31 is reported. The 1500 to 2500 range removes record 201 and
        // reports 31 again. The 5000 to 6000 range matches nothing and reports nothing, which
        // leaves two events.
        dao.deleteByRecord(202);
        dao.deleteByCameraIdAndTime(31, 9, 1500, 2500);
        dao.deleteByCameraIdAndTime(31, 9, 5000, 6000);
        assertEquals(Arrays.asList(31, 31), deletedFor);
        List<DbXmNewAlarm> left = dao.queryAllByTime(31, 0, 3000);
        assertEquals(1, left.size());
        assertEquals(9, left.get(0).getCameraId());
        dao.unregisterOnDataDeleteListener(listener);
    }

    @Test
    public void savedAccountsAreFoundByNameAndUpdated() {
        IAccountDao dao = DaoProvider.getAccountDao(app);
        // Counts relative to the rows already present, so existing accounts do not affect the
        // check.
        int before = dao.queryForAllAccount().size();
        dao.insertAccount(new DbXmAccount("ann@example.com", "pw1", 1, 41));
        DbXmAccount ann = dao.queryByName("ann@example.com");
        ann.setPassword("pw2");
        dao.updateAccount(ann);
        assertEquals("pw2", dao.queryByName("ann@example.com").getPassword());
        assertEquals(before + 1, dao.queryForAllAccount().size());
        dao.deleteAccount(ann);
        assertNull(dao.queryByName("ann@example.com"));
    }
}

/*
 * Stores new-alarm rows and deletes or counts them per user, camera and time window, or by record
 * id. Both delete paths notify registered OnDataDeletedListener instances with the affected user
 * id, and only when a row was actually removed. Listeners sit in a CopyOnWriteArrayList, so
 * registering during a notification is tolerated. SQL errors are printed and swallowed, leaving 0,
 * an empty list or no notification.
 */
package com.pelrelio.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.pelrelio.db.AppDatabaseHelper;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmNewAlarm;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewAlarmDao implements INewAlarmDao {
    private Dao<DbXmNewAlarm, Integer> dao;
    private final List<OnDataDeletedListener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public NewAlarmDao(Context context) {
        try {
            dao = AppDatabaseHelper.getInstance(context).getDao(DbXmNewAlarm.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void notifyDeleted(int userId) {
        for (OnDataDeletedListener l : listeners) {
            l.onNewAlarmDbDeleted(userId);
        }
    }

    @Override
    public void insertNewAlarm(DbXmNewAlarm alarm) {
        try {
            dao.create(alarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteByCameraIdAndTime(int userId, int cameraId, int begin, int end) {
        try {
            DeleteBuilder<DbXmNewAlarm, Integer> db = dao.deleteBuilder();
            // The time bounds are inclusive, as with SQL BETWEEN; for example begin 100 and end
            // 200 also removes rows at exactly 100 and 200.
            db.where().eq("userId", userId).and().eq("cameraId", cameraId).and().between("time", begin, end);
            if (db.delete() > 0) {
                notifyDeleted(userId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteByRecord(int recordId) {
        try {
            List<DbXmNewAlarm> rows = dao.queryForEq("recordId", recordId);
            if (!rows.isEmpty()) {
                dao.delete(rows);
                // A single notification goes out with the first row's user id, even when several
                // rows for the record were removed.
                notifyDeleted(rows.get(0).getUserId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int queryAllCountByCameraIdAndTime(int userId, int cameraId, int begin, int end) {
        try {
            // The long count is cast to int, which would wrap only beyond Integer.MAX_VALUE rows.
            return (int) dao.queryBuilder().where().eq("userId", userId).and().eq("cameraId", cameraId)
                    .and().between("time", begin, end).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public List<DbXmNewAlarm> queryAllByTime(int userId, int begin, int end) {
        try {
            // Unlike the count query, this one ignores the camera and returns rows from every
            // camera of the user within the window, in no set order.
            return dao.queryBuilder().where().eq("userId", userId).and().between("time", begin, end).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void registerOnDataDeleteListener(OnDataDeletedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterOnDataDeleteListener(OnDataDeletedListener listener) {
        listeners.remove(listener);
    }
}

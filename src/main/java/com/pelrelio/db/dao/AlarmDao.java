/*
 * Stores alarm records and queries them per user and camera over a beginTime window. The private
 * inRange builder holds the shared filter, and the count, list and latest-time queries each add
 * their own ordering or terminal call to it. Errors are printed and mapped to 0 or an empty list.
 */
package com.pelrelio.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.pelrelio.db.AppDatabaseHelper;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.myutil.TimeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlarmDao implements IAlarmDao {
    private Dao<DbXmAlarm, Integer> dao;

    @SuppressWarnings("unchecked")
    public AlarmDao(Context context) {
        try {
            dao = AppDatabaseHelper.getInstance(context).getDao(DbXmAlarm.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void insertAlarm(DbXmAlarm alarm) {
        try {
            dao.create(alarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void remove(List<DbXmAlarm> alarms) {
        try {
            dao.delete(alarms);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both bounds are inclusive because SQL BETWEEN is, and begin greater than end matches
     * nothing. A new builder is made per call, so callers can add orderBy without affecting each
     * other.
     */
    private QueryBuilder<DbXmAlarm, Integer> inRange(int userId, int cameraId, long begin, long end) throws SQLException {
        QueryBuilder<DbXmAlarm, Integer> qb = dao.queryBuilder();
        Where<DbXmAlarm, Integer> where = qb.where();
        where.eq("userId", userId).and().eq("cameraId", cameraId).and().between("beginTime", begin, end);
        return qb;
    }

    @Override
    public long queryCountByCameraIdAndTime(int userId, int cameraId, long begin, long end) {
        try {
            return inRange(userId, cameraId, begin, end).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public List<DbXmAlarm> queryByCameraIdAndTime(int userId, int cameraId, long begin, long end) {
        try {
            // Sorted by beginTime descending, so index 0 is the most recent alarm in the window.
            return inRange(userId, cameraId, begin, end).orderBy("beginTime", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Epoch milliseconds of the latest alarm start in the range, 0 when there is none. */
    @Override
    public long queryLatestTimeByCameraId(int userId, int cameraId, long begin, long end) {
        try {
            DbXmAlarm latest = inRange(userId, cameraId, begin, end).orderBy("beginTime", false).queryForFirst();
            // queryForFirst gives null when the window is empty, which is the case mapped to 0
            // here; otherwise the raw column value goes through TimeUtils.alarmTimeMillis.
            return latest == null ? 0 : TimeUtils.alarmTimeMillis(latest.getBeginTime());
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }
}

/*
 * Contract for storing and removing alarms and for counting, listing or finding the latest alarm
 * per user and camera in a time range.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmAlarm;

import java.util.List;

public interface IAlarmDao {
    void insertAlarm(DbXmAlarm alarm);

    void remove(List<DbXmAlarm> alarms);

    long queryCountByCameraIdAndTime(int userId, int cameraId, long begin, long end);

    List<DbXmAlarm> queryByCameraIdAndTime(int userId, int cameraId, long begin, long end);

    long queryLatestTimeByCameraId(int userId, int cameraId, long begin, long end);
}

/*
 * Contract for new-alarm rows (DbXmNewAlarm): add one, count or list them for a user over an int
 * time range from begin to end, delete them by camera and range or by record id, and tell
 * listeners whose rows were deleted.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmNewAlarm;

import java.util.List;

public interface INewAlarmDao {
    void insertNewAlarm(DbXmNewAlarm alarm);

    void deleteByCameraIdAndTime(int userId, int cameraId, int begin, int end);

    void deleteByRecord(int recordId);

    int queryAllCountByCameraIdAndTime(int userId, int cameraId, int begin, int end);

    List<DbXmNewAlarm> queryAllByTime(int userId, int begin, int end);

    void registerOnDataDeleteListener(OnDataDeletedListener listener);

    void unregisterOnDataDeleteListener(OnDataDeletedListener listener);

    interface OnDataDeletedListener {
        void onNewAlarmDbDeleted(int userId);
    }
}

/*
 * ORMLite mapping of the tb_alarm table: one alarm recording of a user's camera with its alarm
 * type, record id, file path, and begin and end times as long values. Fields are set once through
 * the constructor and only read after that.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Serializable because AlarmItem2, itself Serializable, holds one as a field, so serializing an
 * AlarmItem2 also writes this row.
 */
@DatabaseTable(tableName = "tb_alarm")
public class DbXmAlarm implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int cameraId;
    @DatabaseField
    private int alarmType;
    @DatabaseField
    private int recordId;
    @DatabaseField
    private String path;
    @DatabaseField
    private long beginTime;
    @DatabaseField
    private long endTime;

    /**
     * Used by ORMLite to build objects when it reads rows.
     */
    public DbXmAlarm() {
    }

    public DbXmAlarm(int userId, int cameraId, int alarmType, int recordId, String path, long beginTime, long endTime) {
        this.userId = userId;
        this.cameraId = cameraId;
        this.alarmType = alarmType;
        this.recordId = recordId;
        this.path = path;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public int getUserId() {
        return userId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getPath() {
        return path;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }
}

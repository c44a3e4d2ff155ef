/*
 * ORMLite mapping of the tb_new_alarm table: one alarm event of a user's camera, tied to a record
 * id, at an int time, the same type as the begin and end bounds of INewAlarmDao.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_new_alarm")
public class DbXmNewAlarm {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int cameraId;
    @DatabaseField
    private int recordId;
    @DatabaseField
    private int time;

    public DbXmNewAlarm() {
    }

    public DbXmNewAlarm(int userId, int cameraId, int recordId, int time) {
        this.userId = userId;
        this.cameraId = cameraId;
        this.recordId = recordId;
        this.time = time;
    }

    public int getUserId() {
        return userId;
    }

    public int getCameraId() {
        return cameraId;
    }
}

/*
 * ORMLite mapping of the tb_log table: one recorded action with its action JSON text, phone
 * environment JSON text, action type, occurrence time and exception option. The class has setters
 * only; stored rows are read back through the Cursor of ILogDao.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_log")
public class DbXmLog {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String actionJson;
    @DatabaseField
    private String phoneEnvJson;
    @DatabaseField
    private int actionType;
    @DatabaseField
    private long occurredTime;
    /**
     * Stored in the column isExceptionOption and kept as an int, not a boolean.
     */
    @DatabaseField(columnName = "isExceptionOption")
    private int exceptionOption;

    public void setActionJson(String actionJson) {
        this.actionJson = actionJson;
    }

    public void setPhoneEnvJson(String phoneEnvJson) {
        this.phoneEnvJson = phoneEnvJson;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setOccurredTime(long occurredTime) {
        this.occurredTime = occurredTime;
    }

    public void setExceptionOption(int exceptionOption) {
        this.exceptionOption = exceptionOption;
    }
}

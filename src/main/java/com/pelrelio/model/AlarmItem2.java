/*
 * Wraps one DbXmAlarm with an encrypted flag; since both classes are Serializable, the pair can be
 * serialized as one object.
 */
package com.pelrelio.model;

import com.pelrelio.db.model.DbXmAlarm;

import java.io.Serializable;

public class AlarmItem2 implements Serializable {
    private DbXmAlarm alarm;
    private boolean encrypted;

    public DbXmAlarm getAlarm() {
        return alarm;
    }

    public void setAlarm(DbXmAlarm alarm) {
        this.alarm = alarm;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}

/*
 * Appends DbXmLog rows and reads every stored log back as a Cursor.
 */
package com.pelrelio.db.dao.idao;

import android.database.Cursor;

import com.pelrelio.db.model.DbXmLog;

public interface ILogDao {
    void insertLog(DbXmLog log);

    Cursor queryAllLogs();
}

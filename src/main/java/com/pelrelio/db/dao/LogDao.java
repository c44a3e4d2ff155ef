/*
 * Writes log rows through ORMLite and reads them all back as a raw Android Cursor from the shared
 * helper's readable database.
 */
package com.pelrelio.db.dao;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.pelrelio.db.AppDatabaseHelper;
import com.pelrelio.db.dao.idao.ILogDao;
import com.pelrelio.db.model.DbXmLog;

import java.sql.SQLException;

public class LogDao implements ILogDao {
    private AppDatabaseHelper helper;
    private Dao<DbXmLog, Integer> dao;

    @SuppressWarnings("unchecked")
    public LogDao(Context context) {
        helper = AppDatabaseHelper.getInstance(context);
        try {
            dao = helper.getDao(DbXmLog.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void insertLog(DbXmLog log) {
        try {
            dao.create(log);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Cursor queryAllLogs() {
        // Selects every column of tb_log with no filter, ordered by occurredTime ascending; the
        // caller owns the returned Cursor and must close it.
        return helper.getReadableDatabase().query("tb_log", null, null, null, null, null, "occurredTime");
    }
}

/*
 * Hands out one shared instance of each DAO, created lazily on first request from the Context
 * passed in and then returned on every later call. Each getter is synchronized on the class, so
 * concurrent first calls build only one instance. Once an instance exists, the Context given on
 * later calls is ignored.
 */
package com.pelrelio.db;

import android.content.Context;

import com.pelrelio.db.dao.AccountDao;
import com.pelrelio.db.dao.AlarmDao;
import com.pelrelio.db.dao.DeviceDao;
import com.pelrelio.db.dao.LogDao;
import com.pelrelio.db.dao.NewAlarmDao;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.dao.idao.ILogDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;

public class DaoProvider {
    /**
     * Each field stays null until its matching getter first runs, and nothing here ever resets it.
     */
    private static IDeviceDao deviceDao;
    private static IAlarmDao alarmDao;
    private static INewAlarmDao newAlarmDao;
    private static IAccountDao accountDao;
    private static ILogDao logDao;

    public static synchronized IDeviceDao getDeviceDao(Context context) {
        if (deviceDao == null) deviceDao = new DeviceDao(context);
        return deviceDao;
    }

    public static synchronized IAlarmDao getAlarmDao(Context context) {
        if (alarmDao == null) alarmDao = new AlarmDao(context);
        return alarmDao;
    }

    public static synchronized INewAlarmDao getNewAlarmDao(Context context) {
        if (newAlarmDao == null) newAlarmDao = new NewAlarmDao(context);
        return newAlarmDao;
    }

    public static synchronized IAccountDao getAccountDao(Context context) {
        if (accountDao == null) accountDao = new AccountDao(context);
        return accountDao;
    }

    public static synchronized ILogDao getLogDao(Context context) {
        if (logDao == null) logDao = new LogDao(context);
        return logDao;
    }
}

/*
 * Opens the app's SQLite file through ORMLite and manages the schema of five entity tables.
 * getInstance hands out one shared helper, and getDao caches each DAO so repeated lookups reuse
 * it. A fresh install gets every table from onCreate. An upgrade from 11, 12 or 13 walks forward
 * through chained steps. An older version drops and recreates all tables, and a downgrade rebuilds
 * the schema inside a temporary special connection.
 */
package com.pelrelio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.db.model.DbXmLog;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.nordaren.utils.log.Logger2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
     * lowering it routes to onDowngrade.
     */
    private final static int DATABASE_VERSION = 15;
    private static AppDatabaseHelper instance = null;
    /**
     * Cache keyed by the entity's simple class name, written only inside the synchronized getDao.
     */
    private Map<String, Dao> daoMap = new HashMap<String, Dao>();

    public AppDatabaseHelper(Context context) {
        super(context, "data.db"
                , null, DATABASE_VERSION);

        Logger2.log("querylog","DatabaseHelper construct ");
    }

    /**
     * Only the first call builds the helper; later calls return it and ignore their context. The
     * application context is used so an Activity passed in is not kept alive by the helper.
     */
    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (context != null) {
            context = context.getApplicationContext();
        }
        if (instance == null) {
            synchronized (AppDatabaseHelper.class) {
                if (instance == null)
                    instance = new AppDatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void close() {
        super.close();
        Iterator<String> iterator = daoMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Dao dao = daoMap.get(key);
        }
    }

    /**
     * Returns the cached DAO for the class's simple name and creates it through ORMLite on first
     * use. Because the key is the simple name, two entity classes with the same simple name in
     * different packages would share one entry.
     */
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        String className = clazz.getSimpleName();
        if (daoMap.containsKey(className)) {
            dao = daoMap.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            daoMap.put(className, dao);
        }
        return dao;
    }

    /**
     * An exception on any table stops the remaining creates and is only printed, so the open still
     * completes. createTableIfNotExists lets onUpgrade and onDowngrade call this again over tables
     * that partly exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Logger2.log("DatabaseHelper","onCreate");
        try {
            TableUtils.createTableIfNotExists(connectionSource, DbXmAccount.class);
            TableUtils.createTableIfNotExists(connectionSource, DbXmDevice.class);
            TableUtils.createTableIfNotExists(connectionSource, DbXmAlarm.class);
            TableUtils.createTableIfNotExists(connectionSource, DbXmNewAlarm.class);
            TableUtils.createTableIfNotExists(connectionSource, DbXmLog.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        Logger2.log("DatabaseHelper","onDowngrade");
        ConnectionSource cs = getConnectionSource();
        boolean clearSpecial = false;
        // ORMLite calls made from onCreate must use the SQLiteDatabase handed in here. If the
        // source has no special connection yet, one wrapping db is saved. clearSpecial records
        // that this method owns it, so only that one is cleared in the finally block.
        DatabaseConnection conn = cs.getSpecialConnection();
        if (conn == null) {
            conn = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
            try {
                cs.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        try {
            // Any failure in these two steps is printed and swallowed, so the method returns
            // normally and SQLiteOpenHelper records the lower version.
            if (oldVersion != currentVersion) {
                try {
                    db.execSQL("drop database data");
                    onCreate(db, cs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (clearSpecial) {
                cs.clearSpecialConnection(conn);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int currentVersion) {
        Logger2.log("DatabaseHelper","onUpgrade");
        // A failing step is thrown on, so SQLiteOpenHelper rolls the upgrade back, keeps the old
        // version and runs the steps again at the next open.
        try {
            // Each step ends by setting oldVersion to the next version, so the later ifs run in
            // turn. From 11, the device table is rebuilt, the log table is added, and the device
            // table is rebuilt again, ending at 14. An old version of 14 matches no branch.
            if (oldVersion == 11) {
                // Rename, create from the current DbXmDevice schema, copy, drop: rows keep their
                // ids and values, while the SELECT supplies the constant "true" for isScreenBand
                // instead of reading it.
                sqLiteDatabase.execSQL("ALTER TABLE tb_device RENAME TO tb_device_temp");
                TableUtils.createTableIfNotExists(connectionSource, DbXmDevice.class);
                String sql = "INSERT INTO tb_device(id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,isScreenBand)" + "SELECT id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,\"true\" FROM tb_device_temp";
                sqLiteDatabase.execSQL(sql);
                sqLiteDatabase.execSQL("DROP TABLE tb_device_temp");
                oldVersion = 12;
            }
            if (oldVersion == 12) {
                TableUtils.createTableIfNotExists(connectionSource, DbXmLog.class);
                oldVersion = 13;
            }
            if (oldVersion == 13) {
                sqLiteDatabase.execSQL("ALTER TABLE tb_device RENAME TO tb_device_temp");
                TableUtils.createTableIfNotExists(connectionSource, DbXmDevice.class);
                // Columns not read from tb_device_temp get fixed values: isScreenBand "true",
                // playMode 2, ownerType and devType -1, ipcTcpPort 0, and empty strings for the
                // text columns.
                String sql = "INSERT INTO tb_device(id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,isScreenBand,playMode" +
                        ",uuid,mDevPara,ownerType,devType,ipcIp,ipcGateWay,ipcSubMask,ipcTcpPort,name)" +
                        "SELECT id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,\"true\" ,2,\"\",\"\",-1,-1,\"\",\"\",\"\",0," +
                        "\"\"" +
                        "FROM tb_device_temp";
                sqLiteDatabase.execSQL(sql);
                sqLiteDatabase.execSQL("DROP TABLE tb_device_temp");
                oldVersion = 14;
            }
            // Versions below 11 have no migration steps. Their tables are dropped in the open
            // database and created anew.
            if (oldVersion < 11) {
                for (Class<?> table : new Class<?>[]{DbXmAccount.class, DbXmDevice.class, DbXmAlarm.class, DbXmNewAlarm.class, DbXmLog.class}) {
                    TableUtils.dropTable(connectionSource, table, true);
                }
                onCreate(sqLiteDatabase, connectionSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new android.database.SQLException("onUpgrade failed", e);
        }
    }
}

/*
 * Persists device rows found by user and camera or by owner type and uuid, and tells registered
 * listeners about each insert, update and delete it performs. Listeners live in a
 * CopyOnWriteArrayList, so they can register or unregister while a notification loop runs.
 * Notifications fire only after the database call succeeds; a SQLException is printed and no
 * listener hears of it.
 */
package com.pelrelio.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.pelrelio.db.AppDatabaseHelper;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceDao implements IDeviceDao {
    private Dao<DbXmDevice, Integer> dao;
    private final List<OnDevDbChangeListener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public DeviceDao(Context context) {
        try {
            dao = AppDatabaseHelper.getInstance(context).getDao(DbXmDevice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches every map entry by equality and returns the first row, or null on no match or on
     * error.
     */
    private DbXmDevice queryFirst(Map<String, Object> values) {
        try {
            List<DbXmDevice> list = dao.queryForFieldValuesArgs(values);
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DbXmDevice queryByKey(int userId, int cameraId) {
        Map<String, Object> values = new HashMap<>();
        values.put("userId", userId);
        values.put("cameraId", cameraId);
        return queryFirst(values);
    }

    @Override
    public List<DbXmDevice> queryByOwnerType(int ownerType) {
        try {
            return dao.queryForEq("ownerType", ownerType);
        } catch (SQLException e) {
            e.printStackTrace();
            // Unlike the other lookups, a failure here returns null rather than an empty list, so
            // callers must check for null.
            return null;
        }
    }

    @Override
    public DbXmDevice queryByOwnerTypeAndUuid(int ownerType, String uuid) {
        Map<String, Object> values = new HashMap<>();
        values.put("ownerType", ownerType);
        values.put("uuid", uuid);
        return queryFirst(values);
    }

    @Override
    public void insertOrUpdate(DbXmDevice device) {
        if (device == null) {
            return;
        }
        try {
            // createOrUpdate reports whether a row was inserted or an existing id was updated, and
            // that status chooses between onDbInsert and onDbUpdate for every listener.
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(device);
            for (OnDevDbChangeListener l : listeners) {
                if (status.isCreated()) {
                    l.onDbInsert(device);
                } else {
                    l.onDbUpdate(device);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateDevice(DbXmDevice device) {
        try {
            // Listeners are told only when at least one row changed; updating a device with no
            // stored row notifies nobody.
            if (dao.update(device) > 0) {
                for (OnDevDbChangeListener l : listeners) {
                    l.onDbUpdate(device);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Remove(List<DbXmDevice> devices) {
        List<DbXmDevice> rows = new ArrayList<>();
        for (DbXmDevice device : devices) {
            if (device != null) {
                rows.add(device);
            }
        }
        try {
            dao.delete(rows);
            // Each device gets onDbDelete even if its row did not exist, since the delete count is
            // not checked.
            for (DbXmDevice device : rows) {
                for (OnDevDbChangeListener l : listeners) {
                    l.onDbDelete(device);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerOnDbChangeListener(OnDevDbChangeListener listener) {
        // The contains check keeps a listener from being registered twice and so notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterOnDbChangeListener(OnDevDbChangeListener listener) {
        listeners.remove(listener);
    }
}

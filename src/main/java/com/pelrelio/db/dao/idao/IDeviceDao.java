/*
 * Contract for storing camera device rows (DbXmDevice): look them up by user and camera id, by
 * owner type, or by owner type plus uuid, write or remove them, and register listeners that get
 * one callback per inserted, updated or deleted device.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmDevice;

import java.util.List;

public interface IDeviceDao {
    DbXmDevice queryByKey(int userId, int cameraId);

    List<DbXmDevice> queryByOwnerType(int ownerType);

    DbXmDevice queryByOwnerTypeAndUuid(int ownerType, String uuid);

    void insertOrUpdate(DbXmDevice device);

    void updateDevice(DbXmDevice device);

    void Remove(List<DbXmDevice> devices);

    void registerOnDbChangeListener(OnDevDbChangeListener listener);

    void unregisterOnDbChangeListener(OnDevDbChangeListener listener);

    interface OnDevDbChangeListener {
        void onDbInsert(DbXmDevice device);

        void onDbUpdate(DbXmDevice device);

        void onDbDelete(DbXmDevice device);
    }
}

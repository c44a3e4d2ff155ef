/*
 * ORMLite mapping of the tb_device table: one camera of a user, found in IDeviceDao by user and
 * camera id, by owner type or by owner type and uuid. It keeps a thumbnail path, use frequency,
 * version string, play mode, uuid, owner and device type, ipc settings and a name. Fields without
 * an initializer start at Java defaults (0, false, null) in objects built in code.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_device")
public class DbXmDevice {
    /**
     * Filled in by ORMLite on insert; the lookups in IDeviceDao use userId and cameraId instead.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int cameraId;
    @DatabaseField
    private String tinyImgFilePath;
    @DatabaseField
    private long useFreq;
    @DatabaseField
    private String deviceVersion;
    /**
     * The column is named isScreenBand while the field is screenBand, so raw queries must use the
     * column name.
     */
    @DatabaseField(columnName = "isScreenBand")
    private boolean screenBand;
    /**
     * The column default gives 2 in the schema and the initializer gives 2 to objects built in
     * code, so both start from the same play mode.
     */
    @DatabaseField(defaultValue = "2")
    private int playMode = 2;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private String mDevPara;
    /**
     * Starts at -1 rather than 0 until set, and is one of the values IDeviceDao looks devices up
     * by.
     */
    @DatabaseField
    private int ownerType = -1;
    @DatabaseField
    private int devType = -1;
    @DatabaseField
    private String ipcIp;
    @DatabaseField
    private String ipcGateWay;
    @DatabaseField
    private String ipcSubMask;
    @DatabaseField
    private int ipcTcpPort;
    @DatabaseField
    private String name;

    public DbXmDevice() {
    }

    /**
     * The int use frequency is widened into the long field, and deviceVersion becomes an empty
     * string, so getDeviceVersion never returns null for objects built here; the no-argument
     * constructor leaves it null.
     */
    public DbXmDevice(int userId, int cameraId, String tinyImgFilePath, int useFreq) {
        this.userId = userId;
        this.cameraId = cameraId;
        this.tinyImgFilePath = tinyImgFilePath;
        this.useFreq = useFreq;
        this.deviceVersion = "";
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getTinyImgFilePath() {
        return tinyImgFilePath;
    }

    public void setTinyImgFilePath(String tinyImgFilePath) {
        this.tinyImgFilePath = tinyImgFilePath;
    }

    public long getUseFreq() {
        return useFreq;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public boolean isScreenBand() {
        return screenBand;
    }

    public void setScreenBand(boolean screenBand) {
        this.screenBand = screenBand;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setmDevPara(String mDevPara) {
        this.mDevPara = mDevPara;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getIpcIp() {
        return ipcIp;
    }

    public void setIpcIp(String ipcIp) {
        this.ipcIp = ipcIp;
    }

    public String getIpcGateWay() {
        return ipcGateWay;
    }

    public void setIpcGateWay(String ipcGateWay) {
        this.ipcGateWay = ipcGateWay;
    }

    public String getIpcSubMask() {
        return ipcSubMask;
    }

    public void setIpcSubMask(String ipcSubMask) {
        this.ipcSubMask = ipcSubMask;
    }

    public int getIpcTcpPort() {
        return ipcTcpPort;
    }

    public void setIpcTcpPort(int ipcTcpPort) {
        this.ipcTcpPort = ipcTcpPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Mutable bean of device and account values, with a getter and setter per field and no validation
 * or logic. Values are stored exactly as passed.
 */
package com.pelrelio.netconfig;

public class PurchaseInfo {
    /**
     * Fields that are never set keep Java defaults: 0 for the ints and null for the strings. An
     * unset int therefore looks the same as a real zero.
     */
    private int cameraId;
    private String devPara;
    private String account;
    private int appId;
    private int cloudSign;
    private String serverCode;
    private String country;
    private int online;
    private String uuid;
    private String name;

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getDevPara() {
        return devPara;
    }

    public void setDevPara(String devPara) {
        this.devPara = devPara;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getCloudSign() {
        return cloudSign;
    }

    public void setCloudSign(int cloudSign) {
        this.cloudSign = cloudSign;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

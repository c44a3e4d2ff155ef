/*
 * Plain mutable record of one device's cloud-storage order. It holds the user, device, provider,
 * storage mode, an enable flag, the order start and end times, and a free-form config string. It
 * has getters, setters and a single-line toString.
 */
package com.nordaren.core.model;

/**
 * 云存储订购信息实体类
 */
public class XmCloudeOrderInfo {
    /**
     * Unlike XmCloudCredentialInfo, this class is not Parcelable. Fields are package-private, so
     * classes in com.nordaren.core.model can read and write them without the accessors.
     */
    int user_id;
    int device_id;
    int cloud_provider_id;
    int storage_mode;
    /**
     * A primitive flag that defaults to false until set. Its getter is named getCloud_enable_state
     * rather than using the "is" form.
     */
    boolean cloud_enable_state;
    /**
     * The start and end times are plain ints and stay 0 until set.
     */
    int order_start_time;
    int order_end_time;
    /**
     * May stay null. toString then prints "config=null".
     */
    String config;


    /**
     * The no-arg constructor leaves every number at 0, the flag false and config null.
     */
    public XmCloudeOrderInfo() {

    }

    public boolean getCloud_enable_state() {
        return cloud_enable_state;
    }

    public int getCloud_provider_id() {
        return cloud_provider_id;
    }

    public String getConfig() {
        return config;
    }

    public int getDevice_id() {
        return device_id;
    }

    public int getOrder_end_time() {
        return order_end_time;
    }

    public int getOrder_start_time() {
        return order_start_time;
    }

    public int getStorage_mode() {
        return storage_mode;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setCloud_enable_state(boolean cloud_enable_state) {
        this.cloud_enable_state = cloud_enable_state;
    }

    public void setCloud_provider_id(int cloud_provider_id) {
        this.cloud_provider_id = cloud_provider_id;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public void setOrder_end_time(int order_end_time) {
        this.order_end_time = order_end_time;
    }

    public void setOrder_start_time(int order_start_time) {
        this.order_start_time = order_start_time;
    }

    public void setStorage_mode(int storage_mode) {
        this.storage_mode = storage_mode;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Fields are joined with "-", for example
     * "user_id=1-device_id=2-cloud_provider_id=0-…-config=null".
     */
    @Override
    public String toString() {

        return "user_id=" + user_id + "-device_id=" + device_id + "-cloud_provider_id=" + cloud_provider_id +
                "-storage_mode=" + storage_mode + "-cloud_enable_state=" + cloud_enable_state + "-order_start_time=" + order_start_time +
                "-order_end_time=" + order_end_time + "-config=" + config;
    }
}

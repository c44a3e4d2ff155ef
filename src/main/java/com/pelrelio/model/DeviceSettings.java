/*
 * Mutable holder for a device's network settings (address, port, token, flags, level, mode) along
 * with a status and message. Every field stays zero or null until its setter is called. The
 * setters store values as given, with no validation or range check.
 */
package com.pelrelio.model;

/**
 * 设备网络配置
 *
 */
public class DeviceSettings {
    private int status;
    private String message;

    private String address;
    private int port;
    private String token;
    private int flags;
    private int level;
    private int mode;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Any int is stored, including values outside the valid TCP port range.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setToken(String token){
        this.token=token;
    }

    public String getToken() {
        return token;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}

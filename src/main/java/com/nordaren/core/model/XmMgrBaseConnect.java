/*
 * Describes a connection target by type, IP, port and camera id. The no-arg constructor leaves ip
 * null and the ints zero.
 */
package com.nordaren.core.model;

public class XmMgrBaseConnect {
    private int type;
    private String ip;
    private int port;
    private int cameraId;

    public XmMgrBaseConnect() {
    }

    public XmMgrBaseConnect(int type, String ip, int port, int cameraId) {
        this.type = type;
        this.ip = ip;
        this.port = port;
        this.cameraId = cameraId;
    }

    public int getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}

/*
 * Serializable device record holding ids, a name, type and owner codes, a parameter string, a
 * server code, and the device's IP address, TCP port, gateway and subnet mask. Every field has a
 * plain getter and setter. deepClone makes an independent copy by serializing the object and
 * reading it back.
 */
package com.nordaren.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class XmDevice implements Serializable {
    /**
     * Fixed at 1 so that streams written earlier still deserialize after compatible changes;
     * changing it makes those streams unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int mCameraId;
    private String mUuid;
    private String mName;
    private int mDevType;
    private int mOwnerType;
    private String mDevPara;
    /**
     * The only string field with a non-null default; the other strings start null, and a setter
     * can still store null here.
     */
    private String mServerCode = "";
    private String mIpcIp;
    private int mIpcTcpPort;
    private String mIpcGateWay;
    private String mIpcSubMask;

    public int getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }

    public String getmUuid() {
        return mUuid;
    }

    public void setmUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public int getmDevType() {
        return mDevType;
    }

    public void setmDevType(int mDevType) {
        this.mDevType = mDevType;
    }

    public int getmOwnerType() {
        return mOwnerType;
    }

    public void setmOwnerType(int mOwnerType) {
        this.mOwnerType = mOwnerType;
    }

    public String getmDevPara() {
        return mDevPara;
    }

    public void setmDevPara(String mDevPara) {
        this.mDevPara = mDevPara;
    }

    public String getmServerCode() {
        return mServerCode;
    }

    public void setmServerCode(String mServerCode) {
        this.mServerCode = mServerCode;
    }

    public String getmIpcIp() {
        return mIpcIp;
    }

    public void setmIpcIp(String mIpcIp) {
        this.mIpcIp = mIpcIp;
    }

    public int getmIpcTcpPort() {
        return mIpcTcpPort;
    }

    public void setmIpcTcpPort(int mIpcTcpPort) {
        this.mIpcTcpPort = mIpcTcpPort;
    }

    public String getmIpcGateWay() {
        return mIpcGateWay;
    }

    public void setmIpcGateWay(String mIpcGateWay) {
        this.mIpcGateWay = mIpcGateWay;
    }

    public String getmIpcSubMask() {
        return mIpcSubMask;
    }

    public void setmIpcSubMask(String mIpcSubMask) {
        this.mIpcSubMask = mIpcSubMask;
    }

    public XmDevice deepClone() {
        try {
            // Writes this object into an in-memory byte array and reads it back, so the result
            // shares no objects with the original; every field here is a primitive or a String,
            // which all serialize.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
            return (XmDevice) ois.readObject();
        } catch (Exception e) {
            // Any serialization failure is printed and turned into a null result, so callers of
            // deepClone must handle null.
            e.printStackTrace();
            return null;
        }
    }
}

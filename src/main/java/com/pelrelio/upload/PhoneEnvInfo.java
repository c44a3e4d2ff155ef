/*
 * Captures app and phone details and converts them to and from JSON. LogDbReporter calls collect
 * to build a fresh snapshot and stores its toJson text in each row. fromJson rebuilds the snapshot
 * from that stored text when the upload is built, so both methods must use the same keys.
 */
package com.pelrelio.upload;

import android.content.Context;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.WifiHelper;

import org.json.JSONObject;

public class PhoneEnvInfo {
    private String appVersion;
    private String imei;
    private int buildCode;
    private String pkgName;
    private String arch;
    private String model;
    private String osVersion;

    private String ip;
    private int rssi;

    private String apn;

    public static PhoneEnvInfo collect(Context context) {
        PhoneEnvInfo info = new PhoneEnvInfo();
        WifiHelper vdnsPurifer = new WifiHelper(context);
        info.appVersion = AppFlags.getVersionName(context);
        info.imei = AppFlags.getImei(context);
        info.buildCode = AppFlags.getBuildCode(context);
        info.pkgName = AppFlags.getPackageName(context);
        info.arch = AppFlags.getArch();
        info.model = AppFlags.getModel();
        info.osVersion = AppFlags.getOsVersion();

        info.ip = DeviceManager.getInstance().xmGetMgrIp();
        info.rssi = vdnsPurifer.getWifiRssi();
        // apn is always this fixed text; it is not read from the device.
        info.apn = "unknown not get TELEPHONY_SERVICE";
        return info;
    }

    /**
     * Missing keys fall back to empty strings or 0. Text that does not parse makes the method
     * print the stack trace and return null, which callers treat as an unusable row.
     */
    public static PhoneEnvInfo fromJson(String phoRnvJson) {
        PhoneEnvInfo info = null;
        try {
            info = new PhoneEnvInfo();
            JSONObject json = new JSONObject(phoRnvJson);
            info.appVersion = json.optString("mAppversion", "");
            info.imei = json.optString("mImei", "");
            info.buildCode = json.optInt("mBuildCode", 0);
            info.pkgName = json.optString("mPkgName", "");
            info.arch = json.optString("mArch", "");
            info.model = json.optString("mModle", "");
            info.osVersion = json.optString("mPhoneOsVersion", "");

            info.ip = json.optString("mIp", "");
            info.rssi = json.optInt("mRssi", 0);
            info.apn = json.optString("mApn", "");

        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * These keys, spelling included, are what fromJson reads back, so renaming one here makes rows
     * stored earlier lose that field. A null field is left out by put and reads back as empty.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mAppversion", appVersion);
            json.put("mImei", imei);
            json.put("mBuildCode", buildCode);
            json.put("mPkgName", pkgName);
            json.put("mArch", arch);
            json.put("mModle", model);
            json.put("mPhoneOsVersion", osVersion);

            json.put("mIp", ip);
            json.put("mRssi", rssi);
            json.put("mApn", apn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getApn() {
        return apn;
    }

    public String getIp() {
        return ip;
    }

    public int getRssi() {
        return rssi;
    }
}

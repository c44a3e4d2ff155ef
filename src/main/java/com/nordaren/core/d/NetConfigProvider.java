/*
 * Contract for the network configuration source: init supplies the context and country, and the
 * getters then return the stored server, type and lens data.
 */
package com.nordaren.core.d;

import android.content.Context;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.sys.CameraType;

public interface NetConfigProvider {
    public String getServerCode();
    public String getServerIp(String type);
    public void init(Context context, String country);
    public void setCallback(LogCallback callback);
    public String getNetType(String code);
    public String[] getModelMappings();
    public CameraType[] getCameraTypes();
    public XmPanoEx[] getPanoExes();
}

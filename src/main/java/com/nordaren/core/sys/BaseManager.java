/*
 * Gives every subclass the shared system interface, the native API instance and the system logger,
 * fetched when the object is created.
 */
package com.nordaren.core.sys;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.sysInterface.IXmSystem;

public class BaseManager {
    //派出System接口实现
    protected IXmSystem system = DeviceManager.getInstance();

    //Jni调用接口
    protected XmSysApi sysApi = XmSysApi.getInstance();

    //log
    protected LogCallback logger = DeviceManager.getSystemInterface().getLogger();



}

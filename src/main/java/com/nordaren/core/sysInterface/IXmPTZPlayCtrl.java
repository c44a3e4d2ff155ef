/*
 * Controls a PTZ play session. startPTZ takes a camera id, an output path, an XmPtzMode and a wdr
 * flag and returns a boolean, and stopPTZ reports its outcome through an OnXmSimpleListener.
 * Progress reaches the OnPTZProcessListener instances that are registered and unregistered here.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmPtzMode;

public interface IXmPTZPlayCtrl {
    boolean startPTZ(int cameraId, String outPath, XmPtzMode mode, boolean wdr);

    boolean stopPTZ(OnXmSimpleListener listener);

    boolean isPTZPlaying();

    void contineAtLastErrorStep();

    void setPtzSubPicSavePath(String path);

    void setRealPlaySecurityPsw(String psw);

    void setRealPlayOwnerAccount(int cameraId, String username);

    void registerOnPTZProcessListener(OnPTZProcessListener listener);

    void unregisterOnPTZProcessListener(OnPTZProcessListener listener);

    void clearSecurityPsw();
}

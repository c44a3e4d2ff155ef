/*
 * Names the actions a permission request can ask for: settings changes (Set_), controls (Ctrl_),
 * and account or cloud operations. ActionRequest carries one of them to the checker chain.
 */
package com.nordaren.core.model;

public enum XmPermissonAction {
    Set_BreathLightState, Set_AlarmConfig, Set_ModifyDeviceName, Set_LanguageType, Set_Brightness, Set_Encryption,
    Set_VolumeSwitch, Set_VolumeValue, Set_TimezoneType, Set_InstallState, Ctrl_Upgrade, Ctrl_Playback, Ctrl_Share,
    Ctrl_SwitchStream, Ctrl_DeleteDevice, Ctrl_Talk, Ctrl_SearchRemoteFile, PTZTrack, Device_setActions,
    Device_ctrlActions, Ctrl_360Union, Ctrl_calibrate, Ctrl_Reboot, Ctrl_ptzguard, CloudFile_Buy, Account_AddDev,
    Account_ModifyPsw
}

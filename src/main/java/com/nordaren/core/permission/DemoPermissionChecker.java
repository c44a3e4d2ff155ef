/*
 * Denies a fixed set of settings, control, cloud-purchase and account actions when the request's
 * device is flagged as a demo device. It allows every other action, and allows everything for
 * non-demo devices. It plugs in by overriding PermissionChecker's isAllowed.
 */
package com.nordaren.core.permission;

public class DemoPermissionChecker extends PermissionChecker {

    @Override
    protected boolean isAllowed(ActionRequest request) {
        // Non-demo devices skip the switch entirely and are allowed. getDeviceInfo must return
        // non-null here.
        if (request.getDeviceInfo().isDemo() == true) {
            switch (request.getAction()) {
                case Set_BreathLightState:
                case Set_AlarmConfig:
                case Set_ModifyDeviceName:
                case Set_LanguageType:
                case Set_Brightness:
                case Set_Encryption:
                case Set_VolumeSwitch:
                case Set_VolumeValue:
                case Set_TimezoneType:
                case Set_InstallState:
                case Ctrl_Upgrade:
                case Ctrl_Playback:
                case Ctrl_Share:
                case Ctrl_SwitchStream:
                case Ctrl_DeleteDevice:
                case Ctrl_Talk:
                case Ctrl_SearchRemoteFile:
                case PTZTrack:
                case Device_setActions:
                case Device_ctrlActions:
                case Ctrl_360Union:
                case Ctrl_calibrate:
                case Ctrl_Reboot:
                case Ctrl_ptzguard:
                case CloudFile_Buy:
                case Account_AddDev:
                case Account_ModifyPsw:
                    return false;
                // Any action not listed, including values added to the action type later, is
                // allowed for demo devices.
                default:
                    return true;
            }
        }
        return true;
    }
}

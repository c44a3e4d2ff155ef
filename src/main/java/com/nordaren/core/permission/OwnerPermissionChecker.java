/*
 * Restricts actions by the owner type carried in the request. Owner type 1 and owner type 2 each
 * have a deny list. Type 2's list holds all of type 1's plus Ctrl_Talk, Ctrl_DeleteDevice,
 * Ctrl_SwitchStream, Ctrl_360Union, Ctrl_ptzguard, Ctrl_calibrate and CloudFile_Buy. Requests
 * without owner info, or with any other owner type, are allowed.
 */
package com.nordaren.core.permission;

public class OwnerPermissionChecker extends PermissionChecker {

    @Override
    protected boolean isAllowed(ActionRequest request) {
        // Starts as allowed; only a matching case turns it false.
        boolean result = true;
        // With no owner info the request passes.
        if (request.getOwnerInfo() != null) {
            if (request.getOwnerInfo().getmOwnerType() == 1) {
                // There is no default case, so unlisted actions leave result true. The last case
                // group falls off the end of the switch, so the missing break changes nothing.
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
                    case Ctrl_Reboot:
                    case Ctrl_Playback:
                    case Ctrl_Share:
                    case PTZTrack:
                    case Device_setActions:
                    case Device_ctrlActions:
                        result = false;
                }
            } else if (request.getOwnerInfo().getmOwnerType() == 2) {
                // Unlike the demo checker, this list does not deny Ctrl_SearchRemoteFile,
                // Account_AddDev or Account_ModifyPsw.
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
                    case Ctrl_Reboot:
                    case Ctrl_Playback:
                    case Ctrl_Share:
                    case Ctrl_Talk:
                    case Ctrl_DeleteDevice:
                    case Ctrl_SwitchStream:
                    case Ctrl_360Union:
                    case Ctrl_ptzguard:
                    case PTZTrack:
                    case Ctrl_calibrate:
                    case Device_setActions:
                    case Device_ctrlActions:
                    case CloudFile_Buy:
                        result = false;
                }
            }
        }
        return result;
    }
}

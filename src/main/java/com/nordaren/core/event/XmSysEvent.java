/*
 * Groups the callback interfaces that the event distributor invokes, one per kind of system event:
 * init, login and logout, password change, native crash, manager disconnect, device add, delete,
 * rename and online state, invitations, upgrade results, playback disconnect, WAN-to-LAN switch,
 * decoder errors and debug info.
 */
package com.nordaren.core.event;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmRenameDev;

public class XmSysEvent {

    public interface OnInitedListener {
        void onInited();
    }

    /**
     * Also called for local-account logins, and then key is null if the event carried only a user
     * name.
     */
    public interface OnLoginedListener {
        void onLogined(String userName, String key);
    }

    public interface OnLogoutedListener {
        void onLogouted(String userName, String reason);
    }

    public interface OnPswModifyListener {
        void onPswModify(String userName);
    }

    public interface OnNativeCrashListener {
        void onNativeCrash(String info);
    }

    public interface OnMgrDisconnectListener {
        void onMgrDisconnect();
    }

    public interface OnDevAddListener {
        void onDevAdd(XmDevice device);
    }

    public interface OnDevDeleteListener {
        void onDevDelete(int cameraId);
    }

    public interface OnDevRenameListener {
        void onDevRename(XmRenameDev renameDev);
    }

    public interface OnDevOnlineStateListener {
        void onOnlineStateChanged(int cameraId, boolean online);
    }

    public interface OnInviteListener {
        void onInvite(XmInvite invite);
    }

    /**
     * A single listener receives all three upgrade outcomes, because the distributor calls it for
     * the progress, success and failure ids.
     */
    public interface OnInviteUpAckListener {
        void onUpgradeProgress(int cameraId, int progress);

        void onUpgradeSuccess(int cameraId);

        void onUpgradeFailed(int cameraId, int error);
    }

    public interface OnPlayDisconnectListener {
        void onDisconnect();
    }

    public interface OnRealPlayWanToLanListener {
        void onWanToLan();
    }

    public interface OnXmFFmpegDecodeErrListener {
        void onDecodeErr(int callIndex, int decodeError);
    }

    public interface OnDebugListener {
        void onDebug(XmSysDebugEventInfo info);
    }

    /**
     * Has no fields, so debug listeners receive an object that carries no data.
     */
    public static class XmSysDebugEventInfo {
    }
}

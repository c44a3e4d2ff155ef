/*
 * Registers listeners for the XmSysEvent callbacks: init, login and logout, password change,
 * native crash, device add, delete, rename and online state, invites and their up-acks, play
 * disconnect, the real-play WAN to LAN switch, FFmpeg decode errors and debug output. Each kind of
 * event has its own listener type, so a caller registers only for the events it handles.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.event.XmSysEvent;

public interface IXmSysEventDistributor {
    /**
     * Init, login, password-change and native-crash listeners have only a register method, so this
     * interface gives no way to remove them once added.
     */
    void registerOnInitedListener(XmSysEvent.OnInitedListener listener);

    void registerOnLoginedListener(XmSysEvent.OnLoginedListener listener);

    void registerOnLogoutedListener(XmSysEvent.OnLogoutedListener listener);

    void unregisterOnLogoutedListener(XmSysEvent.OnLogoutedListener listener);

    void registerOnPswModifyListener(XmSysEvent.OnPswModifyListener listener);

    void registerOnNativeCrashListener(XmSysEvent.OnNativeCrashListener listener);

    void registerOnDevAddListener(XmSysEvent.OnDevAddListener listener);

    void unregisterOnDevAddListener(XmSysEvent.OnDevAddListener listener);

    void registerOnDevDeleteListener(XmSysEvent.OnDevDeleteListener listener);

    void unregisterOnDevDeleteListener(XmSysEvent.OnDevDeleteListener listener);

    void registerOnDevRenameListener(XmSysEvent.OnDevRenameListener listener);

    void unregisterOnDevRenameListener(XmSysEvent.OnDevRenameListener listener);

    void registerOnDevOnlineStateListener(XmSysEvent.OnDevOnlineStateListener listener);

    void unregisterOnDevOnlineStateListener(XmSysEvent.OnDevOnlineStateListener listener);

    void registerOnInviteListener(XmSysEvent.OnInviteListener listener);

    void unregisterOnInviteListener(XmSysEvent.OnInviteListener listener);

    void registerOnInviteUpAckListener(XmSysEvent.OnInviteUpAckListener listener);

    void unregisterOnInviteUpAckListener(XmSysEvent.OnInviteUpAckListener listener);

    void registerOnPlayDisconnectListener(XmSysEvent.OnPlayDisconnectListener listener);

    void unregisterOnPlayDisconnectListener(XmSysEvent.OnPlayDisconnectListener listener);

    void registerOnRealPlayWanToLanListener(XmSysEvent.OnRealPlayWanToLanListener listener);

    /**
     * Counterpart of registerOnRealPlayWanToLanListener, even though its name drops the "On" that
     * the register method has.
     */
    void unregisterRealPlayWanToLanListener(XmSysEvent.OnRealPlayWanToLanListener listener);

    void registerOnXmFFmpegDecodeErrListener(XmSysEvent.OnXmFFmpegDecodeErrListener listener);

    void unregisterOnXmFFmpegDecodeErrListener(XmSysEvent.OnXmFFmpegDecodeErrListener listener);

    void registerOnDebugListener(XmSysEvent.OnDebugListener listener);

    void unregisterOnDebugListener(XmSysEvent.OnDebugListener listener);
}

/*
 * Turns numbered events into typed callbacks. A producer fills an EventInfo with one of the EVENT_
 * ids and a payload shaped as that id's note describes, then calls dispatch. Dispatch unpacks the
 * payload for that id and calls the matching XmSysEvent method. Register and unregister methods
 * may run on any thread at any time. Local login and logout ids share the listeners of the
 * ordinary ones, and the three upgrade ids share one listener list.
 */
package com.nordaren.core.event;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one list per listener kind and hands each dispatched event to the listeners of its kind,
 * on the dispatching thread.
 */
public class XmSysEventDistributor implements IXmSysEventDistributor {
    /**
     * Carries no data: listeners get onInited with no arguments, and eventData is ignored.
     */
    public static final int EVENT_INITED = 20001;
    /** data: String[]{userName, key} */
    public static final int EVENT_LOGINED = 20002;
    /** data: String[]{userName, reason} */
    public static final int EVENT_LOGOUTED = 20003;
    /** data: String userName */
    public static final int EVENT_PSW_MODIFY = 20004;
    /**
     * No data; each registered manager-disconnect listener is called once.
     */
    public static final int EVENT_MGR_DISCONNECT = 20005;
    /** data: XmDevice */
    public static final int EVENT_DEV_ADD = 20006;
    /** data: Integer cameraId */
    public static final int EVENT_DEV_DELETE = 20007;
    /** data: XmRenameDev */
    public static final int EVENT_DEV_RENAME = 20008;
    /** data: int[]{cameraId, online ? 1 : 0} */
    public static final int EVENT_DEV_ONLINE = 20009;
    /** data: int[]{cameraId, progress} */
    public static final int EVENT_UPGRADE_PROGRESS = 20010;
    /** data: Integer cameraId */
    public static final int EVENT_UPGRADE_SUCCESS = 20011;
    /** data: int[]{cameraId, error} */
    public static final int EVENT_UPGRADE_FAILED = 20012;
    /**
     * No data; eventData is ignored.
     */
    public static final int EVENT_PLAY_DISCONNECT = 20013;
    /** data: String */
    public static final int EVENT_NATIVE_CRASH = 20014;
    /**
     * No data either.
     */
    public static final int EVENT_REALPLAY_WAN_TO_LAN = 20015;
    /** data: int[]{callIndex, decodeError} */
    public static final int EVENT_FFMPEG_DECODE_ERR = 20016;
    /** data: String userName of the local account */
    public static final int EVENT_LOCAL_LOGINED = 20017;
    /** data: String userName of the local account */
    public static final int EVENT_LOCAL_LOGOUTED = 20018;
    /** data: XmInvite */
    public static final int EVENT_INVITE = 20019;
    /** data: XmSysEvent.XmSysDebugEventInfo */
    public static final int EVENT_DEBUG = 20020;

    /**
     * Mutable envelope that only dispatch reads; eventData must have the runtime type that the
     * case for eventId casts it to.
     */
    public static class EventInfo {
        public int eventId;
        public Object eventData;
    }

    /**
     * Optional: every use is null-checked, so passing null only turns off the dispatch log.
     */
    private final LogCallback logger;
    /**
     * Each list is copy-on-write, so dispatch walks a snapshot. A listener that registers or
     * unregisters during its own callback changes only later dispatches and never causes
     * ConcurrentModificationException.
     */
    private final List<XmSysEvent.OnInitedListener> initedListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnLoginedListener> loginedListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnLogoutedListener> logoutedListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnPswModifyListener> pswModifyListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnNativeCrashListener> nativeCrashListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnMgrDisconnectListener> mgrDisconnectListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnDevAddListener> devAddListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnDevDeleteListener> devDeleteListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnDevRenameListener> devRenameListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnDevOnlineStateListener> onlineStateListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnInviteListener> inviteListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnInviteUpAckListener> inviteUpAckListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnPlayDisconnectListener> playDisconnectListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnRealPlayWanToLanListener> wanToLanListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnXmFFmpegDecodeErrListener> decodeErrListeners = new CopyOnWriteArrayList<>();
    private final List<XmSysEvent.OnDebugListener> debugListeners = new CopyOnWriteArrayList<>();

    public XmSysEventDistributor(LogCallback logger) {
        this.logger = logger;
    }

    /**
     * Shared by every register method. Null is ignored, and a listener already present by equals
     * is not added again, so each listener is called at most once per dispatch.
     */
    private static <T> void add(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    @Override
    public void registerOnInitedListener(XmSysEvent.OnInitedListener listener) {
        add(initedListeners, listener);
    }

    @Override
    public void registerOnLoginedListener(XmSysEvent.OnLoginedListener listener) {
        add(loginedListeners, listener);
    }

    @Override
    public void registerOnLogoutedListener(XmSysEvent.OnLogoutedListener listener) {
        add(logoutedListeners, listener);
    }

    /**
     * Removing null or a listener that was never added leaves the list unchanged. This class
     * offers no remove method for init, login, password, crash or manager-disconnect listeners, so
     * those stay registered for the distributor's lifetime.
     */
    @Override
    public void unregisterOnLogoutedListener(XmSysEvent.OnLogoutedListener listener) {
        logoutedListeners.remove(listener);
    }

    @Override
    public void registerOnPswModifyListener(XmSysEvent.OnPswModifyListener listener) {
        add(pswModifyListeners, listener);
    }

    @Override
    public void registerOnNativeCrashListener(XmSysEvent.OnNativeCrashListener listener) {
        add(nativeCrashListeners, listener);
    }

    public void registerOnMgrDisconnectListener(XmSysEvent.OnMgrDisconnectListener listener) {
        add(mgrDisconnectListeners, listener);
    }

    @Override
    public void registerOnDevAddListener(XmSysEvent.OnDevAddListener listener) {
        add(devAddListeners, listener);
    }

    @Override
    public void unregisterOnDevAddListener(XmSysEvent.OnDevAddListener listener) {
        devAddListeners.remove(listener);
    }

    @Override
    public void registerOnDevDeleteListener(XmSysEvent.OnDevDeleteListener listener) {
        add(devDeleteListeners, listener);
    }

    @Override
    public void unregisterOnDevDeleteListener(XmSysEvent.OnDevDeleteListener listener) {
        devDeleteListeners.remove(listener);
    }

    @Override
    public void registerOnDevRenameListener(XmSysEvent.OnDevRenameListener listener) {
        add(devRenameListeners, listener);
    }

    @Override
    public void unregisterOnDevRenameListener(XmSysEvent.OnDevRenameListener listener) {
        devRenameListeners.remove(listener);
    }

    @Override
    public void registerOnDevOnlineStateListener(XmSysEvent.OnDevOnlineStateListener listener) {
        add(onlineStateListeners, listener);
    }

    @Override
    public void unregisterOnDevOnlineStateListener(XmSysEvent.OnDevOnlineStateListener listener) {
        onlineStateListeners.remove(listener);
    }

    @Override
    public void registerOnInviteListener(XmSysEvent.OnInviteListener listener) {
        add(inviteListeners, listener);
    }

    @Override
    public void unregisterOnInviteListener(XmSysEvent.OnInviteListener listener) {
        inviteListeners.remove(listener);
    }

    @Override
    public void registerOnInviteUpAckListener(XmSysEvent.OnInviteUpAckListener listener) {
        add(inviteUpAckListeners, listener);
    }

    @Override
    public void unregisterOnInviteUpAckListener(XmSysEvent.OnInviteUpAckListener listener) {
        inviteUpAckListeners.remove(listener);
    }

    @Override
    public void registerOnPlayDisconnectListener(XmSysEvent.OnPlayDisconnectListener listener) {
        add(playDisconnectListeners, listener);
    }

    @Override
    public void unregisterOnPlayDisconnectListener(XmSysEvent.OnPlayDisconnectListener listener) {
        playDisconnectListeners.remove(listener);
    }

    @Override
    public void registerOnRealPlayWanToLanListener(XmSysEvent.OnRealPlayWanToLanListener listener) {
        add(wanToLanListeners, listener);
    }

    @Override
    public void unregisterRealPlayWanToLanListener(XmSysEvent.OnRealPlayWanToLanListener listener) {
        wanToLanListeners.remove(listener);
    }

    @Override
    public void registerOnXmFFmpegDecodeErrListener(XmSysEvent.OnXmFFmpegDecodeErrListener listener) {
        add(decodeErrListeners, listener);
    }

    @Override
    public void unregisterOnXmFFmpegDecodeErrListener(XmSysEvent.OnXmFFmpegDecodeErrListener listener) {
        decodeErrListeners.remove(listener);
    }

    @Override
    public void registerOnDebugListener(XmSysEvent.OnDebugListener listener) {
        add(debugListeners, listener);
    }

    @Override
    public void unregisterOnDebugListener(XmSysEvent.OnDebugListener listener) {
        debugListeners.remove(listener);
    }

    /**
     * In the array cases a wrongly typed payload throws ClassCastException before any listener
     * runs. In the single-cast cases it throws at the first listener, and not at all when none is
     * registered. An exception thrown by a listener leaves dispatch at once, and the remaining
     * listeners of that kind are skipped.
     */
    public void dispatch(EventInfo event) {
        Object data = event.eventData;
        if (logger != null) {
            // String concatenation prints arrays as their type and identity hash, not their
            // contents, so int[] and String[] payloads show up only as opaque tokens in the log.
            logger.log("@dispatch eventId:" + event.eventId + " data:" + data);
        }
        switch (event.eventId) {
            case EVENT_INITED:
                for (XmSysEvent.OnInitedListener l : initedListeners) {
                    l.onInited();
                }
                break;
            case EVENT_LOGINED:
            // Local-account logins reach the same listeners; their bare String payload arrives
            // with a null key.
            case EVENT_LOCAL_LOGINED: {
                // Accepts either form. String[]{"ann", "k1"} passes through unchanged, a bare
                // "ann" becomes {"ann", null}, and null data becomes {null, null}. An array
                // payload needs at least two elements, or args[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] args = data instanceof String[] ? (String[]) data : new String[]{(String) data, null};
                for (XmSysEvent.OnLoginedListener l : loginedListeners) {
                    l.onLogined(args[0], args[1]);
                }
                break;
            }
            case EVENT_LOGOUTED:
            // Local logouts likewise reach the ordinary logout listeners, with a null reason when
            // only a name was sent.
            case EVENT_LOCAL_LOGOUTED: {
                String[] args = data instanceof String[] ? (String[]) data : new String[]{(String) data, null};
                for (XmSysEvent.OnLogoutedListener l : logoutedListeners) {
                    l.onLogouted(args[0], args[1]);
                }
                break;
            }
            case EVENT_PSW_MODIFY:
                for (XmSysEvent.OnPswModifyListener l : pswModifyListeners) {
                    l.onPswModify((String) data);
                }
                break;
            case EVENT_NATIVE_CRASH:
                for (XmSysEvent.OnNativeCrashListener l : nativeCrashListeners) {
                    l.onNativeCrash((String) data);
                }
                break;
            case EVENT_MGR_DISCONNECT:
                for (XmSysEvent.OnMgrDisconnectListener l : mgrDisconnectListeners) {
                    l.onMgrDisconnect();
                }
                break;
            case EVENT_DEV_ADD:
                for (XmSysEvent.OnDevAddListener l : devAddListeners) {
                    l.onDevAdd((XmDevice) data);
                }
                break;
            case EVENT_DEV_DELETE:
                for (XmSysEvent.OnDevDeleteListener l : devDeleteListeners) {
                    // Unboxing a null Integer throws NullPointerException, so a delete event must
                    // carry a camera id.
                    l.onDevDelete((Integer) data);
                }
                break;
            case EVENT_DEV_RENAME:
                for (XmSysEvent.OnDevRenameListener l : devRenameListeners) {
                    l.onDevRename((XmRenameDev) data);
                }
                break;
            case EVENT_DEV_ONLINE: {
                int[] args = (int[]) data;
                for (XmSysEvent.OnDevOnlineStateListener l : onlineStateListeners) {
                    // Any nonzero second element means online: {7, 1} and {7, 5} both report
                    // camera 7 online, and {7, 0} reports it offline.
                    l.onOnlineStateChanged(args[0], args[1] != 0);
                }
                break;
            }
            case EVENT_INVITE:
                for (XmSysEvent.OnInviteListener l : inviteListeners) {
                    l.onInvite((XmInvite) data);
                }
                break;
            case EVENT_UPGRADE_PROGRESS: {
                int[] args = (int[]) data;
                // One list serves progress, success and failure, so every upgrade listener sees
                // all three kinds.
                for (XmSysEvent.OnInviteUpAckListener l : inviteUpAckListeners) {
                    l.onUpgradeProgress(args[0], args[1]);
                }
                break;
            }
            case EVENT_UPGRADE_SUCCESS:
                for (XmSysEvent.OnInviteUpAckListener l : inviteUpAckListeners) {
                    // Success carries a bare Integer, while progress and failure carry int[]; an
                    // int[] sent here throws ClassCastException.
                    l.onUpgradeSuccess((Integer) data);
                }
                break;
            case EVENT_UPGRADE_FAILED: {
                int[] args = (int[]) data;
                for (XmSysEvent.OnInviteUpAckListener l : inviteUpAckListeners) {
                    l.onUpgradeFailed(args[0], args[1]);
                }
                break;
            }
            case EVENT_PLAY_DISCONNECT:
                for (XmSysEvent.OnPlayDisconnectListener l : playDisconnectListeners) {
                    l.onDisconnect();
                }
                break;
            case EVENT_REALPLAY_WAN_TO_LAN:
                for (XmSysEvent.OnRealPlayWanToLanListener l : wanToLanListeners) {
                    l.onWanToLan();
                }
                break;
            case EVENT_FFMPEG_DECODE_ERR: {
                int[] args = (int[]) data;
                for (XmSysEvent.OnXmFFmpegDecodeErrListener l : decodeErrListeners) {
                    l.onDecodeErr(args[0], args[1]);
                }
                break;
            }
            case EVENT_DEBUG:
                for (XmSysEvent.OnDebugListener l : debugListeners) {
                    l.onDebug((XmSysEvent.XmSysDebugEventInfo) data);
                }
                break;
            default:
                // Unknown ids reach no listener, and without a logger they pass without any trace.
                if (logger != null) {
                    logger.log("@dispatch unknown eventId:" + event.eventId);
                }
        }
    }
}

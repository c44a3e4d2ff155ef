/*
 * Runs the add flow for one device found on the wired LAN. The device's details arrive in the
 * "device" extra and are shown before the user taps connect. A local account adds the device
 * straight into the LAN controller. Otherwise the binder manager starts LAN work while a 60-tick
 * countdown runs, and the bind listener reports success or an error code. Listener and timer code
 * sends message codes to messageHandler, which updates the progress bar or shows dialogs. After
 * success the flow goes through naming, a camera version check and possibly encryption setup, then
 * opens GotoUnionActivity or finishes.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.WifiStateBroadcastReciever;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.LanDeviceController;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.netconfig.NetConfigApi;
import com.pelrelio.netconfig.NetConfigManager;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.progressbar.PwRoundProgressBar;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.timer.DelayedTask;

/**
 * Result codes set on this screen are 101 after a successful add, 102 after a bind error that is
 * not ignored, and 103 when the Wi-Fi changed dialog is confirmed.
 */
public class AddDeviceByWiredConnectActivity extends BaseActivity {

    IXmBinderManager binderManager;
    private NetConfigApi netConfigApi;
    private Context context = this;
    private ClickListener clickListener = new ClickListener();
    private TextView macText;
    private TextView ipText;
    private TextView gatewayText;
    private TextView portText;
    private Button connectButton;
    private ImageButton backButton;
    private int retryTimes = 3;
    private PwRoundProgressBar progressBar;
    private WifiStateBroadcastReciever wifiReceiver;
    private InfoDialog wifiChangedDialog;
    private InfoDialog backConfirmDialog;
    private InfoDialog connectErrDialog;
    private InfoDialog nameDialog;
    /**
     * Built once in initViews and reused by every startTimeout call; it stays null when onCreate
     * exits early, which is why onDestroy checks it.
     */
    private ConnectTimeoutTask timeoutTask;
    private DeviceMonitor deviceMonitor;
    private String deviceIP;
    private XmDevice deviceInfo;
    private String deviceMac;
    private String gateWay;
    /**
     * Set only by the first addedSuccess call. It stops a later success from repeating teardown
     * and navigation, and it makes addErr ignore any error that arrives after a success.
     */
    boolean addHandled = false;
    /**
     * Registered in onCreate and set back to null on every teardown path, so late binder callbacks
     * stop reaching this screen. The first three callbacks are empty, so only addErr and
     * addedSuccess change anything here.
     */
    OnXmBindListener bindListener = new OnXmBindListener() {
        @Override
        public void addedBySelf(String uuid, String user) {
        }

        @Override
        public void addedByOther(String uuid, String user) {
        }

        @Override
        public void onDevConnectMgrErr(String uuid) {
        }

        @Override
        public void addErr(final String uuid, XmErrInfo xmErrInfo) {
            // Code 424, and any error after a handled success, is dropped entirely, so the
            // countdown and LAN work keep running.
            if (!AddDeviceByWiredConnectActivity.this.addHandled && xmErrInfo.errCode != 424) {
                AddDeviceByWiredConnectActivity.this.working = false;
                if (AddDeviceByWiredConnectActivity.this.binderManager != null) {
                    // The listener is detached before exitAllWork, so any callback raised while
                    // the work stops no longer lands here.
                    AddDeviceByWiredConnectActivity.this.binderManager.setOnBindListener(null);
                    AddDeviceByWiredConnectActivity.this.binderManager.exitAllWork();
                }
                AddDeviceByWiredConnectActivity.this.timeoutTask.cancel();
                AddDeviceByWiredConnectActivity.this.setResult(102);
                // 15000 and 100008 both show the time-over text (1012), and 100007 shows the
                // cannot-access text (1013). 500010 skips the error dialog and runs the
                // manufacturer check instead. Any other code shows the generic LAN error text
                // (1011).
                if (xmErrInfo.errCode == 15000) {
                    AddDeviceByWiredConnectActivity.this.messageHandler.sendEmptyMessage(1012);
                } else if (xmErrInfo.errCode == 100007) {
                    AddDeviceByWiredConnectActivity.this.messageHandler.sendEmptyMessage(1013);
                } else if (xmErrInfo.errCode == 100008) {
                    AddDeviceByWiredConnectActivity.this.messageHandler.sendEmptyMessage(1012);
                } else if (xmErrInfo.errCode == 500010) {
                    AddDeviceByWiredConnectActivity.this.messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AddDeviceByWiredConnectActivity.this.checkAndJump(uuid);
                        }
                    });
                } else {
                    AddDeviceByWiredConnectActivity.this.messageHandler.sendEmptyMessage(1011);
                }
            }
        }

        @Override
        public void addedSuccess(final XmDevice xmDevice) {
            // The info manager can be null, and then the cache reset is skipped.
            final IXmInfoManager xmGetInfoManager = AddDeviceByWiredConnectActivity.this.xmSystem.xmGetInfoManager(xmDevice.getmCameraId());
            if (xmGetInfoManager != null) {
                xmGetInfoManager.xmResetCacheStates();
            }
            // The timezone push and the cloud refresh two seconds later run before the addHandled
            // check, so they happen on every success callback, not only the first.
            AddDeviceByWiredConnectActivity.this.setTimezone(xmDevice);
            AddDeviceByWiredConnectActivity.this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger2.info("AAAAAEEEEE", "===AddDeviceByWiredConnectActivity=== add Suc updateCloudInfoBackGround");
                    xmGetInfoManager.updateCloudInfoBackGround(xmDevice);
                }
            }, 2000);
            // The device reported by the binder replaces the one from the intent. Naming, the
            // version check and goToUnion then read its camera id.
            AddDeviceByWiredConnectActivity.this.deviceInfo = xmDevice;
            if (!AddDeviceByWiredConnectActivity.this.addHandled) {
                AddDeviceByWiredConnectActivity.this.addHandled = true;
                AddDeviceByWiredConnectActivity.this.working = false;
                if (AddDeviceByWiredConnectActivity.this.binderManager != null) {
                    AddDeviceByWiredConnectActivity.this.binderManager.setOnBindListener(null);
                    AddDeviceByWiredConnectActivity.this.binderManager.exitAllWork();
                }
                AddDeviceByWiredConnectActivity.this.timeoutTask.cancel();
                AddDeviceByWiredConnectActivity.this.setResult(101);
                // Only the first success reaches onConnected through code 1010; a repeated success
                // just refreshes deviceInfo.
                AddDeviceByWiredConnectActivity.this.messageHandler.sendEmptyMessage(1010);
            }
        }
    };
    private int deviceType;
    /**
     * Counts unpaused ticks of the current countdown; the progress bar shows 60 minus this value.
     */
    int tickCount = 0;
    private int maxRetryCount = 3;
    /**
     * Starts at 0 and is raised on each failed version request; it is compared against
     * maxRetryCount in checkCameraVersion.
     */
    private int retryCount;
    /**
     * True while the screen is stopped or the back confirmation is open. Ticks are skipped then,
     * so the countdown freezes rather than expiring.
     */
    boolean paused = false;
    /**
     * True from startTimeout until success, error, timeout, Wi-Fi loss or a confirmed back.
     * onBackClick uses it to choose between asking the user and leaving at once.
     */
    boolean working = false;
    /**
     * All view changes requested by the bind listener, the timer and the Wi-Fi listener go through
     * this handler. It is keyed on the message codes handled below.
     */
    Handler messageHandler = new MessageHandler(this);

    private static class MessageHandler extends WeakHandler<AddDeviceByWiredConnectActivity> {
        public MessageHandler(AddDeviceByWiredConnectActivity addDeviceByWiredConnectActivity) {
            super(addDeviceByWiredConnectActivity);
        }

        @Override
        public void handleMessage(AddDeviceByWiredConnectActivity addDeviceByWiredConnectActivity, Message message) {
            switch (message.what) {
                case 1001:
                    // arg1 carries the remaining count, from 59 on the first tick down to 0.
                    addDeviceByWiredConnectActivity.progressBar.setProgress(message.arg1);
                    return;
                case 1002:
                    addDeviceByWiredConnectActivity.connectButton.setEnabled(true);
                    addDeviceByWiredConnectActivity.connectButton.setText(addDeviceByWiredConnectActivity.getUiContext().getString(R.string.add_device_in_lan_connect));
                    // 0 and 4 are View.VISIBLE and View.INVISIBLE. An invisible view keeps its
                    // layout space, so the button and the ring swap places without shifting the
                    // screen.
                    addDeviceByWiredConnectActivity.connectButton.setVisibility(0);
                    addDeviceByWiredConnectActivity.progressBar.setVisibility(4);
                    return;
                case 1003:
                    // Wi-Fi loss pauses LAN work and stops the countdown before the dialog asks
                    // the user to leave. That dialog's confirm finishes with result 103.
                    addDeviceByWiredConnectActivity.binderManager.pauseWork();
                    addDeviceByWiredConnectActivity.working = false;
                    addDeviceByWiredConnectActivity.timeoutTask.cancel();
                    addDeviceByWiredConnectActivity.wifiChangedDialog.show();
                    return;
                case 1010:
                    addDeviceByWiredConnectActivity.onConnected();
                    return;
                case 1011:
                    // One dialog serves the three error codes; only its text changes, and its
                    // confirm just finishes the screen.
                    addDeviceByWiredConnectActivity.connectErrDialog.setContentText(R.string.dialog_connect_device_to_lan_err);
                    addDeviceByWiredConnectActivity.connectErrDialog.show();
                    return;
                case 1012:
                    addDeviceByWiredConnectActivity.connectErrDialog.setContentText(R.string.dialog_connect_device_to_lan_err_time_over);
                    addDeviceByWiredConnectActivity.connectErrDialog.show();
                    return;
                case 1013:
                    addDeviceByWiredConnectActivity.connectErrDialog.setContentText(R.string.dialog_connect_device_to_lan_err_cannot_access);
                    addDeviceByWiredConnectActivity.connectErrDialog.show();
                    return;
                default:
                    return;
            }
        }
    }

    private class WifiStateListener implements WifiStateBroadcastReciever.OnWifiStateListener {
        private WifiStateListener() {
        }

        @Override
        public void onWifiEnableChanged(boolean z) {
            // Both Wi-Fi disabled and connectivity lost lead to code 1003. The isShowing check
            // keeps a repeat event from re-running the pause while the dialog is already up.
            if (!z && !AddDeviceByWiredConnectActivity.this.wifiChangedDialog.isShowing()) {
                Message obtainMessage = AddDeviceByWiredConnectActivity.this.messageHandler.obtainMessage();
                obtainMessage.what = 1003;
                AddDeviceByWiredConnectActivity.this.messageHandler.sendMessage(obtainMessage);
            }
        }

        @Override
        public void onWifiConnectivityChanged(boolean z) {
            // Same rule as above, for a connectivity drop while Wi-Fi stays enabled.
            if (!z && !AddDeviceByWiredConnectActivity.this.wifiChangedDialog.isShowing()) {
                Message obtainMessage = AddDeviceByWiredConnectActivity.this.messageHandler.obtainMessage();
                obtainMessage.what = 1003;
                AddDeviceByWiredConnectActivity.this.messageHandler.sendMessage(obtainMessage);
            }
        }
    }

    /**
     * Routes the back arrow and the connect button. Both are wired to this single instance in
     * initViews.
     */
    class ClickListener implements View.OnClickListener {
        ClickListener() {
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_bar_back:
                    AddDeviceByWiredConnectActivity.this.onBackClick();
                    return;
                case R.id.btn_connect:
                    AddDeviceByWiredConnectActivity.this.onConnectClick();
                    return;
                default:
                    return;
            }
        }
    }

    private class ConnectTimeoutTask extends DelayedTask {
        public ConnectTimeoutTask() {
            super(true);
            // The counter is reset only here, when the task object is built in initViews.
            AddDeviceByWiredConnectActivity.this.tickCount = 0;
        }

        @Override
        public void onTick() {
            // A paused tick sends nothing and does not advance the count.
            if (!AddDeviceByWiredConnectActivity.this.paused) {
                AddDeviceByWiredConnectActivity.this.tickCount = AddDeviceByWiredConnectActivity.this.tickCount + 1;
                Message obtainMessage = AddDeviceByWiredConnectActivity.this.messageHandler.obtainMessage();
                obtainMessage.what = 1001;
                // Example: the 15th unpaused tick sends 45; the 60th sends 0, then stops the task
                // and shows the time-over error.
                obtainMessage.arg1 = 60 - AddDeviceByWiredConnectActivity.this.tickCount;
                AddDeviceByWiredConnectActivity.this.messageHandler.sendMessage(obtainMessage);
                if (AddDeviceByWiredConnectActivity.this.tickCount >= 60) {
                    AddDeviceByWiredConnectActivity.this.working = false;
                    AddDeviceByWiredConnectActivity.this.timeoutTask.cancel();
                    AddDeviceByWiredConnectActivity.this.messageHandler.sendEmptyMessage(1012);
                }
            }
        }
    }

    /**
     * Reached through message 1010 after a bind success, or directly from onConnectClick for a
     * local account.
     */
    private void onConnected() {
        checkDeviceType();
    }

    /**
     * Three paths apply. A type other than 2 opens the name dialog with jump false, so the flow
     * ends with finish. Type 2 with owner type 3 first sets a manager connection. Any other type 2
     * opens the name dialog with jump true, so the flow ends in GotoUnionActivity. Nothing happens
     * when deviceInfo is null.
     */
    private void checkDeviceType() {
        if (this.deviceInfo != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AddDeviceByWiredConnectActivity.this.deviceInfo.getmDevType() != 2) {
                        AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddDeviceByWiredConnectActivity.this.showNameDialog(false);
                            }
                        });
                    } else if (AddDeviceByWiredConnectActivity.this.deviceInfo.getmOwnerType() == 3) {
                        // The manager connection is built from the device's IP, TCP port and
                        // camera id, with 2 as the first argument.
                        XmMgrBaseConnect xmMgrBaseConnect = new XmMgrBaseConnect(2, AddDeviceByWiredConnectActivity.this.deviceInfo.getmIpcIp(), AddDeviceByWiredConnectActivity.this.deviceInfo.getmIpcTcpPort(), AddDeviceByWiredConnectActivity.this.deviceInfo.getmCameraId());
                        AddDeviceByWiredConnectActivity.this.showLoadingWithoutCancel();
                        AddDeviceByWiredConnectActivity.this.xmSystem.xmSetMgrConnect(xmMgrBaseConnect, new OnXmSimpleListener() {
                            @Override
                            public void onErr(XmErrInfo xmErrInfo) {
                                AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AddDeviceByWiredConnectActivity.this.hideLoading();
                                        // If the manager connection fails, naming and the version
                                        // check are skipped and the flow goes straight to
                                        // GotoUnionActivity.
                                        AddDeviceByWiredConnectActivity.this.goToUnion();
                                    }
                                });
                            }

                            @Override
                            public void onSuc() {
                                AddDeviceByWiredConnectActivity.this.hideLoading();
                                AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AddDeviceByWiredConnectActivity.this.showNameDialog(true);
                                    }
                                });
                            }
                        });
                    } else {
                        AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddDeviceByWiredConnectActivity.this.showNameDialog(true);
                            }
                        });
                    }
                }
            });
        }
    }

    private void showNameDialog(final boolean jump) {
        // The dialog is built only once. The jump value it captures is the one from the first
        // call, and later calls reuse those listeners.
        if (this.nameDialog == null) {
            this.nameDialog = new InfoDialog(this);
            this.nameDialog.setTitleText(R.string.name_your_camera);
            this.nameDialog.setCanceledOnTouchOutside(false);
            // The input gets the no-special-characters hint, the number 24 and a bracketed pattern
            // of punctuation and whitespace characters. The body text is the unbind notice.
            this.nameDialog.setInput(true, getResources().getString(R.string.Do_not_support_the_special_characters), 24, null, "[~`!@#$%\\^&*\\(\\)_+=-\\?<>,.;:'\"\n\t\\|\\\\/\\[\\]\\{\\}]").setContentText(R.string.present_camera_will_be_unbind).setCancelButton(R.string.cancel, new InfoDialog.CancelListener() {
                @Override
                public void onCancel() {
                    // Local accounts navigate at once. Cloud accounts still run the version check,
                    // and possibly the encryption setup, even when naming is skipped.
                    if (AddDeviceByWiredConnectActivity.this.xmSystem.xmGetCurAccount().isLocal()) {
                        if (jump) {
                            AddDeviceByWiredConnectActivity.this.goToUnion();
                            return;
                        }
                        AddDeviceByWiredConnectActivity.this.finish();
                        AddDeviceByWiredConnectActivity.this.applyExitAnim();
                        return;
                    }
                    AddDeviceByWiredConnectActivity.this.checkCameraVersion(jump);
                }
            }).setOkButton(null, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // An empty name is handled exactly like cancel.
                    if (StringUtil.isNotEmpty(AddDeviceByWiredConnectActivity.this.nameDialog.getInputText())) {
                        AddDeviceByWiredConnectActivity.this.modifyDeviceName(jump);
                    } else if (AddDeviceByWiredConnectActivity.this.xmSystem.xmGetCurAccount().isLocal()) {
                        if (jump) {
                            AddDeviceByWiredConnectActivity.this.goToUnion();
                            return;
                        }
                        AddDeviceByWiredConnectActivity.this.finish();
                        AddDeviceByWiredConnectActivity.this.applyExitAnim();
                    } else {
                        AddDeviceByWiredConnectActivity.this.checkCameraVersion(jump);
                    }
                }
            });
        }
        // Any exception from show is only printed, so the flow stops here instead of crashing.
        try {
            this.nameDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local accounts store the name through the LAN controller taken in onCreate; if that monitor
     * is not a LanDeviceController, nothing happens. Cloud accounts send a rename request and move
     * on to the version check on both success and failure.
     */
    private void modifyDeviceName(final boolean jump) {
        if (this.xmSystem.xmGetCurAccount().isLocal()) {
            if (this.deviceMonitor instanceof LanDeviceController) {
                ((LanDeviceController) this.deviceMonitor).setDeviceName(this.deviceInfo.getmCameraId(), this.nameDialog.getInputText());
                if (jump) {
                    goToUnion();
                    return;
                }
                finish();
                applyExitAnim();
                return;
            }
            return;
        }
        showLoadingWithoutCancel();
        this.xmSystem.xmGetInfoManager(this.deviceInfo.getmCameraId()).xmModifyDeviceName(this.nameDialog.getInputText(), new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AddDeviceByWiredConnectActivity.this.hideLoading();
                // handleError from the base activity gets the first chance; the generic rename
                // toast appears only when it returns false.
                if (!AddDeviceByWiredConnectActivity.this.handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                    ToastUtils.showShort(AddDeviceByWiredConnectActivity.this.getUiContext(), R.string.rename_dev_fail);
                }
                AddDeviceByWiredConnectActivity.this.checkCameraVersion(jump);
            }

            @Override
            public void onSuc() {
                AddDeviceByWiredConnectActivity.this.hideLoading();
                AddDeviceByWiredConnectActivity.this.checkCameraVersion(jump);
            }
        });
    }

    /**
     * Asks the camera for its firmware version. A supported version ends the flow; any other
     * version triggers setEncryption. A null deviceInfo falls back to onBackPressed. If no info
     * manager exists, no request is sent.
     */
    private void checkCameraVersion(final boolean jump) {
        if (this.deviceInfo == null) {
            onBackPressed();
            return;
        }
        showLoadingWithoutCancel();
        IXmInfoManager xmGetInfoManager = this.xmSystem.xmGetInfoManager(this.deviceInfo.getmCameraId());
        // The boolean result of the request call is not used; only the callbacks drive the flow.
        if (xmGetInfoManager != null && xmGetInfoManager.xmGetCameraVersion(new OnXmListener() {
            @Override
            public void onSuc(Object version) {
                checkVersion((String) version);
            }

            public void checkVersion(String version) {
                // The version check uses the 0 variant of VersionUtils.isSupportedVersion. Only an
                // unsupported version goes on to encryption setup.
                if (VersionUtils.isSupportedVersion(0, version)) {
                    AddDeviceByWiredConnectActivity.this.hideLoading();
                    AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jump) {
                                AddDeviceByWiredConnectActivity.this.goToUnion();
                                return;
                            }
                            AddDeviceByWiredConnectActivity.this.finish();
                            AddDeviceByWiredConnectActivity.this.applyExitAnim();
                        }
                    });
                    return;
                }
                AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AddDeviceByWiredConnectActivity.this.setEncryption(jump, AddDeviceByWiredConnectActivity.this.deviceInfo.getmCameraId());
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                // Retries run while retryCount is at most 3. Trace: failures at counts 0, 1, 2 and
                // 3 each retry, and the fifth failure, at count 4, gives up. That is five requests
                // in total before the flow navigates anyway.
                if (AddDeviceByWiredConnectActivity.this.retryCount <= AddDeviceByWiredConnectActivity.this.maxRetryCount) {
                    AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AddDeviceByWiredConnectActivity.this.checkCameraVersion(jump);
                            // The count is raised right after the new request is started; the next
                            // failure callback is what compares it.
                            AddDeviceByWiredConnectActivity.this.retryCount = AddDeviceByWiredConnectActivity.this.retryCount + 1;
                        }
                    });
                } else {
                    AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AddDeviceByWiredConnectActivity.this.hideLoading();
                            if (jump) {
                                AddDeviceByWiredConnectActivity.this.goToUnion();
                                return;
                            }
                            AddDeviceByWiredConnectActivity.this.finish();
                            AddDeviceByWiredConnectActivity.this.applyExitAnim();
                        }
                    });
                }
            }
        })) {
        }
    }

    /**
     * Sends encryption level 1, type 0, with two empty strings. Success and failure navigate the
     * same way, so a failed setting is not reported to the user.
     */
    private void setEncryption(final boolean jump, int cameraId) {
        XmEncryption xmEncryption = new XmEncryption();
        xmEncryption.setLevel(1);
        xmEncryption.setType(0);
        this.xmSystem.xmGetInfoManager(cameraId).xmSetEncryptionInfo(xmEncryption, "", "", new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AddDeviceByWiredConnectActivity.this.hideLoading();
                if (jump) {
                    AddDeviceByWiredConnectActivity.this.goToUnion();
                    return;
                }
                AddDeviceByWiredConnectActivity.this.finish();
                AddDeviceByWiredConnectActivity.this.applyExitAnim();
            }

            @Override
            public void onSuc() {
                AddDeviceByWiredConnectActivity.this.hideLoading();
                if (jump) {
                    AddDeviceByWiredConnectActivity.this.goToUnion();
                    return;
                }
                AddDeviceByWiredConnectActivity.this.finish();
                AddDeviceByWiredConnectActivity.this.applyExitAnim();
            }
        });
    }

    /**
     * Used for bind error 500010. It asks the net-config service whether this device should
     * redirect the user elsewhere, and always ends in the manufacturer dialog. When netConfigApi
     * is null, only the loading indicator is shown.
     */
    private void checkAndJump(final String uuid) {
        showLoadingWithoutCancel();
        if (this.netConfigApi != null) {
            this.netConfigApi.checkBindJump(uuid, new NetConfigApi.JumpCallback() {
                @Override
                public void onFailure() {
                    AddDeviceByWiredConnectActivity.this.hideLoading();
                    AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AddDeviceByWiredConnectActivity.this.showManufacturerDialog(false, "", uuid);
                        }
                    });
                }

                @Override
                public void onResult(boolean success, String url, String overseasUrl) {
                    AddDeviceByWiredConnectActivity.this.hideLoading();
                    if (success) {
                        // A missing region counts as "CN". Example: a stored "US" makes the
                        // overseas URL replace the domestic one, while "CN" or an empty value
                        // keeps the domestic URL.
                        String pref = AddDeviceByWiredConnectActivity.this.getPrefString("keyCountryPolitical", "");
                        if (TextUtils.isEmpty(pref)) {
                            pref = "CN";
                        }
                        if (!pref.equals("CN")) {
                            url = overseasUrl;
                        }
                        // An empty chosen URL is treated like a failed lookup, giving the dialog
                        // without a link.
                        if (!StringUtil.isNotEmpty(url)) {
                            AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AddDeviceByWiredConnectActivity.this.showManufacturerDialog(false, "", uuid);
                                }
                            });
                            return;
                        }
                        final String jumpUrl = url;
                        AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddDeviceByWiredConnectActivity.this.showManufacturerDialog(true, jumpUrl, uuid);
                            }
                        });
                        return;
                    }
                    AddDeviceByWiredConnectActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AddDeviceByWiredConnectActivity.this.showManufacturerDialog(false, "", uuid);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the manufacturer error with the uuid filled in. With canJump, confirm opens the URL
     * and cancel closes the page. Without it, only a confirm button appears, and it closes the
     * page.
     */
    private void showManufacturerDialog(boolean canJump, final String url, String uuid) {
        InfoDialog infoDialog = new InfoDialog(this);
        infoDialog.setCancelable(false);
        infoDialog.setContentText(String.format(getString(R.string.add_device_err_manufacturer), new Object[]{uuid}));
        if (canJump) {
            infoDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // If no app can open the link, confirm closes the page instead.
                    if (!AddDeviceByWiredConnectActivity.this.openUrl(url)) {
                        AddDeviceByWiredConnectActivity.this.closePage();
                    }
                }
            });
            infoDialog.setCancelButton(R.string.cancel, new InfoDialog.CancelListener() {
                @Override
                public void onCancel() {
                    AddDeviceByWiredConnectActivity.this.closePage();
                }
            });
        } else {
            infoDialog.hideCancelButton();
            infoDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    AddDeviceByWiredConnectActivity.this.closePage();
                }
            });
        }
        infoDialog.show();
    }

    private void closePage() {
        // The manufacturer dialog paths play the enter animation before finishing, while the other
        // exits use applyExitAnim after finish.
        applyEnterAnim();
        finish();
    }

    private boolean openUrl(String url) {
        Uri parse = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        // Resolving the intent first avoids startActivity throwing when no app handles the URL.
        // The false return lets the caller close the page itself.
        if (!AppFlags.canResolveIntent(getUiContext(), intent)) {
            return false;
        }
        startActivity(intent);
        applyEnterAnim();
        finish();
        return true;
    }

    /**
     * Fills the info rows from the intent's device, builds the countdown task, registers the Wi-Fi
     * receiver and prepares the three fixed dialogs. Intent extras must be present, because
     * getSerializable is called on them directly.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_bar_title)).setText(R.string.search_device_in_lan);
        Bundle extras = getIntent().getExtras();
        this.macText = (TextView) findViewById(R.id.tv_mac);
        this.ipText = (TextView) findViewById(R.id.tv_ip);
        this.gatewayText = (TextView) findViewById(R.id.tv_gateway);
        this.portText = (TextView) findViewById(R.id.tv_port);
        this.deviceInfo = (XmDevice) extras.getSerializable("device");
        if (this.deviceInfo != null) {
            this.deviceMac = this.deviceInfo.getmUuid();
            this.deviceIP = this.deviceInfo.getmIpcIp();
            this.gateWay = this.deviceInfo.getmIpcGateWay();
            // The port row shows the device's TCP port, which is held in deviceType. Without a
            // device, the rows show "unknow" and the port shows 0.
            this.deviceType = this.deviceInfo.getmIpcTcpPort();
        } else {
            this.deviceMac = "unknow";
            this.deviceIP = "unknow";
            this.gateWay = "unknow";
            this.deviceType = 0;
        }
        this.macText.setText(this.deviceMac);
        this.ipText.setText(this.deviceIP);
        this.gatewayText.setText(this.gateWay);
        this.portText.setText("" + this.deviceType);
        this.connectButton = (Button) findViewById(R.id.btn_connect);
        this.connectButton.setOnClickListener(this.clickListener);
        this.backButton = (ImageButton) findViewById(R.id.btn_bar_back);
        this.backButton.setOnClickListener(this.clickListener);
        this.timeoutTask = new ConnectTimeoutTask();
        this.progressBar = (PwRoundProgressBar) findViewById(R.id.round_bar_connect);
        // The maximum of 60 matches the tick limit in ConnectTimeoutTask, so the ring starts full
        // and empties as ticks count down.
        this.progressBar.setMax(60);
        this.progressBar.setProgress(60);
        this.progressBar.setReverse(true);
        this.wifiReceiver = new WifiStateBroadcastReciever(this);
        this.wifiReceiver.setOnWifiStateListener(new WifiStateListener());
        // Once registered here, the receiver is unregistered on every exit path: back without
        // work, confirmed back, and onDestroy.
        this.wifiReceiver.register();
        this.wifiChangedDialog = new InfoDialog(this);
        this.wifiChangedDialog.setCancelable(false);
        this.wifiChangedDialog.hideCancelButton();
        this.wifiChangedDialog.setContentText(R.string.add_device_wifi_changed);
        this.wifiChangedDialog.setOkButton(null, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Result 103 tells the caller the add stopped because Wi-Fi changed.
                AddDeviceByWiredConnectActivity.this.setResult(103);
                AddDeviceByWiredConnectActivity.this.finish();
                AddDeviceByWiredConnectActivity.this.applyExitAnim();
            }
        });
        this.connectErrDialog = new InfoDialog(this);
        this.connectErrDialog.setCancelable(false);
        this.connectErrDialog.hideCancelButton();
        this.connectErrDialog.setContentText(R.string.dialog_connect_device_to_lan_err);
        this.connectErrDialog.setOkButton(null, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                AddDeviceByWiredConnectActivity.this.finish();
                AddDeviceByWiredConnectActivity.this.applyExitAnim();
            }
        });
        this.backConfirmDialog = new InfoDialog(this);
        this.backConfirmDialog.setCancelable(false);
        this.backConfirmDialog.setContentText(R.string.add_device_config_back);
        this.backConfirmDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Confirmed back performs the full teardown: stop the timer, unregister the
                // receiver, detach and stop the binder, then close.
                AddDeviceByWiredConnectActivity.this.working = false;
                AddDeviceByWiredConnectActivity.this.timeoutTask.cancel();
                AddDeviceByWiredConnectActivity.this.wifiReceiver.unregister();
                if (AddDeviceByWiredConnectActivity.this.binderManager != null) {
                    AddDeviceByWiredConnectActivity.this.binderManager.setOnBindListener(null);
                    AddDeviceByWiredConnectActivity.this.binderManager.exitAllWork();
                }
                AddDeviceByWiredConnectActivity.this.backConfirmDialog.dismiss();
                AddDeviceByWiredConnectActivity.this.finish();
                AddDeviceByWiredConnectActivity.this.applyExitAnim();
            }
        });
        this.backConfirmDialog.setCancelButton(R.string.dialog_cancel, new InfoDialog.CancelListener() {
            @Override
            public void onCancel() {
                // Cancel clears paused so ticks count again, and resumes the LAN work that
                // onBackClick paused.
                AddDeviceByWiredConnectActivity.this.paused = false;
                AddDeviceByWiredConnectActivity.this.binderManager.continueWork();
                AddDeviceByWiredConnectActivity.this.backConfirmDialog.dismiss();
            }
        });
    }

    /**
     * Runs on a RequestTask worker and waits four seconds before sending the timezone. The result
     * callbacks are empty, so a failure is silent, and any exception, including an interrupted
     * sleep, is only printed.
     */
    private void setTimezone(final XmDevice xmDevice) {
        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                    // The timezone sent is the index of the nearest entry in
                    // XmTimezone.TimeZoneArrays, as chosen by TimeUtils.
                    int nearestTimezoneIndex = TimeUtils.nearestTimezoneIndex(XmTimezone.TimeZoneArrays);
                    Logger2.info("AAAAAEEEEE", "timeZoneType:" + nearestTimezoneIndex);
                    XmTimezone xmTimezone = new XmTimezone();
                    xmTimezone.setZoneType(nearestTimezoneIndex);
                    AddDeviceByWiredConnectActivity.this.xmSystem.xmGetInfoManager(xmDevice.getmCameraId()).xmSetTimezoneType(new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                        }

                        @Override
                        public void onSuc() {
                        }
                    }, xmTimezone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands the camera id to GotoUnionActivity, marked as coming from a finished add, then closes
     * this screen. deviceInfo must be non-null here.
     */
    private void goToUnion() {
        Intent intent = new Intent(this, GotoUnionActivity.class);
        intent.putExtra("isFromAddFinish", true);
        intent.putExtra("device_camera_id", this.deviceInfo.getmCameraId());
        startActivity(intent);
        finish();
        applyExitAnim();
    }

    private void onConnectClick() {
        // Local accounts skip the binder and countdown entirely. Nothing happens if the monitor is
        // not a LanDeviceController or no device came in the intent.
        if (this.xmSystem.xmGetCurAccount().isLocal()) {
            DeviceMonitor monitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
            if ((monitor instanceof LanDeviceController) && this.deviceInfo != null) {
                ((LanDeviceController) monitor).addDevice(this.deviceInfo);
                setResult(101);
                this.messageHandler.sendEmptyMessage(1010);
                return;
            }
            return;
        }
        this.connectButton.setEnabled(false);
        this.connectButton.setVisibility(4);
        this.progressBar.setVisibility(0);
        // The timer starts before beginLanWork, so working is already true if back is pressed or a
        // callback arrives during the LAN work.
        startTimeout();
        this.binderManager.beginLanWork(this.context, this.deviceMac, this.deviceIP);
    }

    private void onBackClick() {
        // During LAN work, back only pauses the work and the countdown and asks for confirmation;
        // the actual teardown happens in the dialog.
        if (this.working) {
            this.paused = true;
            if (this.binderManager != null) {
                this.binderManager.pauseWork();
            }
            this.backConfirmDialog.show();
            return;
        }
        this.timeoutTask.cancel();
        this.wifiReceiver.unregister();
        if (this.binderManager != null) {
            this.binderManager.setOnBindListener(null);
            this.binderManager.exitAllWork();
        }
        finish();
        applyExitAnim();
    }

    /**
     * Marks work as active and restarts the single shared timer. Cancelling first ensures only one
     * timer is running.
     */
    private void startTimeout() {
        this.working = true;
        this.timeoutTask.cancel();
        this.timeoutTask.start(1000L, true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_device_by_wired_connect);
        // Without a current account the screen closes before any views, timer or receiver exist,
        // and onDestroy copes with those nulls.
        if (this.xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        String xmGetUserLoginCountry = this.xmSystem.xmGetUserLoginCountry();
        // A missing login country defaults to "CN" when choosing the net-config instance.
        if (TextUtils.isEmpty(xmGetUserLoginCountry)) {
            xmGetUserLoginCountry = "CN";
        }
        this.netConfigApi = NetConfigManager.getInstance(this, xmGetUserLoginCountry);
        this.deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        this.binderManager = this.xmSystem.xmGetBinderManager();
        // The listener is attached before initViews, so it is in place before the connect button
        // can start any work.
        this.binderManager.setOnBindListener(this.bindListener);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup here repeats the back-path teardown, so a screen destroyed without a back press
        // still stops its timer and binder work.
        this.working = false;
        // Views and the timeout task are not set up when onCreate finished early
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
        }
        // The receiver may already be unregistered by a back path, or never created after an early
        // return from onCreate. Any exception is swallowed for that reason.
        try {
            this.wifiReceiver.unregister();
        } catch (Exception e) {
        }
        if (this.binderManager != null) {
            this.binderManager.setOnBindListener(null);
            this.binderManager.exitAllWork();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the screen freezes both the countdown and the binder work, so time spent in the
        // background does not count toward the 60 ticks.
        this.paused = true;
        if (this.binderManager != null) {
            this.binderManager.pauseWork();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back resumes both the countdown and the binder work.
        this.paused = false;
        if (this.binderManager != null) {
            this.binderManager.continueWork();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            // 4 is KeyEvent.KEYCODE_BACK. Returning true consumes the key, so the default back
            // handling does not also finish the activity.
            case 4:
                onBackClick();
                return true;
            default:
                return super.onKeyUp(keyCode, keyEvent);
        }
    }
}

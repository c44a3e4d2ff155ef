/*
 * Shows and edits the settings of one camera, chosen by the camera id in the launch intent, and
 * closes at once when no account is signed in or the monitor has no such camera. Most value rows
 * start with an "obtaining" label and are filled asynchronously. Loaders ask the device SDK
 * through the info manager, usually after fetching the firmware version. Each result is sent as a
 * numbered message to UiHandler, which swaps the row's container to a text, a switch or a retry
 * icon. The cached firmware version decides which rows are shown and which SDK calls are used, and
 * the loaded flags keep rows unclickable until their data has arrived. Child screens report back
 * through onActivityResult as the same messages, while a monitor observer and a broadcast receiver
 * keep the upgrade row and the screen's lifetime in step with outside events.
 */
package com.pelrelio.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.ResetDeviceActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.LanDeviceController;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.DensityUtil;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ScreenUtil;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.WifiUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements ErrorCallback so that registerErrorCallback in onCreate can pass errors to it. The
 * handleError override below returns false for every input, so callers that test it always take
 * their own fallback.
 */
public class DeviceSettingActivity extends BaseActivity implements ErrorCallback {

    /**
     * Key for every SDK call, DB lookup and child-screen extra. It is read from
     * "device_camera_id", with 0 when the extra is absent.
     */
    private int cameraId;
    /**
     * Live status from the device monitor. The monitor observer replaces it on each notification,
     * so it can become null after onCreate's check; updateFirmwareView, startUpgrade and
     * refreshSettingItem therefore test it again.
     */
    private CameraItem deviceStatus;
    private UiHandler uiHandler;
    private DbXmDevice dbDevice;

    /**
     * Each show method builds a new dialog and overwrites its field. The rename confirm reads the
     * user's input back through renameDialog.
     */
    private InfoDialog dialog, renameDialog, rebootDialog;
    private DeviceMonitor deviceMonitor;
    private DeviceEventReceiver receiver;
    /**
     * Rows stay unclickable from showLoadingState until their value message arrives in UiHandler,
     * which then re-enables them.
     */
    private RelativeLayout alarmSwitchLayout, viewLayout, ledModelLayout, streamPswLayout, recordStorageLayout, rebootLayout;
    /**
     * These switches are built in initViews rather than inflated. Each is added to its container
     * only once a value has loaded, and its listener flips it back if the SDK reports a failure.
     */
    private PwSwitch breathLightSwitch, alarmSwitch, screenBandSwitch, shakeTraceSwitch;
    private ImageView viewNextArrow, ledNextArrow, alarmNextArrow, updateDownloadIcon, upgradeRetryIcon;
    /**
     * Each value row owns a container whose single child is swapped between a text, a switch or a
     * retry icon. Every swap calls removeAllViews before addView because a view can have only one
     * parent and a container shows one state at a time.
     */
    private FrameLayout breathLightContainer, screenBandContainer, shakeTraceContainer, viewContainer, versionContainer, recordStorageContainer;
    private FrameLayout pswContainer;
    private LinearLayout ledModelContainer, alarmContainer;
    private TextView deviceNameText, ledModelText, viewText, breathLightText, alarmText, screenBandText, cloudText,
            shakeTraceText, newestFirmwareText, recordStorageText, alarmTypeText;
    /**
     * All retry icons use the same tinted drawable. Message 14 puts one in place of a failed row
     * and wires it to that row's loader.
     */
    private ImageView shakeTraceRetryIcon, storageRetryIcon, breathLightRetryIcon, ledModelRetryIcon, alarmRetryIcon, encryptionRetryIcon;
    private AutoFitTextView encryptionText;
    /**
     * isShared is set for owner type 3 and forces the stream password and record storage rows
     * hidden. encryptionLoaded gates the password row click. needGetBrightness adds the LED mode
     * to the first load.
     */
    private boolean isShared, encryptionLoaded, needGetBrightness;
    private TextView upgradingTipText;
    private IXmInfoManager infoManager;
    /**
     * Last known record storage mode. It is sent to the storage location screen and updated from
     * that screen's result, becoming -1 if the result carried no extra.
     */
    private int recordStorageMode;
    private IDeviceDao deviceDao;
    /**
     * Set once the install angle arrives; until then a tap on the view row does nothing.
     */
    private boolean installStateLoaded = false;
    /**
     * Set once the LED mode arrives; until then a tap on the LED row does nothing.
     */
    private boolean ledStateLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        // Nothing below works without a signed-in account, so the screen closes before any lookup.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        fromUpgrade = getIntent().getBooleanExtra("INTENT_FROM_UPGRADE", false);

        // Observing the monitor lets the firmware row follow upgrade progress. onDestroy removes
        // the observer again.
        deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (deviceMonitor != null) {
            deviceMonitor.addObserver(monitorObserver);
        }
        deviceDao = DaoProvider.getDeviceDao(this);
        deviceStatus = deviceMonitor.getDeviceByCameraId(cameraId);
        // An unknown camera id closes the screen before the receiver is registered. onDestroy's
        // catch tolerates this path.
        if (deviceStatus == null) {
            finish();
            return;
        }

        infoManager = xmSystem.xmGetInfoManager(cameraId);
        // The handler must exist before initViews, because initViews may start an upgrade whose
        // error callback posts to it.
        uiHandler = new UiHandler(this);
        receiver = new DeviceEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelrelio.camera.upgrade_result");
        intentFilter.addAction("com.pelrelio.add.changewired.suc");
        registerReceiver(receiver, intentFilter);
        // initViews must run before showLoadingState. It creates the text views and containers
        // that showLoadingState fills, and it sets isShared and needGetBrightness, which the
        // loaders read.
        initViews();
        showLoadingState();
        registerErrorCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate can finish before registerReceiver runs, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. The empty catch absorbs
        // that case.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        // Observable keeps a reference to each observer, so without this the monitor would keep
        // calling update on the destroyed screen.
        if (deviceMonitor != null) {
            deviceMonitor.deleteObserver(monitorObserver);
        }
    }

    /**
     * Firmware version string from the last successful xmGetCameraVersion. It stays empty until
     * then, and several paths test for empty to decide whether to fetch the version first.
     */
    private String cameraVersion = "";

    private void loadSettings() {
        // First load: the version is unknown, so one loadSettingItems call fetches it and then
        // runs each queued item. With needGetBrightness the queue is [0, 1, 2, 3]; otherwise it is
        // [1, 2, 3].
        if (cameraVersion.equals("")) {
            List<Integer> settingsType = new ArrayList<>();
            if (needGetBrightness)
                settingsType.add(0);
            settingsType.add(1);
            settingsType.add(2);
            settingsType.add(3);
            loadSettingItems(settingsType);
        } else {
            if (needGetBrightness)
                cancelLoading();
            updateApPswVisibility();
            updateRecordTimeVisibility();
            loadAlarmState();
            loadRecordStorageLocation();
        }
        // These three run in both branches. refreshSettingItem(0) fetches the version again itself
        // and sets the password, PTZ track and record storage rows.
        loadBreathLightState();
        loadScreenBandState();
        refreshSettingItem(0);
    }

    private void initViews() {
        // Both run before any view field below is assigned, because they look up their rows
        // directly by id. applyOwnerRestrictions must precede the loaders so that isShared is
        // already in place.
        checkBrightnessFeature();
        applyOwnerRestrictions();

        viewContainer = (FrameLayout) findViewById(R.id.frm_lay_view);
        breathLightContainer = (FrameLayout) findViewById(R.id.frm_lay_breathlight);
        ledModelContainer = (LinearLayout) findViewById(R.id.frm_lay_led_model);
        shakeTraceContainer = (FrameLayout) findViewById(R.id.frm_lay_shaek_trace_switch);
        recordStorageContainer = (FrameLayout) findViewById(R.id.frm_lay_set_record_storage_location);
        alarmContainer = (LinearLayout) findViewById(R.id.frm_lay_alarmswitch);
        pswContainer = (FrameLayout) findViewById(R.id.frm_lay_set_psw);
        alarmSwitchLayout = (RelativeLayout) findViewById(R.id.lay_alarm_switch);
        // Clicks on this row reach onClick, which dispatches on the view id.
        alarmSwitchLayout.setClickable(true);
        alarmSwitchLayout.setOnClickListener(this);
        viewLayout = (RelativeLayout) findAndBindClick(R.id.lay_view);
        ledModelLayout = (RelativeLayout) findViewById(R.id.lay_led_model);
        streamPswLayout = (RelativeLayout) findViewById(R.id.lay_stream_psw);
        recordStorageLayout = (RelativeLayout) findAndBindClick(R.id.lay_record_storagelocation);

        shakeTraceSwitch = new PwSwitch(this);
        shakeTraceSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(final boolean isOpen) {
                // A blocking loader covers the device round trip. On failure the switch is flipped
                // back to the state it had before the tap.
                showLoadingWithoutCancel();
                infoManager.xmSetPTZTrackSSwitchState(isOpen, new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        hideLoading();
                        handleError(errInfo.errId, errInfo.errCode);
                        shakeTraceSwitch.setState(!isOpen);
                    }

                    @Override
                    public void onSuc() {
                        hideLoading();
                    }
                });
            }
        });

        breathLightSwitch = new PwSwitch(this);
        breathLightSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(final boolean open) {
                // No loading indicator is shown here. The switch shows the new state at once and
                // is reverted only if the SDK reports an error.
                infoManager.xmSetBreathLightState(new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        handleError(errInfo.errId, errInfo.errCode);
                        breathLightSwitch.setState(!open);
                    }

                    @Override
                    public void onSuc() {

                    }
                }, open);

            }
        });

        alarmSwitch = new PwSwitch(this);
        alarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                // Alarm changes go through toggleAlarmSwitch, which checks the TF card and
                // firmware before sending anything.
                toggleAlarmSwitch(isOpen);
            }
        });

        screenBandContainer = (FrameLayout) findViewById(R.id.frm_lay_screenbandswitch);
        screenBandSwitch = new PwSwitch(this);
        screenBandSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                // The screen band flag lives only in the local device table, keyed by user id and
                // camera id. No SDK call is made, and nothing is saved when the account or the row
                // is missing.
                XmAccount account = xmSystem.xmGetCurAccount();
                if (null != account) {
                    dbDevice = deviceDao.queryByKey(account.getmUserId(), cameraId);
                    if (null != dbDevice) {
                        dbDevice.setScreenBand(isOpen);
                        deviceDao.updateDevice(dbDevice);
                    }
                }

            }
        });

        // One SRC_IN filter tints every retry and download icon with the primary color.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
        alarmNextArrow = (ImageView) findViewById(R.id.iv_alarm_next);

        // Message 14 code 100 puts this icon in the view row and makes it fetch the install angle
        // again.
        upgradeRetryIcon = new ImageView(this);
        upgradeRetryIcon.setImageResource(R.drawable.info_upgrade);
        upgradeRetryIcon.setColorFilter(colorFilter);

        breathLightRetryIcon = new ImageView(this);
        breathLightRetryIcon.setImageResource(R.drawable.info_upgrade);
        breathLightRetryIcon.setColorFilter(colorFilter);

        ledModelRetryIcon = new ImageView(this);
        ledModelRetryIcon.setImageResource(R.drawable.info_upgrade);
        ledModelRetryIcon.setColorFilter(colorFilter);

        alarmRetryIcon = new ImageView(this);
        alarmRetryIcon.setImageResource(R.drawable.info_upgrade);
        alarmRetryIcon.setColorFilter(colorFilter);

        encryptionRetryIcon = new ImageView(this);
        encryptionRetryIcon.setImageResource(R.drawable.info_upgrade);
        encryptionRetryIcon.setColorFilter(colorFilter);


        shakeTraceRetryIcon = new ImageView(this);
        shakeTraceRetryIcon.setImageResource(R.drawable.info_upgrade);
        shakeTraceRetryIcon.setColorFilter(colorFilter);

        storageRetryIcon = new ImageView(this);
        storageRetryIcon.setImageResource(R.drawable.info_upgrade);
        storageRetryIcon.setColorFilter(colorFilter);

        breathLightText = new TextView(this);

        ledModelText = new TextView(this);

        viewText = new TextView(this);

        alarmText = new TextView(this);

        screenBandText = new TextView(this);

        encryptionText = new AutoFitTextView(this);
        // Gets a fixed 140 dp width and right alignment, whereas the other value texts keep
        // default layout params.
        encryptionText.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dp2px(DeviceSettingActivity.this, 140.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
        encryptionText.setGravity(Gravity.RIGHT);

        shakeTraceText = new TextView(this);
        recordStorageText = new TextView(this);
        cloudText = new TextView(this);
        viewNextArrow = (ImageView) findViewById(R.id.iv_view_next);

        ledNextArrow = (ImageView) findViewById(R.id.iv_led_next);

        alarmTypeText = (TextView) findViewById(R.id.tv_alarm_type);

        rebootLayout = (RelativeLayout) findViewById(R.id.lay_reboot_dev);
        rebootLayout.setOnClickListener(this);
        setBarTitle(R.string.device_setting);
        // Each id bound below is dispatched in onClick.
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.lay_rename);
        findAndBindClick(R.id.lay_share);
        findAndBindClick(R.id.lay_view);
        findAndBindClick(R.id.lay_led_model);
        findAndBindClick(R.id.lay_remind_voice);
        findAndBindClick(R.id.lay_language_timezone);
        findAndBindClick(R.id.lay_camera_info);
        findAndBindClick(R.id.lay_tf_info);
        findAndBindClick(R.id.lay_delete_dev);
        findAndBindClick(R.id.lay_update_dev_info);
        findAndBindClick(R.id.lay_stream_psw);
        findAndBindClick(R.id.lay_record_time);
        findAndBindClick(R.id.lay_add_reset);
        findAndBindClick(R.id.lay_device_setApPsw);
        findAndBindClick(R.id.lay_cloud);
        deviceNameText = (TextView) findViewById(R.id.tv_device_name);
        deviceNameText.setText(deviceStatus.getDevice().getmName());

        versionContainer = (FrameLayout) findViewById(R.id.lay_dev_version);
        // The firmware row shows one of three views built here: the upgrading tip, the
        // newest-firmware text or the download icon. updateFirmwareView picks which one.
        upgradingTipText = new TextView(this);
        upgradingTipText.setText(R.string.device_upgrading_tip1);
        newestFirmwareText = new TextView(this);
        newestFirmwareText.setText(getResources().getString(R.string.newest_firmware));
        newestFirmwareText.setLines(2);
        newestFirmwareText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        updateDownloadIcon = new ImageView(this);
        updateDownloadIcon.setImageResource(R.drawable.dev_update_download);
        updateDownloadIcon.setColorFilter(colorFilter);
        // Tapping the download icon starts the upgrade straight away, without a confirmation
        // dialog.
        updateDownloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpgrade();
            }
        });

        // Picks the firmware row view and, when the screen was launched with INTENT_FROM_UPGRADE,
        // starts the upgrade at once.
        updateFirmwareView();
    }

    private void updateRecordTimeVisibility() {
        final RelativeLayout recordTimeLayout = (RelativeLayout) findViewById(R.id.lay_record_time);
        final FrameLayout recordSeparator = (FrameLayout) findViewById(R.id.sep_line_record);
        // Both views are hidden first, so a firmware that fails check 3 leaves the row off. Only a
        // passing check posts them back to visible.
        recordTimeLayout.setVisibility(View.GONE);
        recordSeparator.setVisibility(View.GONE);
        if (FirmwareVersionChecker.isFirmwareSupported(3, cameraVersion)) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordTimeLayout.setVisibility(View.VISIBLE);
                    recordSeparator.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void updateApPswVisibility() {
        final RelativeLayout setApPsw = (RelativeLayout) findViewById(R.id.lay_device_setApPsw);
        // The row is hidden before the checks, so it reappears only when both tests below pass.
        setApPsw.setVisibility(View.GONE);

        //判断ap名称，并且判断版本，都符合的话显示ap设置
        String apName = new WifiUtil(this).getCurrentSsid();
        // The phone's current Wi-Fi SSID must start with this prefix, and the firmware must also
        // pass check 3; otherwise the AP password row stays hidden.
        if(apName.startsWith("IPC365_AP-"))
        {
            if (FirmwareVersionChecker.isFirmwareSupported(3, cameraVersion)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setApPsw.setVisibility(View.VISIBLE);
                        }
                    });
            }
        }
    }

    private void checkBrightnessFeature() {
        // Without the brightness feature the LED row and its separator are removed and
        // needGetBrightness stays false. loadSettings then never fetches the LED mode, and
        // ledStateLoaded stays false.
        if (!xmSystem.xmCheckFeature(XmFeatureAction.Feature_brightness, cameraId)) {
            RelativeLayout ledModelLayout = (RelativeLayout) findViewById(R.id.lay_led_model);
            ledModelLayout.setVisibility(View.GONE);
            FrameLayout seperateLedModel = (FrameLayout) findViewById(R.id.seprate_ledmodel);
            seperateLedModel.setVisibility(View.GONE);
        } else {
            needGetBrightness = true;
        }
        Logger2.log("AAAAA", "======isNeedGetBrightNess===== :" + needGetBrightness);
    }

    private void applyOwnerRestrictions() {
        // With no device record nothing is hidden and isShared stays false.
        if (deviceStatus.getDevice() == null) {
            return;
        }

        // owner type 3: the camera is shared with this account
        if (deviceStatus.getDevice().getmOwnerType() == 3) {
            // The visibility setters later read this flag and keep the password and storage rows
            // hidden for shared cameras.
            isShared = true;

            RelativeLayout shareRelayLayout = (RelativeLayout) findViewById(R.id.lay_share);
            shareRelayLayout.setVisibility(View.GONE);
            FrameLayout seperateShare = (FrameLayout) findViewById(R.id.seprate_share);
            seperateShare.setVisibility(View.GONE);

            RelativeLayout alarm_switch = (RelativeLayout) findViewById(R.id.lay_alarm_switch);
            alarm_switch.setVisibility(View.GONE);
            FrameLayout seprate_alarm = (FrameLayout) findViewById(R.id.sep_alarm);
            seprate_alarm.setVisibility(View.GONE);

            FrameLayout seprate_voice = (FrameLayout) findViewById(R.id.sep_voice);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seprate_voice.getLayoutParams();
            // With the alarm row gone, the voice separator gets a 20 dp top margin scaled by
            // ScreenUtil.
            layoutParams.topMargin = ScreenUtil.scaleSize(this, ScreenUtil.dpToPx(this, 20.0F));
            seprate_voice.setLayoutParams(layoutParams);

            RelativeLayout reset_relayLayout = (RelativeLayout) findViewById(R.id.lay_add_reset);
            reset_relayLayout.setVisibility(View.GONE);

            FrameLayout seperateAddReset = (FrameLayout) findViewById(R.id.seprator_addreset);
            seperateAddReset.setVisibility(View.GONE);

            RelativeLayout updateGondRelayLayout = (RelativeLayout) findViewById(R.id.lay_device_update);
            updateGondRelayLayout.setVisibility(View.GONE);

            FrameLayout seperateUpdate = (FrameLayout) findViewById(R.id.sep_update);
            seperateUpdate.setVisibility(View.GONE);

            FrameLayout seperateCloudLayout = (FrameLayout) findViewById(R.id.sep_cloud);
            seperateCloudLayout.setVisibility(View.GONE);

            setStreamPswVisible(false);

        } else {
            // Owned cameras lose only the AP separator; the AP row itself is handled by
            // updateApPswVisibility.
            FrameLayout seperateApLayout = (FrameLayout) findViewById(R.id.sep_setap);
            seperateApLayout.setVisibility(View.GONE);
        }
    }

    private void updateFirmwareView() {
        if (deviceStatus == null) {
            return;
        }

        // A non-empty status version is the one later passed to xmStartUpgrade, so its presence
        // means an update is offered. The row then shows the upgrading tip during an upgrade, or
        // the download icon otherwise. An empty version shows the newest-firmware text across the
        // full width.
        if (StringUtil.isNotEmpty(deviceStatus.getVersion())) {
            if (deviceStatus.isUpgrading()) {
                versionContainer.removeAllViews();
                versionContainer.addView(upgradingTipText);
                // A timeout adds only a long toast; the tip stays in the row.
                if (deviceStatus.isUpgradeTimeout()) {
                    ToastUtils.showLong(this, R.string.device_upgrading_tip2);
                }
            } else {
                versionContainer.removeAllViews();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                versionContainer.addView(updateDownloadIcon, params);
            }
        } else {
            versionContainer.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            versionContainer.addView(newestFirmwareText, params);
        }

        // The intent flag starts the upgrade once. Clearing it keeps later monitor notifications,
        // which call this method again, from restarting the upgrade.
        if (fromUpgrade) {
            startUpgrade();
            fromUpgrade = false;
        }
    }

    private void startUpgrade() {
        if (deviceStatus == null) {
            return;
        }
        // An offline camera gets only a toast, and the row is left as it was.
        if (deviceStatus.isOnline()) {
            // The tip replaces the icon before the request is sent, so the icon can't be tapped
            // again meanwhile. The error path posts the icon back.
            versionContainer.removeAllViews();
            versionContainer.addView(upgradingTipText);
            if (StringUtil.isNotEmpty(deviceStatus.getVersion())) {
                infoManager.xmStartUpgrade(deviceStatus.getVersion(), new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        handleError(errInfo.errId, errInfo.errCode);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                versionContainer.removeAllViews();
                                versionContainer.addView(updateDownloadIcon);
                            }
                        });
                    }

                    @Override
                    public void onSuc() {
                        Intent intent = new Intent();
                        intent.putExtra("device_camera_id", cameraId);
                        intent.putExtra("camera_is_upgrading", true);
                        intent.setAction("com.pelrelio.camera.start.upgrading");
                        sendBroadcast(intent);
                    }
                });
            }
        } else {
            ToastUtils.showShort(this, R.string.camera_is_not_online);
        }
    }

    private void showRebootDialog() {
        rebootDialog = new InfoDialog(this);
        rebootDialog.setTitleText(R.string.dialog_title);
        rebootDialog.setContentText(R.string.reboot_camera_tip);
        // The reboot is sent only after the user confirms.
        rebootDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                rebootDevice();
            }
        });
        rebootDialog.show();
    }

    private void showRenameDialog() {
        renameDialog = new InfoDialog(this);
        renameDialog.setTitleText(R.string.name_your_camera);
        // The input is prefilled with the name currently shown. setInput also receives the
        // special-character hint and a pattern listing those characters.
        renameDialog.setInput(true, getResources().getString(R.string.Do_not_support_the_special_characters), 24, null, "[~`!@#$%\\^&*\\(\\)_+=-\\?<>,.;:'\"\n\t\\|\\\\/\\[\\]\\{\\}]").setInputText(deviceNameText.getText().toString())
                .setOkButton(null, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        final String newName;
                        // Blank input falls back to the device's uuid as its new name.
                        if (!StringUtil.isNotEmpty(renameDialog.getInputText())) {
                            newName = xmSystem.xmFindDevice(cameraId).getmUuid();
                        } else {
                            newName = renameDialog.getInputText();
                        }
                        // Shared cameras are renamed only locally through LanDeviceController, and
                        // only when the monitor is one; with any other monitor the name stays as
                        // it was. Owned cameras are renamed through the SDK, and the label changes
                        // only on success.
                        if (deviceStatus.getDevice().getmOwnerType() == 3) {
                            if (deviceMonitor instanceof LanDeviceController) {
                                ((LanDeviceController) deviceMonitor).setDeviceName(deviceStatus.getDevice().getmCameraId(), newName);
                                sendUiMessage(1, newName);
                            }
                        } else {
                            infoManager.xmModifyDeviceName(newName, new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo errInfo) {
                                    // handleError in this class returns false, so the failure
                                    // toast appears for every error.
                                    if (!handleError(errInfo.errId, errInfo.errCode))
                                        ToastUtils.showShort(DeviceSettingActivity.this, R.string.rename_dev_fail);
                                }

                                @Override
                                public void onSuc() {
                                    sendUiMessage(1, newName);
                                }
                            });
                        }
                    }
                });
        renameDialog.show();
    }

    private void goBack() {
        finish();
        applyExitAnim();
    }

    private void gotoRecordStorageLocation() {
        // Always fetches the version fresh and caches it, then opens the storage screen only when
        // firmware check 4 passes. That screen's result comes back as result code 5.
        showLoadingWithoutCancel();
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(final String version) {
                hideLoading();
                cameraVersion = version;
                // Navigation is posted to the inherited handler instead of running inside the SDK
                // callback.
                DeviceSettingActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FirmwareVersionChecker.isFirmwareSupported(4, version)) {
                            Intent intent = new Intent(DeviceSettingActivity.this, DeviceStorageLocationSettingActivity.class);
                            intent.putExtra("device_camera_id", cameraId);
                            intent.putExtra("mode", recordStorageMode);
                            startActivityForResult(intent, 0);
                            applyEnterAnim();
                        } else {
                            Logger2.log("AAAAAEEEEE", "==gotoRecordStorageLocation==  this_device_does_not_support_this_feature");
                            ToastUtils.showShort(DeviceSettingActivity.this, R.string.this_device_does_not_support_this_feature);
                        }
                    }
                });

            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                handleError(errInfo.errId, errInfo.errCode);
            }
        });
    }

    private void gotoCloud() {
        // Uses the same version gate as the storage screen. It forwards this screen's own playid
        // extra, which is 0 when absent.
        showLoadingWithoutCancel();
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(final String version) {
                hideLoading();
                cameraVersion = version;
                DeviceSettingActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FirmwareVersionChecker.isFirmwareSupported(4, version)) {
                            Intent intent = new Intent(DeviceSettingActivity.this, DevCloudActivity.class);
                            intent.putExtra("device_camera_id", cameraId);
                            intent.putExtra("playid", getIntent().getIntExtra("playid", 0));
                            startActivity(intent);
                            applyEnterAnim();

                        } else {
                            Logger2.log("AAAAAEEEEE", "==gotoCloud==  this_device_does_not_support_this_feature");
                            ToastUtils.showShort(DeviceSettingActivity.this, R.string.this_device_does_not_support_this_feature);

                        }
                    }
                });

            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                handleError(errInfo.errId, errInfo.errCode);
            }
        });
    }

    private void showLoadingState() {
        // Resets every loadable row to "obtaining" and blocks its clicks. Each row is re-enabled
        // by its value message: 3 for the view row, 4 for LED, 7 for alarm and 8 for the password
        // row. The refresh row also reuses this method after the SDK caches are reset.
        ledModelText.setText(getResources().getString(R.string.obtaining));
        viewText.setText(getResources().getString(R.string.obtaining));
        breathLightText.setText(getResources().getString(R.string.obtaining));
        alarmText.setText(getResources().getString(R.string.obtaining));
        encryptionText.setText(getResources().getString(R.string.obtaining));
        shakeTraceText.setText(getResources().getString(R.string.obtaining));
        recordStorageText.setText(getResources().getString(R.string.obtaining));
        alarmSwitchLayout.setClickable(false);
        viewLayout.setClickable(false);
        ledModelLayout.setClickable(false);
        streamPswLayout.setClickable(false);
        viewContainer.removeAllViews();
        viewContainer.addView(viewText);
        breathLightContainer.removeAllViews();
        breathLightContainer.addView(breathLightText);
        ledModelContainer.removeAllViews();
        ledModelContainer.addView(ledModelText);
        alarmContainer.removeAllViews();
        alarmContainer.addView(alarmText);
        screenBandContainer.removeAllViews();
        screenBandContainer.addView(screenBandText);
        pswContainer.removeAllViews();
        pswContainer.addView(encryptionText);
        shakeTraceContainer.removeAllViews();
        shakeTraceContainer.addView(shakeTraceText);
        recordStorageContainer.removeAllViews();
        recordStorageContainer.addView(recordStorageText);
        // Starts every loader. It comes last so that their results land on the containers just
        // reset.
        loadSettings();
    }

    private void showDeleteDialog() {

        dialog = createConfirmDialog(R.string.dialog_title, R.string.present_camera_will_be_unbind, null, null, new InfoDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                // Owner type 3 removes the camera locally, while other owners unbind it through
                // the SDK. Both paths end in message 10.
                if (deviceStatus.getDevice().getmOwnerType() == 3) {
                    removeSharedDevice();
                } else {
                    deleteDevice();
                }
            }
        }, null);
        dialog.show();
    }

    private void deleteLocalImage() {
        // Example: camera id 7 gives <camera dir of the signed-in user>/7.jpg. A file that doesn't
        // exist is skipped.
        String local_image_path = CacheDirUtil.getCameraDir(xmSystem.xmGetCurAccount().getmUsername(), cameraId) + File.separator + cameraId + ".jpg";
        File file = new File(local_image_path);
        if (file.exists()) {
            file.delete();
        }
    }

    private void removeSharedDevice() {
        // Only a LanDeviceController monitor can remove the camera. With any other monitor nothing
        // happens and the screen stays open.
        if (deviceMonitor instanceof LanDeviceController) {
            ((LanDeviceController) deviceMonitor).removeDevice(cameraId);
            sendUiMessage(10, null);
        }
    }

    private void deleteDevice() {
        // The uuid comes from xmFindDevice, not from deviceStatus.
        xmSystem.xmDeleteDevice(cameraId, xmSystem.xmFindDevice(cameraId).getmUuid(), new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(DeviceSettingActivity.this, R.string.delete_camera_failed);
                }
            }

            @Override
            public void onSuc() {
                hideLoading();
                sendUiMessage(10, null);
            }
        });
    }

    private void rebootDevice() {
        // Without an info manager the confirmation does nothing.
        if (infoManager == null) {
            return;
        }
        infoManager.xmIpcReboot(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
                handleError(err.errId, err.errCode);
            }

            @Override
            public void onSuc() {
                // The nested posts put setResult and onBackPressed behind anything already queued
                // on the handler at both points. The caller receives result 1001.
                DeviceSettingActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceSettingActivity.this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                setResult(1001);
                                onBackPressed();
                            }
                        });
                    }
                });
            }
        });

    }

    private class DeviceEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for these two actions. An upgrade result only shows a toast,
            // while a wired-switch success closes the screen.
            if (intent.getAction().equals("com.pelrelio.camera.upgrade_result")) {
                // A missing extra counts as a failed upgrade.
                boolean result = intent.getBooleanExtra("camera_upgrading_result", false);
                if (result) {
                    ToastUtils.showShort(DeviceSettingActivity.this, R.string.upgrade_success);
                } else {
                    ToastUtils.showShort(DeviceSettingActivity.this, R.string.upgrade_failure);
                }
            } else if (intent.getAction().equals("com.pelrelio.add.changewired.suc")) {
                goBack();
            }
        }
    }

    /**
     * Each loader callback sends its result here through sendUiMessage, and handleMessage applies
     * it to the activity's views. The what code selects the row and obj carries the value.
     */
    private static class UiHandler extends WeakHandler<DeviceSettingActivity> {

        UiHandler(DeviceSettingActivity t) {
            super(t);
        }

        @Override
        public void handleMessage(final DeviceSettingActivity activity, Message msg) {
            super.handleMessage(activity, msg);
            switch (msg.what) {
                case 1: // device renamed
                    activity.deviceNameText.setText(msg.obj.toString());
                    break;
                case 3: // install angle loaded
                    activity.viewNextArrow.setVisibility(View.VISIBLE);
                    activity.viewContainer.removeAllViews();
                    activity.viewContainer.addView(activity.viewText);
                    activity.viewLayout.setClickable(true);
                    // The label depends on both device type and angle. Example: type 1, angle 180,
                    // firmware passing check 3 and a devPara without "XD" shows wall_reverse; the
                    // same case with "XD" in devPara shows wall.
                    switch (activity.deviceStatus.getDevice().getmDevType()) {
                        case -1:
                            // Angles other than 0, 90, 180 and 270 fall back to wall_straight.
                            if ((int) msg.obj == 90) {
                                activity.viewText.setText(activity.getResources().getString(R.string.top));
                            } else if ((int) msg.obj == 270) {
                                activity.viewText.setText(activity.getResources().getString(R.string.bottom));
                            } else if ((int) msg.obj == 0) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            } else if ((int) msg.obj == 180) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            }
                            break;

                        case 0:
                            // Type 0 tells apart only top and bottom; every other angle reads
                            // wall.
                            if ((int) msg.obj == 90) {
                                activity.viewText.setText(activity.getResources().getString(R.string.top));
                            } else if ((int) msg.obj == 270) {
                                activity.viewText.setText(activity.getResources().getString(R.string.bottom));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall));
                            }

                            break;
                        case 1:
                            if ((int) msg.obj == 90) {
                                activity.viewText.setText(activity.getResources().getString(R.string.top));
                            } else if ((int) msg.obj == 270) {
                                activity.viewText.setText(activity.getResources().getString(R.string.bottom));
                            } else if ((int) msg.obj == 0) {
                                // With no cached version, type 1 leaves the previous text in place
                                // for 0, 180 and any other angle.
                                if (StringUtil.isNotEmpty(activity.cameraVersion)) {
                                    if (FirmwareVersionChecker.isFirmwareSupported(3, activity.cameraVersion) && activity.deviceStatus.getDevice().getmDevPara().indexOf("XD") == -1) {
                                        activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                                    } else {
                                        activity.viewText.setText(activity.getResources().getString(R.string.wall));
                                    }
                                }
                            } else if ((int) msg.obj == 180) {
                                if (StringUtil.isNotEmpty(activity.cameraVersion)) {
                                    if (FirmwareVersionChecker.isFirmwareSupported(3, activity.cameraVersion) && activity.deviceStatus.getDevice().getmDevPara().indexOf("XD") == -1) {
                                        activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                                    } else {
                                        activity.viewText.setText(activity.getResources().getString(R.string.wall));
                                    }
                                }
                            } else {
                                if (StringUtil.isNotEmpty(activity.cameraVersion)) {
                                    if (FirmwareVersionChecker.isFirmwareSupported(3, activity.cameraVersion) && activity.deviceStatus.getDevice().getmDevPara().indexOf("XD") == -1) {
                                        activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                                    } else {
                                        activity.viewText.setText(activity.getResources().getString(R.string.wall));
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Type 2 maps 90 to wall_reverse and every other angle, 270 included,
                            // to wall_straight.
                            if ((int) msg.obj == 90) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            } else if ((int) msg.obj == 270) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            }

                            break;
                        case 3:
                            // A known version that fails check 3 shows plain wall. An empty
                            // version falls through to the angle mapping below.
                            if (StringUtil.isNotEmpty(activity.cameraVersion) && !FirmwareVersionChecker.isFirmwareSupported(3, activity.cameraVersion)) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall));
                                break;
                            }
                            // Angle 0 reads wall_straight; 180 and any other angle read
                            // wall_reverse.
                            if ((int) msg.obj == 0) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            } else if ((int) msg.obj == 180) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4: // led mode loaded
                    activity.ledNextArrow.setVisibility(View.VISIBLE);
                    // An unknown mode keeps the previous container content, yet the row still
                    // becomes clickable below.
                    switch ((int) msg.obj) {
                        case 0:
                            activity.ledModelContainer.removeAllViews();
                            activity.ledModelContainer.addView(activity.ledModelText);
                            activity.ledModelText.setText(activity.getResources().getString(R.string.manual));
                            break;
                        case 1:
                            activity.ledModelContainer.removeAllViews();
                            activity.ledModelContainer.addView(activity.ledModelText);
                            activity.ledModelText.setText(activity.getResources().getString(R.string.auto));
                            break;
                        case 2:
                            activity.ledModelContainer.removeAllViews();
                            activity.ledModelContainer.addView(activity.ledModelText);
                            activity.ledModelText.setText(activity.getResources().getString(R.string.infrared));
                            break;
                        case 3:
                            activity.ledModelContainer.removeAllViews();
                            activity.ledModelContainer.addView(activity.ledModelText);
                            activity.ledModelText.setText(activity.getResources().getString(R.string.timer));
                            break;
                        default:
                            break;
                    }
                    activity.ledModelLayout.setClickable(true);
                    break;
                case 5: // breath light state loaded
                    activity.breathLightContainer.removeAllViews();
                    activity.breathLightContainer.addView(activity.breathLightSwitch);
                    // The switch replaces the text only once a value arrives; msg.obj must be a
                    // Boolean here.
                    activity.breathLightSwitch.setState((boolean) (msg.obj));
                    break;
                case 7: // alarm state loaded
                    // Firmware passing check 3 is read through its mode array; otherwise the
                    // single state value is used.
                    if (FirmwareVersionChecker.isFirmwareSupported(3, activity.cameraVersion) && ((XmAlarmInfo) msg.obj).getMode() != null) {
                        String alarmTypeStr = "";
                        // mode[1] replaces the label from mode[0] instead of joining it, so only
                        // fire is combined with "&". Example: mode {1, 1, 0, 1} with the fire
                        // feature gives pir&fire, and {0, 0, 0, 0} gives alarm_close.
                        if (((XmAlarmInfo) msg.obj).getMode()[0] != 0) {
                            alarmTypeStr = activity.getResources().getString(R.string.alarm_type_normal);
                        }
                        if (((XmAlarmInfo) msg.obj).getMode()[1] != 0) {
                            alarmTypeStr = activity.getResources().getString(R.string.alarm_type_pir);
                        }
                        if (activity.xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, activity.cameraId) && ((XmAlarmInfo) msg.obj).getMode()[3] != 0) {
                            if (alarmTypeStr.equals("")) {
                                alarmTypeStr = activity.getResources().getString(R.string.alarm_type_fire);
                            } else {
                                alarmTypeStr = alarmTypeStr + "&" + activity.getResources().getString(R.string.alarm_type_fire);
                            }
                        }
                        if (alarmTypeStr.equals("")) {
                            alarmTypeStr = activity.getResources().getString(R.string.alarm_close);
                        }

                        activity.alarmContainer.removeAllViews();
                        activity.alarmContainer.addView(activity.alarmText);
                        activity.alarmText.setText(alarmTypeStr);
                    } else {
                        // States other than 0, 1 and 2 keep the old text, although the row is
                        // still re-enabled below.
                        switch (((XmAlarmInfo) msg.obj).getState()) {
                            case 0:
                                activity.alarmContainer.removeAllViews();
                                activity.alarmContainer.addView(activity.alarmText);
                                activity.alarmText.setText(activity.getResources().getString(R.string.alarm_close));
                                break;
                            case 1:
                                activity.alarmContainer.removeAllViews();
                                activity.alarmContainer.addView(activity.alarmText);
                                activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_normal));
                                break;
                            case 2:
                                activity.alarmContainer.removeAllViews();
                                activity.alarmContainer.addView(activity.alarmText);
                                activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_pir));
                                break;
                            default:
                                break;
                        }
                    }
                    activity.alarmSwitchLayout.setClickable(true);
                    break;

                case 8: // encryption level loaded
                    activity.pswContainer.removeAllViews();
                    activity.pswContainer.addView(activity.encryptionText);
                    // Levels 0 and 1 both read as default encryption; unknown levels keep the
                    // previous text.
                    switch ((int) msg.obj) {
                        case 0:
                        case 1:
                            activity.encryptionText.setText(activity.getResources().getString(R.string.default_encryption));
                            break;
                        case 2:
                            activity.encryptionText.setText(activity.getResources().getString(R.string.custome_encryption));
                            break;
                        default:
                            break;
                    }
                    activity.streamPswLayout.setClickable(true);
                    break;

                case 10: // device deleted
                    // The cached snapshot is removed before the screen closes.
                    activity.deleteLocalImage();
                    activity.onBackPressed();
                    break;

                case 13:
                    // Puts the download icon back in the firmware row.
                    activity.versionContainer.removeAllViews();
                    activity.versionContainer.addView(activity.updateDownloadIcon);
                    break;

                case 14: // loading an item failed; obj tells which one, show a retry icon
                    // Codes map to rows: 100 view, 101 breath light, 102 LED, 103 alarm, 104
                    // password, 105 PTZ track and 106 storage. setOnClickListener replaces any
                    // earlier listener, so repeated failures leave a single retry action on each
                    // icon.
                    switch ((int) msg.obj) {
                        case 100:
                            activity.viewNextArrow.setVisibility(View.INVISIBLE);
                            activity.viewContainer.removeAllViews();
                            activity.viewContainer.addView(activity.upgradeRetryIcon);
                            activity.upgradeRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.registerAlarmReceiver();
                                }
                            });
                            break;
                        case 101:
                            activity.breathLightContainer.removeAllViews();
                            activity.breathLightContainer.addView(activity.breathLightRetryIcon);
                            activity.breathLightRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.loadBreathLightState();
                                }
                            });
                            break;
                        case 102:
                            activity.ledNextArrow.setVisibility(View.INVISIBLE);
                            activity.ledModelContainer.removeAllViews();
                            activity.ledModelContainer.addView(activity.ledModelRetryIcon);
                            activity.ledModelRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without a cached version the retry fetches the version
                                    // first; otherwise it requests the LED mode directly.
                                    if (activity.cameraVersion.equals("")) {
                                        activity.loadSettingItem(0);
                                    } else {
                                        activity.cancelLoading();
                                    }

                                }
                            });
                            break;
                        case 103:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmRetryIcon);
                            activity.alarmRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (activity.cameraVersion.equals("")) {
                                        activity.loadSettingItem(1);
                                    } else {
                                        activity.loadAlarmState();
                                    }

                                }
                            });
                            // The alarm row stays unclickable while its retry icon is shown.
                            activity.alarmSwitchLayout.setClickable(false);
                            break;
                        case 104:
                            activity.pswContainer.removeAllViews();
                            activity.pswContainer.addView(activity.encryptionRetryIcon);
                            activity.encryptionRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retries through refreshSettingItem, which fetches the
                                    // version again before loading the encryption level.
                                    activity.refreshSettingItem(2);
                                }
                            });
                            break;
                        case 105:
                            activity.shakeTraceContainer.removeAllViews();
                            activity.shakeTraceContainer.addView(activity.shakeTraceRetryIcon);
                            activity.shakeTraceRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.refreshSettingItem(1);
                                }
                            });
                            break;
                        case 106:
                            activity.recordStorageContainer.removeAllViews();
                            activity.recordStorageContainer.addView(activity.storageRetryIcon);
                            activity.storageRetryIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.refreshSettingItem(3);
                                }
                            });
                            break;
                    }
                    break;
                case 15: // alarm type returned from the alarm type screen
                    // Codes 10, 11 and 12 add fire, giving fire alone, normal&fire and pir&fire.
                    // Any other code changes nothing.
                    switch ((int) msg.obj) {
                        case 0:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_close));
                            break;
                        case 1:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_normal));
                            break;
                        case 2:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_pir));
                            break;
                        case 10:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_fire));
                            break;
                        case 11:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_normal) + "&" + activity.getResources().getString(R.string.alarm_type_fire));
                            break;
                        case 12:
                            activity.alarmContainer.removeAllViews();
                            activity.alarmContainer.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_pir) + "&" + activity.getResources().getString(R.string.alarm_type_fire));
                            break;
                        default:
                            break;
                    }
                    break;
                case 9: // PTZ track switch state loaded
                    activity.shakeTraceContainer.removeAllViews();
                    activity.shakeTraceContainer.addView(activity.shakeTraceSwitch);
                    activity.shakeTraceSwitch.setState((boolean) msg.obj);
                    break;

                case 16: // record storage location loaded
                    activity.recordStorageContainer.removeAllViews();
                    activity.recordStorageContainer.addView(activity.recordStorageText);
                    // Mode 1 reads as cloud. Mode 0, -1 from a result with no extra, and any other
                    // value all read as TF card.
                    if ((int) msg.obj == 0) {
                        activity.recordStorageText.setText(R.string.dev_record_storagelocation_tf);
                    } else if ((int) msg.obj == 1) {
                        activity.recordStorageText.setText(R.string.dev_record_storagelocation_cloud);
                    } else {
                        activity.recordStorageText.setText(R.string.dev_record_storagelocation_tf);
                    }
                    break;

            }
        }
    }

    @Override
    public boolean handleError(int errId, int errCode) {
        // Returning false tells callers the error was not handled, and in this class that is true
        // for every error.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode rather than requestCode, because every child is started with
        // request 0. Code 0 is also Activity.RESULT_CANCELED, so a child closed with back lands in
        // the first case; the null check leaves the LED text alone when no data came back.
        switch (resultCode) {
            case 0:
                if (data != null)
                    sendUiMessage(4, data.getIntExtra("DATA_RESULT_MODE", 0));
                break;
            case 1:
                if (data != null)
                    sendUiMessage(3, data.getIntExtra("DATA_RESULT_VIEW", 0));
                break;
            case 2:
                if (data != null)
                    sendUiMessage(8, data.getIntExtra("SETRESULT", 0));
                break;
            case 3://设置的告警方式有改变
                if (data != null) {
                    int alarmtype;
                    // A missing extra reads as 0, which message 15 shows as alarm_close.
                    alarmtype = data.getIntExtra("alarmtype", 0);
                    Logger2.log("AAAAADeviceSettingActivity", "RESULTCODE_ALARM_TYPE alarmtype:" + alarmtype);
                    sendUiMessage(15, alarmtype);
                }
                break;
            case 4:
                // Passes result 1002 on to this screen's caller and closes it.
                setResult(1002);
                onBackPressed();
                break;
            case 5:
                if (data != null) {
                    recordStorageMode = data.getIntExtra("mode", -1);
                    sendUiMessage(16, recordStorageMode);
                }
                // When opened from the play screen, a storage change also closes this screen with
                // result 1003.
                if (getIntent().getBooleanExtra("IsPlayActivity", false)) {
                    setResult(1003);
                    finish();
                }
                break;
        }
    }

    /**
     * Types: 0 brightness, 1 alarm state, 2 AP password row, 3 record time row, 4 record storage location.
     */
    private void loadSettingItems(List<Integer> settingType) {
        // One version fetch serves the whole list. On success the items run in list order on the
        // UI handler, because several of them change view visibility.
        final List<Integer> types = settingType;
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                cameraVersion = version;
                uiHandler.post(new Runnable() {
                    public void run() {
                        for (int t : types) {
                            if (t == 0) {
                                cancelLoading();
                            }
                            if (t == 1) {
                                loadAlarmState();
                            }
                            if (t == 2) {
                                updateApPswVisibility();
                            }
                            if (t == 3) {
                                updateRecordTimeVisibility();
                            }
                            if ((t == 4)) {
                                loadRecordStorageLocation();
                            }
                        }

                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                // Only LED (type 0) and alarm (type 1) get retry icons on failure; rows for types
                // 2 to 4 stay as they were.
                handleError(errInfo.errId, errInfo.errCode);
                for (int t : types) {
                    if (t == 0) {
                        sendUiMessage(14, 102);
                    }
                    if (t == 1) {
                        sendUiMessage(14, 103);
                    }
                }
            }
        });

    }

    private void cancelLoading() {

        // Fetches the LED mode: firmware passing check 3 uses xmGetLmParam, older firmware uses
        // xmGetBrightness. Both set ledStateLoaded before sending message 4, and both send retry
        // code 102 on failure.
        Logger2.log("AAAAA", "getDevBrightness version:" + cameraVersion);
        if (FirmwareVersionChecker.isFirmwareSupported(3, cameraVersion)) {
            infoManager.xmGetLmParam(new OnXmListener<XmLedBright>() {
                @Override
                public void onSuc(XmLedBright data) {
                    ledStateLoaded = true;
                    sendUiMessage(4, data.getMode());
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 102);
                }
            });

        } else {
            infoManager.xmGetBrightness(new OnXmListener<XmLedBright>() {
                @Override
                public void onSuc(XmLedBright data) {
                    ledStateLoaded = true;
                    sendUiMessage(4, data.getMode());
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 102);
                }
            });
        }
    }

    private void setRecordStorageVisible(boolean visible) {
        // isShared overrides any request to show the row.
        if (isShared) {
            visible = false;
        }
        RelativeLayout recordSettingLayout = (RelativeLayout) findViewById(R.id.lay_record_storagelocation);
        FrameLayout recordSettingSeparator = (FrameLayout) findViewById(R.id.sep_record_storagelocation);

        if (visible) {
            recordSettingLayout.setVisibility(View.VISIBLE);
            recordSettingSeparator.setVisibility(View.VISIBLE);
        } else {
            recordSettingLayout.setVisibility(View.GONE);
            recordSettingSeparator.setVisibility(View.GONE);
        }
    }

    private void loadPtzTrackState() {
        // On success the row is made visible through the inherited handler and the state goes to
        // message 9; failure gives retry code 105. Nothing happens without an info manager.
        if (infoManager != null) {
            infoManager.xmGetPTZTrackSwitchState(new OnXmListener<Boolean>() {
                @Override
                public void onSuc(Boolean data) {
                    DeviceSettingActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPtzTrackVisible(true);
                        }
                    });
                    sendUiMessage(9, data);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 105);
                }
            });
        }
    }

    private void setPtzTrackVisible(boolean visible) {
        RelativeLayout ptzTrackLayout = (RelativeLayout) findViewById(R.id.lay_shake_trace);
        // Hides or shows only the row, with no separator, unlike the password and storage setters.
        ptzTrackLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadRecordStorageLocation() {
        // Without firmware check 4 no request is made, and the row shows the retry icon right
        // away. A success caches the mode so the storage screen opens with it.
        if (FirmwareVersionChecker.isFirmwareSupported(4, cameraVersion)) {
            infoManager.xmGetRecordStorageLocation(new OnXmListener<XmRecordStorageLocation>() {
                @Override
                public void onSuc(XmRecordStorageLocation data) {
                    recordStorageMode = data.getMode();
                    sendUiMessage(16, data.getMode());
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 106);
                }
            });
        } else {
            sendUiMessage(14, 106);
        }
    }

    private void setStreamPswVisible(boolean visible) {
        // isShared overrides any request to show the row.
        if (isShared) {
            visible = false;
        }

        RelativeLayout password_settingLayout = (RelativeLayout) findViewById(R.id.lay_stream_psw);
        FrameLayout password_settingSeparator = (FrameLayout) findViewById(R.id.sep_line_psw);

        if (visible) {
            password_settingLayout.setVisibility(View.VISIBLE);
            password_settingSeparator.setVisibility(View.VISIBLE);
        } else {
            password_settingLayout.setVisibility(View.GONE);
            password_settingSeparator.setVisibility(View.GONE);
        }
    }

    private void loadSettingItem(int settingType) {
        // Wraps a single type so that a retry shares the version-first path of loadSettingItems.
        List<Integer> settingsType = new ArrayList<>();
        settingsType.add(settingType);
        loadSettingItems(settingsType);
    }

    private void toggleAlarmSwitch(final boolean open) {
        // Reads the TF card list first, then the version. Firmware passing check 4 sends the
        // change whatever the card list holds. On older firmware with no card, turning off is sent
        // but turning on is refused and the switch flipped back; with a card the change is sent.
        // Any fetch error flips the switch back.
        showLoadingWithoutCancel();
        infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
            @Override
            public void onSuc(final List<XmTFCard> data) {
                infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                    @Override
                    public void onSuc(String s) {
                        hideLoading();
                        if (FirmwareVersionChecker.isFirmwareSupported(4, s)) {
                            setAlarmSwitchState(open);
                        } else {

                            if (data.size() == 0) {
                                if (!open) {
                                    setAlarmSwitchState(open);
                                } else {
                                    alarmSwitch.setState(!open);
                                    ToastUtils.showShort(DeviceSettingActivity.this, R.string.start_alert_failed);
                                }
                            } else if (data.size() > 0) {
                                setAlarmSwitchState(open);
                            }
                        }
                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        hideLoading();
                        alarmSwitch.setState(!open);
                        // A version error is reported as a timeout toast instead of going through
                        // handleError.
                        ToastUtils.showShort(DeviceSettingActivity.this, R.string.connect_timeout);
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                alarmSwitch.setState(!open);
                handleError(errInfo.errId, errInfo.errCode);
            }
        });

    }

    private void loadAlarmState() {
        // Both SDK calls report through message 7. Only the check-3 call's result is read there
        // through its mode array.
        if (FirmwareVersionChecker.isFirmwareSupported(3, cameraVersion)) {
            xmSystem.xmGetInfoManager(cameraId).xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
                @Override
                public void onSuc(XmAlarmInfo data) {
                    Logger2.log("AAAAADeviceSettingActivity", "GetSwitchAlarmState:" + data.getMode()[0] + "," + data.getMode()[1] + "," + data.getMode()[3] + ",rever:" + data.getReserve1()[0] + "," + data.getReserve1()[1]);
                    sendUiMessage(7, data);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 103);
                }
            });
        } else {
            xmSystem.xmGetInfoManager(cameraId).xmGetAlarmSwitchState(new OnXmListener<XmAlarmInfo>() {
                @Override
                public void onSuc(XmAlarmInfo data) {
                    sendUiMessage(7, data);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 103);
                }
            });
        }
    }

    private void loadSecuritySettings(final int mSettingType) {
        // Retry path used by refreshSettingItem after xmRecoverMemState restores the cached Wi-Fi
        // info. It fetches the version again and clears the SDK memory before applying the rows;
        // on failure the PTZ and password rows are hidden.
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(final String version) {
                cameraVersion = version;
                // Also fetches the install angle again for the view row.
                registerAlarmReceiver();
                hideLoading();
                AppLog.log("checkEncryptionAndShakeTrace= onSuc:" + version);
                if (infoManager != null)
                    infoManager.xmClearMem();
                handler.post(new Runnable() {
                    public void run() {
                        updateSettingsState(version, mSettingType);
                    }
                });

            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                AppLog.log("checkEncryptionAndShakeTrace fail= onErr" + errInfo.discribe);
                hideLoading();
                handler.post(new Runnable() {
                    public void run() {
                        setPtzTrackVisible(false);
                        setStreamPswVisible(false);
                    }
                });
            }
        });
    }

    private void setAlarmSwitchState(final boolean open) {
        // Sends state 1 or 0. Success broadcasts com.xm.alarmswitchchange with the camera id, and
        // failure flips the switch back.
        if (open) {
            infoManager.xmSetAlarmSwitchState(new XmAlarmInfo(1), new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    alarmSwitch.setState(!open);
                }

                @Override
                public void onSuc() {
                    Intent intent = new Intent("com.xm.alarmswitchchange");
                    intent.putExtra("cameraId", cameraId);
                    sendBroadcast(intent);
                }
            });
        } else {
            infoManager.xmSetAlarmSwitchState(new XmAlarmInfo(0), new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    alarmSwitch.setState(!open);
                }

                @Override
                public void onSuc() {
                    Intent intent = new Intent("com.xm.alarmswitchchange");
                    intent.putExtra("cameraId", cameraId);
                    sendBroadcast(intent);
                }
            });
        }
    }

    private void loadBreathLightState() {
        // The result goes to message 5, and a failure to retry code 101.
        infoManager.xmGetBreathLightState(new OnXmListener<Boolean>() {
            @Override
            public void onSuc(Boolean data) {
                sendUiMessage(5, data.booleanValue());
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, errInfo.errCode);
                sendUiMessage(14, 101);
            }
        });
    }

    private void refreshSettingItem(final int settingType) {
        if (deviceStatus == null) {
            return;
        }
        // Types: 0 covers all three rows, 1 PTZ track, 2 stream password, 3 record storage. Type 1
        // without the PTZ feature hides the row without contacting the device.
        if (settingType == 1 && !xmSystem.xmCheckFeature(XmFeatureAction.Feature_PTZTrack, cameraId)) {
            setPtzTrackVisible(false);
        } else {
            showLoadingWithoutCancel();
            infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                @Override
                public void onSuc(final String version) {
                    cameraVersion = version;
                    // Every successful refresh also fetches the install angle again.
                    registerAlarmReceiver();
                    hideLoading();
                    AppLog.log("checkEncryptionAndShakeTrace= onSuc:" + version);

                    handler.post(new Runnable() {
                        public void run() {
                            updateSettingsState(version, settingType);
                        }
                    });
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    hideLoading();
                    registerAlarmReceiver();
                    if (infoManager != null) {
                        // If the SDK can restore its cached Wi-Fi info, the rows are retried
                        // through loadSecuritySettings; otherwise the rows for this type are
                        // hidden.
                        if (infoManager.xmRecoverMemState(XmInfoCacheState.WifiInfo))
                            loadSecuritySettings(settingType);
                        else {
                            handler.post(new Runnable() {
                                public void run() {
                                    switch (settingType) {
                                        case 0:
                                            setPtzTrackVisible(false);
                                            Logger2.log("AAAAA", "showSetPsw===6");
                                            setStreamPswVisible(false);
                                            setRecordStorageVisible(false);
                                            break;
                                        case 1:
                                            setPtzTrackVisible(false);
                                            break;
                                        case 2:
                                            Logger2.log("AAAAA", "showSetPsw===7");
                                            setStreamPswVisible(false);
                                            break;
                                        case 3:
                                            setRecordStorageVisible(false);
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void updateSettingsState(final String version, int settingType) {
        // A true result from VersionUtils.isSupportedVersion hides its row (0 for stream password,
        // 1 for PTZ track), while a passing FirmwareVersionChecker check 4 shows the storage row.
        // Each row that is shown then loads its value.
        switch (settingType) {
            case 0:
                if (VersionUtils.isSupportedVersion(0, version)) {
                    setStreamPswVisible(false);
                } else {
                    setStreamPswVisible(true);
                    loadEncryptionInfo();
                }

                if (VersionUtils.isSupportedVersion(1, version)) {
                    setPtzTrackVisible(false);
                } else if (!xmSystem.xmCheckFeature(XmFeatureAction.Feature_PTZTrack, cameraId)) {
                    setPtzTrackVisible(false);
                } else {
                    setPtzTrackVisible(true);
                    loadPtzTrackState();
                }
                if (FirmwareVersionChecker.isFirmwareSupported(4, version)) {
                    setRecordStorageVisible(true);
                    loadRecordStorageLocation();
                } else {
                    setRecordStorageVisible(false);
                }
                break;
            case 1:
                if (VersionUtils.isSupportedVersion(1, version)) {
                    setPtzTrackVisible(false);
                } else {
                    setPtzTrackVisible(true);
                    loadPtzTrackState();
                }
                break;
            case 2:
                if (VersionUtils.isSupportedVersion(0, version)) {
                    Logger2.log("AAAAA", "showSetPsw===1");
                    setStreamPswVisible(false);
                } else {
                    Logger2.log("AAAAA", "showSetPsw===2");
                    setStreamPswVisible(true);
                    loadEncryptionInfo();
                }
                break;
            case 3:
                if (FirmwareVersionChecker.isFirmwareSupported(4, version)) {
                    setRecordStorageVisible(true);
                    loadRecordStorageLocation();
                } else {
                    setRecordStorageVisible(false);
                }
                break;


            default:
                break;
        }
    }

    private void loadScreenBandState() {
        // Reads the local flag 300 ms later on the UI handler. The switch replaces the text only
        // when a DB row exists.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dbDevice = deviceDao.queryByKey(xmSystem.xmGetCurAccount().getmUserId(), cameraId);
                if (null != dbDevice) {
                    if (dbDevice.isScreenBand()) {
                        screenBandContainer.removeAllViews();
                        screenBandContainer.addView(screenBandSwitch);
                        screenBandSwitch.setState(true);
                    } else {
                        screenBandContainer.removeAllViews();
                        screenBandContainer.addView(screenBandSwitch);
                        screenBandSwitch.setState(false);
                    }

                }
            }
        }, 300);

    }

    private void loadEncryptionInfo() {
        // Shared cameras are never queried, so encryptionLoaded stays false and the password row
        // can't be opened.
        if (deviceStatus.getDevice().getmOwnerType() != 3) {
            infoManager.xmGetEncryptionInfo(new OnXmListener<XmEncryption>() {
                @Override
                public void onSuc(XmEncryption data) {
                    encryptionLoaded = true;
                    sendUiMessage(8, data.getLevel());
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    sendUiMessage(14, 104);
                    encryptionLoaded = false;
                }
            });
        }
    }

    private void registerAlarmReceiver() {
        // Fetches the install angle. Success sets installStateLoaded and sends message 3; failure
        // sends retry code 100.
        infoManager.xmGetInstallState(new OnXmListener<XmInstallState>() {

            @Override
            public void onSuc(XmInstallState data) {
                installStateLoaded = true;
                Logger2.log("AAAAA", "xmGetInstallState suc2 Angle:" + data.getmAngle());
                sendUiMessage(3, data.getmAngle());
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                Logger2.log("AAAAA", "xmGetInstallState err");
                handleError(errInfo.errId, errInfo.errCode);
                sendUiMessage(14, 100);
            }
        });
    }

    /**
     * Every loader callback reaches the views through here; obj carries either the value or the
     * code of the failed row.
     */
    private void sendUiMessage(int what, Object obj) {
        Message msg = uiHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Set from INTENT_FROM_UPGRADE and consumed by the first updateFirmwareView call.
     */
    private boolean fromUpgrade = false;

    /**
     * Runs on each monitor notification: it reads this camera's status again, which may now be
     * null, and redraws the firmware row through the inherited handler.
     */
    private Observer monitorObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (observable != null) {
                DeviceMonitor monitor = (DeviceMonitor) observable;
                deviceStatus = monitor.getDeviceByCameraId(cameraId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFirmwareView();
                    }
                });
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bar_back:
                goBack();
                break;
            case R.id.lay_rename:
                showRenameDialog();
                break;
            case R.id.lay_share:
                Intent it = new Intent(DeviceSettingActivity.this, ShareDeviceActivity.class);
                it.putExtra("cameraid", cameraId);
                it.putExtra("uuid", xmSystem.xmFindDevice(cameraId).getmUuid());
                startActivity(it);
                applyEnterAnim();
                break;
            case R.id.lay_view:
                // Ignored until the install angle has loaded. The child gets devPara and reports
                // back with result code 1.
                if (installStateLoaded) {
                    Intent intent = new Intent(DeviceSettingActivity.this, DeviceViewSettingActivity.class);
                    intent.putExtra("device_camera_id", cameraId);
                    intent.putExtra("device_param", deviceStatus.getDevice().getmDevPara());
                    startActivityForResult(intent, 0);
                    applyEnterAnim();
                }
                break;
            case R.id.lay_led_model:
                // Ignored until the LED mode has loaded, and passes the cached version along.
                if (ledStateLoaded) {
                    Intent brightLightIntent = new Intent(DeviceSettingActivity.this, DeviceBrightLightSettingActivity.class);
                    brightLightIntent.putExtra("device_camera_id", cameraId);
                    brightLightIntent.putExtra("version", cameraVersion);
                    startActivityForResult(brightLightIntent, 0);
                    applyEnterAnim();
                }
                break;
            case R.id.lay_alarm_switch:
                // Uses the same TF card and firmware gate as toggleAlarmSwitch: check 4 opens the
                // alarm type screen directly, while older firmware needs a card. The chosen type
                // comes back as result code 3.
                showLoadingWithoutCancel();
                infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onSuc(final List<XmTFCard> data) {
                        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                            @Override
                            public void onSuc(String s) {
                                hideLoading();
                                if (FirmwareVersionChecker.isFirmwareSupported(4, s)) {
                                    Intent itt = new Intent(DeviceSettingActivity.this, DeviceAlarmTypeSettingActivity2.class);
                                    itt.putExtra("device_camera_id", cameraId);
                                    startActivityForResult(itt, 0);
                                    applyEnterAnim();
                                } else {
                                    if (data.size() == 0) {
                                        ToastUtils.showShort(DeviceSettingActivity.this, R.string.start_alert_failed);
                                    } else if (data.size() > 0) {
                                        Intent itt = new Intent(DeviceSettingActivity.this, DeviceAlarmTypeSettingActivity2.class);
                                        itt.putExtra("device_camera_id", cameraId);
                                        startActivityForResult(itt, 0);
                                        applyEnterAnim();
                                    }
                                }
                            }

                            @Override
                            public void onErr(XmErrInfo errInfo) {
                                hideLoading();
                                ToastUtils.showShort(DeviceSettingActivity.this, R.string.connect_timeout);
                            }
                        });

                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        hideLoading();
                        handleError(errInfo.errId, errInfo.errCode);
                        ToastUtils.showLong(DeviceSettingActivity.this, R.string.connect_timeout);
                    }
                });
                break;

            case R.id.lay_remind_voice:
                Intent soundIntent = new Intent(DeviceSettingActivity.this, DeviceSoundControlActivity.class);
                soundIntent.putExtra("device_camera_id", cameraId);
                startActivity(soundIntent);
                applyEnterAnim();
                break;
            case R.id.lay_language_timezone:
                Intent timeZoneIntent = new Intent(DeviceSettingActivity.this, DeviceTimeZoneWithLnaguageActivity.class);
                timeZoneIntent.putExtra("device_camera_id", cameraId);
                // With no cached version yet, only a timeout toast is shown and no screen opens.
                if (cameraVersion.equals("")) {
                    ToastUtils.showLong(this, R.string.connect_timeout);
                    break;
                }
                timeZoneIntent.putExtra("device_camera_version", cameraVersion);
                startActivity(timeZoneIntent);
                applyEnterAnim();

                break;
            case R.id.lay_stream_psw:
                // Opens only after the encryption info has loaded, and passes the whole device
                // object as a Serializable.
                if (encryptionLoaded) {
                    Intent passwordIntent = new Intent(DeviceSettingActivity.this, DeviceSettindPswActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("xmdevice", xmSystem.xmFindDevice(cameraId));
                    passwordIntent.putExtras(b);
                    startActivityForResult(passwordIntent, 0);
                    applyEnterAnim();
                }
                break;
            case R.id.lay_record_time:
                showLoadingWithoutCancel();
                infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onSuc(List<XmTFCard> data) {
                        hideLoading();
                        // The record time screen needs at least one TF card.
                        if (data.size() == 0) {
                            ToastUtils.showShort(DeviceSettingActivity.this, R.string.start_record_time_failed);
                        } else {
                            Intent recordTimeIntent = new Intent(DeviceSettingActivity.this, DeviceRecordTimeSettingActivity.class);
                            recordTimeIntent.putExtra("device_camera_id", cameraId);
                            startActivity(recordTimeIntent);
                            applyEnterAnim();
                        }
                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        hideLoading();
                        handleError(errInfo.errId, errInfo.errCode);
                        ToastUtils.showLong(DeviceSettingActivity.this, R.string.connect_timeout);
                    }
                });
                break;
            case R.id.lay_add_reset:
                // Flags on the application object mark a reset of this uuid before the reset flow
                // starts.
                application.setResetDevice(true);
                application.setResetDeviceUuid(deviceStatus.getDevice().getmUuid());
                startActivity(new Intent(DeviceSettingActivity.this, ResetDeviceActivity.class));
                applyEnterAnim();
                break;
            case R.id.lay_camera_info:
                showLoadingWithoutCancel();
                // Refreshes the cached version before opening the info screen.
                infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                    @Override
                    public void onSuc(String version) {
                        cameraVersion = version;
                        hideLoading();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent cameraInfoIntent = new Intent(DeviceSettingActivity.this, DeviceInfoActivity.class);
                                cameraInfoIntent.putExtra("device_camera_id", cameraId);
                                startActivity(cameraInfoIntent);
                                applyEnterAnim();

                            }
                        });
                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        hideLoading();
                        handleError(errInfo.errId, errInfo.errCode);
                    }
                });
                break;
            case R.id.lay_tf_info:
                showLoadingWithoutCancel();
                infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onSuc(final List<XmTFCard> data) {
                        hideLoading();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The TF info screen opens only when at least one card is
                                // reported.
                                if (data.size() == 0) {
                                    ToastUtils.showShort(DeviceSettingActivity.this, R.string.no_tf_card_was_detected);
                                } else if (data.size() > 0) {
                                    Intent tfInfoIntent = new Intent(DeviceSettingActivity.this, DeviceTfInfoActivity.class);
                                    tfInfoIntent.putExtra("device_camera_id", cameraId);
                                    startActivityForResult(tfInfoIntent, 0);
                                    applyEnterAnim();
                                }
                            }
                        });

                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        hideLoading();
                        handleError(errInfo.errId, errInfo.errCode);
                    }
                });
                break;
            case R.id.lay_cloud:
                gotoCloud();
                break;
            case R.id.lay_record_storagelocation:
                gotoRecordStorageLocation();
                break;
            case R.id.lay_device_setApPsw:
                Intent apIntent = new Intent(DeviceSettingActivity.this, DeviceApSettingActivity.class);
                apIntent.putExtra("device_camera_id", cameraId);
                startActivity(apIntent);
                applyEnterAnim();
                break;
            case R.id.lay_reboot_dev:
                showRebootDialog();
                break;
            case R.id.lay_update_dev_info:
                // Saves the SDK memory states, resets its caches and then reloads every row.
                // Because cameraVersion is already set by then, loadSettings takes its
                // cached-version branch.
                infoManager.xmMemSates();
                infoManager.xmResetCacheStates();
                showLoadingState();
                break;
            case R.id.lay_delete_dev:
                showDeleteDialog();
                break;
        }
    }
}

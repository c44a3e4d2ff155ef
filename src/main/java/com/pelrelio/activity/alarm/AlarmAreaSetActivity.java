/*
 * Lists the cameras the current account owns, shows whether each one's alarm is on, and lets the
 * user switch an alarm off or open its alarm-type settings. onCreate takes the device list from
 * the shared device monitor, and cancelLoading wraps each owner-type 0 device in an AlarmDevice
 * and hands the list to loadAlarmStates. For each online camera, loadAlarmStates reads the
 * firmware version and then the alarm state through one of two query forms, rebuilding the list
 * through uiHandler. When the monitor notifies this observer, online flags are refreshed and the
 * states reloaded, while toggleAlarmSwitch writes an all-off setting and broadcasts the change.
 */
package com.pelrelio.activity.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.activity.device.DeviceAlarmTypeSettingActivity2;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.model.CameraItem;
import com.pelrelio.model.AlarmDevice;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the adapter's row listener, as the error callback registered in onCreate, and as an
 * Observer of the device monitor.
 */
public class AlarmAreaSetActivity extends BaseActivity implements AlarmDeviceAdapter.OnAlarmItemListener, ErrorCallback, Observer {

    /**
     * For this request code, a result of 100001 closes the screen in onActivityResult.
     */
    private static final int REQUEST_CODE_ALERT = 1001;
    private LinearLayout emptyLayout;
    private ListView listView;
    /**
     * Latest snapshot from the device monitor, covering devices of every owner type; it stays null
     * if no monitor was found.
     */
    private List<CameraItem> monitorDevices;
    /**
     * Holds only owner-type 0 devices, and every adapter is built over this same list, so changes
     * to its entries show once the list is rebuilt or notified.
     */
    private List<AlarmDevice> alarmDevices;
    private AlarmDeviceAdapter deviceAdapter;
    /**
     * Every list refresh from an info-manager callback is posted through this handler rather than
     * run in place.
     */
    private AlarmAreaSetActivity.UiHandler uiHandler;
    /**
     * Can be null, in which case no list is loaded and update is never called.
     */
    private DeviceMonitor deviceMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_area_set);

        // Without a current account the screen closes before any field is set; onDestroy still
        // runs, and its null check on deviceMonitor covers that case.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }

        // Must exist before cancelLoading adds to it and before initListView reads its size.
        alarmDevices = new ArrayList<>();

        // Created before any loading starts, since every state callback posts through it.
        uiHandler = new AlarmAreaSetActivity.UiHandler(this);

        //绑定UI
        initViews();
        // Fetched after initViews, so emptyLayout is already bound when cancelLoading may need to
        // show it.
        deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        // Copies the monitor's devices into alarmDevices and starts the state queries.
        cancelLoading();
        registerErrorCallback(this);
        // Registering here makes later device-list changes arrive in update.
        if (deviceMonitor != null)
            deviceMonitor.addObserver(this);

        Logger2.log("AAAAAEEEEE", "this is AlarmAreaSetActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deviceMonitor != null) {
            // Unregistering stops update from touching this activity's views after it is
            // destroyed.
            deviceMonitor.deleteObserver(this);
        }
    }

    /**
     * Copies the online flag from each monitor entry to every alarm entry with the same camera id.
     * Devices that appear only in the monitor are not added, so the row set stays as cancelLoading
     * built it. For example, if camera 7 goes offline in the monitor, the alarm row for 7 becomes
     * offline.
     */
    private void registerAlarmReceiver() {
        if (monitorDevices == null)
            return;
        for (int index = 0; index < monitorDevices.size(); index++) {
            for (int i = 0; i < alarmDevices.size(); i++) {
                if (monitorDevices.get(index).getDevice().getmCameraId() == alarmDevices.get(i).getDevice().getmCameraId()) {
                    alarmDevices.get(i).setOnlineState(monitorDevices.get(index).isOnline());
                }
            }
        }
    }

    /**
     * Rebuilds the list at once with the current flags and shows a non-cancelable loader. For each
     * online device it then asks for the firmware version, followed by the alarm state. The loader
     * is hidden by whichever callback or offline branch handles the last index, so with three
     * devices only index 2 hides it.
     */
    private void loadAlarmStates(List<AlarmDevice> devices) {

        initListView();

        showLoadingWithoutCancel();

        for (int i = 0; i < devices.size(); i++) {
            final int index = i;
            // Offline devices are not queried and keep whatever alarm flag they already had.
            if (devices.get(i).isOnline()) {
                final IXmInfoManager infoManager = xmSystem.xmGetInfoManager(devices.get(i).getDevice().getmCameraId());

                infoManager.xmGetCameraVersion(new OnXmListener() {
                    @Override
                    public void onErr(XmErrInfo data) {
                        // The return value is ignored here; the row is simply redrawn with its
                        // previous state.
                        handleError(data.errId, data.errCode);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initListView();
                            }
                        });
                        if (index == devices.size() - 1)
                            hideLoading();
                    }

                    public void onVersionReceived(String data) {
                        // At firmware level 3 the multi-mode switch query is used; below that, the
                        // single on/off state query is used.
                        if (FirmwareVersionChecker.isFirmwareSupported(3, data)) {
                            infoManager.xmGetSwitchAlarmState(new OnXmListener() {
                                public void onSwitchAlarmInfo(XmAlarmInfo xmAlarmInfo) {
                                    // Logging reads entries 0 to 3, so a non-null mode array must
                                    // hold at least four entries.
                                    if (xmAlarmInfo.getMode() != null)
                                        Logger2.log("AAAAACCCCC", devices.get(index).getDevice().getmName() + "," + xmAlarmInfo.getMode()[0] + "," + xmAlarmInfo.getMode()[1] + "," + xmAlarmInfo.getMode()[2] + "," + xmAlarmInfo.getMode()[3]);
                                    // Alarm counts as on if entry 0 or 1 is nonzero. Entry 2 is
                                    // not consulted, so mode {0,0,5,0} yields off. Entry 3 turns
                                    // it on only if the camera supports Feature_FireSmart, so
                                    // {0,0,0,1} is on only for such cameras.
                                    if (xmAlarmInfo.getMode() != null) {
                                        devices.get(index).setAlarmOn(false);
                                        for (int i = 0; i < 2; i++) {
                                            if (xmAlarmInfo.getMode()[i] != 0) {
                                                devices.get(index).setAlarmOn(true);
                                                break;
                                            }
                                        }
                                        //由于智能侦烟单独处理，所以当他开了时，肯定是有报警设置了
                                        if (xmAlarmInfo.getMode()[3] != 0 && xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, devices.get(index).getDevice().getmCameraId()))
                                            devices.get(index).setAlarmOn(true);
                                    }

                                    // The whole adapter is recreated, not just notified, after
                                    // each device's answer.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initListView();
                                        }
                                    });
                                    if (index == devices.size() - 1)
                                        hideLoading();
                                }

                                @Override
                                public void onErr(XmErrInfo data) {
                                    handleError(data.errId, data.errCode);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initListView();
                                        }
                                    });
                                    if (index == devices.size() - 1)
                                        hideLoading();
                                }

                                @Override
                                public void onSuc(Object o) {
                                    // The generic success callback is routed to the typed handler
                                    // by casting the payload.
                                    onSwitchAlarmInfo((XmAlarmInfo) o);
                                }
                            });
                        } else {
                            infoManager.xmGetAlarmSwitchState(new OnXmListener() {
                                public void onAlarmSwitchInfo(XmAlarmInfo data) {
                                    // Any nonzero state, for example 1 or 2, marks the alarm on.
                                    devices.get(index).setAlarmOn(data.getState() != 0);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initListView();
                                        }
                                    });
                                    if (index == devices.size() - 1)
                                        hideLoading();
                                }

                                @Override
                                public void onErr(XmErrInfo data) {
                                    handleError(data.errId, data.errCode);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initListView();
                                        }
                                    });
                                    if (index == devices.size() - 1)
                                        hideLoading();
                                }

                                @Override
                                public void onSuc(Object o) {
                                    onAlarmSwitchInfo((XmAlarmInfo) o);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuc(Object o) {
                        // The payload is cast to String and passed on as the firmware version.
                        onVersionReceived((String) o);
                    }
                });

            } else {
                // When the last device is offline, no callback will arrive for it, so the loader
                // is hidden here.
                if (index == devices.size() - 1)
                    hideLoading();
                initListView();
            }
        }

    }

    /**
     * Updates every entry matching the camera id and notifies the existing adapter instead of
     * creating a new one.
     */
    private void setAlarmStateForCamera(final boolean alarmState, final int cid) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < alarmDevices.size(); i++) {
                    if (alarmDevices.get(i).getDevice().getmCameraId() == cid)
                        alarmDevices.get(i).setAlarmOn(alarmState);
                }
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds alarmDevices from the monitor snapshot, keeping only owner-type 0 devices. For
     * example, three devices with owner types 0, 1 and 0 give two rows. If the snapshot is empty
     * or no device is owned, the empty layout is shown and no states are loaded.
     */
    private synchronized void cancelLoading() {
        AppLog.log("AlarmAreaSetActivity initDeviceList{}", deviceMonitor == null);

        if (deviceMonitor == null)
            return;

        monitorDevices = deviceMonitor.getDevices();

        if (monitorDevices == null || monitorDevices.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        for (int i = 0; i < monitorDevices.size(); i++) {
            AlarmDevice d = new AlarmDevice();
            d.setDevice(monitorDevices.get(i).getDevice());
            d.setOnlineState(monitorDevices.get(i).isOnline());

            if (d.getDevice().getmOwnerType() == 0)
                alarmDevices.add(d);
        }

        // alarmDevices is never null here, so in practice only the size check decides.
        if (alarmDevices == null || alarmDevices.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }

        loadAlarmStates(alarmDevices);

    }

    private void initViews() {
        setBarTitle(R.string.alarm);
        //设置按钮
        findAndBindClick(R.id.btn_bar_back);

        emptyLayout = (LinearLayout) findViewById(R.id.lay_dev_none);
    }

    /**
     * Creates a new adapter over alarmDevices on every call. With an empty list the ListView keeps
     * whatever adapter it had, or none.
     */
    private void initListView() {
        //设备列表
        listView = (ListView) findViewById(R.id.lv_device_alarmset);

        if (alarmDevices.size() > 0) {
            deviceAdapter = new AlarmDeviceAdapter(this, alarmDevices, this);
            listView.setAdapter(deviceAdapter);
        }
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            //返回
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Always writes an alarm-off setting, chosen by firmware level. Level 5 gets sixteen zero
     * modes plus a reserve of four -1 values, and level 3 gets sixteen zero modes only. Older
     * firmware gets state 0 through the legacy call. Level 5 is tested first so that such devices
     * receive the reserve field.
     */
    @Override
    public void toggleAlarmSwitch(View v, final int cameraId) {

        showLoadingWithoutCancel();

        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {

            @Override
            public void onErr(XmErrInfo data) {
                hideLoading();
                // handleError here returns false, so every failure also shows the operate_err
                // toast.
                if (!handleError(data.errId, data.errCode))
                    ToastUtils.showShort(AlarmAreaSetActivity.this, R.string.operate_err);
            }

            public void onVersionReceived(String data) {
                if (FirmwareVersionChecker.isFirmwareSupported(5, data)) {
                    XmAlarmInfo xmAlarmInfo = new XmAlarmInfo();
                    int[] param = new int[16];
                    int[] reserve = new int[4];
                    Arrays.fill(reserve, -1);
                    xmAlarmInfo.setMode(param);
                    xmAlarmInfo.setReserve1(reserve);

                    xmSystem.xmGetInfoManager(cameraId).xmSetSwitchAlarmState(xmAlarmInfo, new OnXmSimpleListener() {

                        @Override
                        public void onErr(XmErrInfo data) {
                            hideLoading();
                            if (!handleError(data.errId, data.errCode))
                                ToastUtils.showShort(AlarmAreaSetActivity.this, R.string.operate_err);
                        }

                        @Override
                        public void onSuc() {
                            hideLoading();
                            // The row is marked off only after the camera confirms the write.
                            setAlarmStateForCamera(false, cameraId);

                            // Broadcasts the camera id so other receivers of this action can react
                            // to the switch change.
                            Intent intent = new Intent("com.xm.alarmswitchchange");
                            intent.putExtra("cameraId", cameraId);
                            sendBroadcast(intent);
                        }
                    });
                } else if (FirmwareVersionChecker.isFirmwareSupported(3, data)) {
                    XmAlarmInfo xmAlarmInfo = new XmAlarmInfo();

                    int[] param = new int[16];
                    xmAlarmInfo.setMode(param);

                    xmSystem.xmGetInfoManager(cameraId).xmSetSwitchAlarmState(xmAlarmInfo, new OnXmSimpleListener() {

                        @Override
                        public void onErr(XmErrInfo data) {
                            hideLoading();
                            if (!handleError(data.errId, data.errCode))
                                ToastUtils.showShort(AlarmAreaSetActivity.this, R.string.operate_err);
                        }

                        @Override
                        public void onSuc() {
                            hideLoading();
                            setAlarmStateForCamera(false, cameraId);

                            Intent intent = new Intent("com.xm.alarmswitchchange");
                            intent.putExtra("cameraId", cameraId);
                            sendBroadcast(intent);
                        }
                    });
                } else {
                    xmSystem.xmGetInfoManager(cameraId).xmSetAlarmSwitchState(new XmAlarmInfo(0), new OnXmSimpleListener() {

                        @Override
                        public void onErr(XmErrInfo data) {
                            hideLoading();
                            if (!handleError(data.errId, data.errCode))
                                ToastUtils.showShort(AlarmAreaSetActivity.this, R.string.operate_err);
                        }

                        @Override
                        public void onSuc() {
                            hideLoading();
                            setAlarmStateForCamera(false, cameraId);

                            Intent intent = new Intent("com.xm.alarmswitchchange");
                            intent.putExtra("cameraId", cameraId);
                            sendBroadcast(intent);
                        }
                    });

                }
            }

            @Override
            public void onSuc(Object o) {
                onVersionReceived((String) o);
            }
        });
    }

    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }

    /**
     * Reads the TF card list first, then the firmware version. At level 4 or higher the settings
     * screen opens regardless of cards; below that it needs at least one card, otherwise
     * start_alert_failed is shown. The screen is opened with request code 101. A TF card error
     * only hides the loader, with no message.
     */
    @Override
    public void openAlarmTypeSettings(View v, final int cameraId) {
        final IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        if (infoManager != null) {

            showLoadingWithoutCancel();

            infoManager.xmGetTFCard(new OnXmListener() {
                public void onTfCardsLoaded(final List<XmTFCard> cards) {

                    infoManager.xmGetCameraVersion(new OnXmListener() {

                        @Override
                        public void onErr(XmErrInfo data) {
                            hideLoading();
                            ToastUtils.showShort(AlarmAreaSetActivity.this, R.string.connect_timeout);
                        }

                        public void onVersionReceived(String data) {
                            hideLoading();

                            if (FirmwareVersionChecker.isFirmwareSupported(4, data)) {
                                Intent intent = new Intent(AlarmAreaSetActivity.this, DeviceAlarmTypeSettingActivity2.class);
                                intent.putExtra("device_camera_id", cameraId);
                                startActivityForResult(intent, 101);
                                applyEnterAnim();
                            } else {
                                if (cards.size() > 0) {
                                    Intent intent = new Intent(AlarmAreaSetActivity.this, DeviceAlarmTypeSettingActivity2.class);
                                    intent.putExtra("device_camera_id", cameraId);
                                    startActivityForResult(intent, 101);
                                    applyEnterAnim();
                                } else {
                                    ToastUtils.showShort(AlarmAreaSetActivity.this, R.string.start_alert_failed);
                                }
                            }
                        }

                        @Override
                        public void onSuc(Object o) {
                            onVersionReceived((String) o);
                        }

                    });
                }

                @Override
                public void onErr(XmErrInfo data) {
                    hideLoading();
                }

                @Override
                public void onSuc(Object o) {
                    // The raw list payload is cast and passed to the typed handler.
                    onTfCardsLoaded((List) o);
                }
            });
        }

    }

    @Override
    public void openSettingsIfOwner(View v, int cameraId) {
        if (xmSystem.xmFindDevice(cameraId).getmOwnerType() != 0) {
            ToastUtils.showShort(getUiContext(), R.string.you_do_not_have_this_permission);
        } else {
            openAlarmTypeSettings(null, cameraId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 with result 100001 closes this screen, while request 101 with result 3
        // reads alarmtype and the camera id, each defaulting to 0.
        if (requestCode == REQUEST_CODE_ALERT) {
            switch (resultCode) {
                case 100001:
                    finish();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 101) {
            if (resultCode == 3) {
                int alarmtype = data.getIntExtra("alarmtype", 0);
                int cameraId = data.getIntExtra("device_camera_id", 0);
                if (cameraId != 0 && alarmtype != 0) {
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable != null) {
            monitorDevices = ((DeviceMonitor2) observable).getDevices();
            registerAlarmReceiver();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAlarmStates(alarmDevices);
                }
            });
        }
    }

    /**
     * Holds the activity through WeakHandler and defers messages to its base; in this class it is
     * only used to post runnables.
     */
    private class UiHandler extends WeakHandler<AlarmAreaSetActivity> {

        public UiHandler(AlarmAreaSetActivity alarmAreaSetActivity) {
            super(alarmAreaSetActivity);
        }

        @Override
        public void handleMessage(AlarmAreaSetActivity alarmAreaSetActivity, Message msg) {
            super.handleMessage(alarmAreaSetActivity, msg);
        }
    }
}

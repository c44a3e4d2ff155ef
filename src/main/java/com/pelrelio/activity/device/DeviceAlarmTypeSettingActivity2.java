/*
 * Lets the user turn a camera's normal, PIR and fire alarms and their alarm sounds on or off, and
 * writes each change back to the device. Setup finds the views, asks which features the camera
 * supports, then reads its firmware version; the version picks the "smart" path (per-alarm mode
 * array) or the older single state value, for both reading and saving. Device callbacks hand their
 * results to AlarmHandler as messages, and the switches and check groups are updated from there.
 * Every switch or sound change saves at once, and a successful save sets a result carrying the
 * chosen alarm type.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.activity.alarm.AlarmAreaSetDetailActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.checkBox.option.CheckOptionWrapper;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 告警开关
 */
public class DeviceAlarmTypeSettingActivity2 extends BaseActivity implements ErrorCallback {

    /**
     * Camera to configure, read from the "device_camera_id" extra; it is 0 when the extra is
     * missing.
     */
    private int cameraId;

    private LinearLayout pirAlarmGroup;
    private LinearLayout fireAlarmGroup;
    private AutoFitTextView doneButton;

    private PwSwitch normalAlarmSwitch;
    private PwSwitch pirAlarmSwitch;
    private PwSwitch fireAlarmSwitch;
    private CheckGroup pirSoundCheckGroup;
    private CheckGroup normalSoundCheckGroup;
    private CheckGroup fireSoundCheckGroup;
    private CheckOptionWrapper pirSoundOptions;
    private CheckOptionWrapper normalSoundOptions;
    private CheckOptionWrapper fireSoundOptions;
    /**
     * Shared labels for the three sound groups: index 0 means sound on and index 1 means sound
     * off, and every check-position test in this class relies on that order.
     */
    private ArrayList<CharSequence> soundOptionLabels;
    /**
     * Chooses the save path (saveFireSmartAlarm or saveAlarmSwitch) and whether sound rows may be
     * shown. checkFireFeature can set it true, and the firmware-version callback later sets it to
     * true or false, so that callback decides the final value whenever it succeeds.
     */
    private boolean smartFeatureEnabled = false;
    /**
     * Sound choices per alarm; saveFireSmartAlarm turns each into mode value 1 when true and 2
     * when false.
     */
    private boolean pirSoundOn = false;
    private boolean normalSoundOn = false;
    private boolean fireSoundOn = false;
    /**
     * Empty until the version query succeeds; saveFireSmartAlarm checks it before adding the
     * Reserve1 array.
     */
    private String cameraVersion = "";
    /**
     * Type worked out by the most recent save, read later by that save's success callback to fill
     * the message's arg1.
     */
    private int alarmType;
    LinearLayout normalAlarmSoundLayout;
    LinearLayout pirAlarmSoundLayout;
    LinearLayout fireAlarmSoundLayout;
    LinearLayout alarmMoreLayout;
    /**
     * Created with the field initializers, so it exists before onCreate queues any message to it.
     */
    private AlarmHandler alarmHandler = new AlarmHandler(this);

    /**
     * Results of the feature checks; fireSupported decides in the handler whether the device's
     * fire mode is applied or the fire switch is forced off.
     */
    private boolean pirSupported = false;
    private boolean fireSupported = false;

    /**
     * Setup is all done here, and the device queries start at the end of registerAlarmReceiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_type_setting2);
        soundOptionLabels = new ArrayList<>();
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        // Despite its name this call builds the UI and starts the feature and version queries, so
        // it must come after setContentView and after soundOptionLabels exists.
        registerAlarmReceiver();
    }

    /**
     * Older save path: sends one state value, 0 for none, 1 for normal and 2 for PIR; fire
     * settings and sound choices are not sent.
     */
    private void saveAlarmSwitch() {
        Logger2.info("AAAAA", "btn_common_title_next===3");
        int state = 0;
        int type = 0;
        XmAlarmInfo alarmInfo = new XmAlarmInfo();
        if (normalAlarmSwitch.getState()) {
            state = 1;
            type = 1;
        }
        // PIR is checked second, so if both switches were on, state and type would both end up as
        // 2.
        if (pirAlarmSwitch.getState()) {
            state = 2;
            type = 2;
        }
        alarmType = type;
        alarmInfo.setState(state);
        Logger2.info("AAAAA", "btn_common_title_next===3.1"+" state:"+state);
        // On success, message 107 carries the type in arg1; on failure, message 109 shows an error
        // toast.
        xmSystem.xmGetInfoManager(cameraId).xmSetAlarmSwitchState(alarmInfo, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
                Logger2.info("AAAAA", "btn_common_title_next===3.2");
                handleError(err.errId, err.errCode);
                alarmHandler.sendEmptyMessage(109);
            }

            @Override
            public void onSuc() {
                Logger2.info("AAAAA", "btn_common_title_next===3.3");
                Message msg = alarmHandler.obtainMessage(107);
                msg.arg1 = alarmType;
                msg.arg2 = 0;
                alarmHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Single entry point for saving, used by every switch and sound listener; it picks the path
     * from smartFeatureEnabled at the moment of the call.
     */
    private void saveAlarmSettings() {
        if (smartFeatureEnabled) {
            saveFireSmartAlarm();
        } else {
            saveAlarmSwitch();
        }
    }

    /**
     * Binds the title, switches and sound groups. Each sound group starts with "off" checked, and
     * each listener saves right away. It then starts the PIR and fire feature checks and the
     * version query.
     */
    private void registerAlarmReceiver() {
        setBarTitle(R.string.alarm_type_setting);
        pirAlarmGroup = (LinearLayout) findViewById(R.id.group_pir_alarm);
        fireAlarmGroup = (LinearLayout) findViewById(R.id.group_fire_alarm);
        doneButton = (AutoFitTextView) findAndBindClick(R.id.btn_common_title_next);
        // The done button is hidden, since every change is saved as it happens; its click case in
        // onViewClick still calls the same save.
        doneButton.setVisibility(View.GONE);
        doneButton.setText(getResources().getString(R.string.done));
        doneButton.setOnClickListener(this);
        findAndBindClick(R.id.btn_bar_back);
        pirAlarmSwitch = (PwSwitch) findViewById(R.id.pir_alarm_switch);
        normalAlarmSwitch = (PwSwitch) findViewById(R.id.normal_alarm_switch);
        fireAlarmSwitch = (PwSwitch) findViewById(R.id.fire_alarm_switch);
        pirSoundCheckGroup = (CheckGroup) findViewById(R.id.pir_alarm_sound_checkbox);
        normalSoundCheckGroup = (CheckGroup) findViewById(R.id.normal_alarm_sound_checkbox);
        fireSoundCheckGroup = (CheckGroup) findViewById(R.id.fire_alarm_sound_checkbox);
        // Order matters: "on" goes to index 0 and "off" to index 1.
        soundOptionLabels.add(getResources().getString(R.string.alarm_switch_on));
        soundOptionLabels.add(getResources().getString(R.string.alarm_switch_off));
        pirSoundOptions = new CheckOptionWrapper(true);
        normalSoundOptions = new CheckOptionWrapper(true);
        fireSoundOptions = new CheckOptionWrapper(true);
        pirSoundOptions.setOptions(soundOptionLabels);
        normalSoundOptions.setOptions(soundOptionLabels);
        fireSoundOptions.setOptions(soundOptionLabels);
        // Default state before the device answers: position 1 ("off") is checked and position 0 is
        // unchecked.
        pirSoundOptions.setCheckedPositions(new Integer[]{1});
        pirSoundOptions.setUncheckedPosition(0);
        normalSoundOptions.setCheckedPositions(new Integer[]{1});
        normalSoundOptions.setUncheckedPosition(0);
        fireSoundOptions.setCheckedPositions(new Integer[]{1});
        fireSoundOptions.setUncheckedPosition(0);
        pirSoundCheckGroup.setOptionWrapper(pirSoundOptions);
        normalSoundCheckGroup.setOptionWrapper(normalSoundOptions);
        fireSoundCheckGroup.setOptionWrapper(fireSoundOptions);

        normalAlarmSoundLayout = (LinearLayout) findViewById(R.id.ll_normal_alarm_sound_switch);
        pirAlarmSoundLayout = (LinearLayout) findViewById(R.id.ll_pir_alarm_sound_switch);
        fireAlarmSoundLayout = (LinearLayout) findViewById(R.id.ll_fire_alarm_sound_switch);
        alarmMoreLayout = (LinearLayout) findAndBindClick(R.id.ll_alarm_more);

        // Switch ids 1, 2 and 3 stand for normal, PIR and fire and are passed to
        // onAlarmSwitchChanged.
        normalAlarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean state) {
                onAlarmSwitchChanged(1, state);
            }
        });
        pirAlarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean state) {
                onAlarmSwitchChanged(2, state);
            }
        });
        fireAlarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean state) {
                onAlarmSwitchChanged(3, state);
            }
        });
        pirSoundCheckGroup.setOnChangeListener(new CheckGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int checkedPosition) {
                // Position 0 is the "on" label, so any other position counts as sound off.
                if (checkedPosition == 0) {
                    pirSoundOn = true;
                } else {
                    pirSoundOn = false;
                }
                saveAlarmSettings();
            }
        });
        normalSoundCheckGroup.setOnChangeListener(new CheckGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int checkedPosition) {
                if (checkedPosition == 0) {
                    normalSoundOn = true;
                } else {
                    normalSoundOn = false;
                }
                saveAlarmSettings();
            }
        });
        fireSoundCheckGroup.setOnChangeListener(new CheckGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int checkedPosition) {
                if (checkedPosition == 0) {
                    fireSoundOn = true;
                } else {
                    fireSoundOn = false;
                }
                saveAlarmSettings();
            }
        });
        // The feature checks only queue visibility messages; the version query is asynchronous,
        // and its answer later loads the current switch states.
        checkPirFeature();
        checkFireFeature();
        queryCameraVersion();
    }

    /**
     * Keeps normal and PIR alarms mutually exclusive and shows a sound row only for an alarm that
     * is on and only when smartFeatureEnabled. The fire alarm is independent. It then updates the
     * "more" row and saves. Example: turning PIR on hides the normal sound row, sets the normal
     * switch off, and shows the PIR sound row if smartFeatureEnabled is true.
     */
    private void onAlarmSwitchChanged(int alarmType, boolean smartAlarmState) {
        if (alarmType == 1) {
            if (smartAlarmState) {
                pirAlarmSoundLayout.setVisibility(View.GONE);
                if (smartFeatureEnabled) {
                    normalAlarmSoundLayout.setVisibility(View.VISIBLE);
                }
                // Turning normal on forces PIR off, so at most one of the two is on.
                pirAlarmSwitch.setState(false);
            } else {
                normalAlarmSoundLayout.setVisibility(View.GONE);
            }
        } else if (alarmType == 2) {
            if (smartAlarmState) {
                normalAlarmSoundLayout.setVisibility(View.GONE);
                if (smartFeatureEnabled) {
                    pirAlarmSoundLayout.setVisibility(View.VISIBLE);
                }
                normalAlarmSwitch.setState(false);
            } else {
                pirAlarmSoundLayout.setVisibility(View.GONE);
            }
        } else if (alarmType == 3) {
            // The fire sound row follows the fire switch directly, with no smartFeatureEnabled
            // check.
            if (smartAlarmState) {
                fireAlarmSoundLayout.setVisibility(View.VISIBLE);
            } else {
                fireAlarmSoundLayout.setVisibility(View.GONE);
            }
        }

        // Shows the "more" row if any alarm switch is now on.
        cancelLoading();
        // Saves after every switch change, including changes made by the other switch's
        // setState(false).
        saveAlarmSettings();
    }

    /**
     * The "more" row opens motion-area setup; the title-bar next button saves along the same path
     * as saveAlarmSettings.
     */
    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.ll_alarm_more:
                openAlarmAreaSet(cameraId);
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_common_title_next:
                Logger2.info("AAAAA", "btn_common_title_next===1");
                if (smartFeatureEnabled) {
                    saveFireSmartAlarm();
                } else {
                    saveAlarmSwitch();
                }
                break;
        }
    }


    /**
     * Shows the alarm-area "more" row when at least one of the three switches is on, and hides it
     * when all are off.
     */
    private void cancelLoading() {
        if (normalAlarmSwitch.getState() || fireAlarmSwitch.getState() || pirAlarmSwitch.getState()) {
            Logger2.info("AAAAAEEEEE", "ll_alarm_more ===> VISIBLE");
            alarmMoreLayout.setVisibility(View.VISIBLE);
        } else {
            Logger2.info("AAAAAEEEEE", "ll_alarm_more ===> GONE");
            alarmMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records PIR support and shows or hides the PIR group through a handler message.
     */
    private Boolean checkPirFeature() {
        if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PIR, cameraId)) {
            pirSupported = true;
            alarmHandler.sendEmptyMessage(AlarmHandler.CODE_OPEN_PIR);
            return true;
        } else {
            pirSupported = false;
            alarmHandler.sendEmptyMessage(AlarmHandler.CODE_CLOSE_PIR);
            return false;
        }
    }

    /**
     * Same pattern for fire-smart support; support also sets smartFeatureEnabled, which the
     * firmware-version result may later change.
     */
    private void checkFireFeature() {
        if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
            fireSupported = true;
            alarmHandler.sendEmptyMessage(AlarmHandler.CODE_OPEN_FIRE);
            smartFeatureEnabled = true;
            Logger2.info("AAAAA", "support Feature_FireSmart");
        } else {
            fireSupported = false;
            alarmHandler.sendEmptyMessage(AlarmHandler.CODE_CLOSE_FIRE);
            Logger2.info("AAAAA", "not support Feature_FireSmart");
        }
    }

    /**
     * 打开移动区域设置界面。
     */
    private void openAlarmAreaSet(final int cameraId) {
        // Reads the motion parameters, optionally also the fire sensitivity, and only then opens
        // the area-detail screen, passing the parameters in the Bundle.
        final IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        // The loading indicator cannot be dismissed by the user; hideLoading runs in every success
        // and error callback below.
        showLoadingWithoutCancel();
        infoManager.xmGetMotionParams(new OnXmListener<XmMotionParam>() {
            @Override
            public void onSuc(final XmMotionParam param) {
                hideLoading();
                // The logs index region up to [4] and panoramic up to [3], so those arrays need at
                // least five and four entries.
                AppLog.log("XmMotionParam param regin{}", param.getRegion()[0] + "--" + param.getRegion()[1] + "--" + param.getRegion()[2] + "--" + param.getRegion()[3] + " " + param.getRegion()[4] + " " + param.getRegion()[4]);
                AppLog.log("XmMotionParam param getPanoranic{}", param.getPanoranic()[0] + "--" + param.getPanoranic()[1] + "--" + param.getPanoranic()[2] + "--" + param.getPanoranic()[3]);
                Logger2.debug("Demo", "XmMotionParam" + param.getRegion()[0] + "--" + param.getRegion()[1] + "--" + param.getRegion()[2] + "--" + param.getRegion()[3]);


                // On fire-smart devices a second request fetches the switch-alarm state, so the
                // fire sensitivity can travel with the motion parameters.
                if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
                    infoManager.xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
                        @Override
                        public void onSuc(final XmAlarmInfo xmInfo) {
                            hideLoading();
                            // The launch is posted through alarmHandler, so it runs on that
                            // handler's thread and not on the listener's thread.
                            alarmHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(DeviceAlarmTypeSettingActivity2.this, AlarmAreaSetDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("param", param);
                                    bundle.putInt("device_camera_id", cameraId);
                                    // FireSensitivity is added only when Reserve1 is present,
                                    // taken from its first element; otherwise the extra is left
                                    // out.
                                    if (xmInfo.getReserve1() != null) {
                                        Logger2.info("AAAAA", "AlarmAreaSetActivity Reserve1:" + xmInfo.getReserve1()[0]);
                                        bundle.putInt("FireSensitivity", xmInfo.getReserve1()[0]);
                                    } else {
                                        Logger2.info("AAAAA", "AlarmAreaSetActivity Reserve1 is null!");
                                    }
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    applyEnterAnim();
                                }
                            });
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            hideLoading();
                            handleError(err.errId, err.errCode);
                        }
                    });
                } else {
                    // Without fire-smart support, only the motion parameters and camera id are
                    // passed, and the screen is started straight from this callback.
                    hideLoading();
                    Intent intent = new Intent(DeviceAlarmTypeSettingActivity2.this, AlarmAreaSetDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("param", param);
                    bundle.putInt("device_camera_id", cameraId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    applyEnterAnim();
                }

            }

            @Override
            public void onErr(XmErrInfo err) {
                hideLoading();
                handleError(err.errId, err.errCode);
            }
        });
    }


    /**
     * The firmware check with argument 3 decides the model: supported firmware reads state through
     * queryFireSwitchState, older firmware through queryAlarmSwitchState.
     */
    private void queryCameraVersion() {
        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                cameraVersion = version;
                Logger2.info("AAAAA", "version:" + cameraVersion);
                if (FirmwareVersionChecker.isFirmwareSupported(3, version)) {
                    Logger2.info("AAAAA", "new version > V3.05.70");
                    smartFeatureEnabled = true;
                    // The follow-up query is posted to alarmHandler, so it starts from that
                    // handler's thread.
                    alarmHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            queryFireSwitchState();
                        }
                    });
                } else {
                    smartFeatureEnabled = false;
                    alarmHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            queryAlarmSwitchState();
                        }
                    });

                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                // On error no state query runs, so the switches keep their defaults and
                // smartFeatureEnabled keeps whatever checkFireFeature set.
                Logger2.info("AAAAA", "xmGetWifi onErr");
            }
        });
    }

    /**
     * Packs mode[0] (normal), mode[1] (PIR) and mode[3] (fire) into one message for the handler.
     */
    private void queryFireSwitchState() {
        xmSystem.xmGetInfoManager(cameraId).xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
            @Override
            public void onSuc(final XmAlarmInfo xmInfo) {
                Message msg = alarmHandler.obtainMessage();
                msg.what = AlarmHandler.SMART_FIRE_SWITCH_STATE;
                msg.arg1 = xmInfo.getMode()[0];
                msg.arg2 = xmInfo.getMode()[1];
                // The int is autoboxed into an Integer, which the handler unboxes with an (int)
                // cast.
                msg.obj = xmInfo.getMode()[3];
                alarmHandler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo err) {
                Logger2.info("AAAAA", "xmGetSwitchAlarmState err");

            }
        });
    }

    /**
     * Reads the older single state value and sends it in arg1 with NORMAL_SWITCH_STATE.
     */
    private void queryAlarmSwitchState() {
        xmSystem.xmGetInfoManager(cameraId).xmGetAlarmSwitchState(new OnXmListener<XmAlarmInfo>() {
            @Override
            public void onSuc(final XmAlarmInfo alarmInfo) {
                Message msg = alarmHandler.obtainMessage();
                msg.what = AlarmHandler.NORMAL_SWITCH_STATE;
                msg.arg1 = alarmInfo.getState();
                alarmHandler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo err) {
                Logger2.info("AAAAA", "xmGetAlarmSwitchState err");
            }
        });
    }

    /**
     * Smart save path: builds a 16-slot mode array with 0 for off, 1 for on with sound and 2 for
     * on without sound, and a type of 1 for normal or 2 for PIR, plus 10 when fire is on. Example:
     * PIR on with sound off and fire on with sound on gives modes[1]=2, modes[3]=1 and type 12.
     */
    private void saveFireSmartAlarm() {
        XmAlarmInfo xmInfo = new XmAlarmInfo();
        int[] modes = new int[16];
        int type = 0;
        // Normal is checked first, so here normal wins if both switches were on; the older path
        // picks PIR in that case.
        if (normalAlarmSwitch.getState()) {
            type = 1;
            modes[0] = normalSoundOn ? 1 : 2;
        } else if (pirAlarmSwitch.getState()) {
            type = 2;
            modes[1] = pirSoundOn ? 1 : 2;
        }
        // Fire counts only when its group is visible, which means fire-smart was detected;
        // otherwise modes[3] is sent as 0.
        if (fireAlarmGroup.getVisibility() == View.VISIBLE && fireAlarmSwitch.getState()) {
            type = 10 + type; // fire type = 10+type
            modes[3] = fireSoundOn ? 1 : 2;
        } else {
            modes[3] = 0;
        }
        this.alarmType = type;
        Logger2.info("AAAAA", "mode:" + modes[0] + "," + modes[1] + "," + modes[3]);
        xmInfo.setMode(modes);
        // The Reserve1 array is added only when the firmware check with argument 5 passes on
        // cameraVersion; its four slots are all -1.
        if (FirmwareVersionChecker.isFirmwareSupported(5, cameraVersion)) {
            int fireSensertivity[] = new int[4];
            Arrays.fill(fireSensertivity, -1);
            xmInfo.setReserve1(fireSensertivity);
        }
        xmSystem.xmGetInfoManager(cameraId).xmSetSwitchAlarmState(xmInfo, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
                handleError(err.errId, err.errCode);
                // On failure the handler shows an error toast, and no result is set.
                alarmHandler.sendEmptyMessage(AlarmHandler.SAVE_FAIL);
            }

            @Override
            public void onSuc() {

                // On success the handler sets the activity result with this type.
                Message msg = alarmHandler.obtainMessage(AlarmHandler.SMART_SET_SWITCH_STATE_SUCCESS);
                msg.arg1 = alarmType;
                alarmHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Error callback required by ErrorCallback; it does nothing and returns false, so device
     * errors here lead only to the SAVE_FAIL toast or to nothing.
     */
    @Override
    public boolean handleError(int errorId, int errCode) {
        return false;
    }

    /**
     * Inner class that runs device results on the handler's thread; it reads and writes the
     * activity's views and fields directly.
     */
    class AlarmHandler extends WeakHandler<DeviceAlarmTypeSettingActivity2> {
        final static int CODE_OPEN_PIR = 101;
        final static int CODE_CLOSE_PIR = 102;
        final static int CODE_OPEN_FIRE = 103;
        final static int CODE_CLOSE_FIRE = 104;
        /**
         * 0x69 is 105, so this code does not clash with the decimal codes 101 to 109 next to it.
         */
        final static int SMART_SET_SWITCH_STATE_SUCCESS = 0x69;
        final static int SMART_FIRE_SWITCH_STATE = 106;
        final static int SMART_SET_SWITCH_STATE_SUCCESS2 = 107;
        final static int NORMAL_SWITCH_STATE = 108;
        final static int SAVE_FAIL = 109;

        /**
         * Second weak reference to the same activity, used for the result intent and the toast.
         */
        WeakReference<DeviceAlarmTypeSettingActivity2> activityRef;

        public AlarmHandler(DeviceAlarmTypeSettingActivity2 activity) {
            super(activity);
            activityRef = new WeakReference<DeviceAlarmTypeSettingActivity2>(activity);
        }

        @Override
        public void handleMessage(DeviceAlarmTypeSettingActivity2 activity, Message msg) {
            switch (msg.what) {
                case CODE_OPEN_PIR:
                    pirAlarmGroup.setVisibility(View.VISIBLE);
                    break;
                case CODE_CLOSE_PIR:
                    pirAlarmGroup.setVisibility(View.GONE);
                    break;
                case CODE_OPEN_FIRE:
                    fireAlarmGroup.setVisibility(View.VISIBLE);
                    break;
                case CODE_CLOSE_FIRE:
                    fireAlarmGroup.setVisibility(View.GONE);
                    break;
                // Both save paths end here: the result holds the alarm type and camera id, with
                // result code 3, and the screen stays open.
                case SMART_SET_SWITCH_STATE_SUCCESS2:
                case SMART_SET_SWITCH_STATE_SUCCESS:
                    Intent intent = new Intent(activityRef.get(), DeviceSettingActivity.class);
                    intent.putExtra("alarmtype", msg.arg1);
                    intent.putExtra("device_camera_id", cameraId);
                    activityRef.get().setResult(3, intent);
                    break;

                case SMART_FIRE_SWITCH_STATE: {
                    // Normal takes precedence: any non-zero normal mode turns normal on and PIR
                    // off, and PIR is turned on only when the normal mode is 0.
                    if (msg.arg1 != 0) {
                        normalAlarmSwitch.setState(true);
                        pirAlarmSwitch.setState(false);
                    } else if (msg.arg2 != 0) {
                        normalAlarmSwitch.setState(false);
                        pirAlarmSwitch.setState(true);
                    } else {
                        normalAlarmSwitch.setState(false);
                        pirAlarmSwitch.setState(false);
                    }

                    // Only mode 1 means sound on; mode 2 and any other value mean off.
                    normalSoundOn = msg.arg1 == 1;
                    pirSoundOn = msg.arg2 == 1;
                    // Checked position 0 is "on" and 1 is "off", matching the label order; setting
                    // the wrapper again makes the group show the new choice.
                    normalSoundOptions.setCheckedPositions(new Integer[]{normalSoundOn ? 0 : 1});
                    normalSoundOptions.setUncheckedPosition(normalSoundOn ? 1 : 0);
                    pirSoundOptions.setCheckedPositions(new Integer[]{pirSoundOn ? 0 : 1});
                    pirSoundOptions.setUncheckedPosition(pirSoundOn ? 1 : 0);
                    normalSoundCheckGroup.setOptionWrapper(normalSoundOptions);
                    pirSoundCheckGroup.setOptionWrapper(pirSoundOptions);

                    // Sound rows are shown only for an alarm that is on, and only under
                    // smartFeatureEnabled, as in onAlarmSwitchChanged.
                    if (normalAlarmSwitch.getState() && smartFeatureEnabled) {
                        normalAlarmSoundLayout.setVisibility(View.VISIBLE);
                    }
                    if (pirAlarmSwitch.getState() && smartFeatureEnabled) {
                        pirAlarmSoundLayout.setVisibility(View.VISIBLE);
                    }
                    // Fire mode 0 turns the fire switch off, 1 turns it on with sound, and 2 turns
                    // it on without sound; any other value leaves the fire controls as they were.
                    if (fireSupported) {
                        if ((int) msg.obj == 0) {
                            fireAlarmSwitch.setState(false);
                            fireSoundOn = false;
                            fireSoundOptions.setCheckedPositions(new Integer[]{1});
                            fireSoundOptions.setUncheckedPosition(0);
                            fireSoundCheckGroup.setOptionWrapper(fireSoundOptions);
                        } else if ((int) msg.obj == 1) {
                            fireAlarmSwitch.setState(true);
                            fireAlarmSoundLayout.setVisibility(View.VISIBLE);
                            fireSoundOn = true;
                            fireSoundOptions.setCheckedPositions(new Integer[]{0});
                            fireSoundOptions.setUncheckedPosition(1);
                            fireSoundCheckGroup.setOptionWrapper(fireSoundOptions);
                        } else if ((int) msg.obj == 2) {
                            fireAlarmSwitch.setState(true);
                            fireAlarmSoundLayout.setVisibility(View.VISIBLE);
                            fireSoundOn = false;
                            fireSoundOptions.setCheckedPositions(new Integer[]{1});
                            fireSoundOptions.setUncheckedPosition(0);
                            fireSoundCheckGroup.setOptionWrapper(fireSoundOptions);
                        }
                    } else {
                        fireAlarmSwitch.setState(false);
                        fireSoundOn = false;
                        fireSoundOptions.setCheckedPositions(new Integer[]{1});
                        fireSoundOptions.setUncheckedPosition(0);
                        fireSoundCheckGroup.setOptionWrapper(fireSoundOptions);
                    }
                    cancelLoading();
                    break;
                }
                // Both switches are cleared first; then state 1 turns normal on, 2 turns PIR on,
                // and any other value leaves both off.
                case NORMAL_SWITCH_STATE:
                    normalAlarmSwitch.setState(false);
                    pirAlarmSwitch.setState(false);
                    if (msg.arg1 == 1)
                        normalAlarmSwitch.setState(true);
                    if (msg.arg1 == 2)
                        pirAlarmSwitch.setState(true);
                    cancelLoading();
                    break;
                case SAVE_FAIL:
                    // Shown for failures of either save path.
                    ToastUtils.showLong(activityRef.get(), R.string.operate_err);
                    break;
                default:
            }
        }
    }
}

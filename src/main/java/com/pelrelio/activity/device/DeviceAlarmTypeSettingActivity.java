/*
 * Lets the user turn a camera's alarm on or off, pick one of two alarm modes, and submit the
 * result. onCreate reads the camera id and gets its info manager. registerAlarmReceiver then binds
 * the views, fills a two-option on/off group and loads the current XmAlarmInfo into alarmInfo,
 * which setAlarmState renders. Turning the alarm on first asks the manager for TF cards and
 * reverts to off when none exist. setAlarmState writes the chosen state into alarmInfo, so the
 * object cancelLoading submits holds the last choice. Manager callbacks hand their view updates to
 * handler.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.checkBox.option.CheckOptionWrapper;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceAlarmTypeSettingActivity extends BaseActivity {
    /**
     * Read from the "device_camera_id" extra, defaulting to 0; it selects the info manager and is
     * sent with the change broadcast.
     */
    private int cameraId;

    /**
     * Created in onCreate before registerAlarmReceiver fills it; index 0 is "on" and index 1 is
     * "off", matching the positions tested in onCheckChanged.
     */
    private ArrayList<CharSequence> switchOptions;

    private IXmInfoManager infoManager;

    private CheckOptionWrapper optionWrapper;



    private AutoFitTextView titleNextButton;
    private ImageView normalAlarmIcon;
    private ImageView pirAlarmIcon;
    private CheckGroup alarmSwitchGroup;
    private RelativeLayout pirAlarmLayout;
    private RelativeLayout normalAlarmLayout;
    /**
     * Stays null until xmGetAlarmSwitchState succeeds; until then switch changes are ignored,
     * setAlarmState only shows a toast, and cancelLoading submits nothing.
     */
    private XmAlarmInfo alarmInfo;
    /**
     * Assigned the same reference as alarmInfo, so state changes made through setAlarmState are
     * visible through both fields.
     */
    private XmAlarmInfo lastAlarmInfo;
    /**
     * Overlays shown over both mode rows while the alarm is off (state 0) and hidden in states 1
     * and 2.
     */
    private FrameLayout pirHide;
    private FrameLayout normalHide;

    /**
     * 初始化界面并获取当前的报警开关状态
     */
    private void registerAlarmReceiver() {
        // set title
        setBarTitle(R.string.alarm_type_setting);
        // Its id is one of those handled in onViewClick, where a tap submits the settings.
        titleNextButton = (AutoFitTextView) findAndBindClick(R.id.btn_common_title_next);
        titleNextButton.setVisibility(View.VISIBLE);
        titleNextButton.setText(getResources().getString(R.string.done));

        normalAlarmLayout = (RelativeLayout) findAndBindClick(R.id.lay_normal_alarm);
        pirAlarmLayout = (RelativeLayout) findAndBindClick(R.id.lay_pir_alarm);


        normalAlarmIcon = (ImageView) findViewById(R.id.iv_normal_alarm);
        pirAlarmIcon = (ImageView) findViewById(R.id.iv_pir_alarm);

        normalHide = (FrameLayout) findViewById(R.id.hide_normal);
        pirHide = (FrameLayout) findViewById(R.id.hide_pir);

        findAndBindClick(R.id.btn_bar_back);

        alarmSwitchGroup = (CheckGroup) findViewById(R.id.alarm_switch);

        // Order matters: the check group reports positions, and position 0 must mean "on" and
        // position 1 "off".
        switchOptions.add(getResources().getString(R.string.alarm_switch_on));
        switchOptions.add(getResources().getString(R.string.alarm_switch_off));
        optionWrapper = new CheckOptionWrapper(true);
        optionWrapper.setOptions(switchOptions);
        alarmSwitchGroup.setOptionWrapper(optionWrapper);

        alarmSwitchGroup.setOnChangeListener(new CheckGroup.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int position) {
                // The listener can fire before the current state has loaded; acting then would
                // have no alarmInfo to update.
                if(alarmInfo==null){
                    return;
                }

                if (position == 0) {
                    // 开启动态检测，需要进行判断sd卡状况
                    showLoadingWithoutCancel();
                    // Turning the alarm on depends on storage, so the TF card list decides whether
                    // the "on" choice is kept.
                    infoManager.xmGetTFCard(new OnXmListener() {
                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On error, the selection is put back to "off" (position 1
                                    // checked, 0 unchecked) and the wrapper is reapplied so the
                                    // group redraws.
                                    optionWrapper.setCheckedPositions(new Integer[]{1});
                                    optionWrapper.setUncheckedPosition(0);
                                    alarmSwitchGroup.setOptionWrapper(optionWrapper);
                                }
                            });
                            hideLoading();
                            handleError(xmErrInfo.errId, xmErrInfo.errCode);
                        }

                        // Reached through onSuc below, which casts the untyped result to a list of
                        // cards.
                        public void onTfCardsLoaded(final List<XmTFCard> xmTFCards) {
                            hideLoading();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Empty list: revert to "off" and show a failure toast. At
                                    // least one card: switch to state 2, the mode whose pir icon
                                    // is shown.
                                    if (xmTFCards.size() == 0) {
                                        optionWrapper.setCheckedPositions(new Integer[]{1});
                                        optionWrapper.setUncheckedPosition(0);
                                        alarmSwitchGroup.setOptionWrapper(optionWrapper);
                                        ToastUtils.showShort(DeviceAlarmTypeSettingActivity.this, R.string.start_alert_failed);
                                    } else if (xmTFCards.size() > 0) {
                                        setAlarmState(2);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuc(Object o) {
                            onTfCardsLoaded((List<XmTFCard>) o);
                        }
                    });
                } else if (position == 1) {
                    // Choosing "off" takes effect only locally; nothing is sent until the title
                    // button runs cancelLoading.
                    setAlarmState(0);
                }

            }
        });


        // Loads the device's current alarm state once at start-up; the result seeds both the
        // switch and the mode rows.
        infoManager.xmGetAlarmSwitchState(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
            }

            public void onAlarmInfoLoaded(final XmAlarmInfo aInfo) {
                alarmInfo = aInfo;
                // Both fields are set on the callback's thread, before the posted runnable updates
                // the views.
                lastAlarmInfo = alarmInfo;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 状态0显示为“关闭”，状态1和2显示为“开启”
                        switch (aInfo.getState()) {
                            // A state other than 0, 1 or 2 leaves the selection untouched, and
                            // setAlarmState then changes nothing either.
                            case 0:
                                optionWrapper.setCheckedPositions(new Integer[]{1});
                                alarmSwitchGroup.setOptionWrapper(optionWrapper);
                                break;
                            case 1:
                                optionWrapper.setCheckedPositions(new Integer[]{0});
                                alarmSwitchGroup.setOptionWrapper(optionWrapper);
                                break;
                            case 2:
                                optionWrapper.setCheckedPositions(new Integer[]{0});
                                alarmSwitchGroup.setOptionWrapper(optionWrapper);
                                break;
                        }
                        // Re-applying the loaded state sets the row visibility and icon tint. For
                        // example, state 1 shows the normal icon and hides the pir icon.
                        setAlarmState(aInfo.getState());
                    }
                });
            }

            @Override
            public void onSuc(Object o) {
                onAlarmInfoLoaded((XmAlarmInfo) o);
            }
        });

    }

    /**
     * 提交报警设置,成功后返回结果并发送报警开关变化的广播
     */
    private void cancelLoading() {
        // Without a loaded alarmInfo, the title button does nothing.
        if(infoManager!=null && alarmInfo != null){
            // 提交设置
            infoManager.xmSetAlarmSwitchState(alarmInfo, new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    // handleError returns false for errors it does not handle itself; those get a
                    // generic operation-error toast.
                    if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                        ToastUtils.showShort(DeviceAlarmTypeSettingActivity.this, R.string.operate_err);
                    }
                }

                @Override
                public void onSuc() {
                    // Result and finish run on the handler. The broadcast below is sent straight
                    // away, without waiting for this runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent resultIntent = new Intent(DeviceAlarmTypeSettingActivity.this, DeviceSettingActivity.class);
                            // The caller receives the submitted state (0, 1 or 2) under
                            // "setresult" with result code 3.
                            resultIntent.putExtra("setresult", alarmInfo.getState());
                            setResult(3, resultIntent);
                            onBackPressed();
                        }
                    });
                    // Tells listeners which camera's alarm switch changed by sending its cameraId.
                    Intent intent = new Intent("com.xm.alarmswitchchange");
                    intent.putExtra("cameraId", cameraId);
                    sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * 设置警报模式的UI变化
     *
     * @param status 报警状态
     */
    private void setAlarmState(int status) {
        // Every caller can reach here before loading finishes, so this is the single place that
        // reports a missing alarm state.
        if(alarmInfo==null){
            ToastUtils.showShort(this,R.string.connect_timeout);
            return;
        }
        switch (status) {
            // Off: both mode rows stop taking clicks, overlays cover them and both icons turn
            // grey. Icon visibility is left as it was, so the last mode's icon stays shown but
            // greyed.
            case 0: {
                normalAlarmLayout.setClickable(false);
                pirAlarmLayout.setClickable(false);
                alarmInfo.setState(0);
                normalHide.setVisibility(View.VISIBLE);
                pirHide.setVisibility(View.VISIBLE);
                pirAlarmIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                normalAlarmIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
            }
            // Normal mode: rows clickable again, tint cleared, only the normal icon shown.
            case 1: {
                normalAlarmLayout.setClickable(true);
                pirAlarmLayout.setClickable(true);
                alarmInfo.setState(1);
                pirAlarmIcon.clearColorFilter();
                normalAlarmIcon.clearColorFilter();
                normalAlarmIcon.setVisibility(View.VISIBLE);
                pirAlarmIcon.setVisibility(View.GONE);
                normalHide.setVisibility(View.GONE);
                pirHide.setVisibility(View.GONE);
                break;
            }
            // Mode 2 mirrors case 1, but only the pir icon is shown.
            case 2: {
                normalAlarmLayout.setClickable(true);
                pirAlarmLayout.setClickable(true);
                alarmInfo.setState(2);
                pirAlarmIcon.clearColorFilter();
                normalAlarmIcon.clearColorFilter();
                normalAlarmIcon.setVisibility(View.GONE);
                pirAlarmIcon.setVisibility(View.VISIBLE);
                normalHide.setVisibility(View.GONE);
                pirHide.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    protected void onViewClick(int id) {
        // The two row cases only arrive while the rows are clickable, that is in state 1 or 2, so
        // tapping a row switches between modes 1 and 2.
        switch (id) {
            case R.id.lay_pir_alarm:
                setAlarmState(2);
                break;
            case R.id.lay_normal_alarm:
                setAlarmState(1);
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            // The title "done" button submits alarmInfo through cancelLoading.
            case R.id.btn_common_title_next:
                cancelLoading();
                break;
        }

    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_device_alarm_type_setting);
        // With no current account, nothing is set up: switchOptions and infoManager stay null and
        // no views are bound.
        if (xmSystem.xmGetCurAccount() != null) {
            // 相机id信息
            cameraId = getIntent().getIntExtra("device_camera_id", 0);

            // Must be created before registerAlarmReceiver, which adds the two option labels to
            // it.
            switchOptions = new ArrayList<>();

            infoManager = xmSystem.xmGetInfoManager(cameraId);

            registerAlarmReceiver();
        }
    }

}

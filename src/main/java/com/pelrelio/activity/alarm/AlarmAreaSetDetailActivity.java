/*
 * Lets the user choose the daily alarm time window and the sensitivity levels for one camera's
 * motion detection, then sends them to the device. onCreate reads a camera id, a motion parameter
 * object and a fire sensitivity from the launching Intent. When the parameter object is present,
 * registerAlarmReceiver binds the preset buttons, the level pickers and a popup hour picker, and
 * all of them write into that shared motionParam. saveMotionParams sends only motionParam;
 * saveAreaSettings sends it and then, when a firmware check passes, also sends an alarm state
 * carrying fireSensitivity. A result code from the area screen it opens is passed back to the
 * caller.
 */
package com.pelrelio.activity.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.myScrollView.LevelScrollView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen that edits one camera's motion alarm schedule and sensitivity; its format method also
 * serves as the digit formatter for both hour pickers.
 */
public class AlarmAreaSetDetailActivity extends BaseActivity implements NumberPicker.Formatter, ErrorCallback{


    /**
     * Popup holding the start and end hour pickers; it is built once in initTimePicker and shown
     * again each time the custom button is pressed.
     */
    private PopupWindow timePickerPopup;
    private View timePickerView;
    /**
     * Last hours chosen through a preset or the popup; they are always copied into motionParam by
     * setTimeRange, which is what gets saved.
     */
    private int beginHour,endHour;
    private IXmInfoManager infoManager;
    /**
     * Shared state for every control on this screen; it comes from the launching Intent and is
     * sent to the device as it is when saving.
     */
    private XmMotionParam motionParam;

    /**
     * Holds the four time-range buttons so highlightButton can mark one as selected and the rest
     * as not selected.
     */
    private List<Button> presetButtons;
    private Button dayButton,nightButton,allDayButton,defaultButton;
    private ImageView dayIcon,nightIcon,allDayIcon,defaultIcon;
    private TextView defaultTimeText,dayTimeText,nightTimeText,allDayTimeText;
    private int cameraId;
    private ActivityHandler uiHandler;
    private AutoFitTextView doneText;
    private LevelScrollView detectionLevelPicker, fireLevelPicker;
    /**
     * Last alarm state returned by either query in initLevelPickers.
     */
    private XmAlarmInfo alarmInfo;
    /**
     * Starts from the Intent extra (0 when missing) and changes when the fire picker is moved;
     * saveAreaSettings sends it to the device.
     */
    private int fireSensitivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_area_set_detail);

        // Without a current account the screen closes at once, and nothing is bound.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
        } else {
            uiHandler = new ActivityHandler(this);
            cameraId = getIntent().getIntExtra("device_camera_id", 0);
            presetButtons = new ArrayList<>();
            infoManager = xmSystem.xmGetInfoManager(cameraId);
            // When "param" is missing, no views are bound and no listeners are set, so the screen
            // shows only its layout.
            motionParam = (XmMotionParam)getIntent().getSerializableExtra("param");
            fireSensitivity = getIntent().getIntExtra("FireSensitivity",0);
            Logger2.log("AAAAA","AlarmAreaSetDetailActivity FireSensitivity:"+fireSensitivity);
            if (motionParam!=null){
            // Every view lookup and listener setup depends on this call, so initLevelPickers and
            // initTimePicker only ever run when motionParam is non-null.
            registerAlarmReceiver();}
            registerErrorCallback(this);
            Logger2.log("AAAAAEEEEE", "this is AlarmAreaSetDetailActivity");
        }
    }


    /**
     * Binds the title bar, the preset buttons and their labels, then syncs the highlight with the
     * stored times, sets up the level pickers, and builds the popup last.
     */
    private void registerAlarmReceiver() {
        setBarTitle(R.string.alarm);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.btn_alarm_set);
        findAndBindClick(R.id.next);

        dayTimeText = (TextView) findViewById(R.id.alarm_time_day_info);
        dayTimeText.setText("08:00 - 18:00");
        nightTimeText = (TextView) findViewById(R.id.alarm_time_night_info);
        nightTimeText.setText("18:00 - 08:00");
        allDayTimeText = (TextView) findViewById(R.id.alarm_time_all_day_info);
        allDayTimeText.setText("00:00 - 24:00");

        doneText = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        doneText.setVisibility(View.VISIBLE);
        doneText.setText(getResources().getString(R.string.done));
        doneText.setOnClickListener(this);

        dayButton = (Button)findViewById(R.id.btn_day);
        nightButton = (Button) findViewById(R.id.btn_night);
        allDayButton = (Button) findViewById(R.id.btn_all_day);
        defaultButton = (Button) findViewById(R.id.btn_default);
        defaultTimeText = (TextView)findViewById(R.id.tv_default);
        dayIcon = (ImageView) findViewById(R.id.iv_day);
        nightIcon = (ImageView) findViewById(R.id.iv_night);
        allDayIcon = (ImageView) findViewById(R.id.iv_allday);
        defaultIcon = (ImageView) findViewById(R.id.iv_default);
        presetButtons.add(dayButton);
        presetButtons.add(nightButton);
        presetButtons.add(allDayButton);
        presetButtons.add(defaultButton);
        // Each preset writes its hours into motionParam right away; night is stored as begin 18
        // and end 8, a range that crosses midnight.
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginHour =8;
                endHour =18;
                setTimeRange(beginHour, endHour);
                highlightButton(dayButton);
                highlightIcon(dayIcon);

            }
        });
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginHour =18;
                endHour =8;
                setTimeRange(beginHour, endHour);
                highlightButton(nightButton);
                highlightIcon(nightIcon);

            }
        });
        allDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginHour =0;
                endHour =24;
                setTimeRange(beginHour, endHour);
                highlightButton(allDayButton);
                highlightIcon(allDayIcon);
            }
        });

        // The custom button only highlights itself and opens the popup; hours change only when the
        // popup is confirmed, so cancelling keeps the previous times in motionParam.
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightButton(defaultButton);
                highlightIcon(defaultIcon);
                showTimePicker();
            }
        });
        // Highlights the preset that matches the received times before the user has touched
        // anything.
        cancelLoading();
        initLevelPickers();
        initTimePicker();
    }

    /**
     * Sets the selected color on the given button and the unselected color on the others; when the
     * custom button is among the unselected ones, its time label is hidden as well. A button not
     * in the list changes nothing.
     */
    private void highlightButton(Button button){
        for ( int i=0;i< presetButtons.size();i++) {
            if(presetButtons.contains(button)){
            if (presetButtons.get(i).equals(button)) {
                button.setBackgroundColor(getResources().getColor(R.color.color_btn_normal));
            } else {
                if (presetButtons.get(i).equals(defaultButton)) {
                    defaultTimeText.setVisibility(View.INVISIBLE);
                }
                presetButtons.get(i).setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
            }}
        }
    }

    /**
     * Each branch sets all four icon backgrounds, giving the highlighted image only to the
     * matching icon; an icon that is not one of the four leaves every background unchanged.
     */
    private void highlightIcon(ImageView icon){
        if (icon.equals(dayIcon)){
            dayIcon.setBackground(getResources().getDrawable(R.drawable.dayhighlight));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (icon.equals(allDayIcon)){
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.alldayhighlight));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (icon.equals(nightIcon)){
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.nighthighlight));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (icon.equals(defaultIcon)){
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.customhighlight));
        }
    }

    /**
     * Picks the preset from the begin and end hours in motionParam; any other pair, such as 22 and
     * 6, selects the custom button and shows "22:00 -06:00".
     */
    private void cancelLoading() {
        if(motionParam != null) {
            if (motionParam.getBeginTime() == 8 && motionParam.getEndTime() == 18) {
                highlightButton(dayButton);
                highlightIcon(dayIcon);
            } else if (motionParam.getBeginTime() == 18 && motionParam.getEndTime() == 8) {
                highlightButton(nightButton);
                highlightIcon(nightIcon);
            }else if(motionParam.getBeginTime() == 0 && motionParam.getEndTime() ==24){
                highlightButton(allDayButton);
                highlightIcon(allDayIcon);
            }else if(motionParam.getBeginTime() == 8 && motionParam.getEndTime() == 18){
                highlightButton(nightButton);
                highlightIcon(nightIcon);
            }else{
                highlightButton(defaultButton);
                highlightIcon(defaultIcon);
                defaultTimeText.setVisibility(View.VISIBLE);
                // Built with format, so begin 7 and end 19 give "07:00 -19:00".
                defaultTimeText.setText(format(motionParam.getBeginTime())+":00 -"+format(motionParam.getEndTime())+":00");
            }
        }
    }

    /**
     * Writes to motionParam only; nothing reaches the device until one of the save methods runs.
     */
    private void setTimeRange(int beginHour,int endHour){
        if(motionParam!=null){
        motionParam.setBeginTime(beginHour);
        motionParam.setEndTime(endHour);}
    }


    /**
     * Must run before showTimePicker, because the popup and its pickers are created here and later
     * reused.
     */
    private void initTimePicker() {
        timePickerView = LayoutInflater.from(this).inflate(R.layout.timerpicker_popupwindoe,null);
        timePickerPopup = new PopupWindow(timePickerView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        final NumberPicker startPicker = (NumberPicker) timePickerView.findViewById(R.id.timepicker_start);
        final NumberPicker endPicker = (NumberPicker) timePickerView.findViewById(R.id.timepicker_end);
        Button surebutton = (Button) timePickerView.findViewById(R.id.time_set_sure);
        Button cancelbutton = (Button) timePickerView.findViewById(R.id.time_set_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(timePickerPopup.isShowing()){
                    timePickerPopup.dismiss();
                }
            }
        });
        surebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the picker values as they are, with no ordering check, so start 22 and end
                // 6 are stored as begin 22 and end 6.
                beginHour = startPicker.getValue();
                endHour = endPicker.getValue();
                setTimeRange(beginHour, endHour);
                defaultTimeText.setVisibility(View.VISIBLE);
                defaultTimeText.setText(format(beginHour)+":00 -"+format(endHour)+":00");
                if(timePickerPopup.isShowing()){
                    timePickerPopup.dismiss();
                }

            }
        });

        // Both pickers cover 0 to 24, the same range the all-day preset uses.
        startPicker.setMaxValue(24);
        startPicker.setMinValue(0);
        endPicker.setMaxValue(24);
        endPicker.setMinValue(0);
        startPicker.setFormatter(this);
        endPicker.setFormatter(this);
        // A focusable popup receives key and touch input while shown.
        timePickerPopup.setFocusable(true);
        timePickerPopup.setOutsideTouchable(false);
        timePickerPopup.update();
        // Undoes the dimming that showTimePicker applies, whichever button closed the popup.
        timePickerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Uses detectionLevelPicker only as the anchor view for the window, centering the popup 20
     * pixels down; then dims the activity window to 0.7 alpha until the popup is dismissed.
     */
    private void showTimePicker(){
        timePickerPopup.showAtLocation(detectionLevelPicker, Gravity.CENTER,0,20);
        this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = 0.7f;
        this.getWindow().setAttributes(lp);
    }

    /**
     * Sets up the detection picker from motionParam and the fire picker if the camera supports it,
     * then asks the camera for its version to decide whether the detection picker should stay
     * visible. Errors from these queries are ignored, so the picker stays visible.
     */
    private void initLevelPickers() {
        detectionLevelPicker = (LevelScrollView) findViewById(R.id.mLevel_pick);
        final IXmInfoManager manager = xmSystem.xmGetInfoManager(cameraId);
        manager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {

            }

            @Override
            public void onSuc(String s) {
                // When the check passes, the switch alarm state decides: a first mode entry of 0
                // hides the detection picker and its title. When it fails, the older alarm switch
                // query hides them only for a PIR-capable camera reporting state 2.
                if (FirmwareVersionChecker.isFirmwareSupported(3, s)) {
                    manager.xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                        }

                        @Override
                        public void onSuc(final XmAlarmInfo info) {
                            alarmInfo = info;
                            // The callback may arrive off the main thread, so the view change is
                            // posted through handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (null !=info.getMode() &&info.getMode()[0] ==0) {
                                        detectionLevelPicker.setVisibility(View.INVISIBLE);
                                        findViewById(R.id.iv_level_title).setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    manager.xmGetAlarmSwitchState(new OnXmListener<XmAlarmInfo>() {
                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                        }

                        @Override
                        public void onSuc(final XmAlarmInfo info) {
                            alarmInfo = info;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(xmSystem.xmCheckFeature(XmFeatureAction.Feature_PIR,cameraId)&&info.getState() == 2){
                                        detectionLevelPicker.setVisibility(View.INVISIBLE);
                                        findViewById(R.id.iv_level_title).setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // Five detection levels; the current one comes from the stored detection sense, and each
        // selection is written straight back into motionParam.
        detectionLevelPicker.setLevel(5);
        if (motionParam!=null)
            detectionLevelPicker.setCurrentLevel(motionParam.getDetectionSense());
        detectionLevelPicker.setOnSelectListener(new LevelScrollView.OnSelectListener() {
            @Override
            public void onSelect(int i) {
                motionParam.setDetectionSense(i);
            }
        });

        TextView fire = (TextView) findViewById(R.id.tv_fire);
        fireLevelPicker = (LevelScrollView) findViewById(R.id.mLevel_pick_fire);
        // The fire picker, with three levels, appears only when the camera has the fire feature;
        // otherwise both it and its label are removed from the layout.
        if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
            fire.setVisibility(View.VISIBLE);
            fireLevelPicker.setVisibility(View.VISIBLE);
            fireLevelPicker.setLevel(3);
            fireLevelPicker.setCurrentLevel(fireSensitivity);
            fireLevelPicker.setOnSelectListener(new LevelScrollView.OnSelectListener() {
                @Override
                public void onSelect(int i) {
                    fireSensitivity = i;
                }
            });
        } else {
            fire.setVisibility(View.GONE);
            fireLevelPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Runs three calls in order: send motionParam, read the camera version, then, when the
     * firmware check with 5 passes, send an alarm state. Each failure or finish path hides the
     * loading view, and the screen closes only after the last step succeeds.
     */
    private void saveAreaSettings() {
        showLoadingWithoutCancel();
        infoManager.xmSetMotionParams(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // handleError in this class always returns false, so each failure shows the
                // generic error toast.
                if (!handleError(errInfo.errId, errInfo.errCode))
                    ToastUtils.showShort(AlarmAreaSetDetailActivity.this, R.string.operate_err);
            }

            @Override
            public void onSuc() {
                infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {

                        hideLoading();

                        if (!handleError(xmErrInfo.errId, xmErrInfo.errCode))
                            ToastUtils.showShort(AlarmAreaSetDetailActivity.this, R.string.operate_err);
                    }

                    @Override
                    public void onSuc(String s) {
                        if (FirmwareVersionChecker.isFirmwareSupported(5, s)) {
                            XmAlarmInfo info = new XmAlarmInfo();
                            // Only the first reserve entry carries data; with fireSensitivity 2
                            // the array sent is {2, -1, -1, -1}, and all 16 mode entries are 100.
                            int[] mode = new int[16];
                            Arrays.fill(mode, 100);
                            info.setMode(mode);
                            int[] reserve = new int[4];
                            Arrays.fill(reserve, -1);
                            reserve[0] = fireSensitivity;
                            info.setReserve1(reserve);

                            infoManager.xmSetSwitchAlarmState(info, new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo xmErrInfo) {
                                    hideLoading();
                                    if (!handleError(xmErrInfo.errId, xmErrInfo.errCode))
                                        ToastUtils.showShort(AlarmAreaSetDetailActivity.this, R.string.operate_err);
                                }

                                @Override
                                public void onSuc() {
                                    hideLoading();
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showShort(getUiContext(), R.string.area_set_success);
                                            finish();
                                            applyExitAnim();
                                        }
                                    });
                                }
                            });
                        } else {
                            // When the firmware check fails, the fire sensitivity is not sent, but
                            // the save is still reported as a success.
                            hideLoading();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showShort(getUiContext(), R.string.area_set_success);
                                    finish();
                                    applyExitAnim();
                                }
                            });
                        }

                    }
                });
            }
        }, motionParam);
    }
    /**
     * Sends only motionParam, with no loading view and no fire sensitivity; on success it shows
     * the success toast and closes the screen.
     */
    private void saveMotionParams() {
        infoManager.xmSetMotionParams(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {

                if (!handleError(errInfo.errId, errInfo.errCode))
                    ToastUtils.showShort(AlarmAreaSetDetailActivity.this, R.string.operate_err);
            }

            @Override
            public void onSuc() {
                // The success callback may arrive off the main thread, so the toast and finish are
                // posted through uiHandler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShort(getUiContext(), R.string.area_set_success);
                        finish();
                        applyExitAnim();
                    }
                });
            }
        }, motionParam);
    }

    /**
     * The title-bar done button goes through saveAreaSettings, and the next button goes through
     * saveMotionParams.
     */
    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.next:
                saveMotionParams();
                break;
            case R.id.btn_alarm_set:
                // Passes the current motionParam on to the area screen; request code 1001 ties its
                // result to onActivityResult.
                startActivityForResult(new Intent(this, AlarmAreaSetShowActivity.class)
                        .putExtra("device_camera_id", cameraId).putExtra("param", motionParam), 1001);
                break;
            case R.id.btn_bar_back:
                this.onBackPressed();
                break;
            case R.id.btn_common_title_next:
                saveAreaSettings();
                break;
        }
    }

    /**
     * Adds no message handling of its own; this class uses it only to post runnables.
     */
    private class ActivityHandler extends WeakHandler<AlarmAreaSetDetailActivity> {
        public ActivityHandler(AlarmAreaSetDetailActivity host) {
            super(host);
        }

        @Override
        public void handleMessage(AlarmAreaSetDetailActivity host, Message msg) {
            super.handleMessage(host, msg);
        }
    }

    @Override
    public boolean handleError(int msgId, int errCode) {
        return false;
    }

    @Override
    public String format(int i) {
        String fm = String.valueOf(i);
        if (i < 10)
            fm = "0" + fm;
        return fm;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 100001 from the area screen is forwarded to this screen's caller, and this
        // screen then closes; other results leave it open.
        if (requestCode == 1001) {
            switch (resultCode) {
                case 100001:
                    setResult(100001);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}

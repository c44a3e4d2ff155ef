/*
 * Lets the user set the daily recording window of one camera: day (8 to 18), night (18 to 8), all
 * day (0 to 24) or custom hours picked in a popup. onCreate binds the views and builds the popup,
 * then fetches the current XmRecordTime, whose begin and end are held in seconds from midnight,
 * and updateSelection highlights the matching choice. Presets and the popup's confirm button
 * rewrite the shared recordTime through setRecordTime, and Done sends it with xmSetRecordTime and
 * leaves the screen.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecordTimeSettingActivity extends BaseActivity implements NumberPicker.Formatter {
    private int cameraId;
    private Button dayButton;
    private Button nightButton;
    private Button allDayButton;
    private Button defaultButton;
    private ImageView dayIcon;
    private ImageView nightIcon;
    private ImageView allDayIcon;
    private ImageView defaultIcon;
    private AutoFitTextView titleNextButton;
    private TextView dayInfoText;
    private TextView nightInfoText;
    private TextView allDayInfoText;
    private TextView defaultTimeText;
    private PopupWindow timePopup;
    private List<Button> timeButtons;
    private View popupView;
    /**
     * Last hours chosen by a preset or the picker, each in the range 0 to 24.
     */
    int startHour;
    int endHour;
    /**
     * Window shared by the fetch, the presets, the picker and the save; null until the fetch
     * answers or the user chooses something.
     */
    XmRecordTime recordTime;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity.
     */
    private Handler handler=new Handler();




    private void registerAlarmReceiver() {
        // The loading view stays until either callback hides it; only the success path changes the
        // selection.
        showLoadingWithoutCancel();
        xmSystem.xmGetInfoManager(cameraId).xmGetRecordTime(new OnXmListener() {
            public void onRecordTimeReceived(XmRecordTime xmRecordTime) {
                hideLoading();
                recordTime = xmRecordTime;
                // updateSelection touches views, so it is posted to handler rather than run inside
                // the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSelection();
                    }
                });
            }

            @Override
            public void onSuc(Object object) {
                onRecordTimeReceived((XmRecordTime)object);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // On failure recordTime stays as it was and no highlighting is applied.
                Logger2.error("AAAAA","xmGetRecordTime err");
            }
        });
    }

    /**
     * Converts whole hours to seconds from midnight, so 18 becomes 64800; creates the record when
     * the fetch has not supplied one, so a choice can still be saved.
     */
    private void setRecordTime(int startTime, int endTime) {
        if (recordTime == null) {
            recordTime = new XmRecordTime();
        }
        recordTime.setBegin_time(startTime * 60 * 60);
        recordTime.setEnd_time(endTime * 60 * 60);
    }

    private void highlightButton(Button button) {
        // Colors the given button normal and the other three disabled; moving away from the custom
        // button also hides its time label. The contains check means a button outside timeButtons
        // changes nothing.
        for (int i = 0; i < timeButtons.size(); i++) {
            if (timeButtons.contains(button)) {
                if (timeButtons.get(i).equals(button)) {
                    button.setBackgroundColor(getResources().getColor(R.color.color_btn_normal));
                } else {
                    if (timeButtons.get(i).equals(defaultButton)) {
                        defaultTimeText.setVisibility(View.INVISIBLE);
                    }
                    timeButtons.get(i).setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                }
            }
        }


    }

    /**
     * Exactly one of the four icons gets its highlight drawable and the rest are reset; an icon
     * that is none of them changes nothing.
     */
    private void highlightIcon(ImageView icon) {
        if (icon.equals(dayIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.dayhighlight));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (icon.equals(allDayIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.alldayhighlight));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (icon.equals(nightIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.nighthighlight));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (icon.equals(defaultIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.customhighlight));
        }

    }


    /**
     * Both outcomes show a toast and call onBackPressed, so the screen closes whether or not the
     * camera accepted the window.
     */
    private void saveRecordTime(XmRecordTime xmRecordTime) {

        showLoadingWithoutCancel();
        AppLog.log("AAAAA =====RecordTimeSetting=====1");
        xmSystem.xmGetInfoManager(cameraId).xmSetRecordTime(xmRecordTime, new OnXmSimpleListener() {
            @Override
            public void onErr(final XmErrInfo errInfo) {
                AppLog.log("AAAAA =====RecordTimeSetting=====2");
                hideLoading();
                ToastUtils.showLong(DeviceRecordTimeSettingActivity.this, R.string.operate_err);
                onBackPressed();
            }

            @Override
            public void onSuc() {
                AppLog.log("AAAAA =====RecordTimeSetting=====3");
                hideLoading();
                ToastUtils.showLong(DeviceRecordTimeSettingActivity.this, R.string.set_success);
                onBackPressed();
            }
        });

    }

    /**
     * Binds the title bar, buttons, icons and labels and builds the popup; it must run before the
     * fetch reply reaches updateSelection, which uses these views.
     */
    private void cancelLoading() {
        setBarTitle(R.string.set_record_time);
        findAndBindClick(R.id.btn_bar_back);
        titleNextButton = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        titleNextButton.setVisibility(View.VISIBLE);
        titleNextButton.setText(R.string.done);
        titleNextButton.setOnClickListener(this);
        dayButton = (Button) findViewById(R.id.btn_day);
        nightButton = (Button) findViewById(R.id.btn_night);
        allDayButton = (Button) findViewById(R.id.btn_all_day);
        defaultButton = (Button) findViewById(R.id.btn_default);
        defaultTimeText = (TextView) findViewById(R.id.tv_default);
        dayIcon = (ImageView) findViewById(R.id.iv_day);
        nightIcon = (ImageView) findViewById(R.id.iv_night);
        allDayIcon = (ImageView) findViewById(R.id.iv_allday);
        defaultIcon = (ImageView) findViewById(R.id.iv_default);

        timeButtons = new ArrayList<>();
        timeButtons.add(dayButton);
        timeButtons.add(nightButton);
        timeButtons.add(allDayButton);
        timeButtons.add(defaultButton);

        // Each preset writes its hours into recordTime and updates the highlighting; nothing is
        // sent to the camera until Done.
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHour = 8;
                endHour = 18;
                setRecordTime(startHour, endHour);
                highlightButton(dayButton);
                highlightIcon(dayIcon);
            }
        });
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHour = 18;
                // The night preset stores a begin later than its end: 64800 and 28800 seconds.
                endHour = 8;
                setRecordTime(startHour, endHour);
                highlightButton(nightButton);
                highlightIcon(nightIcon);
            }
        });
        allDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHour = 0;
                endHour = 24;
                setRecordTime(startHour, endHour);
                highlightButton(allDayButton);
                highlightIcon(allDayIcon);
            }
        });
        // Only highlights and opens the picker; recordTime changes when the picker's confirm
        // button is pressed.
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightButton(defaultButton);
                highlightIcon(defaultIcon);
                showTimePopup();
            }
        });
        dayInfoText = (TextView) findViewById(R.id.alarm_time_day_info);
        dayInfoText.setText("08:00 - 18:00");
        nightInfoText = (TextView) findViewById(R.id.alarm_time_night_info);
        nightInfoText.setText("18:00 - 08:00");
        allDayInfoText = (TextView) findViewById(R.id.alarm_time_all_day_info);
        allDayInfoText.setText("00:00 - 24:00");

        initTimePopup();

    }

    private void updateSelection() {
        Logger2.debug("AAAAA" , "getTimeSet");
        if (recordTime != null) {
            // Compares whole hours by integer division, so a begin of 30600 seconds (8:30) with an
            // end of 64800 still counts as the day preset.
            if (recordTime.getBegin_time() / 3600 == 8 && recordTime.getEnd_time() / 3600 == 18) {
                Logger2.debug("AAAAA" , "day");
                highlightButton(dayButton);
                highlightIcon(dayIcon);
            } else if (recordTime.getBegin_time() / 3600 == 18 && recordTime.getEnd_time() / 3600 == 8) {
                Logger2.debug("AAAAA" , "night");
                highlightButton(nightButton);
                highlightIcon(nightIcon);
            } else if (recordTime.getBegin_time() / 3600 == 0 && recordTime.getEnd_time() / 3600 == 24) {
                Logger2.debug("AAAAA" , "all day");
                highlightButton(allDayButton);
                highlightIcon(allDayIcon);
            } else {
                // Any other window is shown as custom with its hours, so 25200 and 79200 give
                // "07:00 -22:00".
                Logger2.debug("AAAAA" , "default");
                highlightButton(defaultButton);
                highlightIcon(defaultIcon);
                defaultTimeText.setVisibility(View.VISIBLE);
                defaultTimeText.setText(format(recordTime.getBegin_time() / 3600) + ":00 -" + format(recordTime.getEnd_time() / 3600) + ":00");
                Logger2.debug("AAAAA" , "mTv_default.visible:" + defaultTimeText.getVisibility() + ",time:" + format(recordTime.getBegin_time() / 3600) + ":00 -" + format(recordTime.getEnd_time() / 3600) + ":00");
            }
        }

    }

    private void showTimePopup() {
        // Shows the popup centered with a 20 pixel offset, then dims the activity to 70 percent
        // alpha; the dismiss listener set in initTimePopup restores full alpha.
        timePopup.showAtLocation(dayButton, Gravity.CENTER, 0, 20);
        this.getWindowManager().getDefaultDisplay();
        final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = 0.7f;
        this.getWindow().setAttributes(lp);

    }

    /**
     * Built once from cancelLoading so showTimePopup only has to display it; both pickers run 0 to
     * 24 and show values through this activity's format.
     */
    private void initTimePopup() {
        LayoutInflater inflater = LayoutInflater.from(this);
        popupView = inflater.inflate(R.layout.timerpicker_popupwindoe, null);
        timePopup = new PopupWindow(popupView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        final NumberPicker mNumberPickerStart = (NumberPicker) popupView.findViewById(R.id.timepicker_start);
        final NumberPicker mNumberPickerEnd = (NumberPicker) popupView.findViewById(R.id.timepicker_end);
        TextView mTv_title = (TextView) popupView.findViewById(R.id.tv_title);
        mTv_title.setText(this.getResources().getString(R.string.set_record_time));
        Button mBtn_sure = (Button) popupView.findViewById(R.id.time_set_sure);
        Button mBtn_cancel = (Button) popupView.findViewById(R.id.time_set_cancel);

        // Cancel only closes the popup, leaving recordTime and the custom label as they were.
        mBtn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                }
            }
        });

        mBtn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes both picker values as chosen and writes them through setRecordTime, then
                // shows the same "HH:00 -HH:00" label that updateSelection builds.
                startHour = mNumberPickerStart.getValue();
                endHour = mNumberPickerEnd.getValue();
                setRecordTime(startHour, endHour);
                defaultTimeText.setVisibility(View.VISIBLE);
                defaultTimeText.setText(format(startHour) + ":00 -" + format(endHour) + ":00");
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                }
            }
        });


        mNumberPickerStart.setMaxValue(24);
        mNumberPickerStart.setMinValue(0);
        mNumberPickerEnd.setMaxValue(24);
        mNumberPickerEnd.setMinValue(0);
        mNumberPickerStart.setFormatter(this);
        mNumberPickerEnd.setFormatter(this);
        // Focusable so the pickers receive touch and key input while the popup is shown.
        timePopup.setFocusable(true);
        timePopup.setOutsideTouchable(false);
        timePopup.update();
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }


    @Override
    public String format(int i) {
        String str = String.valueOf(i);
        if (i < 10) {
            str = "0" + str;
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_common_title_next:
                // recordTime is null only when no fetch reply has set it and no preset or picker
                // value was chosen; the screen then closes without saving.
                if (recordTime == null) {
                    AppLog.log("AAAAA =====RecordTimeSetting=====  xmRecordTime==null");
                    onBackPressed();
                } else {
                    saveRecordTime(recordTime);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_time);
        Intent intent = this.getIntent();
        cameraId = intent.getIntExtra("device_camera_id", 0);
        // cancelLoading runs first so the views exist before the fetch reply can reach
        // updateSelection.
        cancelLoading();
        registerAlarmReceiver();

    }

}

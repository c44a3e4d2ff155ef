/*
 * Shows the camera's current language and timezone and opens a separate setting screen for each.
 * onCreate binds the views and starts two independent requests. Each reply marks its value as
 * loaded and sends uiHandler the name to show, so the two labels can fill in either order. A row
 * opens its setting screen only after its value has loaded. Returned result codes 100 and 101
 * update the language or timezone label.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class DeviceTimeZoneWithLnaguageActivity extends BaseActivity implements ErrorCallback{


    private String firmwareVersion = "";
    private int cameraId;
    private TextView languageText;
    private TextView timezoneText;
    private String[] timezoneNames;
    private DeviceTimeZoneLanguageHandler uiHandler;
    private String[] languageNames;
    /**
     * Order matters: languageNames[i] is shown when the device language equals
     * XmLanguage.SupportLangType[i], so positions here must line up with that array.
     */
    private int[] languageIds = {R.string.english,
            R.string.chinese,
            R.string.japanese,
            R.string.portuguese};

    /**
     * These gate the row clicks, so a setting screen opens only after its current value has been
     * read.
     */
    private boolean languageLoaded = false;
    private boolean timezoneLoaded = false;


    /**
     * Drops messages once the activity has been collected. What 0 sets the timezone label and what
     * 1 the language label, each from the string in msg.obj.
     */
    private static class DeviceTimeZoneLanguageHandler extends Handler {
        WeakReference<DeviceTimeZoneWithLnaguageActivity> activityRef;


        DeviceTimeZoneLanguageHandler(DeviceTimeZoneWithLnaguageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (activityRef.get() != null) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    activityRef.get().timezoneText.setText(msg.obj.toString());
                    break;
                case 1:
                    activityRef.get().languageText.setText(msg.obj.toString());
                    break;
            }
        }
    }

    /**
     * Binds the rows and labels and builds the language names from languageIds, then sends both
     * reads. The labels must exist before either reply reaches uiHandler.
     */
    private void registerAlarmReceiver() {
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.lay_language);
        findAndBindClick(R.id.lay_timez_zone);
        setBarTitleText(getResources().getString(R.string.langage_timezone));
        timezoneNames = AppConstants.TIMEZONE_NAMES;

        languageNames = new String[languageIds.length];
        for (int i = 0; i < languageIds.length; i++) {
            languageNames[i] = getString(languageIds[i]);
        }

        languageText = (TextView) findViewById(R.id.tv_dev_language);
        timezoneText = (TextView) findViewById(R.id.tv_dev_time_zone);

        xmSystem.xmGetInfoManager(cameraId).xmGetTimezoneType(new OnXmListener<XmTimezone>() {
            @Override
            public void onErr(XmErrInfo obj) {
                // On failure timezoneLoaded stays false, so the timezone row does not open its
                // screen.
                if (!handleError(obj.errId, obj.errCode)) {
                    ToastUtils.showShort(DeviceTimeZoneWithLnaguageActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc(XmTimezone timezone) {
                timezoneLoaded = true;
                Message msg = uiHandler.obtainMessage(0);
                // The device's zone index is used directly as an index into timezoneNames.
                msg.obj = timezoneNames[timezone.getZoneType()];
                uiHandler.sendMessage(msg);
            }
        });

        xmSystem.xmGetInfoManager(cameraId).xmGetLanguage(new OnXmListener<XmLanguage>() {
            @Override
            public void onErr(XmErrInfo obj) {
                // A failed language read shows no toast, and languageLoaded stays false, so the
                // language row does not open its screen.
                handleError(obj.errId, obj.errCode);
            }

            @Override
            public void onSuc(XmLanguage xmLanguage) {
                languageLoaded = true;
                Message msg = uiHandler.obtainMessage(1);
                // Falls back to the first name when no supported type matches; if several match,
                // the last one wins.
                msg.obj = languageNames[0];
                for (int i = 0; i < XmLanguage.SupportLangType.length; i++) {
                    if (XmLanguage.SupportLangType[i] == xmLanguage.getLangType()) {
                        msg.obj = languageNames[i];
                    }
                }
                uiHandler.sendMessage(msg);
            }
        });


    }

    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }

    /**
     * Dispatches on resultCode only, since both screens are started with request code 0. Code 100
     * reads a language position and 101 a timezone index, each defaulting to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Message msg;
        switch (resultCode) {
            case 100:
                // The null checks skip the update when no intent comes back or the name arrays
                // were never built.
                if (data != null && languageNames != null) {
                    int lan_value_position = data.getIntExtra("RESULTCODE_LAN_VALUE_POSITION", 0);
                    msg = uiHandler.obtainMessage(1);
                    msg.obj = languageNames[lan_value_position];
                    uiHandler.sendMessage(msg);
                }

                break;
            case 101:
                if (data != null && timezoneNames != null) {
                    int timezone_value = data.getIntExtra("RESULTCODE_TIMEZONE_VALUE", 0);

                    msg = uiHandler.obtainMessage(0);
                    msg.obj = timezoneNames[timezone_value];
                    uiHandler.sendMessage(msg);

                }

                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                applyExitAnim();
                break;
            case R.id.lay_language:
                if (languageLoaded) {
                    // The language screen gets only the camera id; the timezone screen also gets
                    // the firmware version.
                    Intent intent = new Intent(this, DeviceLanSettingActivity.class);
                    intent.putExtra("device_camera_id", cameraId);
                    startActivityForResult(intent, 0);
                    applyEnterAnim();
                }

                break;
            case R.id.lay_timez_zone:
                if (timezoneLoaded) {
                    Intent intent = new Intent(this, DeviceTimeZoneSettingActivity.class);
                    intent.putExtra("device_camera_id", cameraId);
                    intent.putExtra("device_camera_version", firmwareVersion);
                    startActivityForResult(intent, 0);
                    applyEnterAnim();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_time_zone_with_lnaguage);

        // Without a current account the screen closes before uiHandler or any request is set up.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        } else {
            // uiHandler is created before registerAlarmReceiver so the replies have a handler to
            // post to.
            uiHandler = new DeviceTimeZoneLanguageHandler(this);
            cameraId = getIntent().getIntExtra("device_camera_id", 0);
            firmwareVersion = getIntent().getStringExtra("device_camera_version");

            registerAlarmReceiver();
        }


    }
}

/*
 * Lets the user pick the language a camera uses. onCreate resolves four display names and asks the
 * info manager for the camera's current language; the reply builds the supported names, their
 * language types and a parallel selections list with true at the current one, then message 0 to
 * LanSettingHandler builds the list screen. Tapping a row leaves exactly one entry true; Done
 * sends the chosen type and, on success, message 1 returns the chosen row position to the caller
 * with result code 100 and closes the screen.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DeviceLanSettingActivity extends BaseActivity implements ErrorCallback {
    /**
     * Display names matched by position to XmLanguage.SupportLangType, so both must list languages
     * in the same order.
     */
    private int[] languageResIds = {R.string.english, R.string.chinese, R.string.japanese, R.string.portuguese};
    private ListView listView;
    private LanguageListAdapter adapter;
    private LanSettingHandler handler;
    private int cameraId;

    /**
     * One flag per supported language, in the same order as supportedNames and langTypes; the
     * adapter reads this same list, so changes show after notifyDataSetChanged.
     */
    private ArrayList<Boolean> selections;
    private String[] languageNames;
    private String[] supportedNames;
    private int[] langTypes;

    private static class LanSettingHandler extends Handler {

        WeakReference<DeviceLanSettingActivity> activityRef;

        LanSettingHandler(DeviceLanSettingActivity act) {
            this.activityRef = new WeakReference<>(act);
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
                    activityRef.get().cancelLoading();
                    break;
                case 1:

                    Intent i = new Intent(activityRef.get(), DeviceTimeZoneWithLnaguageActivity.class);
                    // The extra carries the list position, not the language type that was sent to
                    // the camera.
                    i.putExtra("RESULTCODE_LAN_VALUE_POSITION", ((Integer) msg.obj).intValue());
                    activityRef.get().setResult(100, i);
                    activityRef.get().finish();
                    activityRef.get().applyExitAnim();
                    break;

                default:
                    break;
            }
        }
    }

    private void registerAlarmReceiver() {
        xmSystem.xmGetInfoManager(cameraId).xmGetLanguage(new OnXmListener() {

            public void onLanguageReceived(XmLanguage language) {
                // Sized by SupportLangType while names come from languageNames, so SupportLangType
                // must not be longer than languageResIds.
                supportedNames = new String[XmLanguage.SupportLangType.length];
                langTypes = new int[XmLanguage.SupportLangType.length];
                for (int i = 0; i < XmLanguage.SupportLangType.length; i++) {
                    supportedNames[i] = languageNames[i];
                    langTypes[i] = XmLanguage.SupportLangType[i];
                }
                // If the camera's type matches no entry every flag stays false, and saveLanguage
                // then falls back to position 0.
                for (int i = 0; i < supportedNames.length; i++) {
                    if (langTypes[i] == language.getLangType()) {
                        selections.add(true);
                    } else {
                        selections.add(false);
                    }
                }
                // The list is built only through message 0, after supportedNames and selections
                // exist, because the adapter is created from them.
                Message msg = handler.obtainMessage(0);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuc(Object object) {
                onLanguageReceived((XmLanguage) object);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, errInfo.errCode);
            }

        });
    }

    private void cancelLoading() {
        setBarTitle(R.string.language_setting);
        AutoFitTextView button = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        button.setVisibility(View.VISIBLE);
        button.setText(this.getResources().getString(R.string.done));
        button.setOnClickListener(this);
        findAndBindClick(R.id.btn_bar_back);
        listView = (ListView) findViewById(R.id.lv_setting);
        adapter = new LanguageListAdapter(supportedNames, selections, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Sets exactly one flag true, so the search in saveLanguage finds the tapped row.
                for (int i = 0; i < selections.size(); i++) {
                    if (position == i) {
                        selections.set(i, true);
                    } else {
                        selections.set(i, false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void saveLanguage() {
        int position = 0;
        // Takes the last true flag as the choice; with none true the position stays 0.
        for (int i = 0; i < selections.size(); i++) {
            if (selections.get(i))
                position = i;
        }
        final int pos = position;
        xmSystem.xmGetInfoManager(cameraId).xmSetLanguageType(new OnXmSimpleListener() {
            @Override
            public void onErr(final XmErrInfo errInfo) {
                // handleError here returns false, so a failed save always shows the operate_err
                // toast and the screen stays open.
                if (!handleError(errInfo.errId, errInfo.errCode)) {

                    ToastUtils.showShort(DeviceLanSettingActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc() {
                Message msg = handler.obtainMessage(1);
                msg.obj = pos;
                handler.sendMessage(msg);
            }
        }, new XmLanguage(langTypes[position]));

    }

    @Override
    public boolean handleError(int errId, int err) {

        return false;
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                applyExitAnim();
                break;
            case R.id.btn_common_title_next:
                saveLanguage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lan_setting);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        Intent intent = this.getIntent();
        cameraId = intent.getIntExtra("device_camera_id", 0);
        registerErrorCallback(this);
        // The handler, names and selections list are set before the query starts because its
        // callback uses all three.
        handler = new LanSettingHandler(this);
        languageNames = new String[languageResIds.length];
        for (int i = 0; i < languageResIds.length; i++) {
            languageNames[i] = getString(languageResIds[i]);
        }
        selections = new ArrayList<>();
        registerAlarmReceiver();

    }

}

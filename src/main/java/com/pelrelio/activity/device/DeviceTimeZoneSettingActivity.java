/*
 * Lets the user pick the camera's timezone from AppConstants.TIMEZONE_NAMES. onCreate requests the
 * current zone index, and the reply fills selectedFlags with one entry per name, true only at that
 * index. Message 0 then builds the list and the Done action. A tap keeps exactly one flag true.
 * Done sends the selected index to the device, and on success message 1 returns it to the caller
 * in "RESULTCODE_TIMEZONE_VALUE" with result code 101 and closes the screen.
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
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DeviceTimeZoneSettingActivity extends BaseActivity implements ErrorCallback{

    private ListView listView;
    /**
     * Parallel to timezoneNames, with one flag per name; empty until the current zone has been
     * read.
     */
    private ArrayList<Boolean> selectedFlags;
    private LanguageListAdapter adapter;
    private String[] timezoneNames;
    private String firmwareVersion = "";
    private int cameraId;
    private DeviceTimeZoneSettingHandler uiHandler;

    /**
     * Messages are dispatched only while the weak reference still holds the activity. What 0
     * builds the list; what 1 carries the saved index as an Integer, which the cast unboxes.
     */
    private static class DeviceTimeZoneSettingHandler extends Handler {
        WeakReference<DeviceTimeZoneSettingActivity> activityRef;


        DeviceTimeZoneSettingHandler(DeviceTimeZoneSettingActivity activity){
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
            switch (msg.what){
                case 0:
                    activityRef.get().cancelLoading();
                    break;
                case 1:
                    Intent intent = new Intent(activityRef.get(),DeviceTimeZoneWithLnaguageActivity.class);
                    // The caller reads this extra when it receives result code 101.
                    intent.putExtra("RESULTCODE_TIMEZONE_VALUE",(int)msg.obj);
                    activityRef.get().setResult(101,intent);
                    activityRef.get().finish();
                    activityRef.get().applyExitAnim();
                    break;
            }
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_bar_back:
                finish();
                applyExitAnim();
                break;
            case R.id.btn_common_title_next:
                saveTimezone();

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lan_setting);

        // Without a current account the screen closes and no request is made.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }else{
            firmwareVersion = getIntent().getStringExtra("device_camera_version");
            cameraId = getIntent().getIntExtra("device_camera_id", 0);
            registerErrorCallback(this);
            uiHandler = new DeviceTimeZoneSettingHandler(this);
            timezoneNames = AppConstants.TIMEZONE_NAMES;

            selectedFlags = new ArrayList<>();
            registerAlarmReceiver();
        }


    }

    /**
     * Reads the current zone index from the device. Because handleError always returns false, a
     * failure only shows the operation error toast, and the list is never built.
     */
    private void registerAlarmReceiver() {
        xmSystem.xmGetInfoManager(cameraId).xmGetTimezoneType(new OnXmListener<XmTimezone>() {
            @Override
            public void onErr(XmErrInfo obj) {
                boolean handled = handleError(obj.errId, obj.errCode);
                if (!handled) {
                    ToastUtils.showShort(DeviceTimeZoneSettingActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc(XmTimezone timezone) {
                for(int i=0;i<timezoneNames.length;i++){
                    // A zone index outside the range of names leaves every flag false, and Done
                    // would then save index 0.
                    if(i == timezone.getZoneType()){
                        selectedFlags.add(i,true);
                    }else{
                        selectedFlags.add(i,false);
                    }
                }
                // Building the list is left to uiHandler instead of being done inside the
                // callback.
                Message msg = uiHandler.obtainMessage(0);
                uiHandler.sendMessage(msg);
            }
        });

    }

    /**
     * Sets up the title bar with its Done action and attaches the list; it runs only after
     * selectedFlags has been filled.
     */
    private void cancelLoading() {
        setBarTitle(R.string.timezone);
        AutoFitTextView title = (AutoFitTextView)findViewById(R.id.btn_common_title_next);
        title.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.done));
        title.setOnClickListener(this);

        findAndBindClick(R.id.btn_bar_back);

        listView = (ListView)findViewById(R.id.lv_setting);
        adapter = new LanguageListAdapter(timezoneNames,selectedFlags,this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rewriting every flag on each tap keeps exactly one flag true: the tapped row.
                for(int i=0;i<selectedFlags.size();i++){
                    if(position == i){
                        selectedFlags.set(i,true);
                    }else{
                        selectedFlags.set(i,false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void saveTimezone() {
        int finalPosition = 0;
        // Takes the last true flag, or 0 when none is true; flags false, false, true give 2.
        for(int i=0;i<selectedFlags.size();i++){
            if(selectedFlags.get(i)){
                finalPosition = i;
            }
        }
        Logger2.log("AAAAAfinalPosition","finalPosition:"+finalPosition);
        // Copied into a final local so the anonymous listener can return it in message 1.
        final   int position = finalPosition;
        OnXmSimpleListener setMethod = new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo obj) {
                boolean handled = handleError(obj.errId, obj.errCode);
                Logger2.log("AAAAAfinalPosition","info:"+obj.errCode);
                if (!handled) {
                    ToastUtils.showShort(DeviceTimeZoneSettingActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc() {
                Message msg = uiHandler.obtainMessage(1);
                msg.obj = position;
                uiHandler.sendMessage(msg);
            }
        };
        // The same index is sent to the device and, on success, returned to the caller.
        xmSystem.xmGetInfoManager(cameraId).xmSetTimezoneType( setMethod,new XmTimezone(finalPosition));

    }

    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }
}

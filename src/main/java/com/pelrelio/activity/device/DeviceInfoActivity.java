/*
 * Shows read-only details for one camera: model, connected Wi-Fi name, firmware version, IP, MAC
 * and signal strength. onCreate reads the camera id from the intent and calls cancelLoading, which
 * binds the text views and asks the info manager for the camera's XmWifi record. The listener
 * wraps the reply in message 0 for DeviceInfoHandler, which fills the views on the handler's
 * thread. The views must be bound before the reply arrives, since the handler writes to them
 * directly.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmWifi;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends BaseActivity implements ErrorCallback {
    private TextView modelText;
    private TextView wifiNameText;
    private TextView systemVersionText;
    private TextView ipAddressText;
    private TextView macAddressText;
    private TextView wifiStrengthText;
    private DeviceInfoHandler handler;
    private int cameraId;
    /**
     * Signal icons indexed by getWifiDb() minus one, so levels 1 to 5 pick wifi1 to wifi5; level 0
     * is shown as "_" instead.
     */
    private static final int[] wifiIcons={R.drawable.wifi1,R.drawable.wifi2,R.drawable.wifi3, R.drawable.wifi4,R.drawable.wifi5};

    /**
     * Holds the activity only weakly, so a reply arriving after the screen is gone does not keep
     * it in memory.
     */
    private static class DeviceInfoHandler extends Handler {

        WeakReference<DeviceInfoActivity> activityRef;

        DeviceInfoHandler(DeviceInfoActivity act) {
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
                    String test="";
                    List<String> stringArray=new ArrayList<>();
                    boolean isRead=false;
                    XmWifi wifi = (XmWifi) msg.obj;
                    // collect the text between each '_' and the following '(' of the version string
                    for(int i=0;i<wifi.getVersion().length();i++){
                        // The '(' test comes before the append and the '_' test after it, so
                        // neither delimiter lands in the text; for "V_X1(2)" the first entry is
                        // "X1".
                        if (wifi.getVersion().charAt(i)=='('){
                            if (isRead) {
                                stringArray.add(test);
                            }
                            isRead=false;
                        }
                        if (isRead) {
                            test+=wifi.getVersion().charAt(i);
                        }
                        if (wifi.getVersion().charAt(i)=='_'){
                            isRead=true;
                        }
                    }
                    // Only the first segment is used as the model; a version with no '_' later
                    // followed by '(' shows "UnKown".
                    if(stringArray.size()>=1) {
                        activityRef.get().modelText.setText(stringArray.get(0));
                    }else{
                        activityRef.get().modelText.setText("UnKown");
                    }
                    if (StringUtil.isNotEmpty(wifi.getCurrentssid()))
                        activityRef.get().wifiNameText.setText(wifi.getCurrentssid());
                    else
                        activityRef.get().wifiNameText.setText("_");
                    activityRef.get().systemVersionText.setText(wifi.getVersion());
                    activityRef.get().ipAddressText.setText(activityRef.get().ipToString(wifi.getLocalIp()).toString());
                    activityRef.get().macAddressText.setText(wifi.getMac());
                    if (wifi.getWifiDb()==0){
                        activityRef.get().wifiStrengthText.setText("_");
                    }else{
                        activityRef.get().wifiStrengthText.setText("");
                        activityRef.get().wifiStrengthText.setBackgroundResource(wifiIcons[wifi.getWifiDb()-1]);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the title bar, back button and the six detail views, then starts the Wi-Fi query; its
     * reply goes to the handler rather than being written to views here.
     */
    private void cancelLoading() {
        setBarTitle(R.string.camera_information);
        findAndBindClick(R.id.btn_bar_back);
        modelText = (TextView) findViewById(R.id.tv_dev_model);
        wifiNameText = (TextView) findViewById(R.id.tv_dev_connection_wifi);
        systemVersionText = (TextView) findViewById(R.id.tv_system_version);
        ipAddressText = (TextView) findViewById(R.id.tv_ip_address);
        macAddressText = (TextView) findViewById(R.id.tv_mac_address);
        wifiStrengthText = (TextView) findViewById(R.id.tv_wifi_intension);

        xmSystem.xmGetInfoManager(cameraId).xmGetWifi(new OnXmListener() {
            public void onWifiInfo(XmWifi xmWifi) {
                // Message 0 moves the view update onto the handler's thread, the one that ran
                // onCreate.
                Message msg = handler.obtainMessage(0);
                msg.obj = xmWifi;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuc(Object object) {
                onWifiInfo((XmWifi) object);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                // handleError returns false here, so a failed query just leaves the views
                // unfilled.
                handleError(errInfo.errId,errInfo.errCode);
            }


        });

    }

    private String ipToString(int addr) {
        return ((addr & 0xFF) + "."
                + ((addr >>>= 8) & 0xFF) + "."
                + ((addr >>>= 8) & 0xFF) + "."
                + ((addr >>>= 8) & 0xFF));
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
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        // Leaves at once when no account is signed in, before the handler or camera id are set up.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        handler = new DeviceInfoHandler(this);
        registerErrorCallback(this);
        Intent intent = this.getIntent();
        cameraId = intent.getIntExtra("device_camera_id", 0);
        // handler must already exist here, since the query started by cancelLoading sends its
        // reply through it.
        cancelLoading();
    }

}

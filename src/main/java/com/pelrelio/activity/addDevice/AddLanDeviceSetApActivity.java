/*
 * A network-configuration step that checks the phone's Wi-Fi before going on to the wired-add tip
 * screen in AP mode. Pressing next reads the current SSID through WifiUtil. A matching SSID opens
 * AddDeviceByWiredTipActivity with add_by_ap set and request code 101, and any other SSID shows a
 * dialog that links to the system Wi-Fi settings. When that screen returns result 101, this one
 * returns 101 to its own caller and closes.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredTipActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.utils.WifiUtil;

public class AddLanDeviceSetApActivity extends BaseActivity {

    /**
     * Created in onCreate; checkApAndProceed does nothing while it is null.
     */
    private WifiUtil apHelper;
    private InfoDialog changeApDialog;

    private void registerAlarmReceiver() {
        setBarTitle(R.string.network_configuration);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.btn_next);
    }

    /**
     * Started for a result so that onActivityResult can pass code 101 back up the chain.
     */
    private void cancelLoading() {
        Intent intent = new Intent(this, AddDeviceByWiredTipActivity.class);
        intent.putExtra("add_by_ap", true);
        startActivityForResult(intent, 101);
        applyEnterAnim();
    }

    // Proceeds only when the phone is connected to the camera's access point
    private void checkApAndProceed() {
        if (apHelper != null) {
            // A case-sensitive prefix match, so any SSID that begins with exactly this text
            // counts.
            if (apHelper.getCurrentSsid().startsWith("IPC365_AP-")) {
                cancelLoading();
            } else {
                showChangeApDialog();
            }
        }
    }

    /**
     * Built once, cannot be dismissed with back, and is reused on every later mismatch; its button
     * opens the system Wi-Fi settings.
     */
    private void showChangeApDialog() {
        if (changeApDialog == null) {
            changeApDialog = new InfoDialog(this);
            changeApDialog.setCancelable(false);
            changeApDialog.setContentText(R.string.change_ap);
            changeApDialog.setOkButton(R.string.go_to_settings,
                    new InfoDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(
                                    Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            applyEnterAnim();
                        }
                    });
        }
        changeApDialog.show();
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_next:
                checkApAndProceed();
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code is left to the base class alone.
        if (requestCode == 101) {
            switch (resultCode) {
                case 101:
                    setResult(101);
                    onBackPressed();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lan_device_set_ap);
        apHelper = new WifiUtil(this);
        registerAlarmReceiver();
    }
}

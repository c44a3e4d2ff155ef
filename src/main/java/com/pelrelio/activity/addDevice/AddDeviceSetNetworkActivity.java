/*
 * The SSID field is prefilled from WifiUtil's current SSID when there is one. Pressing next checks
 * the trimmed SSID and starts AddDeviceUserTipClose for result with ssid, psw and keyType. This
 * screen closes with the same code only for result 1 or 2.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceUserTipClose;
import com.pelrelio.base.BaseActivity;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.WifiUtil;

/**
 * Takes the Wi-Fi name and password the camera shall join (the phone's current network by default) and hands
 * them to the country check and config search. Their result (1 or 2) is passed on to the caller.
 */
public class AddDeviceSetNetworkActivity extends BaseActivity {
    private static final int REQUEST_CONFIG = 100;
    private EditText ssidEdit;
    private EditText pswEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a signed-in account, the screen closes before any layout is set.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_device_set_network);
        setBarTitle(R.string.network_configuration);
        ssidEdit = (EditText) findViewById(R.id.et_wifi_ssid);
        pswEdit = (EditText) findViewById(R.id.et_wifi_psw);
        findAndBindClick(R.id.btn_next);
        String ssid = new WifiUtil(this).getCurrentSsid();
        if (!TextUtils.isEmpty(ssid)) {
            ssidEdit.setText(ssid);
        }
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_next:
                String ssid = ssidEdit.getText().toString().trim();
                // An empty or blank SSID only shows a toast and keeps the screen open.
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.showShort(this, R.string.wifi_ssid);
                    return;
                }
                Intent intent = new Intent(this, AddDeviceUserTipClose.class);
                intent.putExtra("ssid", ssid);
                // The password is passed untrimmed, so leading or trailing spaces stay part of it.
                intent.putExtra("psw", pswEdit.getText().toString());
                // keyType is "0" for an empty password field and "1" otherwise, so a single space
                // counts as a password.
                intent.putExtra("keyType", pswEdit.length() == 0 ? "0" : "1");
                startActivityForResult(intent, REQUEST_CONFIG);
                applyEnterAnim();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other codes, such as 0 from a cancelled screen, leave this form open for another try.
        if (requestCode == REQUEST_CONFIG && (resultCode == 1 || resultCode == 2)) {
            setResult(resultCode);
            onBackPressed();
        }
    }
}

/*
 * Intro step of the wired add flow: the next button opens the LAN search screen for a result under
 * request code 200, and a result of 101 from it is passed on to this screen's own caller before
 * leaving, so a completed add unwinds through this screen as well.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.content.Intent;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

public class AddDeviceByWiredStepTipActivity extends BaseActivity {

    private void registerAlarmReceiver() {
        setBarTitle(R.string.network_configuration);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.btn_next);
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_next:
                final int requestCode = 200;
                Intent intent = new Intent(this, AddDeviceByWiredTipActivity.class);
                startActivityForResult(intent, requestCode);
                applyEnterAnim();
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 101 is forwarded; any other result code, or any other request code, leaves
        // this screen open.
        if (requestCode == 200) {
            switch (resultCode) {
                case 101:
                    setResult(101);
                    onBackPressed();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_by_wired_step_tip);
        registerAlarmReceiver();
    }
}

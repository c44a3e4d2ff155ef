/*
 * Each option starts its flow for result under REQUEST_ADD. Only result 101 is passed on; any
 * other result leaves the choice open for another try. The Wi-Fi and access-point options share
 * one next screen, told apart by the fromkey extra.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceWithoutTipActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredStepTipActivity;
import com.pelrelio.base.BaseActivity;

/**
 * Chooses how to add a camera: Wi-Fi config, the camera's access point, or a cable. A finished add (result 101)
 * closes this screen with 101 too.
 */
public class AddDeviceChoiceWayActivity extends BaseActivity {
    private static final int REQUEST_ADD = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a signed-in account, the screen closes before any layout is set.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_device_choice_way);
        setBarTitle(R.string.add_camera);
        findAndBindClick(R.id.lay_add_by_wifi);
        findAndBindClick(R.id.lay_add_by_ap);
        findAndBindClick(R.id.lay_add_by_wired);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.lay_add_by_wifi:
                openWithoutTip("WIFI");
                break;
            case R.id.lay_add_by_ap:
                openWithoutTip("AP");
                break;
            case R.id.lay_add_by_wired:
                // The wired flow starts at its own tip screen and gets no fromkey extra.
                startActivityForResult(new Intent(this, AddDeviceByWiredStepTipActivity.class), REQUEST_ADD);
                applyEnterAnim();
                break;
        }
    }

    private void openWithoutTip(String fromKey) {
        Intent intent = new Intent(this, AddDeviceWithoutTipActivity.class);
        intent.putExtra("fromkey", fromKey);
        startActivityForResult(intent, REQUEST_ADD);
        applyEnterAnim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // setResult comes before closing, because a result must be set before the screen finishes
        // in order to reach the caller.
        if (requestCode == REQUEST_ADD && resultCode == 101) {
            setResult(101);
            onBackPressed();
        }
    }
}

/*
 * Shows a screen reached from the wired LAN search's help link, whose only wired behaviour is a
 * back button that leaves with the exit animation.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

public class AddDeviceByWiredCannotSearchActivity extends BaseActivity {
    private ImageButton backButton;

    private void registerAlarmReceiver() {
        backButton = (ImageButton) findViewById(R.id.btn_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                applyExitAnim();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_by_wired_can_not_search);
        // Without a current account the screen finishes at once, before the back button is looked
        // up or given a listener.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
        } else {
            registerAlarmReceiver();
        }
    }
}

/*
 * Ties the service's lifetime to the resume and pause cycle. The service is started on each resume
 * while an account is logged in and stopped on each pause.
 */
package com.pelrelio.activity.main;

import android.content.Intent;

import com.pelrelio.base.BaseActivity;
import com.pelrelio.service.XmMgrServerConnectService;

/**
 * Keeps the manager-server connection service running while the activity is in the foreground.
 */
public class MgrConnectFocusActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // With no current account the service is not started. onPause still calls stopService,
        // which does nothing when the service is not running.
        if (xmSystem.xmGetCurAccount() != null) {
            startService(new Intent(this, XmMgrServerConnectService.class));
        }
    }

    @Override
    protected void onPause() {
        stopService(new Intent(this, XmMgrServerConnectService.class));
        super.onPause();
    }
}

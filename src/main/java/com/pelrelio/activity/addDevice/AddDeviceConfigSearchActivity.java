/*
 * A one-second tick posted on handler counts down while binderManager works, and onBindEnd moves
 * the bind listener's outcomes onto the same handler. The working flag lets only the first outcome
 * win. stopWork clears the flag, stops the tick, detaches the listener and ends the binder work.
 * Any tick or outcome after that returns early.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceConfigFailuredActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.utils.ToastUtils;

/**
 * Sends the Wi-Fi credentials ("ssid", "psw") to the camera and waits for it to join and bind, counting down.
 * Results: 2 added (the encryption step follows), 3 already added by this account, 5 bound to another account,
 * 1 add error (the failure page follows), 6 time out (the failure page follows), 7 cancelled.
 */
public class AddDeviceConfigSearchActivity extends BaseActivity {
    private static final int SEARCH_SECONDS = 120;
    /**
     * addErr reports with this errCode are dropped, and the search goes on.
     */
    private static final int ERR_IGNORED = 424;

    private IXmBinderManager binderManager;
    private TextView countdownText;
    /**
     * Decremented before it is shown: the screen shows 120 at start and 119 after the first tick.
     * The timeout fires on the tick that reaches 0, about 120 s in.
     */
    private int remainSeconds = SEARCH_SECONDS;
    private boolean working;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!working) {
                return;
            }
            remainSeconds--;
            countdownText.setText(remainSeconds + getString(R.string.s));
            // On timeout, work stops first so no late outcome can also finish; then the failure
            // page opens and 6 is returned.
            if (remainSeconds <= 0) {
                stopWork();
                openFailurePage();
                finishWithResult(6);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final OnXmBindListener bindListener = new OnXmBindListener() {
        @Override
        public void addedBySelf(String uuid, String user) {
            onBindEnd(3, R.string.ap_add_dev_added, null);
        }

        @Override
        public void addedByOther(String uuid, String user) {
            onBindEnd(5, R.string.config_failed, null);
        }

        @Override
        public void onDevConnectMgrErr(String uuid) {
            AppLog.log("config search: device {} cannot reach the manager server", uuid);
        }

        @Override
        public void addErr(String uuid, XmErrInfo info) {
            // An addErr without info still ends the bind with 1; handleError is called only when
            // info is present.
            if (info != null && info.errCode == ERR_IGNORED) {
                return;
            }
            if (info != null) {
                handleError(info.errId, info.errCode);
            }
            onBindEnd(1, 0, null);
        }

        @Override
        public void addedSuccess(XmDevice device) {
            // When an info manager exists for the new device's camera id, its cached states are
            // reset before moving on.
            IXmInfoManager infoManager = xmSystem.xmGetInfoManager(device.getmCameraId());
            if (infoManager != null) {
                infoManager.xmResetCacheStates();
            }
            onBindEnd(2, 0, device);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_device_config_search);
        setBarTitle(R.string.configure_camera);
        findAndBindClick(R.id.btn_config_cancel);
        String ssid = getIntent().getStringExtra("ssid");
        String psw = getIntent().getStringExtra("psw");
        ((TextView) findViewById(R.id.tv_config_ssid)).setText(ssid);
        countdownText = (TextView) findViewById(R.id.tv_config_countdown);
        countdownText.setText(remainSeconds + getString(R.string.s));

        binderManager = xmSystem.xmGetBinderManager();
        // The listener is set and working made true before beginWork, so an early outcome is
        // neither missed nor ignored.
        binderManager.setOnBindListener(bindListener);
        working = true;
        binderManager.beginWork(getApplicationContext(), ssid, psw);
        handler.postDelayed(tick, 1000);
    }

    private void onBindEnd(final int result, final int toastId, final XmDevice device) {
        // Posted so outcomes are handled on the handler alongside the tick; the working check
        // there lets only the first outcome, or the timeout, finish the screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!working) {
                    return;
                }
                stopWork();
                if (toastId != 0) {
                    ToastUtils.showShort(AddDeviceConfigSearchActivity.this, toastId);
                }
                // Only result 2 carries a device and opens the password step; result 1 opens the
                // failure page; results 3 and 5 only show a toast.
                if (device != null) {
                    Intent intent = new Intent(AddDeviceConfigSearchActivity.this, AddDeviceSetPswActivity.class);
                    intent.putExtra("xmdevice", device);
                    startActivity(intent);
                } else if (result == 1) {
                    openFailurePage();
                }
                finishWithResult(result);
            }
        });
    }

    private void openFailurePage() {
        startActivity(new Intent(this, AddDeviceConfigFailuredActivity.class));
    }

    private void stopWork() {
        working = false;
        // Removing the tick and detaching the listener stop both sources of later outcomes.
        handler.removeCallbacks(tick);
        if (binderManager != null) {
            binderManager.setOnBindListener(null);
            binderManager.exitAllWork();
        }
    }

    private void finishWithResult(int result) {
        // setResult comes before finish so the caller receives the code.
        setResult(result);
        finish();
        applyExitAnim();
    }

    @Override
    protected void onViewClick(int id) {
        if (id == R.id.btn_bar_back || id == R.id.btn_config_cancel) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the cancel button both end here and return 7.
        stopWork();
        finishWithResult(7);
    }

    @Override
    protected void onDestroy() {
        // Stops only work that is still running; any outcome has already stopped it.
        if (working) {
            stopWork();
        }
        super.onDestroy();
    }
}

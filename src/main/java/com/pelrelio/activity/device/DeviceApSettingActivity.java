/*
 * Collects a new access point password twice, checks its format and that both entries match, then
 * asks the camera's info manager to set it. The success callback closes the screen and the error
 * callback reports the failure. The screen refuses to open without a logged-in account, and the
 * camera id read in onCreate is the one the save uses later.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.widget.EditText;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;

/**
 * Sets the password of the camera's own access point ("device_camera_id").
 */
public class DeviceApSettingActivity extends BaseActivity {
    /**
     * Camera id from the intent. It is 0 when the extra is absent and is passed unchanged to
     * xmGetInfoManager.
     */
    private int cameraId;
    private EditText pswEdit;
    private EditText repswEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes before inflating the layout, so the view fields stay null, but no click can then
        // reach savePassword.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_device_ap_setting);
        setBarTitle(R.string.ap_password);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        pswEdit = (EditText) findViewById(R.id.et_ap_psw);
        repswEdit = (EditText) findViewById(R.id.et_ap_repsw);
        findAndBindClick(R.id.btn_save_ap_psw);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_save_ap_psw:
                savePassword();
                break;
        }
    }

    private void savePassword() {
        String psw = pswEdit.getText().toString();
        // Only the first entry is format-checked; the second only has to equal it, so this one
        // check covers both.
        if (!StringUtil.isPasswordValid(psw)) {
            ToastUtils.showShort(this, R.string.psw_format_error);
            return;
        }
        if (!psw.equals(repswEdit.getText().toString())) {
            ToastUtils.showShort(this, R.string.the_password_does_not_match);
            return;
        }
        // The non-cancellable loading blocks a second tap while the request is pending; both
        // callbacks hide it.
        showLoadingWithoutCancel();
        xmSystem.xmGetInfoManager(cameraId).xmSetApPsw(psw, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                hideLoading();
                // The toast and the navigation are posted to the activity's handler rather than
                // run directly inside the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShort(DeviceApSettingActivity.this, R.string.set_success);
                        onBackPressed();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // handleError returns false when it did not deal with the error itself, and only
                // then is the generic failure toast shown.
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(DeviceApSettingActivity.this, R.string.operate_err);
                }
            }
        });
    }
}

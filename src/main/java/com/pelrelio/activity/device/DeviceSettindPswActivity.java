/*
 * Offers default or custom encryption, shows level 1 at once, then corrects the choice from the
 * camera's current encryption info when it arrives. The chosen level lives in the single
 * XmEncryption object: showLevel updates it together with the password fields and check marks, and
 * savePassword sends it. On save the new password is either the typed custom one or the account
 * name, and the previously stored custom password is sent as the old one. On success the stored
 * custom password is replaced before the result is returned.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.play.SecurityPswStore;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;

/**
 * Changes the stream encryption of the camera in the "xmdevice" extra: default (level 1, the account name) or a
 * custom password (level 2). Returns result 2 with the saved level in "SETRESULT".
 */
public class DeviceSettindPswActivity extends BaseActivity {
    private ImageView defaultEncryptionCheck;
    private ImageView customEncryptionCheck;
    private LinearLayout pswLayout;
    private PasswordText pswText;
    private PasswordText repswText;
    private ImageView seePswImage;
    /**
     * Whether both password fields show plain text. It is toggled by the eye icon and starts
     * false, matching the setPswVisible(false) calls in onCreate.
     */
    private boolean pswVisible;

    /**
     * Shared model carrying the chosen level. onCreate sets its type to 0, and only showLevel
     * changes its level.
     */
    private XmEncryption encryption;
    private IXmInfoManager infoManager;
    private int cameraId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_set_psw);
        XmDevice device = (XmDevice) getIntent().getSerializableExtra("xmdevice");
        // The device extra supplies the camera id and the account supplies the default password,
        // so the screen closes if either is missing.
        if (xmSystem.xmGetCurAccount() == null || device == null) {
            finish();
            return;
        }
        setBarTitle(R.string.select_encryption);
        findAndBindClick(R.id.btn_finish);
        findAndBindClick(R.id.rev_default_encryption);
        findAndBindClick(R.id.rev_custome_encryption);
        defaultEncryptionCheck = (ImageView) findViewById(R.id.iv_default_encryption_check);
        customEncryptionCheck = (ImageView) findViewById(R.id.iv_custome_encryption_check);
        pswLayout = (LinearLayout) findViewById(R.id.rv_setPsw);
        pswText = (PasswordText) findViewById(R.id.ev_psw);
        repswText = (PasswordText) findViewById(R.id.ev_repsw);
        seePswImage = (ImageView) findAndBindClick(R.id.cb_see_psw_img);
        pswText.setPswVisible(false);
        repswText.setPswVisible(false);

        encryption = new XmEncryption();
        encryption.setType(0);
        // Level 1 is shown straight away so the screen is usable before the camera answers.
        showLevel(1);
        cameraId = device.getmCameraId();
        infoManager = xmSystem.xmGetInfoManager(cameraId);
        infoManager.xmGetEncryptionInfo(new OnXmListener<XmEncryption>() {
            @Override
            public void onSuc(final XmEncryption data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any level other than 2 from the camera is shown as default; for example,
                        // a reported 0 or 3 becomes 1.
                        showLevel(data.getLevel() == 2 ? 2 : 1);
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                // On failure the screen stays at level 1. handleError's result is ignored here, so
                // no fallback toast appears.
                handleError(errInfo.errId, errInfo.errCode);
            }
        });
    }

    /**
     * Keeps the model and the views in step. Level 2 shows the password layout and the custom
     * check; anything else hides the layout (GONE) and shows the default check. The unused check
     * is INVISIBLE, so its row keeps its space.
     */
    private void showLevel(int level) {
        encryption.setLevel(level);
        pswLayout.setVisibility(level == 2 ? View.VISIBLE : View.GONE);
        defaultEncryptionCheck.setVisibility(level == 2 ? View.INVISIBLE : View.VISIBLE);
        customEncryptionCheck.setVisibility(level == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.rev_default_encryption:
                showLevel(1);
                break;
            case R.id.rev_custome_encryption:
                showLevel(2);
                break;
            case R.id.cb_see_psw_img:
                pswVisible = !pswVisible;
                seePswImage.setImageResource(pswVisible ? R.drawable.showpsw : R.drawable.unshowpsw);
                pswText.setPswVisible(pswVisible);
                repswText.setPswVisible(pswVisible);
                break;
            case R.id.btn_finish:
                savePassword();
                break;
        }
    }

    private void savePassword() {
        String newPsw;
        if (encryption.getLevel() == 2) {
            newPsw = pswText.getText().toString();
            // Both entries must pass the format rule here, on top of the equality check below.
            if (!StringUtil.isPasswordValid(newPsw) || !StringUtil.isPasswordValid(repswText.getText().toString())) {
                ToastUtils.showLong(this, R.string.psw_format_error);
                return;
            }
            if (!newPsw.equals(repswText.getText().toString())) {
                ToastUtils.showLong(this, R.string.the_password_does_not_match);
                return;
            }
        } else {
            // Default encryption uses the logged-in username as the password. It is read again at
            // save time, and onCreate already required an account.
            newPsw = xmSystem.xmGetCurAccount().getmUsername();
        }
        showLoadingWithoutCancel();
        // The old password is whatever was last stored for this camera; when nothing is stored
        // (null), an empty string is sent.
        String oldPsw = SecurityPswStore.getCustomPsw(cameraId);
        // Fixed before the call, so the store later gets the typed password for level 2, or an
        // empty string for default, which replaces any earlier custom password.
        final String customPsw = encryption.getLevel() == 2 ? newPsw : "";
        infoManager.xmSetEncryptionInfo(encryption, oldPsw == null ? "" : oldPsw, newPsw, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                hideLoading();
                // The store is updated only after the camera accepted the change, so a failed
                // attempt keeps the previous value as the next old password.
                SecurityPswStore.saveCustomPsw(cameraId, customPsw);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        // The caller gets result code 2, with the saved level (1 or 2) under
                        // SETRESULT.
                        data.putExtra("SETRESULT", encryption.getLevel());
                        setResult(2, data);
                        onBackPressed();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(DeviceSettindPswActivity.this, R.string.operate_err);
                }
            }
        });
    }
}

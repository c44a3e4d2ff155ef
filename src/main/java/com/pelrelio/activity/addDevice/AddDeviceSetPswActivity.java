/*
 * Lets the user choose the encryption for a newly added camera and send it to that camera. It then
 * offers to name the camera before leaving. onCreate builds an XmEncryption at level 1 and type 0,
 * reads the XmDevice from the "xmdevice" extra and gets that camera's info manager. The two option
 * rows switch the level between 1 and 2, and the finish button submits it through cancelLoading.
 * Whether the submit succeeds or fails, the naming dialog is posted through the handler.
 * Confirming with text renames the device, and every path ends in finishSetup.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;

public class AddDeviceSetPswActivity extends BaseActivity {

    private ImageView defaultEncryptionCheck;
    private ImageView customEncryptionCheck;
    private LinearLayout pswLayout;
    private PasswordText pswText;
    private PasswordText repswText;
    private ImageView seePswImage;

    /**
     * Shared state: the option clicks set its level and cancelLoading submits it; created in
     * onCreate.
     */
    private XmEncryption encryption;
    private XmDevice device;

    private IXmInfoManager infoManager;
    /**
     * Starts false, matching the hidden state both password fields get in registerAlarmReceiver;
     * only the eye icon flips it.
     */
    private boolean pswVisible;

    /**
     * Built lazily on the first showNameDialog and reused afterwards, so its input settings and
     * listeners are set only once.
     */
    private InfoDialog nameDialog;

    /**
     * Binds the finish button and both encryption rows to onViewClick and hides the bar's back
     * button. It starts with the default row checked and the password area hidden, which matches
     * the level 1 set in onCreate.
     */
    private void registerAlarmReceiver() {
        setBarTitle(R.string.select_encryption);
        findAndBindClick(R.id.btn_finish);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_bar_back);
        btnBack.setVisibility(View.GONE);
        findAndBindClick(R.id.rev_default_encryption);
        findAndBindClick(R.id.rev_custome_encryption);
        defaultEncryptionCheck =
            (ImageView) findViewById(R.id.iv_default_encryption_check);
        customEncryptionCheck =
            (ImageView) findViewById(R.id.iv_custome_encryption_check);
        pswLayout = (LinearLayout) findViewById(R.id.rv_setPsw);
        pswText = (PasswordText) findViewById(R.id.ev_psw);
        repswText = (PasswordText) findViewById(R.id.ev_repsw);
        seePswImage = (ImageView) findViewById(R.id.cb_see_psw_img);
        pswText.setPswVisible(false);
        repswText.setPswVisible(false);
        pswLayout.setVisibility(View.GONE);
        defaultEncryptionCheck.setVisibility(View.VISIBLE);
        customEncryptionCheck.setVisibility(View.GONE);
        seePswImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are toggled together, so the password and its confirmation are
                // always shown or hidden alike, and the eye icon is swapped to match.
                if (pswVisible) {
                    seePswImage.setImageResource(R.drawable.unshowpsw);
                    pswVisible = false;
                    pswText.setPswVisible(false);
                    repswText.setPswVisible(false);
                } else if (!pswVisible) {
                    seePswImage.setImageResource(R.drawable.showpsw);
                    pswVisible = true;
                    pswText.setPswVisible(true);
                    repswText.setPswVisible(true);
                }
            }
        });
    }

    // Level 2 uses the entered password, level 1 uses the account's user name
    private void cancelLoading() {
        // Both are null when onCreate finished early for a missing account, and then nothing is
        // submitted.
        if (encryption == null || infoManager == null) {
            return;
        }
        // Stays empty when the level is neither 1 nor 2.
        String curPwd = "";
        if (encryption.getLevel() == 2) {
            // Format is checked before equality, so a valid first entry with an invalid second one
            // shows psw_format_error rather than the mismatch message.
            if (!StringUtil.isPasswordValid(pswText.getText().toString())
                || !StringUtil.isPasswordValid(repswText.getText().toString())) {
                ToastUtils.showLong(this, R.string.psw_format_error);
                return;
            }else if (!pswText.getText().toString()
                    .equals(repswText.getText().toString())) {
                ToastUtils.showLong(this, R.string.the_password_does_not_match);
                return;
            }
            // Only the first field is read, since the check above has shown that both entries are
            // equal.
            curPwd = pswText.getEditableText().toString();
        }else if (encryption.getLevel() == 1) {
        	curPwd = xmSystem.xmGetCurAccount().getmUsername();
        }
        
        // Non-cancelable; it stays up until one of the listener callbacks calls hideLoading.
        showLoadingWithoutCancel();
        infoManager.xmSetEncryptionInfo(encryption, "", curPwd,
            new OnXmSimpleListener() {
                // After the error is reported, setup still moves on to naming, so a failed
                // encryption change does not stop the flow.
                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId, errInfo.errCode);
                    hideLoading();
                    // The dialog is shown through the handler rather than directly inside the
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNameDialog();
                        }
                    });
                }

                @Override
                public void onSuc() {
                    hideLoading();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNameDialog();
                        }
                    });
                }
            });
    }

    /**
     * Cancel skips naming and finishes setup. OK renames only when the input is non-empty and
     * otherwise also finishes setup.
     */
    private void showNameDialog() {
        if (nameDialog == null) {
            nameDialog = new InfoDialog(this);
            nameDialog.setTitleText(R.string.name_your_camera);
            nameDialog.setCanceledOnTouchOutside(false);
            // The hint warns against special characters, and the last argument is a regex
            // character class listing those characters.
            nameDialog.setInput(true, getResources().getString(
                R.string.Do_not_support_the_special_characters), 24,
                null, "[~`!@#$%\\^&*\\(\\)_+=-\\?<>,.;:'\"\n\t\\|\\\\/\\[\\]\\{\\}]");
            nameDialog.setContentText(R.string.present_camera_will_be_unbind);
            nameDialog.setCancelButton(R.string.cancel,
                new InfoDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        finishSetup();
                    }
                });
            nameDialog.setOkButton(null,
                new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (StringUtil.isNotEmpty(nameDialog
                            .getInputText())) {
                            renameDevice();
                        } else {
                            finishSetup();
                        }
                    }
                });
        }
        // Any exception thrown by show is printed and swallowed, and the activity then stays open
        // with no dialog.
        try {
        	nameDialog.show();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Looks up a fresh info manager for the device instead of using the field, and sends the
     * dialog's input as the new name. Success and failure both end in finishSetup.
     */
    private void renameDevice() {
        showLoadingWithoutCancel();
        IXmInfoManager infoManager =
            xmSystem.xmGetInfoManager(device.getmCameraId());
        infoManager.xmModifyDeviceName(nameDialog
            .getInputText(), new OnXmSimpleListener() {
            @Override
            public void onErr(final XmErrInfo errInfo) {
                hideLoading();
                // The generic rename-failure toast appears only when handleError returns false.
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(getUiContext(),
                        R.string.rename_dev_fail);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishSetup();
                    }
                });
            }

            @Override
            public void onSuc() {
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishSetup();
                    }
                });
            }
        });
    }

    /**
     * With a null device nothing happens and the screen stays open. Type 2 devices also open
     * GotoUnionActivity with the camera id and the isFromAddFinish flag; any other type just
     * closes.
     */
    private void finishSetup() {
    	if(device != null){
    		if (device.getmDevType() == 2) {
    			Intent intent = new Intent(this, GotoUnionActivity.class);
    			intent.putExtra("isFromAddFinish", true);
    			intent.putExtra("device_camera_id", device.getmCameraId());
    			startActivity(intent);
    			
    		}
    		applyEnterAnim();
    		finish();
    	}
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
        case R.id.rev_default_encryption:
            pswLayout.setVisibility(View.GONE);
            defaultEncryptionCheck.setVisibility(View.VISIBLE);
            customEncryptionCheck.setVisibility(View.INVISIBLE);
            // Only the level changes; the type set in onCreate stays 0.
            encryption.setLevel(1);
            break;
        case R.id.rev_custome_encryption:
            pswLayout.setVisibility(View.VISIBLE);
            defaultEncryptionCheck.setVisibility(View.INVISIBLE);
            customEncryptionCheck.setVisibility(View.VISIBLE);
            encryption.setLevel(2);
            break;
        case R.id.btn_finish:
        	// Submits whichever level was last chosen, which is 1 if neither row was tapped.
        	cancelLoading();
            break;
        default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_set_psw);
        // Without a current account the screen closes before encryption and infoManager are
        // created, which is why cancelLoading checks them for null.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        encryption = new XmEncryption();
        encryption.setLevel(1);
        encryption.setType(0);
        registerAlarmReceiver();
        // The launching intent's "xmdevice" extra fixes which camera's info manager is used here
        // and again in renameDevice.
        device = (XmDevice) getIntent().getSerializableExtra("xmdevice");
        infoManager = xmSystem.xmGetInfoManager(device.getmCameraId());
    }

}

/*
 * Reads the account, the verify code and the mode from the intent, checks that the new password is
 * valid and entered twice, then passes one shared listener to either the reset call or the
 * register call. On success it returns the account and the password to the caller; every exit
 * through back sets result 102 first.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;

/**
 * Second step of registration ("tag" 2) or password reset ("tag" 1): the new password for "account" with the
 * checked "verifycode". Success returns 101 with the account (INTENT_KEY_STRING) and the password
 * (INTENT_KEY_REGISTER_SUC_PASSWORD); leaving without it returns 102, which closes the first step too.
 */
public class VerificationCodeActivity extends BaseActivity {
    private String account;
    private String verifyCode;
    /**
     * 1 selects reset and any other value selects registration; a missing extra defaults to 2.
     */
    private int tag;
    private EditText pswEdit;
    private EditText pswAgainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);
        Intent intent = getIntent();
        account = intent.getStringExtra("account");
        verifyCode = intent.getStringExtra("verifycode");
        tag = intent.getIntExtra("tag", 2);
        setBarTitle(tag == 1 ? R.string.retrieve_password : R.string.register);
        ((TextView) findViewById(R.id.tv_account)).setText(account);
        pswEdit = (EditText) findViewById(R.id.et_password);
        pswAgainEdit = (EditText) findViewById(R.id.et_password_again);
        findAndBindClick(R.id.btn_submit);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    private void submit() {
        final String psw = pswEdit.getText().toString();
        if (!StringUtil.isPasswordValid(psw)) {
            ToastUtils.showShort(this, R.string.psw_format_error);
            return;
        }
        if (!psw.equals(pswAgainEdit.getText().toString())) {
            ToastUtils.showShort(this, R.string.the_password_does_not_match);
            return;
        }
        // One listener serves both requests, since each reports plain success or an error and both
        // lead to the same result.
        OnXmSimpleListener listener = new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra("INTENT_KEY_STRING", account);
                        // The typed password itself goes back in the result, alongside the
                        // account.
                        data.putExtra("INTENT_KEY_REGISTER_SUC_PASSWORD", psw);
                        setResult(101, data);
                        // finish is used rather than onBackPressed, because onBackPressed would
                        // overwrite result 101 with 102.
                        finish();
                        applyExitAnim();
                    }
                });
            }

            @Override
            public void onErr(final XmErrInfo errInfo) {
                hideLoading();
                // The error handling is posted to the handler as well, so handleError and the
                // toast run through it just like the success path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!handleError(errInfo.errId, errInfo.errCode)) {
                            ToastUtils.showShort(VerificationCodeActivity.this, R.string.operate_err);
                        }
                    }
                });
            }
        };
        showLoadingWithoutCancel();
        IXmAccountManager accountManager = xmSystem.xmGetAccountManager();
        // Tag 1 resets the password with the verify code; any other value registers the account.
        if (tag == 1) {
            accountManager.xmResetPswByVerifycode(account, verifyCode, psw, listener);
        } else {
            accountManager.xmRegisterAccount(account, verifyCode, psw, listener);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before the super call so the result is in place when the activity finishes. Any exit
        // by back reports 102, even after an earlier failed submit.
        setResult(102);
        super.onBackPressed();
    }
}

/*
 * Validates three fields, sends the current username with the old and new passwords to the account
 * manager, and on success writes the new password into the locally saved account row. Both opening
 * the screen and submitting require a logged-in account. Each callback hides the non-cancellable
 * loading before it reports.
 */
package com.pelrelio.activity.login;

import android.os.Bundle;
import android.widget.EditText;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.model.DbXmAccount;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;

/**
 * Changes the logged-in account's password with the old one. The saved account row gets the new password.
 */
public class ResetPswHaveLoginActivity extends BaseActivity {
    private EditText oldPswEdit;
    private EditText newPswEdit;
    private EditText newPswAgainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing before setContentView leaves the view fields unset, but no click can then
        // arrive.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_reset_psw_have_login);
        setBarTitle(R.string.modify_psw);
        oldPswEdit = (EditText) findViewById(R.id.et_old_psw);
        newPswEdit = (EditText) findViewById(R.id.et_new_psw);
        newPswAgainEdit = (EditText) findViewById(R.id.et_new_psw_again);
        findAndBindClick(R.id.btn_reset_psw);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_reset_psw:
                resetPassword();
                break;
        }
    }

    private void resetPassword() {
        String oldPsw = oldPswEdit.getText().toString();
        final String newPsw = newPswEdit.getText().toString();
        // Both the old and the new password must pass the format rule; an old one that fails it is
        // rejected locally without a request.
        if (!StringUtil.isPasswordValid(oldPsw) || !StringUtil.isPasswordValid(newPsw)) {
            ToastUtils.showShort(this, R.string.psw_format_error);
            return;
        }
        if (!newPsw.equals(newPswAgainEdit.getText().toString())) {
            ToastUtils.showShort(this, R.string.the_password_does_not_match);
            return;
        }
        // The account is read again at submit time, and if there is none the screen just closes.
        // The username is captured for the callback.
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
            finish();
            return;
        }
        final String username = account.getmUsername();
        showLoadingWithoutCancel();
        xmSystem.xmGetAccountManager().xmResetPswByOldPsw(username, oldPsw, newPsw, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                // Only an existing saved row is updated; an account with no local row gets none
                // created here.
                IAccountDao accountDao = DaoProvider.getAccountDao(ResetPswHaveLoginActivity.this);
                DbXmAccount saved = accountDao.queryByName(username);
                if (saved != null) {
                    saved.setPassword(newPsw);
                    accountDao.updateAccount(saved);
                }
                // The database update runs in the callback before the loading is hidden, so the
                // dialog stays up while it runs.
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShort(ResetPswHaveLoginActivity.this, R.string.set_success);
                        onBackPressed();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // Error code 104 gets its own incorrect-password message and skips handleError.
                // Other codes go to handleError, and the generic toast appears only when it
                // declines.
                if (errInfo.errCode == 104) {
                    ToastUtils.showShort(ResetPswHaveLoginActivity.this, R.string.incorrect_password);
                } else if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(ResetPswHaveLoginActivity.this, R.string.operate_err);
                }
            }
        });
    }
}

/*
 * Runs one screen for both registering and resetting a password, chosen by the "tag" extra: the
 * user picks a country, enters a phone number or email, requests a verification code and then
 * submits it. A bundled country table, held in two lists joined by key, converts between the
 * country label shown and its code and dial code; the code decides whether phone numbers are
 * accepted. Each request first asks the account manager whether the account exists, and register
 * and reset mode need opposite answers. Successful sends record the account and country so that
 * countdown ticks, text edits and country changes can tell whether the "get code" button belongs
 * to the last send.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.AppFeatures;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.model.CountryItem;
import com.pelrelio.myutil.country.CountryCodeEntry;
import com.pelrelio.myutil.country.LocationHelper;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnCheckVerifyCodeListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVerifyCodeTimeLimitListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.List;

public class RegResetPswActivity extends BaseActivity implements ErrorCallback, OnXmVerifyCodeTimeLimitListener {

    private Button getCodeButton;
    private Button checkCodeButton;
    private EditText accountEdit;
    private EditText verifyCodeEdit;
    /**
     * Parsed rows of countryMap.xml; code, dial code and enabled flag are all read from here.
     */
    private List<CountryCodeEntry> countryList;
    /**
     * Key and display name for each country, built from countryList in registerAlarmReceiver, so a
     * lookup goes from a name to a key to a row of countryList.
     */
    private List<CountryItem> countryItems;
    private TextView countryNameView;
    private IXmAccountManager accountManager;
    private SharedPreferences preferences;
    /**
     * True when phone numbers are accepted as well as email, set by applyCountryCode and passed to
     * isValidAccount.
     */
    private boolean isPhoneMode;
    private int pageType = 2;//1:重置密码，2：注册
    /**
     * Account as typed (lower-cased and trimmed, with no dial code) for which a code was last sent
     * successfully; emptied when the countdown reaches zero.
     */
    private String sentAccount = "";
    /**
     * Country label on screen at the moment of the last successful send, compared against the
     * country the user picks later.
     */
    private String sentCountryName = "";
    private String selectedCountryName = "";
    private CheckBox agreeCheckBox;
    private LinearLayout agreementLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psw);
        // A missing extra falls back to 2, so the screen opens in register mode by default.
        pageType = getIntent().getIntExtra("tag", 2);

        // The country lists must be loaded before any lookup, and initViews must run before
        // applyCountryCode because that writes into countryNameView and accountEdit.
        registerAlarmReceiver();
        initViews();
        preferences = getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // A stored country code is used directly; only when it is empty does cancelLoading ask
        // LocationHelper for one.
        String countryPolitical = preferences.getString("keyCountryPolitical", "");
        if (TextUtils.isEmpty(countryPolitical)) {
            cancelLoading();
        } else {
            applyCountryCode(countryPolitical);
        }

        accountManager = xmSystem.xmGetAccountManager();
        // This activity receives countdown ticks through onTimeChange until onDestroy removes it.
        accountManager.setOnVerifyCodeTimeLimitListener(this);
        registerErrorCallback(this);
    }

    /**
     * Fills countryList from the bundled XML and copies each row's key and name into countryItems.
     * If parsing throws, the stack trace is printed and the loop still runs on countryList.
     */
    private void registerAlarmReceiver() {
        countryList = null;
        countryItems = new ArrayList<>();
        try {
            countryList = XmlParser.parseList(this, "countryMap.xml",
                    CountryCodeEntry.class, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (CountryCodeEntry entry : countryList) {
            CountryItem item = new CountryItem(entry.getKey(),
                    entry.getName());
            countryItems.add(item);
        }
    }

    /**
     * Handles one countdown tick, but only if the tick is for the account currently on screen. A
     * phone number is given the same "dialCode number" form that sendVerifyCode sends, so with
     * dial code D and input N it compares "D N" against the account in the tick.
     */
    private void updateCountdown(String account, int second) {
        String editedAccount = accountEdit.getText().toString().toLowerCase().trim();
        if (StringUtil.isPhoneNumber(editedAccount)) {
            String countryName = countryNameView.getText().toString();
            // A phone number under a country whose row is not marked enabled leaves the button
            // alone.
            if (!isCountryEnabled(countryCodeOf(countryName))) {
                return;
            }

            if (!getDialCode().equals("")) {
                editedAccount = getDialCode() + " " + editedAccount;
            }
        }

        if (!editedAccount.equals(account)) {
            return;
        }

        // Ticks can come off the main thread, so the button is changed through handler.
        final int countdown = second;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Zero ends the countdown, makes the button clickable again and clears sentAccount
                // so a new send is tracked. Any positive value shows the remaining seconds and
                // keeps the button locked; negative values change nothing.
                if (countdown == 0) {
                    getCodeButton.setText(getString(R.string.obtain));
                    getCodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                    getCodeButton.setBackground(getResources().getDrawable(R.drawable.get_vcode_button));
                    getCodeButton.setClickable(true);
                    sentAccount = "";
                } else if (countdown > 0) {
                    getCodeButton.setClickable(false);
                    getCodeButton.setText(countdown + getString(R.string.s));
                    getCodeButton.setBackgroundColor(getResources().getColor(R.color.color_secondary_grey));
                    getCodeButton.setTextColor(getResources().getColor(R.color.color_white));
                }
            }
        });
    }

    /**
     * 校验验证码
     * @param account
     * @param code
     * @param isReset  是否是重置密码
     */
    private void checkVerifyCode(final String account, final String code, final boolean isReset) {
        // Checks the code only when the account state fits the mode: reset needs an existing
        // account and register needs a new one. On success the next screen is opened with
        // openVerificationCode.
        showLoadingWithoutCancel();
        final OnCheckVerifyCodeListener listener = new OnCheckVerifyCodeListener() {
            @Override
            public void onSuc() {
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the handler because openVerificationCode reads the edit texts
                        // and starts an activity.
                        openVerificationCode();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // handleError returns false for codes other than 102 and 800, and those get a
                // generic failure toast instead.
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(RegResetPswActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onCodeNotExist() {
                ToastUtils.showShort(getUiContext(), R.string.incorrect_code);
                hideLoading();
            }

            @Override
            public void onCodeNotCorrect() {
                ToastUtils.showShort(getUiContext(), R.string.incorrect_code);
                hideLoading();
            }
        };

        // The account already passed an existence check when its code was sent, so a second server
        // check is skipped. The match is against the account without a dial code.
        if (account.equals(sentAccount)) {
            //输入的是上一次发送的账号
            accountManager.xmCheckVerifyCode(account,code,listener);
            return;
        }

        accountManager.xmCheckAccountExist(account, new OnXmListener<Boolean>() {

            @Override
            public void onSuc(Boolean exist) {
                if (exist) {
                    if (isReset) {
                        //重置密码时发现账号存在，可以直接校验验证码
                        accountManager.xmCheckVerifyCode(account,code,listener);
                    } else {
                        //注册不能用已注册过的账号
                        ToastUtils.showShort(getUiContext(), R.string.this_account_has_been_registered);
                    }
                } else {
                    if (isReset) {
                        //重置密码的账号必须已注册
                        ToastUtils.showShort(getUiContext(), R.string.the_account_is_not_exist);
                    } else {
                        //注册时发现账号不存在，可以直接校验验证码
                        accountManager.xmCheckVerifyCode(account,code,listener);
                    }
                }
                // Reached after every branch, including the cases that only show a toast, so the
                // loading indicator is always cleared here.
                hideLoading();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, errInfo.errCode);
                hideLoading();
            }
        });

    }

    /**
     * 获取验证码
     * @param account 邮箱或者手机号
     * @param sendToPhone 为 true 时表示重置密码
     * @param isAccountExist 账号是否已经存在
     */
    private void sendVerifyCode(String account, final boolean sendToPhone, boolean isAccountExist) {
        // account is reassigned below to add the dial code, so the listener keeps the value as
        // typed. That value is what goes into sentAccount and what the toast checks for an email.
        final String realAccount = account;
        final OnXmSimpleListener listener = new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                if (StringUtil.isEmail(realAccount)) {
                    ToastUtils.showShort(getUiContext(), R.string.we_have_send_email);
                } else {
                    ToastUtils.showShort(getUiContext(), R.string.we_have_send_sms);
                }
                // Records the country and account of this send so that afterTextChanged and
                // onActivityResult can tell when the input no longer matches it.
                sentCountryName = countryNameView.getText().toString();
                sentAccount = realAccount;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only locks the button; the text and colours are set by later countdown
                        // ticks through updateCountdown.
                        getCodeButton.setClickable(false);
                    }
                });
                hideLoading();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, errInfo.errCode);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(getUiContext(),R.string.obtain_failure);
                        // Puts the button back to its clickable "obtain" state so the user can try
                        // again.
                        getCodeButton.setText(getString(R.string.obtain));
                        getCodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                        getCodeButton.setBackground(getResources().getDrawable(R.drawable.get_vcode_button));
                        getCodeButton.setClickable(true);
                    }
                });
                hideLoading();
            }
        };

        // Only phone numbers get the prefix, and only when the selected country has a dial code;
        // emails are sent unchanged. With dial code D and number N the request carries "D N".
        if (StringUtil.isPhoneNumber(account) && !getDialCode().equals("")) {
            account = getDialCode() + " " + account;
        }

        // sendToPhone carries the reset flag from onClick: true requires an existing account and
        // false requires a new one. Each branch that does not send shows a toast and clears
        // loading itself.
        if (isAccountExist) {
            //账号已存在
            if (sendToPhone) {
                accountManager.xmGetVerifycode(account,listener);
            } else {
                //注册时账号已注册
                ToastUtils.showShort(getUiContext(), R.string.this_account_has_been_registered);
                hideLoading();
            }
        } else {
            //账号未注册
            if (sendToPhone) {
                ToastUtils.showShort(getUiContext(), R.string.the_account_is_not_exist);
                hideLoading();
            } else {
                accountManager.xmGetVerifycode(account, listener);
            }
        }
    }

    /**
     * Despite its name, shows a loading indicator and asks LocationHelper for the device's country
     * code, then applies it on the main thread. If location fails, "CN" is applied so the screen
     * always gets a country.
     */
    private void cancelLoading() {
        showLoadingWithoutCancel();
        LocationHelper.requestCountryCode(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocated(final String countryCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyCountryCode(countryCode);
                    }
                });
                hideLoading();
            }

            @Override
            public void onFailed(int i) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyCountryCode("CN");// 防失败
                    }
                });
                hideLoading();
            }
        });
    }

    private void applyCountryCode(String countryCode) {
        // The country decides the input mode: phone mode accepts plain text for a number or email,
        // otherwise the field is set for email addresses.
        isPhoneMode = isPhoneInput(countryCode);
        if (isPhoneMode) {
            accountEdit.setHint(R.string.enter_cell_phone_email);
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            accountEdit.setHint(R.string.enter_email);
            accountEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        // Codes with no matching row show the fallback name from countryNameOf.
        String countryName = countryNameOf(countryCode);
        countryNameView.setText(countryName);
    }

    /**
     * Reads the country from the label on screen, not from a stored code, so it always matches
     * what the user sees. It returns "" when no row has that code, and callers then leave out the
     * prefix.
     */
    private String getDialCode() {
        String countryName = countryNameView.getText().toString();
        String selectedCountryCode = countryCodeOf(countryName);
        for (CountryCodeEntry entry : countryList) {
            if (selectedCountryCode.equals(entry.getCode())) {
                 return  entry.getDialCode();
            }
        }
        return "";
    }

    private void initViews() {
        accountEdit = (EditText) findViewById(R.id.et_account);
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that makes the text differ from the last sent account frees the button,
                // even mid-countdown. The raw text is compared, not the lower-cased, trimmed form
                // used elsewhere.
                if (!s.toString().equals(sentAccount)) {
                    getCodeButton.setText(getString(R.string.obtain));
                    getCodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                    getCodeButton.setBackground(getResources().getDrawable(R.drawable.get_vcode_button));
                    getCodeButton.setClickable(true);
                }
            }
        });

        countryNameView = (TextView) findViewById(R.id.tv_countryname);
        countryNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegResetPswActivity.this, ChoiseCountryCode.class);
                // The country picker replies with request code 100; onActivityResult reads its
                // "countryname" extra.
                startActivityForResult(intent, 100);
                applyEnterAnim();
            }
        });

        verifyCodeEdit = (EditText) findViewById(R.id.et_verifycode);
        getCodeButton = (Button) findViewById(R.id.btn_get_verifycode);
        getCodeButton.setOnClickListener(this);
        checkCodeButton = (Button) findViewById(R.id.btn_check_verifycode);
        agreementLayout = (LinearLayout) findViewById(R.id.lin_aggrement);
        // The agreement row is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (AppFeatures.isSupported()){
            agreementLayout.setVisibility(View.VISIBLE);
        }else {
            agreementLayout.setVisibility(View.INVISIBLE);
        }
        checkCodeButton.setOnClickListener(this);
        // In register mode the check button starts disabled and only the agreement checkbox
        // enables it.
        checkCodeButton.setClickable(false);
        checkCodeButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Clickability and colour follow the checkbox state.
                checkCodeButton.setClickable(b);
                if (b){
                    checkCodeButton.setBackgroundColor(getResources().getColor(R.color.color_secondary));
                }else{
                    checkCodeButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));

                }
            }
        });
        // Reset mode hides the agreement controls and turns the check button on at once, because
        // the checkbox that would enable it is gone.
        if (pageType == 2) {
            setBarTitle(R.string.register);
        } else if (pageType == 1) {
            TextView agreementView = (TextView)findViewById(R.id.agreement);
            TextView privacyView = (TextView)findViewById(R.id.privacy);
            TextView andView = (TextView)findViewById(R.id.and);
            agreeCheckBox.setVisibility(View.GONE);
            agreementView.setVisibility(View.GONE);
            privacyView.setVisibility(View.GONE);
            andView.setVisibility(View.GONE);
            setBarTitle(R.string.retrieve_password);
            checkCodeButton.setClickable(true);
            checkCodeButton.setBackgroundColor(getResources().getColor(R.color.color_secondary));
        }
        // Both links are bound to onClick in either mode; in reset mode they are hidden, so they
        // cannot be tapped.
        TextView agreementView = (TextView)findAndBindClick(R.id.agreement);
        TextView privacyView = (TextView)findAndBindClick(R.id.privacy);
        agreementView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        findAndBindClick(R.id.btn_bar_back);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity as the countdown listener so that later ticks from the account
        // manager no longer reach its views.
        accountManager.setOnVerifyCodeTimeLimitListener(null);
    }

    /**
     * 先检查账号是否存在然后发送验证码
     * @param account
     * @param sendToPhone
     */
    private void checkAccountAndSend(final String account, final boolean sendToPhone) {
        showLoadingWithoutCancel();
        accountManager.xmCheckAccountExist(account, new OnXmListener<Boolean>() {
            @Override
            public void onSuc(Boolean exist) {
                // sendVerifyCode may hide loading again from its own listener; hideLoading is
                // called here as well.
                sendVerifyCode(account, sendToPhone, exist);
                hideLoading();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, errInfo.errCode);
                hideLoading();
            }
        });
    }

    private void openVerificationCode() {
        // The account is read again from the field in the same lower-cased, trimmed form onClick
        // used, and the typed code is forwarded so the next screen can finish registration or
        // reset.
        String account = accountEdit.getText().toString().toLowerCase().trim();
        int requestCode =101;
        Intent intent = new Intent(RegResetPswActivity.this, VerificationCodeActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("verifycode", verifyCodeEdit.getText().toString());
        // Any pageType other than 1 is passed on as register (2).
        intent.putExtra("tag", pageType == 1?1:2);
        startActivityForResult(intent, requestCode);
        applyEnterAnim();
    }

    private String countryNameOf(String countryCode) {//根据国家id得到国家的名字
        // Goes from code to key through countryList and from key to name through countryItems. An
        // unknown code returns the fixed "中国" label, which pairs with the "CN" fallback in
        // countryCodeOf.
        for (CountryCodeEntry entry : countryList) {
            if (countryCode.equals(entry.getCode())) {
                for (CountryItem item : countryItems) {
                    if (entry.getKey().equals(item.getKey())) {
                        return item.getName();
                    }
                }
            }
        }
        return "中国";
    }

    private String countryCodeOf(String countryName) {//根据国家的名字得到国家的id
        // The inverse of countryNameOf: name to key, then key to code. An unknown name gives "CN".
        for (CountryItem item : countryItems) {
            if (countryName.equals(item.getName())) {
                for (CountryCodeEntry entry : countryList) {
                    if (item.getKey().equals(entry.getKey())) {
                        return entry.getCode();
                    }
                }
            }
        }
        return "CN";
    }

    private boolean isCountryEnabled(String countryCode) {
        for (CountryCodeEntry entry : countryList) {
            if (countryCode.equals(entry.getCode())) {
                // The enabled attribute must be exactly the string "true"; an unknown code counts
                // as disabled.
                return entry.getEnabled().equals("true");
            }
        }
        return false;
    }

    private boolean isPhoneInput(String countryCode) {
        // With no server code, only CN uses phone mode. With a server code, phone mode needs both
        // server "sh" and country "CN". For example, server "sh" with "US" is false, and no server
        // with "CN" is true.
        String currentCountryCode = xmSystem.xmGetServerCode();
        boolean isPhone;
        if (!StringUtil.isNotEmpty(currentCountryCode)) {
            isPhone = countryCode.equals("CN");
        } else if (!currentCountryCode.equals("sh") || !countryCode.equals("CN")) {
            isPhone = false;
        } else {
            isPhone = true;
        }
        return isPhone;
    }

    @Override
    public boolean handleError(int moduleErrCode, int errorCode) {
        boolean handled = false;
        switch (errorCode) {
            case 102:
                ToastUtils.showShort(RegResetPswActivity.this, R.string.the_account_is_not_exist);
                handled = true;
                break;
            case 800:
                ToastUtils.showShort(RegResetPswActivity.this , R.string.obtain_failure);
                handled = true;
                break;
        }

        return handled;
    }



    public boolean isValidVerifyCode(String verifycode) {
        // Shows the six-digit hint and returns false whenever StringUtil.isSixDigitCode rejects
        // the input.
        if (!StringUtil.isSixDigitCode(verifycode)) {
            ToastUtils.showShort(RegResetPswActivity.this, R.string.please_input_six_digits_verification_code);
            return false;
        }

        return true;
    }

    public boolean isValidAccount(String account, boolean isPhone) {
        // Phone mode accepts either a phone number or an email; email mode accepts only an email.
        // A rejection shows a toast and returns false, so callers only need to test the result.
        if (isPhone) {
            if (!StringUtil.isPhoneNumber(account) && !StringUtil.isEmail(account)) {
                ToastUtils.showShort(RegResetPswActivity.this, R.string.account_format_error);
                return false;
            }
        } else {
            if (!StringUtil.isEmail(account)) {
                ToastUtils.showShort(RegResetPswActivity.this, R.string.account_format_error);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is the verification screen: result 101 passes the account and password back
        // up with the same result code and closes this screen, and 102 just closes it.
        if(requestCode==101){
            switch (resultCode){
                case 101:
                    //操作成功
                    String account = data.getStringExtra("INTENT_KEY_STRING");
                    String password = data.getStringExtra("INTENT_KEY_REGISTER_SUC_PASSWORD");
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_STRING", account);
                    intent.putExtra("INTENT_KEY_REGISTER_SUC_PASSWORD", password);
                    setResult(101, intent);
                    onBackPressed();
                    break;
                case 102:
                    onBackPressed();
                    break;
            }
        }
        else if(requestCode==100 && resultCode==101){
            selectedCountryName = data.getStringExtra("countryname");
            applyCountryCode(countryCodeOf(selectedCountryName));
            // A different country from the one used for the last send frees the button so a code
            // can be requested for the new country.
            if (!sentCountryName.equals(selectedCountryName)) {
                getCodeButton.setText(getString(R.string.obtain));
                getCodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                getCodeButton.setBackground(getResources().getDrawable(R.drawable.get_vcode_button));
                getCodeButton.setClickable(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTimeChange(String s, int i) {
        // Called by the account manager on each countdown tick with the account and seconds left.
        updateCountdown(s, i);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both actions validate the same lower-cased, trimmed account against the current
        // phone/email mode before any server call.
        String account = accountEdit.getText().toString().toLowerCase().trim();
        String vcode = verifyCodeEdit.getText().toString();
        boolean isReset = pageType == 1;
        switch (id) {
            case R.id.btn_get_verifycode:
                if (isValidAccount(account, isPhoneMode)) {
                    // The reset flag is passed as sendToPhone, so in reset mode the send requires
                    // an existing account and in register mode a new one.
                    checkAccountAndSend(account, isReset);
                }
                break;
            case R.id.btn_check_verifycode:
                //验证账号是否存在
                if (isValidAccount(account, isPhoneMode) && isValidVerifyCode(vcode)) {
                    checkVerifyCode(account, vcode, isReset);
                }
                break;
            case R.id.agreement:
                Intent intent1 = new Intent(this,AgreementTextActivity.class);
                // The same AgreementTextActivity shows either text, chosen by the "from_key"
                // extra.
                intent1.putExtra("from_key","from_agreement");
                startActivity(intent1);
                applyEnterAnim();
                break;
            case R.id.privacy:
                Intent intent2 = new Intent(this,AgreementTextActivity.class);
                intent2.putExtra("from_key","from_privacy");
                startActivity(intent2);
                applyEnterAnim();
                break;
            case R.id.btn_bar_back:
                // Also used after a successful result in onActivityResult, so both close the
                // screen the same way.
                onBackPressed();
                break;
        }
    }
}

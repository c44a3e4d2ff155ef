/*
 * Runs the login screen. It restores saved accounts from the local account DAO, fills in the last
 * account and can submit it automatically, and offers account, demo ("experience") and local
 * logins plus register, reset-password and feedback entries. Each login attempt is posted as a
 * delayed message to looperHandler (what 0, 2 or 4), where RetryLoginCallback calls loginAmazon,
 * loginDemoAccount or startLocalLogin. Their listeners either reschedule the same message or post
 * a result to loginHandler (what 1, 3 or 5), which saves the account, opens the main screen or
 * asks the user to pick a country again. The shared fields loginCancelled, errorStartTime and
 * firstRetryTime bound retries to about 20 seconds, and every action first requires a stored
 * "keyCountryPolitical".
 */
package com.pelrelio.activity.login;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.activity.more.ActivityProblemFeedback;
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.AppFeatures;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.myutil.RateAppHelper;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.netconfig.NetConfigApi;
import com.pelrelio.netconfig.NetConfigManager;
import com.pelrelio.push.PushTokenManager;
import com.pelrelio.service.XmInitMsgService;
import com.pelrelio.service.XmLogUploadService;
import com.pelrelio.service.test.ServiceListener;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.dialog.KeyDialog;
import com.pelrelio.widget.editview.PasswordText;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.a.CoreException;
import com.nordaren.core.a.XmLoginException;
import com.nordaren.core.a.XmServerException;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.NetworkChecker;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.HandlerCallbacks;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.NetResult;
import com.nordaren.utils.task.RequestHandler;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.task.ResultCallback;
import com.nordaren.utils.timer.DelayedTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录页面
 */
@SuppressWarnings("deprecation")
public class LoginActivity extends BaseActivity implements ErrorCallback, PermissionCallback {
    private View alphaView;
    private LinearLayout bottomLayout;
    /**
     * localLoginLayout is the panel that five quick taps on the logo show or hide, scaling it with
     * showPanelAnimator and hidePanelAnimator.
     */
    private LinearLayout demoLoginLayout, localLoginLayout;
    /**
     * Asset name opened by cancelLoadingVideo, which plays it muted and looping on videoView's
     * surface.
     */
    private String videoFileName = "login_vedio.mp4";
    /**
     * A new InfoDialog is put here on every call to showRelocateDialog; the previous one is simply
     * replaced.
     */
    private InfoDialog confirmDialog;
    /**
     * Both animators are built on first use and then reused; each start is guarded so that a
     * running animation is never restarted.
     */
    private ValueAnimator showPanelAnimator, hidePanelAnimator;
    /**
     * The "SHAREDPERENCES_NAME" preferences. Its "keyCountryPolitical" entry gates every login,
     * register and reset action. The auto-login keys are read from the inherited sharedPreferences
     * instead.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Registered in onCreate only when no account is current, so it may be null when onDestroy
     * runs.
     */
    private CountryChoiceReceiver countryReceiver;
    private NetworkChecker networkChecker;
    /**
     * Config client for the stored country, or for "CN" when none is stored. checkAppUpdate uses
     * it to ask whether an upgrade is announced.
     */
    private NetConfigApi updateChecker;
    private InfoDialog upgradeDialog;
    /**
     * While true, onResume shows upgradeDialog again.
     */
    private boolean upgradeDialogShowing = false;
    // 处理登录成功、进入主界面以及重新选择国家的消息
    private Handler loginHandler = new LoginWeakHandler(this);
    // 连续点击五次切换本地登录面板
    private long[] tapTimes = new long[5];

    @Override
    protected void onNewIntent(Intent intent) {
        // If an account became current while this screen stayed in the task, a re-delivered intent
        // goes straight to the main screen.
        super.onNewIntent(intent);
        if (xmSystem.xmGetCurAccount() != null) {
            goToMain();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears the in-memory auto-login flag when the activity returns from being stopped;
        // tryAutoLogin reads it again from preferences anyway.
        autoLogin = false;
    }

    @Override
    protected void onResume() {
        // Shows the dialog again before super.onResume when it was flagged as showing, so a
        // forced-upgrade prompt comes back after the user leaves and returns.
        if (upgradeDialogShowing) {
            upgradeDialog.show();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    ServiceListener serviceListener = new ServiceListener() {
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key needs two presses within 2500 ms to exit. The first press shows exit_warn
        // and arms exitTimer, whose onTick clears backPressed. For example, presses at 0 s and 2 s
        // exit the app, while presses at 0 s and 3 s only show the warning again. Once goToMain
        // has run, enteredMain blocks the exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressed && !enteredMain) {
                application.exitApp();
            }
            ToastUtils.showShort(this, getResources().getString(R.string.exit_warn));
            backPressed = true;
            exitTimer.cancel();
            exitTimer.start(2500, false);
        }
        // Returns true for every key, so no key-up ever reaches the default handling.
        return true;
    }

    /**
     * Set by goToMain, before finish(), so that a late back press cannot exit the app while the
     * main screen opens.
     */
    boolean enteredMain = false;

    @Override
    public void onPermissionResult(boolean got, int code) {
        // Each request code stands for the action that waited on the permission: 1001 demo login,
        // 1002 account login, 1003 register, 1004 reset password, 1005 init only. A denial of any
        // of these posts what 5, which opens the relocate dialog.
        switch (code) {
            case 1001:
                if (got) {
                    startService(new Intent(this, XmInitMsgService.class));
                    showLoadingDialog(cancelListener);
                    loginExperience();
                } else {
                    loginHandler.sendEmptyMessage(5);
                }
                break;
            case 1002:
                if (got) {
                    // Account login needs a second grant. This sets the init flag to true and then
                    // requests the Phone permission with code 1016, whose result continues the
                    // login.
                    XmInitMsgService.loginFlag = true;
                    requestPermission(this, PermissionHelper.PermissionType.Phone, 1016);
                } else {
                    loginHandler.sendEmptyMessage(5);
                }
                break;

            case 1003:
                if (got) {
                    startService(new Intent(this, XmInitMsgService.class));
                    gotoRegister();
                } else {
                    loginHandler.sendEmptyMessage(5);
                }
                break;

            case 1004:
                if (got) {
                    startService(new Intent(this, XmInitMsgService.class));
                    gotoResetPassword();
                } else {
                    loginHandler.sendEmptyMessage(5);
                }
                break;

            case 1005:
                if (got) {
                    startService(new Intent(this, XmInitMsgService.class));
                } else {
                    loginHandler.sendEmptyMessage(5);
                }
                break;

            // The result of 1016 ignores `got`: init and checkAndLogin run whether or not the
            // Phone permission was granted.
            case 1016:
                startService(new Intent(this, XmInitMsgService.class));
                checkAndLogin();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the permission listener that onCreate added only on the not-logged-in path.
        super.onDestroy();
        unregisterPermissionListener(this);
        if (countryReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch lets teardown finish anyway.
            try {
                unregisterReceiver(countryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request 100 is the register or reset screen; result 101 carries the new username and
        // password extras. Any other result, including request 2001 from country choice, only
        // reaches super.
        if (requestCode == 100) {
            switch (resultCode) {
                case 101:
                    // Filling the fields is deferred through handler instead of running inside the
                    // result callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fillLoginFromIntent(data);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The log-upload service is started on every creation, before the logged-in check.
        startService(new Intent(this, XmLogUploadService.class));

        sharedPrefs = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
        // An empty country falls back to "CN" only for the config client. The stored preference
        // stays empty, so login actions still show the relocate dialog.
        String countryPolitical = sharedPrefs.getString("keyCountryPolitical", "");
        if (TextUtils.isEmpty(countryPolitical)) {
            countryPolitical = "CN";
        }
        Logger2.info("AAAAAAAAAA", "countrypolitial:" + countryPolitical + "....");
        updateChecker = NetConfigManager.getInstance(this, countryPolitical);
        networkChecker = new NetworkChecker(this);
        // Hands handlerCallback to the looper. Its handleLoginResult acts on the what values 0, 2
        // and 4 that the schedule methods post to looperHandler.
        startLooper(handlerCallback);
        // The Chinese locale uses the v2 layout; every other locale uses the custom layout. Both
        // must provide the view ids bound below.
        if (AppFeatures.isPelrelioChineseLocale(this)) {
            setContentView(R.layout.activity_login_v2);
        } else {
            setContentView(R.layout.activity_login_custom);
        }

        // accountDao must be set before initLoginState; tryAutoLogin returns early while it is
        // null.
        accountDao = DaoProvider.getAccountDao(this);
        // registerAlarmReceiver looks up and wires every view, so it must follow setContentView
        // and precede any use of accountText or passwordText.
        registerAlarmReceiver();
        // 如果已经登录，就直接进入主界面
        if (xmSystem.xmGetCurAccount() != null) {
            goToMain();
        } else {
            registerPermissionListener((Object) this);
            // With a country already stored, the init service starts with loginFlag false and
            // saved accounts are restored at once. Without one, nothing starts until the user
            // picks a country.
            if (!TextUtils.isEmpty(sharedPrefs.getString("keyCountryPolitical", ""))) {
                XmInitMsgService.loginFlag = false;
                startService(new Intent(this, XmInitMsgService.class));
                // For server type 2 only a debug line is logged; account restore and auto-login
                // are skipped.
                if (AppConstants.serverType == 2) {
                    Logger2.debug("TestService", "@LoginActivity==bindService==");
                } else {
                    initLoginState();
                }
            }

            // ------- 国家选择广播接收器
            countryReceiver = new CountryChoiceReceiver();
            // The action string must match the one checked in onReceive and the one used by
            // whoever broadcasts it.
            IntentFilter intentFilter = new IntentFilter("GOTO_CHOISE_COUNTRY_ACTION");
            registerReceiver(countryReceiver, intentFilter);
            Logger2.info("qiehuanfuwuqi", "LoginActivity -> onCreate 2");
        }
    }

    /**
     * Turns the "GOTO_CHOISE_COUNTRY_ACTION" broadcast into the relocate dialog. It first closes
     * any loading dialog so that the prompt is not hidden behind it.
     */
    private class CountryChoiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.info("AAAAAEEEEE", "onReceive GOTO_CHOISE_COUNTRY_ACTION");
            if (intent.getAction().equals("GOTO_CHOISE_COUNTRY_ACTION")) {
                closeLoadingDialog(cancelListener);
                // ------- 重新进行配置国家的窗口弹出
                loginHandler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Loads the saved accounts through RequestTask, then rebuilds usernames in the same order as
     * accounts. AccountDeleteListener relies on that order, because one adapter position indexes
     * both lists.
     */
    private void loadAccountList() {
        RequestTask.executeRequest(new RequestHandler() {
            @Override
            public NetResult handle(NetResult.NetRequest netRequest) {
                fetchAccounts();
                // A null list from the DAO is reported as a failure; on success the shared
                // accounts field holds the DAO result.
                if (accounts == null) {
                    return NetResult.failure();
                }
                return NetResult.success();
            }
        }, new ResultCallback() {
            @Override
            public void onResult(NetResult.NetSuccess netSuccess) {
                usernames.clear();
                if (accounts != null) {
                    int count = accounts.size();
                    for (int i = 0; i < count; i++) {
                        usernames.add(accounts.get(i).getUserName());
                    }
                    // A new adapter is created on every load instead of updating the old one, so
                    // any filter state from the spinner button is dropped.
                    accountAdapter = new AccountAdapter(getUiContext(), usernames, deleteListener);
                    accountText.setAdapter(accountAdapter);
                }
            }
        }, null);
    }

    /**
     * There are three outcomes. With no saved account matching KEY_LAST_ACCOUNT, the app either
     * checks for a forced upgrade or hides the loading dialog. With a match and KEY_AUTO_LOGIN
     * set, it logs in with the filled fields. With a match and no auto-login flag, the fields stay
     * filled and wait for the user.
     */
    private void tryAutoLogin() {
        if (accountDao == null) {
            return;
        }
        autoLogin = sharedPreferences.getBoolean(AppConstants.KEY_AUTO_LOGIN, false);
        String autoAccount = sharedPreferences.getString(AppConstants.KEY_LAST_ACCOUNT, "");
        // fillAccountIfSaved also fills the account and password fields when it finds a match, so
        // the login call below reads them back from the views.
        if (!fillAccountIfSaved(autoAccount)) {
            // 本地没有保存的账户
            showLoadingDialog(cancelListener);
            if (isForceUpdateRequired()) {
                checkAppUpdate();
            } else {
                // 显示账户号码登陆的登陆框
                hideLoading();
                //  不能自动登陆，则设置自动自动登陆的标志为false
                autoLogin = false;
            }
        } else if (autoLogin) {
            // 设置自动登录
            showLoadingDialog(cancelListener);
            // Opens a timed Login action in LoginTracker; loginAmazon updates and finishes it on
            // each outcome.
            LoginTracker.startTimeout(ActionType.Login, new LogParam("username", accountText.getText().toString()), new LogParam
                            ("log",
                                    "#auto login begin!"));
            // 登录
            login(accountText.getText().toString(), passwordText.getText().toString());
        }
    }

    private void initLoginState() {
        // The account list loads asynchronously, while tryAutoLogin queries the DAO directly, so
        // auto-fill does not wait for the dropdown.
        loadAccountList();
        tryAutoLogin();
    }

    private void goToMain() {
        // enteredMain is set before the activity finishes so that onKeyUp cannot exit the app
        // during the transition.
        enteredMain = true;
        openActivityWithEnterAnim(V2MainActivity.class);
        finish();
    }

    private void loginExperience() {
        // Demo login always goes through the retry looper (what 2) with a 20 ms delay, and never
        // runs directly on the click.
        scheduleDemoLogin(20);
    }

    /**
     * Runs from RetryLoginCallback. A known error (handleError returns true) or a missing network
     * ends the attempt. Any other error is retried until 20000 ms have passed since
     * errorStartTime. The delay is this attempt's own duration if under 300 ms, otherwise 10 ms;
     * for example 120 ms gives a retry in 120 ms, and 450 ms gives 10 ms.
     */
    private void loginDemoAccount() {
        final long startTimeStamp = System.currentTimeMillis();
        try {
            // A pending forced upgrade replaces the demo login with the upgrade prompt.
            if (isForceUpdateRequired()) {
                checkAppUpdate();
            } else {
                xmSystem.xmLoginDemo(new OnXmListener() {

                    // Not an override; onSuc reaches it by casting. Success posts what 3, which
                    // opens the main screen without saving any account.
                    public void onLoginSuccess(XmAccount account) {
                        // 关闭可取消的登录等待框
                        closeLoadingDialog(cancelListener);
                        loginHandler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onSuc(Object o) {
                        onLoginSuccess((XmAccount) o);
                    }

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        // errorStartTime is set only on the first failure of a series and reset to
                        // 0 on every branch that ends the series, so the next login starts a fresh
                        // 20 s window.
                        if (errorStartTime == 0) {
                            errorStartTime = System.currentTimeMillis();
                        }
                        /*  如果是已知错误，则返回 */
                        boolean isDeal = handleError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
                        if (isDeal) {
                            errorStartTime = 0;
                            // 关闭可取消的登录等待框
                            closeLoadingDialog(cancelListener);
                        } else if (!networkChecker.isNetworkAvailable()) {
                            errorStartTime = 0;
                            // 关闭可取消的登录等待框
                            closeLoadingDialog(cancelListener);

                            ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
                        } else if (!loginCancelled) { // 登录没有被人工取消
                            /*  如果是未知错误，那么需要等待一定的时间再去请求 */

                            // 当大于20s，给用户进行反馈，中止本次登录
                            if (System.currentTimeMillis() - errorStartTime >= 20000) {
                                // 关闭可取消的登录等待框
                                closeLoadingDialog(cancelListener);
                                // handleError depends only on err, which already returned false
                                // above, so the generic login_exception_err toast is what appears
                                // here.
                                boolean handled = handleError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
                                if (!handled) {
                                    ToastUtils.showShort(getUiContext(), R.string.login_exception_err);
                                }
                                errorStartTime = 0;
                            } else {
                                // 用这次的耗时来决定下次Login的出发事件
                                long offset = System.currentTimeMillis() - startTimeStamp;
                                // 超过300毫秒则10毫秒后重试，否则按本次耗时延后重试
                                if (offset >= 300) {
                                    offset = 10;
                                }
                                // scheduleDemoLogin also clears loginCancelled, so a cancel only
                                // takes effect if it lands before the next failure is handled.
                                scheduleDemoLogin(offset);
                            }
                        } else { // 用户取消了登录
                            // 关闭可取消的登录等待框
                            closeLoadingDialog(cancelListener);
                            errorStartTime = 0;

                            boolean errorHandled = handleError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
                            if (!errorHandled) {
                                ToastUtils.showShort(getUiContext(), R.string.login_exception_err);
                            }
                        }
                    }

                });
            }
        } catch (Exception e) {
            // Thrown failures follow the same network and cancel checks, but here errorStartTime
            // is neither read nor reset.
            if (!networkChecker.isNetworkAvailable()) {
                // 关闭可取消的登录等待框
                closeLoadingDialog(cancelListener);
                ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
            } else if (!loginCancelled) { // 登录没有被人工取消
                // 用这次的耗时来决定下次Login的出发事件
                long offset = System.currentTimeMillis() - startTimeStamp;
                // 超过300毫秒则10毫秒后重试，否则按本次耗时延后重试
                offset = offset >= 300 ? 10 : offset;
                scheduleDemoLogin(offset);
            } else { // 用户取消了登录
                // 关闭可取消的登录等待框
                closeLoadingDialog(cancelListener);
                ToastUtils.showShort(getUiContext(), R.string.login_exception_err);
            }
        }
    }

    private void checkAppUpdate() {
        // Either way the loading dialog closes and a non-cancellable upgrade dialog appears. With
        // an announced update, cause becomes its title and url its content; otherwise, or on
        // failure, the generic dialog_title and upgrade_tip text is used.
        updateChecker.getAppLog(new NetConfigApi.AnnouncementCallback() {
            @Override
            public void onResult(final boolean bIsUpdate, final String cause, final String url) {
                hideLoading();
                // The dialog is built in a Runnable posted to handler rather than directly inside
                // the network callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bIsUpdate) {
                            showUpgradeDialog(cause, url);
                        } else {
                            showUpgradeDialog(getString(R.string.dialog_title), getString(R.string.upgrade_tip));
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpgradeDialog(getString(R.string.dialog_title), getString(R.string.upgrade_tip));
                    }
                });
            }
        });
    }

    /**
     * Each call replaces upgradeDialog. setCancelable(false) and hideCancelButton leave the OK
     * button, which calls RateAppHelper.tryOpenRating, as the dialog's only action.
     */
    private void showUpgradeDialog(String title, String content) {
        hideLoading();
        upgradeDialog = new InfoDialog(this);
        upgradeDialog.setCancelable(false);
        upgradeDialog.hideCancelButton();
        upgradeDialog.setTitleText(title).setContentText(content).setOkButton(getResources().getString(R.string.goto_upgrade), new
                InfoDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        RateAppHelper.tryOpenRating(getUiContext());
                    }
                });
        upgradeDialog.show();
    }

    /**
     * Attached only in the Chinese build. It starts playback whenever the surface is created and
     * stops it when the surface is destroyed, so every surfaceCreated builds a new MediaPlayer.
     */
    private class VideoSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                cancelLoadingVideo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // stop and release run only while the player reports playing. MediaPlayer throws
            // IllegalStateException when called in a state that forbids it, which the catch
            // absorbs.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Plays the login video from the app assets. getAssets().openFd works only for assets stored
     * uncompressed, and the start offset and length are needed because the descriptor points into
     * the packaged file. Volume is 0 on both channels; prepare() is synchronous and must finish
     * before start().
     */
    private void cancelLoadingVideo() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // start playing for the local file
        AssetFileDescriptor fd = getAssets().openFd(videoFileName);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(0, 0);
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The display is videoView's holder, so this may only run once videoView has been assigned
        // and its surface exists, as the surface callback guarantees.
        mediaPlayer.setDisplay(videoView.getHolder());
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    private void registerAlarmReceiver() {
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
        }

        // Only the Chinese build binds the video surface and the extra views. Elsewhere videoView
        // stays null and no video plays.
        if (AppFeatures.isPelrelioChinese(this)) {
            // showmo国内版本的视频播放
            videoView = (SurfaceView)findViewById(R.id.login_video);
            videoView.getHolder().setKeepScreenOn(true);
            videoView.getHolder().addCallback(new VideoSurfaceCallback());

            alphaView = findViewById(R.id.view_alpha_view);
            bottomLayout = (LinearLayout)findViewById(R.id.lin_bottom);
        }
        // ---- view锚定
        demoLoginLayout = (LinearLayout)findViewById(R.id.demo_login);
        if ("51".equals("105")) {
            demoLoginLayout.setVisibility(View.GONE);
        }
        localLoginLayout = (LinearLayout)findViewById(R.id.local_login);
        // Each id passed to findAndBindClick is dispatched by onClick below; cb_see_psw and
        // btn_login_login also keep their returned views.
        findAndBindClick(R.id.tap);
        loginButton = (Button)findAndBindClick(R.id.btn_login_login);
        // The login button starts disabled; the password watcher enables it once the password
        // reaches 6 characters.
        loginButton.setClickable(false);
        findAndBindClick(R.id.btn_login_experience);
        findAndBindClick(R.id.btn_local_login);
        findAndBindClick(R.id.btn_login_register);
        findAndBindClick(R.id.btn_login_forget_psw);
        findAndBindClick(R.id.btn_login_problem_feedback);
        showPasswordButton = findAndBindClick(R.id.cb_see_psw);
        // 清除输入域按钮
        clearButton = (ImageButton)findViewById(R.id.btn_clear);
        // Clears both fields, so a password filled from a saved account cannot stay behind under a
        // changed account name.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountText.setText("");
                passwordText.setText("");
            }
        });
        // 帐号输入域下拉字段
        accountSpinner = (ImageButton)findViewById(R.id.account_spinner);
        accountSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换adapter，显示所有项
                if (accountAdapter != null && StringUtil.isNotEmpty(accountText.getText().toString())) {
                    accountAdapter.getFilter().filter(null);
                    accountText.setAdapter(accountAdapter);
                    accountText.showDropDown();
                } else {
                    accountText.showDropDown();
                }
            }
        });
        // 密码
        passwordText = (PasswordText)findViewById(R.id.et_login_password);
        // passwordVisible is forced to false here, so setup always takes the hidden branch; the
        // cb_see_psw click toggles it later.
        passwordVisible = false;
        if (passwordVisible) { // 显示密码
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            // 隐藏密码
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // While suppressTextWatch is set, meaning a saved or newly registered password was filled
        // in by code, the first appending edit replaces the whole password with only the typed
        // part. For example, with the field holding "abcdef12" and the user typing "x", before is
        // "abcdef12", end becomes "x", and the field ends as "x". An edit that does not append
        // leaves end empty, so the field is cleared.
        passwordText.addTextChangedListener(new TextWatcher() {
            private String before = "";
            private String end = "";

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatch) {
                    suppressTextWatch = false;
                    // clear() and append() call this watcher again; the flag is already false, so
                    // the nested pass only moves the cursor to the end.
                    s.clear();
                    s.append(end);
                    end = "";
                    if (s instanceof Spannable) {
                        Spannable sp = s;
                        Selection.setSelection(sp, sp.length());
                    }
                    // The show-password button, hidden while a saved password is filled, returns
                    // once the user starts typing a password of their own.
                    showPasswordButton.setVisibility(View.VISIBLE);
                } else if (s instanceof Spannable) {
                    Spannable sp = s;
                    Selection.setSelection(sp, sp.length());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                if (suppressTextWatch) {
                    before = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                if (suppressTextWatch) {
                    String temp = s.toString();
                    // The suffix is taken only when the new text still begins with the old text,
                    // that is, when characters were appended.
                    if (temp.startsWith(before)) {
                        end = temp.substring(before.length(), temp.length());
                    }
                }

                // The length gate counts characters in the field. For example, 5 characters keep
                // the button disabled and 6 enable it. The clickable state and the background are
                // switched together.
                if (s.length() >= 6) {
                    loginButton.setClickable(true);
                    loginButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                } else {
                    loginButton.setClickable(false);
                    loginButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
                }
            }
        });

        // 帐户名
        accountText = (AutoCompleteTextView)findViewById(R.id.et_login_account);
        accountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear button shows only while the account field is focused and non-empty.
                if (hasFocus) {
                    // 用户输入状态
                    if (!TextUtils.isEmpty(accountText.getText().toString())) {
                        // 内容不为空，显示删除按钮
                        clearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 用户无输入状态
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        accountText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                    }
                }
                return false;
            }
        });

        // Choosing a saved name fills both fields through fillAccountIfSaved and turns off
        // auto-login, then moves the cursor to the end of the account field if it has focus and
        // hides the keyboard.
        accountText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tv = (TextView)view.findViewById(R.id.tv_account);
                // The match is case-insensitive and sets suppressTextWatch, so the next password
                // edit replaces the saved password.
                fillAccountIfSaved(tv.getText().toString());

                autoLogin = false;

                // 焦点聚焦的位置进行相应的输入域选择
                Editable curText = null;
                if (accountText.isFocused()) {
                    curText = accountText.getText();
                }
                if (curText instanceof Spannable) {
                    Spannable sp = curText;
                    Selection.setSelection(sp, sp.length());
                }

                hideKeyboard();
            }
        });

        // 登录帐户的编辑监听器
        accountText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    if (accountText.hasFocus()) {
                        // 如果有焦点
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }

                if (suppressTextWatch) {
                    passwordText.setText("");
                    suppressTextWatch = false;
                }

            }
        });
    }

    /** 跳转到注册页面 */
    private void gotoRegister() {
        // Register and reset use the same screen and request code 100; tag 2 selects register and
        // tag 1 reset. onActivityResult handles result 101 from either.
        Intent intent = new Intent(this,RegResetPswActivity.class);
        intent.putExtra("tag",2);
        startActivityForResult(intent,100);
        applyEnterAnim();
    }

    /** 跳转到重置密码页面 */
    private void gotoResetPassword() {
        Intent intent = new Intent(this,RegResetPswActivity.class);
        intent.putExtra("tag",1);
        startActivityForResult(intent,100);
        applyEnterAnim();
    }

    /**
     * 保存登录账户
     *
     * @param userId 用户ID
     * @param userName 用户名
     * @param userPsw 用户密码
     */
    private void saveAccount(int userId, String userName, String userPsw) {
        if (accountDao == null) {
            return;
        }
        // The shared list may not be loaded yet if login finished before loadAccountList returned;
        // it is fetched once, and the method gives up if it is still null.
        if (accounts == null) {
            fetchAccounts();
        }

        if (accounts == null) {
            return;
        }

        DbXmAccount account = null;
        for (DbXmAccount dbaccount : accounts) {
            if (dbaccount.getUserName().equals(userName)) {
                account = dbaccount;
                break;
            }
        }
        if (account != null) {
            account.setUserName(userName);
            account.setPassword(userPsw);
            accountDao.updateAccount(account);
        } else {
            account = new DbXmAccount(userName, userPsw, 1, xmSystem.xmGetCurAccount().getmUserId());
            accountDao.insertAccount(account);
        }
        autoLogin = true;
    }

    private void fetchAccounts() {
        // Replaces the shared list that loadAccountList, saveAccount and AccountDeleteListener all
        // index into.
        accounts = accountDao.queryForAllAccount();
    }

    @Override
    public void onClick(View view) {
        // Every action except feedback and the logo tap first requires a stored country; without
        // one it shows the relocate dialog. Each then clears the init flag and starts the init
        // service if xmSystem is not yet initialized.
        switch (view.getId()) {
            case R.id.cb_see_psw:

                // Toggles between hidden and visible password input, swapping the button
                // background to match.
                if (passwordVisible == true) {
                    view.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                } else if (passwordVisible == false) {
                    view.setBackground(getResources().getDrawable(R.drawable.showpsw));
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                }
                break;
                /* 登录 */
            case R.id.btn_login_login:
                if (TextUtils.isEmpty(sharedPrefs.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.loginFlag = false;
                    loginHandler.sendEmptyMessage(5);
                    return;
                }
                XmInitMsgService.loginFlag = false;
                if (!xmSystem.isInited()) {
                    startService(new Intent(this, XmInitMsgService.class));
                }
                // The Phone-permission path also reaches checkAndLogin, but with loginFlag set to
                // true.
                checkAndLogin();
                break;
                /* 注册 */
            case R.id.btn_login_register:
                if (TextUtils.isEmpty(sharedPrefs.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.loginFlag = false;
                    loginHandler.sendEmptyMessage(5);
                    return;
                }
                XmInitMsgService.loginFlag = false;
                if (!xmSystem.isInited()) {
                    startService(new Intent(this, XmInitMsgService.class));
                }
                gotoRegister();
                break;
                /* 忘记密码 */
            case R.id.btn_login_forget_psw:
                if (TextUtils.isEmpty(sharedPrefs.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.loginFlag = false;
                    loginHandler.sendEmptyMessage(5);
                    return;
                }
                XmInitMsgService.loginFlag = false;
                if (!xmSystem.isInited()) {
                    startService(new Intent(this, XmInitMsgService.class));
                }
                gotoResetPassword();
                break;
            /* 体验登录 */
            case R.id.btn_login_experience:
                if (TextUtils.isEmpty(sharedPrefs.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.loginFlag = false;
                    loginHandler.sendEmptyMessage(5);
                    return;
                }
                XmInitMsgService.loginFlag = false;
                if (!xmSystem.isInited()) {
                    startService(new Intent(this, XmInitMsgService.class));
                }
                // The dialog's back-key listener can cancel the demo retries that loginExperience
                // starts.
                showLoadingDialog(cancelListener);
                loginExperience();
                break;
            /* 本地模式. */
            case R.id.btn_local_login:
                if (TextUtils.isEmpty(sharedPrefs.getString("keyCountryPolitical", ""))) {
                    XmInitMsgService.loginFlag = false;
                    loginHandler.sendEmptyMessage(5);
                    return;
                }
                XmInitMsgService.loginFlag = false;
                if (!xmSystem.isInited()) {
                    startService(new Intent(this, XmInitMsgService.class));
                }
                startLocalLogin();
                break;
            case R.id.btn_login_problem_feedback:
                startActivity(new Intent(this, ActivityProblemFeedback.class));
                applyEnterAnim();
                break;
            case R.id.tap:
                // Counted by onLogoTap; the local-login panel toggles only on the fifth quick tap.
                onLogoTap();
                break;
        }
    }

    /**
     * Scales the panel from 0 to 1 on both axes over 500 ms. The layout becomes visible before the
     * animation starts so that the growth can be seen. A panel that is already visible or
     * animating is left alone.
     */
    private void showLocalLoginPanel() {
        if (showPanelAnimator == null) {
            showPanelAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scaleX", 0f, 1f), PropertyValuesHolder
                    .ofFloat("scaleY", 0f, 1f));
            showPanelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scaleX = (Float)animation.getAnimatedValue("scaleX");
                    float scaleY = (Float)animation.getAnimatedValue("scaleY");
                    localLoginLayout.setScaleX(scaleX);
                    localLoginLayout.setScaleY(scaleY);
                }
            });
            showPanelAnimator.setInterpolator(new DecelerateInterpolator(2f));
            showPanelAnimator.setDuration(500);
            showPanelAnimator.setTarget(localLoginLayout);
        }
        if (!showPanelAnimator.isStarted() && !showPanelAnimator.isRunning() && localLoginLayout.getVisibility() != View.VISIBLE) {
            localLoginLayout.setVisibility(View.VISIBLE);
            showPanelAnimator.start();
        }
    }

    private void onLogoTap() {
        // Shifts the window left by one and records this tap last. For example, taps at 0, 200,
        // 400, 600 and 800 ms leave tapTimes[0]=0, which is not more than 1000 ms before the fifth
        // tap, so the panel toggles.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
        tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();

        // The initial zeros pass this test only if device uptime is under one second, so in
        // practice five real taps are needed.
        if (tapTimes[0] >= SystemClock.uptimeMillis() - 1000) {
            if (localLoginLayout.getVisibility() == View.VISIBLE) {
                tapTimes = new long[5];
                hideLocalLoginPanel();
            } else {
                tapTimes = new long[5];
                showLocalLoginPanel();
            }
        }
    }

    /**
     * Shrinks the panel to scale 0 over 500 ms and sets it GONE after 400 ms, before the animation
     * ends. The show animator starts again from scale 0, so the leftover scale does no harm.
     */
    private void hideLocalLoginPanel() {
        if (hidePanelAnimator == null) {
            hidePanelAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scaleX", 1f, 0f), PropertyValuesHolder
                    .ofFloat("scaleY", 1f, 0f));
            hidePanelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scaleX = (Float)animation.getAnimatedValue("scaleX");
                    float scaleY = (Float)animation.getAnimatedValue("scaleY");
                    localLoginLayout.setScaleX(scaleX);
                    localLoginLayout.setScaleY(scaleY);
                }
            });
            hidePanelAnimator.setInterpolator(new DecelerateInterpolator(2f));
            hidePanelAnimator.setDuration(500);
            hidePanelAnimator.setTarget(localLoginLayout);
        }
        if (!hidePanelAnimator.isStarted() && !hidePanelAnimator.isRunning()) {
            hidePanelAnimator.start();
            localLoginLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    localLoginLayout.setVisibility(View.GONE);
                }
            }, 400);
        }
    }

    /**
     * Without a network only a toast is shown. Otherwise the local login runs under a cancellable
     * loading dialog. An unknown error that is not cancelled and comes within 20000 ms of
     * errorStartTime is retried after 20 ms through what 4; a known error, a cancel or the time
     * limit resets errorStartTime.
     */
    private void startLocalLogin() {
        if (!networkChecker.isNetworkAvailable()) {
            ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
        } else {
            // 设置取消操作的监听器
            showLoadingDialog(cancelListener);
            try {
                xmSystem.xmLocalLogin(new OnXmListener() {
                    // Not an override; reached through onSuc. Success posts what 3, which opens
                    // the main screen without saving any account.
                    public void onLoginSuccess(XmAccount account) {
                        // 系统操作完成，停止取消登录的操作监听
                        closeLoadingDialog(cancelListener);
                        loginHandler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onErr(XmErrInfo p1) {
                        // 系统操作完成，停止取消登录的操作监听
                        closeLoadingDialog(cancelListener);
                        if (errorStartTime == 0) {
                            errorStartTime = System.currentTimeMillis();
                        }
                        boolean isDeal = handleError((int)p1.errId, (int)p1.errCode);
                        // 非取消操作、非已知错误且未超过20s的话，重新登录
                        if (!isDeal && !loginCancelled && System.currentTimeMillis() - errorStartTime < 20000) {
                            scheduleLocalLoginRetry();
                        } else {
                            errorStartTime = 0;
                        }
                    }

                    @Override
                    public void onSuc(Object arg1) {
                        onLoginSuccess((XmAccount)arg1);
                    }
                });
            } catch (CoreException e) {
                // A CoreException is retried unless the user cancelled, in which case the dialog
                // closes.
                if (!loginCancelled) {
                    scheduleLocalLoginRetry();
                } else {
                    // 取消登录操作后，停止监听器
                    closeLoadingDialog(cancelListener);
                }
                e.printStackTrace();
            } catch (XmServerException e) {
                e.printStackTrace();
            } catch (XmLoginException e) {
                // An XmLoginException means the account is in use elsewhere; the user sees the
                // matching toast.
                ToastUtils.showShort(this, R.string.this_account_has_been_logged_on_another_device);
                e.printStackTrace();
            }
        }
    }

    /**
     * Like the other schedule methods, this clears loginCancelled before queuing, so each queued
     * retry starts out uncancelled.
     */
    private void scheduleLocalLoginRetry() {
        // 设置登录继续中
        loginCancelled = false;
        looperHandler.sendEmptyMessageDelayed(4, 20);
    }

    private void scheduleDemoLogin(long delayTime) {
        // 设置登录继续中
        loginCancelled = false;
        looperHandler.sendEmptyMessageDelayed(2, delayTime);
    }

    /**
     * The Message comes from loginHandler, but sending it through looperHandler makes
     * looperHandler its target. So RetryLoginCallback handles what 0, not LoginWeakHandler, and
     * LoginCredentials carries the username and password to loginAmazon.
     */
    private void scheduleAmazonLogin(String username, String password, long delayTime) {
        loginCancelled = false;
        Message msg = loginHandler.obtainMessage(0);
        LoginCredentials cred = new LoginCredentials(username, password);
        msg.obj = cred;
        looperHandler.sendMessageDelayed(msg, delayTime);
    }

    /* 登录过程中，是否取消监听 */
    private boolean loginCancelled = false;

    /**
     * 取消登录监听器
     */
    private class CancelLoginListener implements KeyDialog.OnBackKeyListener {
        @Override
        public void onBackKey(KeyDialog source) {
            // 设置取消标记
            loginCancelled = true;
        }
    }

    private CancelLoginListener cancelListener = new CancelLoginListener();

    /**
     * Carried in msg.obj for what 0 (retry loginAmazon) and what 1 (save the account after
     * success).
     */
    private static class LoginCredentials {
        String username;

        String password;

        LoginCredentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /* 首次进行重试的时间点 */
    private long firstRetryTime = 0;

    /* 发生错误的时间点 */
    private long errorStartTime = 0;

    /**
     * The account login. A pending forced upgrade ends the tracker action and shows the upgrade
     * prompt instead. Otherwise the server type and its matching push token go to xmAmazonLogin.
     * Success posts what 1, so the account is saved before the main screen opens; failures are
     * retried or reported as described below.
     */
    private void loginAmazon(final String username, final String password) {
        final long startTimeStamp = System.currentTimeMillis();
        try {
            if (isForceUpdateRequired()) {
                LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#check app force update suc!"));
                LoginTracker.finishAction(ActionType.Login, true);
                checkAppUpdate();
            } else {
                // resolveServerType must run first because getPushTokenByType picks its token
                // format from the type.
                int serverType = resolveServerType();
                String pushToken = getPushTokenByType(serverType);
                xmSystem.xmAmazonLogin(username, password, pushToken, serverType, new OnXmListener() {
                    public void onLoginSuccess(XmAccount account) {
                        LoginTracker.finishAction(ActionType.Login, false, new LogParam("userid", account.getmUserId() + ""));
                        // 系统操作完成，停止取消登录的操作监听
                        closeLoadingDialog(cancelListener);
                        // Message what 1 carries the credentials as typed and the account's user
                        // id; LoginWeakHandler saves them and then opens the main screen.
                        Message msg = loginHandler.obtainMessage(1);
                        LoginCredentials cred = new LoginCredentials(username, password);
                        msg.obj = cred;
                        msg.arg1 = account.getmUserId();

                        loginHandler.sendMessage(msg);
                    }

                    @Override
                    public void onErr(XmErrInfo p1) {
                        if (firstRetryTime == 0) {
                            firstRetryTime = System.currentTimeMillis();
                        }
                        if (errorStartTime == 0) {
                            errorStartTime = System.currentTimeMillis();
                        }
                        /*如果还有剩余的有效时间，那么等待1秒钟之后再重试*/
                        if (p1.errCode == 1201 && (System.currentTimeMillis() - firstRetryTime) < (20 * 700)) {
                            scheduleAmazonLogin(username, password, 1000);
                        } else {
                            firstRetryTime = 0;
                            /*如果是已知错误，则直接处理*/
                            boolean isDeal = handleError((int)p1.errId, (int)p1.errCode);
                            // Known codes end the series with their own toast; the tracker action
                            // is finished and the dialog closed.
                            if (isDeal) {
                                // 关闭可取消的登录等待框
                                closeLoadingDialog(cancelListener);
                                LoginTracker.finishAction(ActionType.Login, true);
                                errorStartTime = 0;
                            } else if (!networkChecker.isNetworkAvailable()) {
                                LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#isHaveAvailableNet check false!"));
                                // 关闭可取消的登录等待框
                                closeLoadingDialog(cancelListener);
                                ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
                                LoginTracker.finishAction(ActionType.Login, true);
                                errorStartTime = 0;
                            } else if (!loginCancelled) { // 登录没有被人工取消
                                /*  如果是未知错误，那么需要等待一定的时间再去请求 */

                                // 当大于20s，给用户进行反馈，中止本次登录
                                if (System.currentTimeMillis() - errorStartTime >= 20000) {
                                    // 关闭可取消的登录等待框
                                    closeLoadingDialog(cancelListener);
                                    boolean handled = handleError((int)p1.errId, (int)p1.errCode);
                                    if (!handled) {
                                        ToastUtils.showShort(getUiContext(), R.string.login_exception_err);
                                    }
                                    LoginTracker.finishAction(ActionType.Login, true);
                                    errorStartTime = 0;
                                } else {
                                    // 用这次的耗时来决定下次Login的出发事件
                                    long offset = System.currentTimeMillis() - startTimeStamp;
                                    // 超过300毫秒则10毫秒后重试，否则按本次耗时延后重试
                                    if (offset >= 300) {
                                        offset = 10;
                                    }
                                    scheduleAmazonLogin(username, password, offset);
                                }
                            } else { // 用户取消了登录
                                LoginTracker.finishAction(ActionType.Login, true);
                                // 关闭可取消的登录等待框
                                closeLoadingDialog(cancelListener);
                                errorStartTime = 0;

                                boolean errorHandled = handleError((int)p1.errId, (int)p1.errCode);
                                if (!errorHandled) {
                                    ToastUtils.showShort(getUiContext(), R.string.login_exception_err);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuc(Object arg1) {
                        onLoginSuccess((XmAccount)arg1);
                    }
                });
            }
        } catch (Exception e) {
            // A thrown failure skips the 1201 and 20-second checks. Without a network it ends with
            // a toast, without a cancel it retries with the same delay rule, and with a cancel it
            // ends with the generic toast.
            Logger2.info("Login", "--pelrelioSystem.xmLogin--" + e.toString());
            if (!networkChecker.isNetworkAvailable()) {
                LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#isHaveAvailableNet check false!"));
                LoginTracker.finishAction(ActionType.Login, true);
                // 关闭可取消的登录等待框
                closeLoadingDialog(cancelListener);
                ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
            } else if (!loginCancelled) { // 登录没有被人工取消
                // 用这次的耗时来决定下次Login的出发事件
                long offset = System.currentTimeMillis() - startTimeStamp;
                // 超过300毫秒则10毫秒后重试，否则按本次耗时延后重试
                offset = offset >= 300 ? 10 : offset;
                scheduleAmazonLogin(username, password, offset);
            } else { // 用户取消了登录
                LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#isCanceledlogin check true!"));
                LoginTracker.finishAction(ActionType.Login, true);
                // 关闭可取消的登录等待框
                closeLoadingDialog(cancelListener);
                ToastUtils.showShort(getUiContext(), R.string.login_exception_err);
            }
        }
    }

    /**
     * Builds the push token for a server type. Type 3 joins the stored user id and channel id with
     * "/" (for example "u1/c1"), type 2 uses "sp_key_gcm_token", type 1 sends the fixed "xgToken",
     * and any other type gives null. Missing keys default to "androidErrorToken", so type 3 with
     * nothing stored gives "androidErrorToken/androidErrorToken".
     */
    private String getPushTokenByType(int serverType) {
        String token = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_gcm_token", "androidErrorToken");
        String userId = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_baidu_userid", "androidErrorToken");
        String channelid = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_baidu_channelid", "androidErrorToken");
        switch (serverType) { /*1 使用固定token，2 使用谷歌推送token，3 使用百度推送的userid/channelid*/
            case 3:
                token = userId + "/" + channelid;
                break;
            case 2:
                break;
            case 1:
                token = "xgToken";
                break;
            default:
                token = null;
                break;
        }
        return token;
    }

    // 处理登录成功、进入主界面以及重新选择国家的消息
    private static class LoginWeakHandler extends WeakHandler<LoginActivity> {

        LoginWeakHandler(LoginActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(LoginActivity weakReference, Message msg) {
            switch (msg.what) {
                case 1:
                    LoginCredentials cre = (LoginCredentials)msg.obj;
                    weakReference.saveAccount(msg.arg1, cre.username, cre.password);
                    weakReference.goToMain();
                    break;
                case 3:
                    weakReference.goToMain();
                    break;
                case 5:
                    weakReference.showRelocateDialog();
                    break;
                default:
                    break;
            }
        }
    }

    // 登录重试消息的处理Callback
    private static class RetryLoginCallback implements HandlerCallbacks.Callback<LoginActivity> {

        @Override
        public boolean handleLoginResult(LoginActivity loginActivity, Message message) {
            switch (message.what) {
                case 0:
                    LoginCredentials cred = (LoginCredentials)message.obj;
                    loginActivity.loginAmazon(cred.username, cred.password);
                    break;
                case 2:
                    loginActivity.loginDemoAccount();
                    break;
                case 4:
                    loginActivity.startLocalLogin();
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    private RetryLoginCallback handlerCallback = new RetryLoginCallback();

    /**
     * Shown whenever no country is stored, a permission is denied or the country broadcast
     * arrives. Confirming opens the country picker.
     */
    private void showRelocateDialog() {
        confirmDialog = new InfoDialog(this);
        confirmDialog.setTitleText(R.string.dialog_title);
        confirmDialog.setContentText(R.string.add_relocate_tip);
        confirmDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                startCountryChoice();
            }
        });
        confirmDialog.show();
    }

    /**
     * 登陆的入口方法
     */
    private void login(String username, String password) {
        scheduleAmazonLogin(username, password, 20);
    }

    /**
     * 启动国家选择
     * */
    private void startCountryChoice() {
        // Opens ChoiseCountryCode with isNeedToLocation set, under request code 2001.
        Intent intent = new Intent(LoginActivity.this, ChoiseCountryCode.class);
        intent.putExtra("isNeedToLocation", true);
        startActivityForResult(intent, 2001);
    }

    /**
     * 注册成功，自动不用登陆
     *
     * @param intent
     */
    private void fillLoginFromIntent(Intent intent) {
        autoLogin = true;
        String username = intent.getStringExtra("INTENT_KEY_STRING");
        accountText.setText(username);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showPasswordButton.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
        showPasswordButton.setVisibility(View.INVISIBLE);
        // The flag is false while setText runs so the password watcher does not replace the value,
        // and true afterwards so that the user's next edit replaces the filled password.
        suppressTextWatch = false;
        String password = intent.getStringExtra("INTENT_KEY_REGISTER_SUC_PASSWORD");
        passwordText.setText(password);
        suppressTextWatch = true;
        if (StringUtil.isNotEmpty(accountText.getText().toString().trim()) && StringUtil.isNotEmpty(passwordText.getText().toString())) {
            /** 注册成功，自动登陆 */
            showLoadingDialog(cancelListener);
            LoginTracker.startTimeout(ActionType.Login, new LogParam("username", accountText.getText().toString()), new LogParam
                            ("log",
                                    "#auto login begin!"));
            // 登录
            login(accountText.getText().toString(), passwordText.getText().toString());
        }
    }

    /**
     * true表示本地有帐号可供自动填充，false表示无法自动填充
     *
     * @param autoAccount
     */
    private boolean fillAccountIfSaved(String autoAccount) {
        List<DbXmAccount> accounts = accountDao.queryForAllAccount();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getUserName().toLowerCase().equals(autoAccount.toLowerCase())) {
                    accountText.setText(autoAccount);
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    showPasswordButton.setVisibility(View.INVISIBLE);
                    String pwd = accounts.get(i).getPassword();
                    // Same order as in fillLoginFromIntent: the flag is cleared while the saved
                    // password is set and raised afterwards, so the next user edit replaces the
                    // saved password instead of appending to it.
                    suppressTextWatch = false;
                    passwordText.setText(pwd);
                    suppressTextWatch = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the trimmed username is checked; it must pass StringUtil.isEmail or
     * StringUtil.isPhoneNumber, otherwise the format toast is shown. The password length is
     * enforced only by the login button's 6-character gate.
     */
    private boolean isAccountInputValid() {
        String username = accountText.getText().toString().trim();
        passwordText.getText().toString();
        boolean valid;
        if (!(StringUtil.isEmail(username) || StringUtil.isPhoneNumber(username))) {
            showToast(getString(R.string.account_format_error));
            return false;
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 用户登录
     */
    private void checkAndLogin() {
        Logger2.info("LoginActivity", "checkAndLogin");
        if (isAccountInputValid()) {
            showLoadingDialog(cancelListener);
            final String username = accountText.getText().toString().toLowerCase();
            final String password = passwordText.getText().toString();
            LoginTracker.startTimeout(ActionType.Login, new LogParam("username", username), new LogParam("log", "#user click login begin!"));
            login(username, password);
        }
    }

    @Override
    public boolean handleError(int type, int err) {
        boolean ret = false;
        switch (err) {
            case 102:
                ToastUtils.showShort(this, R.string.the_account_is_not_exist);
                ret = true;
                break;
            case 104:
                ToastUtils.showShort(this, R.string.incorrect_password);
                ret = true;
                break;
            case 1201:
                ToastUtils.showShort(this, R.string.this_account_has_been_logged_on_another_device);
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * 判断版本是否需要强制升级
     */
    private boolean isForceUpdateRequired() {
        String mAppVersion = getPrefString("APP_VERSION", "");
        boolean allowedLowerVersion = false;
        if (StringUtil.isNotEmpty(mAppVersion)) {
            allowedLowerVersion = AppFlags.isNewerThanCurrent(this, mAppVersion);
        }
        return allowedLowerVersion && RateAppHelper.isAvailable(this);
    }

    /**
     * 根据登录国家、服务器代码和推送token返回服务器类型：1 使用固定token，2 使用谷歌推送token，3 使用百度推送
     */
    private int resolveServerType() {
        // 判断所在国家或是使用的push服务
        boolean isGoogleServiceAvailable = PushTokenManager.getInstance().isPushAvailable(this);
        String COUNTRY_POLITICAL_KEY = "keyCountryPolitical";
        String COUNTRY_2_SERVECODE = "keycountry2servecode";
        String logincountry = xmSystem.xmGetUserLoginCountry();
        String serverCode = xmSystem.xmGetServerCode();
        // 首先获得登录国家
        if (!StringUtil.isNotEmpty(logincountry)) {
            logincountry = getPrefString(COUNTRY_POLITICAL_KEY, "");
        }
        // 服务器代码
        if (!StringUtil.isNotEmpty(serverCode)) {
            serverCode = getPrefString("keyServerCodeDev", "");
            if (!StringUtil.isNotEmpty(serverCode)) {
                serverCode = getPrefString(COUNTRY_2_SERVECODE + logincountry, "");
            }
        }
        // With a server code, the "CN" and non-"CN" arms evaluate identically. For example, code
        // "us", push available, gcm token stored and user id missing gives 1, so
        // getPushTokenByType sends "xgToken".
        return StringUtil.isNotEmpty(serverCode) ?
                (serverCode.equals("sh") ? 1 :
                        (!isGoogleServiceAvailable ? 3
                                : logincountry.equals("CN") ?
                                (getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_gcm_token", "androidErrorToken").equals(
                                        "androidErrorToken") ? 3 :
                                        (getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_baidu_userid", "androidErrorToken")
                                                .equals("androidErrorToken") ? 1 : 2))
                                : (getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_gcm_token", "androidErrorToken").equals(
                                "androidErrorToken") ? 3 :
                                (getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_baidu_userid", "androidErrorToken").equals(
                                        "androidErrorToken") ? 1 : 2))))
                : (!StringUtil.isNotEmpty(logincountry) ? 1 : (logincountry.equals("CN") ? 1 :
                        (!isGoogleServiceAvailable ? 3
                                : getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_gcm_token", "androidErrorToken").equals(
                                "androidErrorToken") ? 3 :
                                (getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE).getString("sp_key_baidu_userid", "androidErrorToken").equals(
                                        "androidErrorToken") ? 1 : 2))));
    }

    /**
     * position indexes both usernames and accounts, which stays valid because loadAccountList
     * builds one from the other in order. KEY_LAST_ACCOUNT is cleared when the field currently
     * shows the last account, judged by the field text rather than by the deleted row. The fields
     * are emptied only when they show the deleted account.
     */
    private class AccountDeleteListener implements AccountAdapter.OnDeleteListener {
        @Override
        public void onDeleteAccount(View view, int position) {
            if (accountText.getText().toString().trim().equals(sharedPreferences.getString(AppConstants.KEY_LAST_ACCOUNT, ""))) {
                // commit() writes synchronously, so the cleared last account is on disk before the
                // row is deleted.
                sharedPreferences.edit().putString(AppConstants.KEY_LAST_ACCOUNT, null).commit();
            }
            if (accountText.getText().toString().trim().equals(accounts.get(position).getUserName())) {
                accountText.setText("");
                passwordText.setText("");
            }
            accountDao.deleteAccount(accounts.get(position));
            usernames.remove(position);
            accounts.remove(position);
            // A new adapter is built over the shortened usernames list so that the dropdown drops
            // the deleted row.
            accountAdapter = new AccountAdapter(getUiContext(), usernames, deleteListener);
            accountText.setAdapter(accountAdapter);
            accountAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 输入框中的删除按钮
     */
    private ImageButton clearButton;

    /**
     * Read by tryAutoLogin from preferences, set true by saveAccount and by fillLoginFromIntent,
     * and cleared on restart and on manual selection of a saved account.
     */
    private boolean autoLogin;

    private SurfaceView videoView;

    private MediaPlayer mediaPlayer;
    private Button loginButton;
    private IAccountDao accountDao;
    /**
     * Null until fetchAccounts runs; saveAccount loads it on demand and gives up if it stays null.
     */
    private List<DbXmAccount> accounts;

    private View showPasswordButton;

    private PasswordText passwordText;

    private boolean passwordVisible;

    private AutoCompleteTextView accountText;

    private ImageButton accountSpinner;

    private List<String> usernames = new ArrayList<String>();

    private AccountAdapter accountAdapter;
    /**
     * True after a password was filled in by code. The next appending password edit replaces that
     * password, and the next account edit clears it; either one clears the flag.
     */
    private boolean suppressTextWatch;

    private AccountDeleteListener deleteListener = new AccountDeleteListener();
    /**
     * True for 2500 ms after a back press; a second press within that time exits the app.
     */
    private boolean backPressed = false;
    /**
     * Its onTick clears backPressed once the 2500 ms started in onKeyUp have passed; each back
     * press cancels and restarts it.
     */
    DelayedTask exitTimer = new DelayedTask(false) {
        @Override
        public void onTick() {
            backPressed = false;
        }
    };
}

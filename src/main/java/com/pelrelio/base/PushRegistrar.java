/*
 * Switches push delivery on and off with the account, after register() subscribes this object to
 * the DeviceManager login and logout events. A login by a non-local account sets
 * sp_key_alarm_logout, which the application's notification callback checks, and starts one
 * provider chosen by the account's token type. A logout clears that flag, detaches the user from
 * XG push when the static enabled switch allows, and resets the push account and token held by
 * PelrelioApplication. Tokens obtained through PushTokenManager arrive in the callback installed
 * by the constructor and are stored under sp_key_gcm_token.
 */
package com.pelrelio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.push.PushTokenManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.log.Logger2;

/**
 * register push token
 * 由ShowmoApplication在onCreate中注册
 */
public class PushRegistrar implements
                  XmSysEvent.OnLogoutedListener,
                  XmSysEvent.OnLoginedListener {

    public Context appContext;
    private PushTokenManager tokenManager;
    /**
     * Static and shared by every instance. It gates only the XG detach on logout; the flag reset
     * and the application reset always run.
     */
    public static boolean enabled = true;

    public PushRegistrar(Context applicationContext) {
        this.appContext = applicationContext.getApplicationContext();
        tokenManager = PushTokenManager.getInstance();
        // The constructor installs this callback on the shared PushTokenManager, so token results
        // from refreshToken land here. A timeout is only logged, and a token is committed to
        // preferences synchronously.
        tokenManager.setTokenCallback(new PushTokenManager.TokenCallback() {
            @Override
            public void onGetTokenTimeOut() {
                AppLog.log("onGetTokenTimeOut");
            }

            @Override
            public void onGetTokenSuc(String token) {
                AppLog.log("onGetTokenSuc:" + token);
                appContext
                        .getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE)
                        .edit().putString("sp_key_gcm_token", token).commit();
            }
        });
    }

    public static void setEnabled(boolean enabled) {
        PushRegistrar.enabled = enabled;
    }

    public void register() {
        IXmSystem system = DeviceManager.getInstance();
        system.xmGetSysEventDistributor().registerOnLogoutedListener(this);
        system.xmGetSysEventDistributor().registerOnLoginedListener(this);
    }

    @Override
    public void onLogouted(String oldUserName, String oldUserKey) {
        // turn off push
        if (enabled) {
            unregisterXgPush();
        }
        appContext.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE)
                .edit().putBoolean("sp_key_alarm_logout", false).commit();
        PelrelioApplication.getInstance().setPushAccount(null);
        PelrelioApplication.getInstance().setPushToken(null);
    }

    /**
     * Token type 1 registers with XG under newUserKey, type 2 asks PushTokenManager for a token,
     * and type 3 restarts Baidu push. Any other type starts no provider, though the alarm flag is
     * still set. The current account is fetched for each check and must be non-null.
     */
    @Override
    public void onLogined(String newUserName, String newUserKey) {
        // turn on push
        if(!DeviceManager.getInstance().xmGetCurAccount().isLocal()){
            appContext.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE)
                    .edit().putBoolean("sp_key_alarm_logout", true).commit();

            if(DeviceManager.getInstance().xmGetCurAccount().getmTokenType() == 1){
                registerXgPush(newUserKey);
            }else if(DeviceManager.getInstance().xmGetCurAccount().getmTokenType() == 2){
                refreshToken();
            }else if(DeviceManager.getInstance().xmGetCurAccount().getmTokenType() == 3){
                stopBaiduPush();
                startBaiduPush();
            }
        }
    }

    /**
     * Registers the device with XG under "*" and, from either callback, success or failure, goes
     * on to register the user, so the user step always follows the first reply. Both calls are
     * asynchronous, so the closing log line runs before either callback.
     */
    public void registerXgPush(String name){
        XGPushManager.registerPush(appContext, "*", new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Logger2.debug("XgPush", "registerCurUserXgPush unregisterPush onSuccess");
                registerUserXgPush(name);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Logger2.debug("XgPush", "registerCurUserXgPush unregisterPush onFail");
                registerUserXgPush(name);
            }

        });
        Logger2.debug("XgPush", "registerCurUserXgPush over " + name + " " + appContext);
    }
    /**
     * Acts only when xg_push_account holds a name, which registerUserXgPush stores on success. It
     * re-registers the device under "*". Success empties the stored name so the next logout skips
     * this step, while failure keeps it so a later logout tries again.
     */
    public void unregisterXgPush(){
        Logger2.debug("XgPush", "---unregisterXgPush---");

        final SharedPreferences xgSp = appContext.getSharedPreferences("SHAREDPERENCES_NAME",
                Context.MODE_PRIVATE);
        String xg_push_account = xgSp.getString("xg_push_account", "");
        Logger2.debug("XgPush","account:"+TextUtils.isEmpty(xg_push_account));
        if (!TextUtils.isEmpty(xg_push_account)) {
            Logger2.debug("XgPush", "---unregisterPush before---");
            XGPushManager.registerPush(appContext, "*", new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Logger2.debug("XgPush", "registerCurUserXgPush unregisterPush onSuccess");
                    xgSp.edit().putString("xg_push_account", "").apply();

                    String message="unregister xg success token:"+ data + "  flag "+ flag;
                    Logger2.debug("XgPush",message);
                    AppLog.log(message);
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Logger2.debug("XgPush", "registerCurUserXgPush unregisterPush onFail");
                    String message="unregister xg Failure token:"+ data + "  errcode "+ errCode +" msg "+ msg;
                    Logger2.debug("XgPush",message);
                    AppLog.log(message);
                }
            });
        }
    }

    /**
     * Skips a null or demo account and a disabled xg_push_switch, which defaults to on. The user
     * is registered under the lower-cased name, so "Alice" becomes "alice". On success, though,
     * the account's own getmUsername is stored, and that is the value unregisterXgPush checks. A
     * null userName throws at toLowerCase.
     */
    public void registerUserXgPush(String userName) {
        Logger2.debug("XgPush", "_registerCurUserXgPush begin");
        Logger2.debug("XgPush", "_registerCurUserXgPush mXgRegSem required");
        XmAccount accountInfo = DeviceManager.getInstance().xmGetCurAccount();
        if (accountInfo != null && !accountInfo.isDemo()) {
            final SharedPreferences xgSp = appContext.getSharedPreferences("SHAREDPERENCES_NAME",
                    Context.MODE_PRIVATE);
            if (xgSp.getBoolean("xg_push_switch", true)) {
                Logger2.debug("XgPush", "_registerCurUserXgPush registerPush before");
                XGPushManager.registerPush(appContext, userName.toLowerCase(), new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        String message="register xg success token:"+ data + "  flag "+ flag;
                        Logger2.debug("XgPush",message);
                        AppLog.log(message);
                        xgSp.edit().putString("xg_push_account",
                                accountInfo.getmUsername()).apply();
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        String message="register xg Failure token:"+ data + "  errcode "+ errCode +" msg "+ msg;
                        Logger2.debug("XgPush",message);
                        AppLog.log(message);
                    }
                });
            }
        }

    }
    /**
     * PushManager.startWork runs on a new thread with the API key read from the manifest meta-data
     * "BAIDU_API_KEY", so this returns before Baidu push has started.
     */
    public void startBaiduPush(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushManager.startWork(appContext, 0,
                        AppFlags.getMetaString(appContext,"BAIDU_API_KEY"));
            }
        }).start();
    }
    /**
     * Runs on the calling thread; in onLogined it returns before startBaiduPush launches its
     * thread.
     */
    public void stopBaiduPush(){
        PushManager.stopWork(appContext);
    }
    /**
     * The token, if one arrives, reaches the callback set in the constructor rather than this
     * method's caller.
     */
    public void refreshToken(){
        if(tokenManager!=null) {
            tokenManager.requestToken(appContext);
        }
    }
}

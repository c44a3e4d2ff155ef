/*
 * Mirrors account events into a logged-in flag kept in the shared preferences file
 * "SHAREDPERENCES_NAME". After register() subscribes the object to the DeviceManager event
 * distributor, a login by any account other than "_local_" sets the flag and stores the user name.
 * A password change always clears the flag, and a logout clears it only while the static enabled
 * switch is on.
 */
package com.pelrelio.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;

/**
 * 由ShowmoApplication在onCreate中注册，在帐号登录/登出时更新SP中的登录状态
 */
public class LoginStateListener implements
        XmSysEvent.OnLogoutedListener,
        XmSysEvent.OnLoginedListener,
        XmSysEvent.OnPswModifyListener {

    public Context appContext;

    public static boolean enabled = true; // 仅当enabled时，登出才会重置SP中的登录状态

    public LoginStateListener(Context appContext) {
        this.appContext = appContext.getApplicationContext(); // 这里也要使用ApplicationContext
    }

    /**
     * The switch is static, so it affects every instance and is read at each logout, not at
     * registration.
     */
    public static void setEnabled(boolean enabled) {
        LoginStateListener.enabled = enabled;
    }

    public void register() {
        IXmSystem system = DeviceManager.getInstance();
        system.xmGetSysEventDistributor().registerOnLogoutedListener(this);
        system.xmGetSysEventDistributor().registerOnLoginedListener(this);
        system.xmGetSysEventDistributor().registerOnPswModifyListener(this);
    }
    @Override
    public void onPswModify(String currentUserName) {
        // Clears the flag without checking enabled, so the stored state reads as logged out after
        // a password change even when logout resets are switched off.
        SharedPreferences sp = appContext.getSharedPreferences(
                "SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        sp.edit().putBoolean(AppConstants.KEY_CURUSER_LOGINED, false).commit();
    }

    @Override
    public void onLogouted(String oldUserName, String oldUserPassword) {
        if (enabled) {
            // 存储登录状态
            SharedPreferences sp = appContext.getSharedPreferences(
                    "SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
            sp.edit().putBoolean(AppConstants.KEY_CURUSER_LOGINED, false).commit();
        }
    }

    @Override
    public void onLogined(String newUserName, String newUserPassword) {
        SharedPreferences sp = appContext.getSharedPreferences(
                "SHAREDPERENCES_NAME", Context.MODE_PRIVATE);

        // 过滤本地帐号登录的情况
        if (!newUserName.equals("_local_")) {
            // Written with apply, so the flag and name are saved asynchronously, while the
            // clearing paths use commit and block until written. A null newUserName would throw at
            // the equals check.
            sp.edit().putBoolean(AppConstants.KEY_CURUSER_LOGINED, true)
                    .putString(AppConstants.KEY_CURUSER_NAME, newUserName).apply();
        }
    }

}

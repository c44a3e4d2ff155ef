package com.pelrelio.base;

import com.nordaren.core.model.XmTimezone;

public class AppConstants {
    public static final String BROADCAST_ACTION = "com.pelrelio.BROADCAST_ACTION";
    // signature permission the manifest declares; below Android 13 it keeps the app's own receivers from other apps
    public static final String INTERNAL_BROADCAST_PERMISSION = "com.pelrelio.permission.INTERNAL_BROADCAST";

    // login state: the flag and the name written on login are the ones read for auto-login
    public static final String KEY_CURUSER_LOGINED = "curuser_logined";
    public static final String KEY_CURUSER_NAME = "curuser_name";
    public static final String KEY_AUTO_LOGIN = KEY_CURUSER_LOGINED;
    public static final String KEY_LAST_ACCOUNT = KEY_CURUSER_NAME;
    public static final String PREFS_BOOL_AUTOLOGIN = KEY_CURUSER_LOGINED;
    public static final String PREFS_STR_USERNAME = KEY_CURUSER_NAME;
    public static final String PREFS_BOOL_ISLOGOUT = "is_logout";

    public static final String IMAGE_TYPE = ".jpg";
    public static final String VIDEO_TYPE = ".mp4";

    public static final String[] TIMEZONE_NAMES = XmTimezone.TimeZoneArrays;

    public static int serverType = 0;
}

/*
 * Answers build-flavor questions and looks up per-flavor resources, all through static methods
 * that hold no state. Each flavor check compares the fixed string "SIGHTLIGHT" against a list of
 * literals, so every such result is settled by the code itself rather than by configuration.
 * getDownloadUrl reads a store link from the shared preferences file "SHAREDPERENCES_NAME" and
 * falls back to a built-in link. getCloudManual loads a text asset chosen by locale and fills in
 * its privacy placeholders.
 */
package com.pelrelio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaren.core.config.CoreConstants;
import com.pelrelio.myutil.PrivacyText;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppFeatures {

    /**
     * "SIGHTLIGHT" equals neither literal, so this returns "BUGLY_APP_ID_DEFAULT".
     * PelrelioApplication passes the result to CrashReport.initCrashReport.
     */
    public static String getBuglyAppId() {
        String bugid;
        if ("SIGHTLIGHT".equals("HDIPC360")) {
            bugid = "BUGLY_APP_ID_1";
        } else if ("SIGHTLIGHT".equals("_360eyes")) {
            bugid = "BUGLY_APP_ID_2";
        } else {
            bugid = "BUGLY_APP_ID_DEFAULT";
        }
        return bugid;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * The result is true only if "SIGHTLIGHT" is one of the eleven listed literals; since it is
     * none of them, this returns false.
     */
    public static boolean supportH264Hard() {
        boolean supportH264HardStatus =
                "SIGHTLIGHT".equals("pelrelio") || "SIGHTLIGHT".equals("panoview")
                        || "SIGHTLIGHT".equals("warpview");
        boolean supportH264HardStatus2 =
                "SIGHTLIGHT".equals("_360eyes") || "SIGHTLIGHT".equals("JMAV")
                        || "SIGHTLIGHT".equals("Vasy") || "SIGHTLIGHT".equals("HDIPC360")
                        || "SIGHTLIGHT".equals("wowsee") || "SIGHTLIGHT".equals("ISTAGE")
                        || "SIGHTLIGHT".equals("COOLCAM") || "SIGHTLIGHT".equals("ACTIVEPIXEL");
        return supportH264HardStatus || supportH264HardStatus2;
    }

    public static boolean isHardDecodeCapable() {
        return true;
    }

    /**
     * None of the four literals equals "SIGHTLIGHT", so this returns false; the initial false is
     * always overwritten.
     */
    public static boolean supportGW() {
        boolean supportGW = false;
        supportGW = "SIGHTLIGHT".equals("pelrelio") || "SIGHTLIGHT".equals("ipc360")
                || "SIGHTLIGHT".equals("_360eyes") || "SIGHTLIGHT".equals("HDIPC360");
        return supportGW;
    }

    /**
     * True unless the flavor is "wowsee" or "ISTAGE"; with "SIGHTLIGHT" it returns true.
     */
    public static boolean supportCloudUpdown() {
        boolean supportCloudUpdown = false;
        supportCloudUpdown = !"SIGHTLIGHT".equals("wowsee") && !"SIGHTLIGHT".equals("ISTAGE");
        return supportCloudUpdown;
    }

    /**
     * Excludes only "LITTLELF"; with "SIGHTLIGHT" it returns true.
     */
    public static boolean supportExternalDevice() {
        boolean supportExternalDevice = true;
        supportExternalDevice = !"SIGHTLIGHT".equals("LITTLELF");
        return supportExternalDevice;
    }

    /**
     * Lists fifteen flavors; "SIGHTLIGHT" is not among them, so this returns false.
     */
    public static boolean isSupportedFlavor() {
        boolean bSupport = false;
        bSupport =
                "SIGHTLIGHT".equals("pelrelio") || "SIGHTLIGHT".equals("ipc360")
                        || "SIGHTLIGHT".equals("FLY") || "SIGHTLIGHT".equals("OWLCAM")
                        || "SIGHTLIGHT".equals("LITTLELF") || "SIGHTLIGHT".equals("_3DIPC")
                        || "SIGHTLIGHT".equals("ANBOSON") || "SIGHTLIGHT".equals("e68Cam")
                        || "SIGHTLIGHT".equals("SATPAM360") || "SIGHTLIGHT".equals("besteye")
                        || "SIGHTLIGHT".equals("FireSmart") || "SIGHTLIGHT".equals("AKASOiEyes")
                        || "SIGHTLIGHT".equals("DropCare") || "SIGHTLIGHT".equals("NexHTCam")
                        || "SIGHTLIGHT".equals("Altacam");
        return bSupport;
    }
    /**
     * Uses CoreConstants.appTypePrefix as the app type; the three-argument overload decides the
     * link.
     */
    public static String getDownloadUrl(Context ct,String store) {
        return getDownloadUrl(ct, store, CoreConstants.appTypePrefix);
    }

    /**
     * A stored preference link wins over the built-in one. For "pelrelio", store "CN" reads
     * com_pelrelio_key_cn and any other store reads com_pelrelio_key_en, and each falls back to a
     * fixed store page when the stored value is missing or empty. Any app_type other than the two
     * handled ones yields the empty string. store is dereferenced only inside a matched branch, so
     * it must be non-null there.
     */
    public static String getDownloadUrl(Context ct,String store, String app_type){
        String validDownloadUrl = "";
        SharedPreferences sp = ct.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        // An empty or null app_type becomes "SIGHTLIGHT", which matches neither branch below.
        if(TextUtils.isEmpty(app_type)) {
            app_type = "SIGHTLIGHT";
        }
        if(app_type.equals("pelrelio")) {
            if(store.equals("CN")){
                validDownloadUrl = sp.getString("com_pelrelio_key_cn","");
                if(TextUtils.isEmpty(validDownloadUrl)){
                    validDownloadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.pelrelio";
                }
            }else{
                validDownloadUrl = sp.getString("com_pelrelio_key_en","");
                if(TextUtils.isEmpty(validDownloadUrl)){
                    validDownloadUrl = "https://play.google.com/store/apps/details?id=com.pelrelio";
                }
            }
        } else if(app_type.equals("ipc360")) {
            if(store.equals("CN")){
                validDownloadUrl = sp.getString("com_ipc360_key_cn","");
                if(TextUtils.isEmpty(validDownloadUrl)){
                    validDownloadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ipc360";
                }
            }else{
                validDownloadUrl = sp.getString("com_ipc360_key_cn","");
                if(TextUtils.isEmpty(validDownloadUrl)){
                    validDownloadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ipc360";
                }
            }
        }
        return validDownloadUrl;
    }
    /**
     * Chooses the asset by the current locale's language: "zh" loads cloudmanul.txt, and every
     * other language loads cloudmanul-en.txt. That includes the Japanese and "ru" branches,
     * because the third constant names the same file. The bytes are decoded as UTF-8 and passed
     * through PrivacyText.replacePrivacyPlaceholders. An IOException, such as a missing asset, is
     * rethrown unchecked to the caller.
     */
    public static String getCloudManual(Context applicationContext) {
        final String CLOUDPHOTO_MAUNUAL_FILE_NAME = "cloudmanul.txt";
        final String ENGLISH_CLOUDPHOTO_MAUNUAL_FILE_NAME = "cloudmanul-en.txt";
        final String PANOWA_CLOUDPHOTO_MAUNUAL_FILE_NAME = "cloudmanul-en.txt";
        InputStream ins = null;
        String language = applicationContext.getResources().getConfiguration().locale.getLanguage();
        try {
            if (language.equals("zh")) {
                ins = applicationContext.getAssets().open(CLOUDPHOTO_MAUNUAL_FILE_NAME);
            } else if (language.equals(Locale.JAPAN.getLanguage()) && "SIGHTLIGHT".equals("warpview")) {
                ins = applicationContext.getAssets().open(PANOWA_CLOUDPHOTO_MAUNUAL_FILE_NAME);
            } else if (language.equals("ru")) {
                ins = applicationContext.getAssets().open(ENGLISH_CLOUDPHOTO_MAUNUAL_FILE_NAME);
            } else {
                ins = applicationContext.getAssets().open(ENGLISH_CLOUDPHOTO_MAUNUAL_FILE_NAME);
            }
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();

            String text = new String(buffer,"utf-8");

            return PrivacyText.replacePrivacyPlaceholders(applicationContext,text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both this and isPelrelioChinese require the flavor to be "pelrelio". Because "SIGHTLIGHT" is
     * not, the && short-circuits and the locale is never read, so the result is false.
     */
    public static boolean isPelrelioChineseLocale(Context applicationContext) {
        boolean ret = "SIGHTLIGHT".equals("pelrelio")
                && applicationContext.getResources().getConfiguration().locale.getLanguage().equals("zh");
        return ret;
    }
    public static boolean isPelrelioChinese(Context applicationContext) {
        boolean ret = "SIGHTLIGHT".equals("pelrelio")
                && applicationContext.getResources().getConfiguration().locale.getLanguage().equals("zh");
        return ret;
    }
}

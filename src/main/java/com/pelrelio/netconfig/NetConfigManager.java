/*
 * Exposes NetConfigApi through one shared instance that forwards to a DefaultNetConfig built from
 * the first context and brand it receives. Most methods pass straight through. getDownloadLink
 * wraps the callback so that a null callback is tolerated. checkBindJump moves the blocking
 * delegate call onto a RequestTask worker and turns failure into a disabled result carrying
 * built-in store links.
 */
package com.pelrelio.netconfig;

import android.content.Context;

import com.nordaren.core.config.CoreConstants;
import com.nordaren.utils.task.RequestTask;

import java.util.HashMap;

/**
 * 配置信息入口
 */

public class NetConfigManager implements NetConfigApi {
    private static NetConfigManager instance = null;
    private NetConfigApi delegate;
    /**
     * Built-in store links under the same keys as the downloaded link JSON: cn_sm, en_sm, cn_360
     * and en_360.
     */
    private static HashMap<String, String> urlMap = new HashMap<String, String>();
    static {
        urlMap.put("cn_360", "http://a.app.qq.com/o/simple.jsp?pkgname=com.ipc360");
        urlMap.put("en_360", "https://play.google.com/store/apps/details?id=com.ipc360");
        urlMap.put("cn_sm", "http://a.app.qq.com/o/simple.jsp?pkgname=com.pelrelio");
        urlMap.put("en_sm", "https://play.google.com/store/apps/details?id=com.pelrelio");
    }
    private NetConfigManager(Context c, String brand){
        delegate = new DefaultNetConfig(c,brand);
    }

    /**
     * Later calls return the first instance and ignore their arguments, so the brand passed first
     * fixes the region the delegate uses.
     */
    public static synchronized NetConfigManager getInstance(Context c, String brand){
        if(instance == null){
            instance = new NetConfigManager(c,brand);
        }
        return instance;
    }


    @Override
    public String getManualUrl() {
        return delegate.getManualUrl();
    }

    @Override
    public String getPurchaseParam(PurchaseInfo info) {
        return delegate.getPurchaseParam(info);
    }

    @Override
    public String getStoreIndexUrlForRegion(String region) {
        return delegate.getStoreIndexUrlForRegion(region);
    }

    @Override
    public void getAnnouncement(AnnouncementCallback callback) {
        delegate.getAnnouncement(callback);
    }

    @Override
    public void getDownloadLink(final DownloadCallback callback) {
        // The app's own type picks its links.
        getDownloadLink(callback, CoreConstants.appTypePrefix);
    }

    @Override
    public void getDownloadLink(final DownloadCallback callback, final String region) {
        // The wrapper forwards links unchanged and drops them when callback is null.
        delegate.getDownloadLink(new DownloadCallback() {
            @Override
            public void onLink(String urlCn, String urlEn) {
                if(callback != null){
                    callback.onLink(urlCn,urlEn);
                }
            }

            @Override
            public void onFailure() {
                if(callback != null){
                    // fall back to the built-in store links of the app brand
                    if ("SIGHTLIGHT".equals("pelrelio")){
                        callback.onLink(urlMap.get("cn_sm"), urlMap.get("en_sm"));
                    }else if ("SIGHTLIGHT".equals("ipc360")){
                        callback.onLink(urlMap.get("cn_360"), urlMap.get("en_360"));
                    }else{
                        callback.onFailure();
                    }
                }
            }
        },region);
    }

    @Override
    public void checkBindJump(final String mac,final JumpCallback callback) {
        // The delegate posts its network requests synchronously, so it runs on a worker thread,
        // and the callback is invoked on that thread, not the caller's.
        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                delegate.checkBindJump(mac, new JumpCallback() {
                    @Override
                    public void onResult(boolean enabled, String urlCn, String urlEn) {
                        if(callback != null){
                            callback.onResult(enabled,urlCn,urlEn);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if(callback != null){
                            callback.onResult(false,urlMap.get("cn_360"), urlMap.get("en_360"));
                        }
                    }
                });
            }
        });

    }

    @Override
    public String getAppInfoParam() {
        return delegate.getAppInfoParam();
    }

    @Override
    public String getIntroUrl(String region) {
        return delegate.getIntroUrl(region);
    }

    @Override
    public void getDevLog(AnnouncementCallback callback) {
        delegate.getDevLog(callback);
    }

    @Override
    public String getStoreIndexUrl() {
        return delegate.getStoreIndexUrl();
    }

    @Override
    public void getAppLog(AnnouncementCallback callback) {
        delegate.getAppLog(callback);
    }

}

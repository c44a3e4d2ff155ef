/*
 * Declares the network configuration operations: announcement, app log and device log fetches,
 * download links, a bind-jump check, and store, intro, manual and purchase URLs or parameters,
 * with callback interfaces for the asynchronous answers.
 */
package com.pelrelio.netconfig;

/**
 * 网络配置信息
 */

public interface NetConfigApi {
    void getAnnouncement(AnnouncementCallback callback);
    void getAppLog(AnnouncementCallback callback);
    void getDevLog(AnnouncementCallback callback);
    void getDownloadLink(DownloadCallback callback,String region);
    void getDownloadLink(DownloadCallback callback);
    String getAppInfoParam();
    String getManualUrl();
    String getPurchaseParam(PurchaseInfo info);
    String getStoreIndexUrlForRegion(String region);
    void checkBindJump(String mac,JumpCallback callback);
    String getStoreIndexUrl();
    String getIntroUrl(String region);
    /**
     * onResult carries whether the jump is enabled and its two addresses; onFailure means no
     * usable answer.
     */
    interface JumpCallback {
        void onResult(boolean enabled, String urlCn, String urlEn);
        void onFailure();
    }
    interface AnnouncementCallback {
        void onResult(boolean hasAnnouncement, String title, String msg);
        void onFailure();
    }
    interface DownloadCallback {
        void onLink(String urlCn, String urlEn);
        void onFailure();
    }


}

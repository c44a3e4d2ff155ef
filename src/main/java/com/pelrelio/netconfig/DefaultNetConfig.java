/*
 * Builds request URLs and form parameters for a set of web services and fetches a combined
 * announcement configuration in the background. Hosts come from a JSON saved in shared
 * preferences, with fixed defaults, and the configuration and bind requests try a primary host and
 * key before alternatives. getAnnouncement, getAppLog and getDevLog answer from cached JSON when
 * present. Otherwise they queue a listener, and startConfigUpdate runs one worker task that
 * fetches the configuration, saves parts of it to preferences, fills the caches, then notifies and
 * clears the listeners. getDownloadLink uses the same queue but reads its links from preferences.
 */
package com.pelrelio.netconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.config.CoreConstants;
import com.nordaren.core.region.RegionHelper;
import com.nordaren.core.sdk.SdkHelper;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.HttpsUtils;
import com.nordaren.utils.JsonUtils;
import com.nordaren.utils.KeyUtils;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 默认配置信息
 */

public class DefaultNetConfig implements NetConfigApi {
    private Context context;
    /**
     * Handle of the running fetch, read and replaced only while holding this object's monitor, so
     * at most one fetch runs at a time.
     */
    RequestTask.ChainedFuture updateTask;
    private String region;
    /**
     * Guards msgJson, appJson and devJson, the cached "msg", "applog" and "devlog" sections of the
     * last fetched configuration.
     */
    private Object msgLock = new Object();
    private JSONObject msgJson;
    private JSONObject appJson;
    private JSONObject devJson;
    /**
     * Guards listeners, the callbacks waiting for the next fetch to finish.
     */
    private Object listenerLock = new Object();
    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();
    /**
     * Static, so every instance serializes its preference reads against the commit in
     * saveConfigInSp.
     */
    public static final Object lock = new Object();
    public DefaultNetConfig(Context context, String r) {
        this.context = context.getApplicationContext();
        this.region = r;
    }
    private SharedPreferences getPrefs(Context c){
        // Preferences are kept per channel, so builds with different channels never see each
        // other's stored hosts, version or links.
        return c.getSharedPreferences("__NotifyNetConfigSp__" + AppFlags.getChannel(c),0);
    }

    @Override
    public String getManualUrl() {
        return buildUrl("https://%1$s/Phone/Show_AppManual", false);
    }

    @Override
    public String getPurchaseParam(PurchaseInfo info) {
        if (info == null) {
            return null;
        }
        int cameraId = info.getCameraId();
        String cloudName = info.getAccount();
        String devicetype = info.getDevPara();



        String convertedType = RegionHelper.convertRegion(RegionHelper.getInstance().getRegionCode(), devicetype);

        // A device type with no converted value loses its first five characters when it is longer
        // than five, e.g. "ABCDE12345" becomes "12345". Otherwise the converted value is used,
        // even when it is empty.
        if (!TextUtils.isEmpty(devicetype) && TextUtils.isEmpty(convertedType)) {
            if(devicetype.length() > 5) {
                devicetype = devicetype.substring(5, devicetype.length());
            }
        } else {
            devicetype = convertedType;
        }
        int app_id = info.getAppId();
        String lan = getLanguageTag();
        int pagesign = info.getCloudSign();
        String regionTime = info.getServerCode();
        String key = KeyUtils.getKey();
        if (TextUtils.isEmpty(key)) {
            key = KeyUtils.getAltKey();
        }
        int online = info.getOnline();
        int v = TimeZone.getDefault().getRawOffset();
        // The raw offset is in milliseconds, so UTC+8 gives 28800000 and zone=28800. Daylight
        // saving is not included.
        int offset = v/1000;

        String devmac = info.getUuid();
        String devicename = info.getName();
        // Only the account and the device name are URL-encoded; the other values go into the query
        // string as they are.
        String param = String.format("name=%1$s&id=%2$s&devicetype=%3$s&app_id=%4$s&l=%5$s&pageSign=%6$s&region=%7$s&key=%8$s&online=%9$s&zone=%10$s&mac=%11$s&devicename=%12$s",
                URLEncoder.encode(cloudName),
                cameraId, devicetype,
                app_id, lan, pagesign, regionTime, key,
                online, offset, devmac, URLEncoder.encode(devicename));
        SdkHelper.getInstance().logger.log("buycloud getPurchaseParam param"+param);

        return param;
    }
    /**
     * 获取商城主页URL
     *
     * @param r Region
     * @return 网址
     */
    @Override
    public String getStoreIndexUrlForRegion(String r) {
        String host;
        // The region "sh", in any case, selects the host with an explicit port; every other value
        // selects the other host.
        if (r.toLowerCase().equals("sh")) {
            host = "paycn.example:20001";
            return String.format("https://%1$s/Index/Sto_index", host);
        } else {
            host = "payen.example";
        }
        return  String.format("https://%1$s/Index/Sto_index", host);
    }

    /**
     * The alternative flag only chooses between the primary and the alternative key; buildUrl
     * picks the host.
     */
    public String buildBindParam(String mac, String prefix, boolean alternative) {
        String key;
        if (alternative) {
            key = KeyUtils.getAltKey();
        } else {
            key = KeyUtils.getKey();
        }

        String bindParm = String.format("mac=%1$s&prefix=%2$s&key=%3$s", mac, prefix, key);
        return bindParm;
    }
    public String buildUrl(final String fmt, boolean alternative) {
        // fmt must take the host as %1$s. Both hosts start from fixed defaults and are replaced by
        // the "webcn" and "weben" values of the JSON that saveConfigInSp stored.
        SharedPreferences sp = getPrefs(this.context);

        String host_cn = "203.0.113.10:20443";
        String host_en = "203.0.113.20";

        String hostJsonStr = "";
        synchronized (lock) {
            hostJsonStr = sp.getString("__notify_link_ip__", "");
        }
        if(!TextUtils.isEmpty(hostJsonStr)){
            try {
                JSONObject hostJson = new JSONObject(hostJsonStr);
                host_cn = hostJson.getString("webcn");
                host_en = hostJson.getString("weben");
            } catch (Exception e) {
                // If the stored JSON cannot be read, both hosts end at their defaults, and the
                // stored value is cleared so later calls do not parse it again.
                host_cn = "203.0.113.10:20443";

                try {
                    sp.edit().putString("__notify_link_ip__", "").commit();
                } catch (Exception e1) {
                }
            }
        }
        // For region "cn", the primary host is host_cn and the alternative is host_en; every other
        // region swaps them. For example, region "us" with alternative true yields host_cn.
        if (region.toLowerCase().equals("cn")) {
            //国内手机
            if (alternative) {
                return String.format(fmt, host_en);
            } else {
                return String.format(fmt, host_cn);
            }
        } else {
            if (alternative) {
                return String.format(fmt, host_cn);
            } else {
                return String.format(fmt, host_en);
            }
        }
    }
    public String buildConfigParam(boolean alternative) {
        SharedPreferences sp = getPrefs(context);
        String key;
        if (alternative) {
            key = KeyUtils.getAltKey();
        } else {
            key = KeyUtils.getKey();
        }
        String version = "";
        String msgId = "";
        // Sends back the version and message id that saveConfigInSp stored from the last valid
        // response. Before the first one is saved, they default to "0.0" and "0".
        synchronized (lock) {
            version = sp.getString("__notify_version__", "");
            msgId = sp.getString("__notify_mid__", "");
        }
        if (TextUtils.isEmpty(version)) {
            version = "0.0";
        }
        if (TextUtils.isEmpty(msgId)) {
            msgId = "0";
        }
        String lan = getLangCode();
        String param = String.format("lan=%1$s&mid=%2$s&version=%3$s&key=%4$s", lan, msgId, version, key);
        return param;
    }
    /**
     * 获取最新公告
     *
     * @param cb 回调
     */
    @Override
    public void getAnnouncement(final AnnouncementCallback cb) {
        // When the cache is filled, the callback runs at once on the caller's thread. Otherwise it
        // runs later on the fetch worker thread and reads the msgJson field at that moment.
        synchronized (msgLock) {
            if (msgJson != null) {
                dispatchResult(cb, msgJson);
            } else {
                synchronized (listenerLock) {
                    listeners.add(new UpdateListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                dispatchResult(cb, msgJson);
                            } else {
                                cb.onFailure();
                            }
                        }
                    });
                }
                startConfigUpdate();
            }
        }
    }


    @Override
    public void getDownloadLink(final DownloadCallback cb) {
        getDownloadLink(cb, CoreConstants.appTypePrefix);
    }

    @Override
    public void getDownloadLink(final DownloadCallback cb, final String region) {
        // Whether the links are already stored decides between answering now and waiting for a
        // fetch. notifyDownloadLink reads preferences again, so after a fetch whose response had
        // no "link" section it finds nothing and calls neither onLink nor onFailure.
        SharedPreferences sp = getPrefs(context);
        String lnkJson = "";
        synchronized (lock) {
            lnkJson = sp.getString("__notify_download_key__", "");
        }
        if (TextUtils.isEmpty(lnkJson)) {
            synchronized (listenerLock) {
                listeners.add(new UpdateListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            notifyDownloadLink(cb, region);
                        } else {
                            cb.onFailure();
                        }
                    }
                });
            }
            startConfigUpdate();
        } else {
            notifyDownloadLink(cb, region);
        }
    }

    private void notifyDownloadLink(DownloadCallback cb, String region) {
        SharedPreferences sp = getPrefs(context);
        String lnkJson = "";
        synchronized (lock) {
            lnkJson = sp.getString("__notify_download_key__","");
        }
        if (!TextUtils.isEmpty(lnkJson)) {
            String urlCn = "";
            String urlEn = "";
            // An empty region becomes "SIGHTLIGHT", which matches neither "pelrelio" nor "ipc360".
            // Both urls then stay empty and cb gets onFailure.
            if(TextUtils.isEmpty(region)){
                region = "SIGHTLIGHT";
            }
            try {
                JSONObject linkJson = new JSONObject(lnkJson);
                // "pelrelio" reads the cn_sm and en_sm entries, and "ipc360" reads cn_360 and
                // en_360. A missing entry throws, urlCn is cleared and cb gets onFailure, as it
                // does for any other region.
                if(region.equals("pelrelio")){
                    urlCn = linkJson.getString("cn_sm");
                    urlEn = linkJson.getString("en_sm");
                }else if (region.equals("ipc360")){
                    urlCn = linkJson.getString("cn_360");
                    urlEn = linkJson.getString("en_360");
                }
            } catch (Exception e) {
                urlCn = "";
            }
            if (cb != null) {
                if (TextUtils.isEmpty(urlCn) || TextUtils.isEmpty(urlEn)) {
                    cb.onFailure();
                } else {
                    cb.onLink(urlCn, urlEn);
                }
            }
        }
    }

    /**
     * True only when result parses as a JSON object; a JSON array or plain text gives false.
     */
    public boolean isValidJson(String result) {
        try{
            JSONObject object = new JSONObject(result);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Turns "zh" into "cn" and passes any other language code through, e.g. "fr" stays "fr".
     */
    public static String getLangCode() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("zh")) {
            lang = "cn";
        }
        return lang;
    }

    @Override
    public void checkBindJump(final String mac, final JumpCallback callback) {
        // Runs its network requests on the calling thread. The prefix comes from the manifest
        // meta-data entry named here. The alternative host is asked only when the primary host
        // gives no accepted result.
        String prefix = AppFlags.getMetaString(context,"PW_CONFIG_SDK_IDENTIFIER_STRING");
        JSONObject contentJsonObj = queryBindJumpLink(false, mac, prefix);
        if (contentJsonObj == null) {
            contentJsonObj = queryBindJumpLink(true, mac, prefix);
        }
        if (contentJsonObj == null) {
            callback.onFailure();
        } else {
            String jump = null;
            String jumpCn = null;
            String jumpEn = null;
            // A missing field turns the whole answer into onFailure, even when the server result
            // was accepted.
            try {
                jump = contentJsonObj.getString("jump");
                jumpCn = contentJsonObj.getString("jump_address_android_cn");
                jumpEn = contentJsonObj.getString("jump_address_android_en");
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure();
                return;
            }
            // Any jump value other than exactly "disabled" enables the jump.
            boolean enableJump = true;
            if (jump.equals("disabled")) {
                enableJump = false;
            }
            callback.onResult(enableJump, jumpCn, jumpEn);
        }
    }

    /**
     * Tries the primary key and then the alternative key on one host. So checkBindJump may post up
     * to four times: the primary host with each key, then the alternative host with each key.
     */
    private JSONObject queryBindJumpLink(boolean alternative, String mac, String prefix) {
        String url = buildUrl("https://%1$s/Client/CheckAppAuthWithJump", alternative);
        String param = buildBindParam(mac, prefix, false);
        String content = HttpsUtils.postForm(url, param);
        JSONObject jo = parseJsonResult(content);
        if (jo == null) {
            param = buildBindParam(mac, prefix, true);
            content = HttpsUtils.postForm(url, param);
            jo = parseJsonResult(content);
        }
        if (jo != null) {
            AppLog.log("@queryBindJumpLink url:{} param:{} content:{}",url,param,content);

        }
        return jo;
    }
    /**
     * Accepts only responses whose result is "unmatched", "no_detection" or "success". Other
     * values, a missing result field or non-JSON text give null, which makes the caller retry.
     */
    private JSONObject parseJsonResult(String content) {
        JSONObject obj = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jo = new JSONObject(content);
                if (jo.getString("result").equals("unmatched") || jo.getString("result").equals("no_detection") || jo.getString("result").equals("success")) {
                    obj = jo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    public String getAppInfoParam() {
        // Posts to the manual URL with the primary key only to test it. An empty reply, or exactly
        // "Permission denied", switches the returned parameters to the alternative key. The reply
        // itself is discarded, and the call blocks the calling thread.
        String appParam = String.format("appname=%1$s&lan=%2$s&key=%3$s",getAppId(),getLangCode(),KeyUtils.getKey());

        //测试是否有解析权限
        String rsp = HttpsUtils.postForm(getManualUrl(), appParam);

        if (TextUtils.isEmpty(rsp) || rsp.equals("Permission denied")) {
            appParam = String.format("appname=%1$s&lan=%2$s&key=%3$s",getAppId(),getLangCode(),KeyUtils.getAltKey());
        }
        return appParam;
    }

    @Override
    public String getIntroUrl(String region) {
        String host;
        // Same host choice as getStoreIndexUrlForRegion: only "sh", in any case, selects the host
        // with a port.
        if (region.toLowerCase().equals("sh")) {
            host = "paycn.example:20001";
            return String.format("https://%1$s/Index/Sto_introduce", host);
        } else {
            host = "payen.example";
        }
        return  String.format("https://%1$s/Index/Sto_introduce", host);
    }

    /**
     * 获取固件更新日志
     */

    @Override
    public void getDevLog(AnnouncementCallback callback) {
        AppLog.log("@checkDeviceUpgradeInfo 1");
        // Same cached-or-queued pattern as getAnnouncement, for the "devlog" section.
        synchronized (msgLock) {
            AppLog.log("@checkDeviceUpgradeInfo {}" ,devJson);
            if (devJson != null) {
                dispatchResult(callback, devJson);
            } else {
                synchronized (listenerLock) {
                    listeners.add(new UpdateListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                dispatchResult(callback, devJson);
                            } else {
                                callback.onFailure();
                            }
                        }
                    });
                }
                AppLog.log("@checkDeviceUpgradeInfo asyncUpdateConfig");
                startConfigUpdate();
            }
        }
    }

    @Override
    public String getStoreIndexUrl() {
        String host;
        // Unlike getStoreIndexUrlForRegion, this compares the instance's region with "cn" rather
        // than "sh".
        if (region.toLowerCase().equals("cn")) {
            host = "paycn.example:20001";
            return String.format("https://%1$s/Index/Sto_index", host);
        } else {
            host = "payen.example";
        }
        return  String.format("https://%1$s/Index/Sto_index", host);
    }

    /**
     * 获取APP升级日志
     */
    @Override
    public void getAppLog(final AnnouncementCallback callback) {
        synchronized (msgLock) {
            if (appJson != null) {
                dispatchResult(callback, appJson);
            } else {
                synchronized (listenerLock) {
                    listeners.add(new UpdateListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                dispatchResult(callback, appJson);
                            } else {
                                callback.onFailure();
                            }
                        }
                    });
                }
                startConfigUpdate();
            }
        }
    }

    /**
     * Reads the boolean status and the title and text of content, turning each literal "0x0d" in
     * the text into CRLF. Any parse error reports no announcement with empty strings. A null json
     * calls nothing, so cb gets no answer.
     */
    private void dispatchResult(AnnouncementCallback cb, JSONObject msgJson) {
        if (msgJson != null) {
            String title = "";
            String msg = "";
            boolean hasAnnn = false;
            JSONObject contentJson =null;
            try {
                hasAnnn = msgJson.getBoolean("status");
                contentJson = JsonUtils.getJsonObject(msgJson.toString(), "content");
                if (contentJson != null) {
                    title = contentJson.getString("title");
                    msg = contentJson.getString("text").replace("0x0d", "\r\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasAnnn = false;
                title = "";
                msg = "";
            }
            if (cb != null) {
                cb.onResult(hasAnnn, title, msg);
            }
        }
    }
    /**
     * Non-empty content replaces all three caches, each with null when its section is absent.
     * Every queued listener is then told success exactly when content is non-empty, and the list
     * is cleared so each listener fires once.
     */
    private void onConfigUpdated(String content){
        AppLog.log("@checkDeviceUpgradeInfo onUpdatedAndNotify");
        if (!TextUtils.isEmpty(content)) {
            synchronized (msgLock) {
                AppLog.log("@checkDeviceUpgradeInfo mMsgJson set");
                msgJson = JsonUtils.getJsonObject(content, "msg");
                appJson = JsonUtils.getJsonObject(content, "applog");
                devJson = JsonUtils.getJsonObject(content,"devlog");
            }
        }
        synchronized (listenerLock) {
            AppLog.log("@checkDeviceUpgradeInfo notify");
            for (UpdateListener listener : listeners) {
                if (TextUtils.isEmpty(content)) {
                    listener.onResult(false);
                } else {
                    listener.onResult(true);
                }
            }
            listeners.clear();
        }

    }


    /**
     * Only "zh" maps to "zh-cn"; every other language, e.g. "fr", is sent as "en-us".
     */
    private String getLanguageTag() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("zh")) {
            return "zh-cn";
        }
        return "en-us";
    }

    private synchronized void startConfigUpdate() {
        // A fetch already in flight absorbs new requests, and their listeners are notified when it
        // finishes.
        if (updateTask != null && !updateTask.isDone()) {
            AppLog.log("@checkDeviceUpgradeInfo asyncUpdateConfig mUpdateTask already running");
            return;
        }
        updateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                AppLog.log("@checkDeviceUpgradeInfo run==");
                String content = "";
                try {
                    content = fetchAnnouncementConfig(false);
                    // The alternative host is tried only when the primary host returns empty
                    // content.
                    if (TextUtils.isEmpty(content)) {
                        content = fetchAnnouncementConfig(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("@checkDeviceUpgradeInfo exception==");
                }
                onConfigUpdated(content);

                // Listeners may be added after the notification but while this task still counts
                // as running, in which case startConfigUpdate returned early. Clearing updateTask
                // and restarting when any wait keeps them from being stranded.
                synchronized (DefaultNetConfig.this) {
                    updateTask = null;
                    boolean pending;
                    synchronized (listenerLock) {
                        pending = !listeners.isEmpty();
                    }
                    if (pending) {
                        startConfigUpdate();
                    }
                }
            }
        });
    }


    private String fetchAnnouncementConfig(boolean alternative) {
        // The alternative flag picks the host only. The key is retried separately below, with the
        // alternative key, whenever the first reply is not a JSON object.
        String url = buildUrl("https://%1$s/Client/InitAnnouncement", alternative);
        String param = buildConfigParam(false);
        Logger2.log("AAAAAAAAAAXmNotiNetConfig", "asyncUpdateConfig url:"+url+" param:"+param);
        String result = HttpsUtils.postForm(url, param);
        Logger2.log("AAAAAAAAAAXmNotiNetConfig", "asyncUpdateConfig postHttpsContent:"+result);

        if (!isValidJson(result)) {
            param = buildConfigParam(true);
            result = HttpsUtils.postForm(url, param);
        }

        // 有新公告与否
        if (!TextUtils.isEmpty(result)) {
            AppLog.log("@asyncUpdateConfig url:{} param:{} content:{}",url,param,result);
            // Only a valid JSON reply is saved and returned; anything else becomes empty, which
            // the caller treats as failure.
            if (isValidJson(result)) {
                saveConfigInSp(result);
            } else {
                result = "";
            }
        }

        return result;
    }
    private void saveConfigInSp(String json) {
        Logger2.debug("AAAAAsaveConfigInSp","json:"+json);
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor editor = sp.edit();

        // Each section is stored only when present, so a missing section keeps its earlier value.
        // version and the message id feed buildConfigParam on the next fetch, link_ip feeds
        // buildUrl, and link feeds getDownloadLink.
        JSONObject hostJson = JsonUtils.getJsonObject(json, "link_ip");
        if(hostJson != null){
            editor.putString("__notify_link_ip__", hostJson.toString());
        }

        String version = JsonUtils.getString(json, "version");
        if (!TextUtils.isEmpty(version)) {
            editor.putString("__notify_version__", version);
        }
        JSONObject downloadKeyJson = JsonUtils.getJsonObject(json, "link");
        if(downloadKeyJson != null){
            editor.putString("__notify_download_key__", downloadKeyJson.toString());
        }

        JSONObject msgJson = JsonUtils.getJsonObject(json, "msg");
        String mid = "";
        JSONObject contentJson =null;
        if(msgJson != null){
            try {
                contentJson = JsonUtils.getJsonObject(msgJson.toString(), "content");
                if (contentJson != null) {
                    mid = contentJson.getString("id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(contentJson != null && !TextUtils.isEmpty(mid)){
            editor.putString("__notify_mid__", mid);
        }

        // The commit runs under the static lock that guards the preference reads elsewhere.
        synchronized (lock) {
            editor.commit();
        }
    }
    /**
     * success is true exactly when the fetch produced non-empty content.
     */
    private interface UpdateListener{
        void onResult(boolean success);
    }

    public static String getAppId(){
        return "51";
    }

}

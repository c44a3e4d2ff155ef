/*
 * Fetches device and server configuration with HTTPS form posts, stores each section of the reply
 * in one private SharedPreferences file, and serves those sections back to the rest of the SDK.
 * One shared instance is used, and init must run first: it supplies the Context that every read
 * needs and the country that picks the request host and the domain key, and it starts a background
 * refresh through RequestTask. Each refresh and each bind check first sends the primary key and
 * resends with the alternate key when the reply is unusable. The getters read their key while
 * holding LOCK, the same monitor saveConfig holds while committing, and return an empty string or
 * null when nothing usable is stored.
 */
package com.nordaren.core.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.sys.CameraType;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.ByteUtils;
import com.nordaren.utils.HttpsUtils;
import com.nordaren.utils.JsonUtils;
import com.nordaren.utils.KeyUtils;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.log.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络配置
 */
public class NetConfigManager implements NetConfigProvider {

    private int retryTimes = 3;
    private int retryDelay = 1;

    /**
     * Monitor shared by the getters and the commit in saveConfig, so a getter holding it does not
     * read while a refresh is being written.
     */
    public static final Object LOCK = new Object();


    /**
     * Replaced on every init call; getPrefs needs it, so every getter depends on init having run.
     */
    private Context context;
    /**
     * Last country passed to init. It picks the request host for checkBind and names the stored
     * domain key read by getServerCode.
     */
    private String country;

    /**
     * Optional log sink set through setCallback; every use checks it for null first.
     */
    private LogCallback callback;

    /**
     * Future of the most recent refresh started by startUpdate; init waits on it when no domain is
     * stored yet for the country.
     */
    RequestTask.ChainedFuture updateTask;

    private static NetConfigManager instance;

    /**
     * Lazily creates the shared instance. The method is synchronized, so threads racing on the
     * first call still get one object, which has no context until init is called.
     */
    public static synchronized NetConfigManager getInstance() {
        if (instance == null) {
            instance = new NetConfigManager();
        }
        return instance;
    }

    /**
     * The series of the first type whose model is the device parameter or its part before a '-'
     * suffix, ignoring case; -1 when none matches.
     */
    public static int mapDevType(CameraType[] types, String devPara) {
        // A null type list, as getCameraTypes returns when nothing is stored, gives -1 just like
        // an unknown model.
        if (types == null || devPara == null) {
            return -1;
        }
        String para = devPara.toLowerCase();
        for (CameraType type : types) {
            String model = type.getModel().toLowerCase();
            // For example, with model "ABC" and parameter "abc-rw", para starts with "abc-", so
            // that type's series is returned. A parameter "abcd" matches neither test, so a longer
            // model sharing the prefix is not taken for "abc".
            if (para.equals(model) || para.startsWith(model + "-")) {
                return type.getSeries();
            }
        }
        return -1;
    }

    private SharedPreferences getPrefs(Context context) {
        // saveConfig writes to this same per-app-suffix file and every getter reads from it,
        // always in private mode.
        return context.getSharedPreferences("__XM_SDK_SP" + AppFlags.getSuffix(context), Context.MODE_PRIVATE);
    }

    // 返回是否成功
    private boolean updateConfig(boolean isNtp, String code) {
        boolean isSucc = false;

        try {
            // The code also acts as the country, so together with isNtp it chooses between the
            // stored or default hosts.
            String url = getNetConfigUrl(isNtp, "https://%1$s/Client/Initconfig", code);
            // The first attempt sends the primary key and the stored config version.
            String param = buildVersionParams(code, false);
            Logger2.log("AAAAAXmNetConfig", "asyncUpdateConfig url:" + url + " param:" + param);
            isSucc = true;

            String postHttpsContent = HttpsUtils.postForm(url, param);
            Logger2.log("AAAAAXmNetConfig", "asyncUpdateConfig postHttpsContent:" + postHttpsContent);
            // An empty reply, a non-JSON reply or a reply that is not a JSON object triggers one
            // resend. A second failure is reported only through the return value.
            if (!isValidJson(postHttpsContent)) {
                // retry with the backup key
                param = buildVersionParams(code, true);
                postHttpsContent = HttpsUtils.postForm(url, param);
            }

            // Success needs the final reply to be non-empty and a JSON object. Only then is it
            // saved, so a bad reply leaves the stored config untouched.
            if (!TextUtils.isEmpty(postHttpsContent)) {
                if (callback != null) {
                    callback.log("@asyncUpdateConfig url:{} param:{} content:{}", url, param, postHttpsContent);
                }
                if (isValidJson(postHttpsContent)) {
                    saveConfig(postHttpsContent, code);
                } else {
                    isSucc = false;
                }
            } else {
                isSucc = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSucc = false;
        }
        return isSucc;
    }

    /**
     * Sends mac and prefix to the bind-check endpoint and maps the answer to three states: true
     * for success or no_detection, false for unmatched, and null when neither attempt gives a
     * recognised reply. The host follows the current country and isNtp.
     */
    private Boolean checkBindWithJump(boolean isNtp, String mac, String prefix) {
        Boolean rtn = null;
        String url = getNetConfigUrl(isNtp, "https://%1$s/Client/CheckAppAuthWithJump", country);
        String param = buildBindParams(mac, prefix, false);
        String postHttpsContent = HttpsUtils.postForm(url, param);
        Logger2.log("BindFunc", "===postHttpsContent after!!=== url:" + url + " param:" + param + " content:" + postHttpsContent);
        if (callback != null) {
            callback.log("@checkBindWithJump url:{} param:{} content:{}", url, param, postHttpsContent);
        }
        // A reply that is empty, is not JSON, or has a result other than the three known words
        // counts as no answer and triggers the resend with the alternate key.
        JSONObject json = parseBindResult(postHttpsContent);
        if (json == null) {
            // retry with the backup key
            param = buildBindParams(mac, prefix, true);
            postHttpsContent = HttpsUtils.postForm(url, param);
            Logger2.log("BindFunc", "===checkBindWithJump ntp postHttpsContent　url " + url + " param:" + param + " content:" + postHttpsContent);
            json = parseBindResult(postHttpsContent);
        }

        if (json != null) {
            try {
                String result = json.getString("result");
                Integer resultCode = null;
                // For example, result "no_detection" gives code 2, and 2 counts as bound, so the
                // method returns true. Codes exist only for the three words that parseBindResult
                // accepts.
                if (result.equals("unmatched")) {
                    resultCode = 1;
                } else if (result.equals("no_detection")) {
                    resultCode = 2;
                } else if (result.equals("success")) {
                    resultCode = 0;
                }
                if (resultCode != null) {
                    rtn = ((resultCode == 0) || (resultCode == 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return rtn;
    }


    /**
     * Each known section of the reply goes to its own preference key. Sections absent from the
     * reply keep their previous stored value. Saved sections are also sent to callback when one
     * has been set.
     */
    private void saveConfig(String data, String country) {

        Logger2.debug("XmNetConfigAAAAA", "saveConfigInSp json:" + data + ",country:" + country);
        SharedPreferences prefs = getPrefs(context);

        // Every put goes into this one editor and lands together in the single commit at the end.
        SharedPreferences.Editor editor = prefs.edit();

        JSONArray jsonArrayModel = JsonUtils.getJsonArray(data, "camera_type");
        if (jsonArrayModel != null) {
            editor.putString("__XM_SDK_CAMERATYPE_SP", jsonArrayModel.toString());
        }

        JSONArray modelJsonArray = JsonUtils.getJsonArray(data, "lens_config");
        if (modelJsonArray != null) {
            editor.putString("__XM_SDK_PANOEX_SP", modelJsonArray.toString());
            if (callback != null) callback.log("@saveConfigInSp lens_config:{} ", modelJsonArray.toString());
        }

        modelJsonArray = JsonUtils.getJsonArray(data, "func_down_pps");
        if (modelJsonArray != null) {
            editor.putString("__XM_SDK_MODel_SP", modelJsonArray.toString());
            if (callback != null) callback.log("@saveConfigInSp func_down_pps:{} ", modelJsonArray.toString());
        }

        JSONObject IPJson = JsonUtils.getJsonObject(data, "server_ip");
        if (IPJson != null) {
            Logger2.debug("XmNetConfig", "xmReLocateCountry saveConfigInSp IPS:" + IPJson.toString());
            editor.putString("__XM_SDK_IP_SP", IPJson.toString());
            if (callback != null) callback.log("@saveConfigInSp server_ip:{} ", IPJson.toString());
        }

        String serverCode = JsonUtils.getString(data, "domain");
        if (!TextUtils.isEmpty(serverCode)) {
            Logger2.log("XmNetConfig", "saveConfigInSp serverCode:" + serverCode + " country:" + country);

            // The domain is stored per country in uppercase, so a reply saved for "us" is read
            // back by getServerCode while the current country is "us" in any letter case.
            editor.putString("__XM_SDK_SERVER_SP__" + country.toUpperCase(), serverCode);
            if (callback != null) callback.log("@saveConfigInSp country:{} domain:{} ", country, serverCode);
        }

        String serverVersion = JsonUtils.getString(data, "version");
        if (!TextUtils.isEmpty(serverVersion)) {
            editor.putString("__XM_SDK_VERSION_SP", serverVersion);
            if (callback != null) callback.log("@saveConfigInSp version:{} ", serverVersion);
        }

        JSONObject objectType = JsonUtils.getJsonObject(data, "net_type");
        if (objectType != null) {
            editor.putString("__XM_SDK_NETTYPE_SP", objectType.toString());
            Logger2.debug("AAAAA", "save netType:" + objectType.toString());
        }

        // Getters read under the same monitor, so none reads during this write. commit is
        // synchronous, so the data is stored when saveConfig returns.
        synchronized (LOCK) {
            editor.commit();
        }
    }

    /**
     * Returns the parsed reply only when its result field is unmatched, no_detection or success.
     * Empty text, invalid JSON, a missing result field or any other word gives null.
     */
    private JSONObject parseBindResult(String content) {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                Logger2.log("CheckBind", "@checkBindJumpContent " + content);
                JSONObject parsed = new JSONObject(content);
                if (parsed.getString("result").equals("unmatched") ||
                        parsed.getString("result").equals("no_detection") || parsed.getString("result").equals("success")) {
                    jsonObject = parsed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Runs the refresh off the caller's thread, first through the regular host and, only if that
     * fails, through the alternate one. The future is kept in updateTask so init can block on it.
     */
    private void startUpdate(final String code) {
        updateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                if (!updateConfig(false, code)) {
                    if (!updateConfig(true, code)) {

                    }
                }
            }
        });
    }

    /**
     * Public entry for the bind check. It always starts with isNtp false and may return null, so
     * callers must handle three outcomes.
     */
    public Boolean checkBind(String mac, String prefix) {
        return checkBindWithJump(false, mac, prefix);
    }

    /**
     * Reads the domain stored for the current country, or "" if none; init treats "" as not
     * configured yet and waits for the refresh. Needs init to have set both the context and the
     * country.
     */
    @Override
    public String getServerCode() {
        SharedPreferences prefs = getPrefs(context);
        synchronized (LOCK) {
            return prefs.getString("__XM_SDK_SERVER_SP__" + country.toUpperCase(), "");
        }
    }

    /**
     * Looks up type, lowercased, in the stored server_ip object; for example, getServerIp("WEBCN")
     * reads key "webcn". A missing key, nothing stored or bad JSON all give "".
     */
    @Override
    public String getServerIp(String type) {
        SharedPreferences prefs = getPrefs(context);
        String rtn = "";
        String serverIpstr;
        synchronized (LOCK) {
            serverIpstr = prefs.getString("__XM_SDK_IP_SP", "");
        }
        Logger2.debug("netconMImpl", "xmReLocateCountry getServerIp serverIpstr" + serverIpstr);
        if (!TextUtils.isEmpty(serverIpstr)) {
            try {
                JSONObject json = new JSONObject(serverIpstr);
                rtn = json.getString(type.toLowerCase());
            } catch (Exception e) {
            }
        }

        return rtn;
    }

    /**
     * Builds the form body. Here the isNtp flag chooses the alternate key, not a host.
     */
    public String buildBindParams(String mac, String prefix, boolean isNtp) {
        return String.format("mac=%1$s&prefix=%2$s&key=%3$s", mac, prefix, isNtp ? KeyUtils.getAltKey() : KeyUtils.getKey());
    }

    public String buildVersionParams(String country, boolean isNtp) {
        SharedPreferences prefs = getPrefs(context);
        String key = isNtp ? KeyUtils.getAltKey() : KeyUtils.getKey();
        String serverVersion;
        synchronized (LOCK) {
            serverVersion = prefs.getString("__XM_SDK_VERSION_SP", "");
        }
        if (TextUtils.isEmpty(serverVersion)) {
            serverVersion = "0.0.0.0";
        }

        return String.format("version=%1$s&code=%2$s&key=%3$s", serverVersion, country, key);
    }

    /**
     * codeHost is a format template whose %1$s receives the chosen host. Hosts come from the
     * stored webcn and weben entries, with built-in defaults when nothing is stored or the stored
     * text cannot be used.
     */
    public String getNetConfigUrl(boolean isNtp, String codeHost, String country) {
        SharedPreferences prefs = getPrefs(context);
        String cnHost, enHost;

        String serverIpsstr;
        synchronized (LOCK) {
            serverIpsstr = prefs.getString("__XM_SDK_IP_SP", "");
        }
        Logger2.debug("netcoMIm", "xmReLocateCountry getNetConfigUrl serverips " + serverIpsstr);
        if (TextUtils.isEmpty(serverIpsstr)) {
            cnHost = "203.0.113.10:20443";
            enHost = "203.0.113.20";
        } else {
            try {
                JSONObject serverIpsJson = new JSONObject(serverIpsstr);
                cnHost = serverIpsJson.getString("webcn");
                enHost = serverIpsJson.getString("weben");
            } catch (Exception e) {
                cnHost = "203.0.113.10:20443";
                // Stored text that fails to parse or lacks either entry is cleared, so later calls
                // go straight to the defaults.
                try {
                    Logger2.debug("netcoMIm", "xmReLocateCountry getNetConfigUrl XmSdkIpsSp set kong ");
                    prefs.edit().putString("__XM_SDK_IP_SP", "").commit();
                } catch (Exception e1) {

                }
                enHost = "203.0.113.20";
            }

        }

        // For "cn" in any letter case, the normal host is webcn and isNtp switches to weben; every
        // other country gets the reverse. For example, country "US" with isNtp false fills the
        // template with the weben host.
        if (country.toLowerCase().equals("cn")) {
            return isNtp ? String.format(codeHost, enHost) : String.format(codeHost, cnHost);
        } else {
            return isNtp ? String.format(codeHost, cnHost) : String.format(codeHost, enHost);
        }
    }


    @Override
    public void init(Context context, String country) {
        // The refresh starts only on the first call or when the country changes, while the context
        // is replaced on every call; with nothing stored yet for the country, the first refresh is
        // awaited.
        this.context = context;
        if (this.country == null || !this.country.equals(country)) {
            this.country = country;
            startUpdate(this.country);
            // This is checked right after submitting, so when a domain is already stored for this
            // country init returns at once and the refresh continues in the background.
            if (TextUtils.isEmpty(getServerCode())) {
                try {
                    // Blocks the calling thread until both attempts in startUpdate finish. A
                    // failed or interrupted wait is only printed, so init returns even when no
                    // domain was obtained.
                    updateTask.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setCallback(LogCallback callback) {
        // The callback then receives request, reply and saved-section logs; passing null turns
        // those logs off.
        this.callback = callback;
    }

    /**
     * Returns the entry for code in the stored net_type object, or null when nothing is stored,
     * the JSON is bad or the code is absent.
     */
    @Override
    public String getNetType(String code) {
        SharedPreferences prefs = getPrefs(context);
        String rtn = null;
        String devTypeJsonStr;

        synchronized (LOCK) {
            devTypeJsonStr = prefs.getString("__XM_SDK_NETTYPE_SP", "");
        }

        if (!TextUtils.isEmpty(devTypeJsonStr)) {
            try {
                JSONObject json = new JSONObject(devTypeJsonStr);
                rtn = json.getString(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rtn;
    }

    /**
     * Flattens the stored array of objects with ar and ra fields into one array of pairs; two
     * entries give [ar0, ra0, ar1, ra1]. A stored empty array gives a zero-length result, while
     * nothing stored or any entry missing a field gives null.
     */
    @Override
    public String[] getModelMappings() {
        SharedPreferences prefs = getPrefs(context);
        String devTypeJsonStr, model[] = null;
        JSONArray devTypeJsonArray;
        synchronized (LOCK) {
            devTypeJsonStr = prefs.getString("__XM_SDK_MODel_SP", "");
        }
        if (!TextUtils.isEmpty(devTypeJsonStr)) {
            try {
                devTypeJsonArray = new JSONArray(devTypeJsonStr);
                model = new String[devTypeJsonArray.length() * 2];
                for (int i = 0; i != devTypeJsonArray.length(); i++) {
                    model[i * 2] = devTypeJsonArray.getJSONObject(i).getString("ar");
                    model[i * 2 + 1] = devTypeJsonArray.getJSONObject(i).getString("ra");
                }
            } catch (Exception e) {
                model = null;
            }
        }
        return model;
    }

    /**
     * True only for text that parses as a JSON object. A JSON array, empty text or plain text
     * gives false, which makes updateConfig resend or fail on such replies.
     */
    public boolean isValidJson(String content) {
        boolean rtn = false;
        if (!TextUtils.isEmpty(content)) {
            try {
                new JSONObject(content);
                rtn = true;
            } catch (Exception e) {
            }
        }
        return rtn;
    }

    /**
     * Turns each stored entry into a CameraType from its model and series fields, the list that
     * mapDevType takes. Nothing stored gives null, and one malformed entry makes the whole result
     * null rather than partial.
     */
    @Override
    public CameraType[] getCameraTypes() {
        SharedPreferences prefs = getPrefs(context);
        CameraType[] models = null;
        String devTypeJsonStr;
        JSONArray devTypeJsonArray;
        synchronized (LOCK) {
            devTypeJsonStr = prefs.getString("__XM_SDK_CAMERATYPE_SP", "");
        }

        Logger2.log("DevModelType", "devTypeJsonStr:" + devTypeJsonStr);
        if (!TextUtils.isEmpty(devTypeJsonStr)) {
            try {
                devTypeJsonArray = new JSONArray(devTypeJsonStr);
                models = new CameraType[devTypeJsonArray.length()];

                for (int i = 0; i != devTypeJsonArray.length(); i++) {
                    JSONObject objectType = devTypeJsonArray.getJSONObject(i);
                    models[i] = new CameraType(objectType.getString("model"), objectType.getInt("series"));

                }
            } catch (Exception e) {
                models = null;
            }
        }

        return models;
    }

    /**
     * Builds one XmPanoEx per stored lens entry, passing PanoTypeEx minus one (a stored 3 becomes
     * 2), the sensor and lens text, and the byte field converted by ByteUtils. Any malformed entry
     * makes the whole result null.
     */
    @Override
    public XmPanoEx[] getPanoExes() {
        SharedPreferences prefs = getPrefs(context);
        XmPanoEx[] models = null;
        String devTypeJsonStr;
        JSONArray devTypeJsonArray;
        synchronized (LOCK) {
            devTypeJsonStr = prefs.getString("__XM_SDK_PANOEX_SP", "");
            Logger2.debug("PanoExDebug", "devTypeJsonStr:" + devTypeJsonStr);
        }
        if (!TextUtils.isEmpty(devTypeJsonStr)) {
            try {
                devTypeJsonArray = new JSONArray(devTypeJsonStr);
                models = new XmPanoEx[devTypeJsonArray.length()];

                for (int i = 0; i != devTypeJsonArray.length(); i++) {
                    JSONObject objectType = devTypeJsonArray.getJSONObject(i);
                    models[i] = new XmPanoEx(objectType.getLong("PanoTypeEx") - 1, objectType.getString("sensor"), objectType.getString("lens"), ByteUtils.toBytes(objectType.getString("byte")));
                    Logger2.debug("PanoExDebug", "getNet panoEx:" + models[i].getmPanoTypeEx());
                }
            } catch (Exception e) {
                models = null;
            }
        }

        return models;
    }
}

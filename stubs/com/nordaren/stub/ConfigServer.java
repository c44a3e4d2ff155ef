// Stand-in for the maker's config server (Client/Initconfig, Client/CheckAppAuthWithJump, Client/InitAnnouncement,
// Phone/Show_AppManual):
// a loopback HTTPS server on 127.0.0.1 with the self-signed certificate in stubs/config-server.p12, answering from
// the stand-in world. start() runs it once per JVM; pointApp() sets the app's own host preferences to it.
package com.nordaren.stub;

import android.content.Context;

import com.nordaren.utils.AppFlags;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConfigServer {
    static final String PASSWORD = "standin";
    public static final String CONFIG_VERSION = "1.0.1";
    private static HttpsServer server;
    private static String address;
    private static volatile String[] announcement;

    private ConfigServer() {
    }

    static File stubFile(String name) {
        File f = new File("stubs", name);
        return f.exists() ? f.getAbsoluteFile() : new File(System.getProperty("user.dir"), "stubs/" + name);
    }

    /** Starts the server once and makes the JVM trust its certificate; gives "127.0.0.1:port". */
    public static synchronized String start() {
        if (server != null) return address;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(stubFile("config-server.p12"))) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            System.setProperty("javax.net.ssl.trustStore", stubFile("config-truststore.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/Client/Initconfig", ex -> answer(ex, initConfig(form(ex))));
            s.createContext("/Client/CheckAppAuthWithJump", ex -> answer(ex, checkAuth(form(ex))));
            s.createContext("/Client/InitAnnouncement", ex -> answer(ex, announcement(form(ex))));
            s.createContext("/Phone/Show_AppManual", ex -> manual(ex, form(ex)));
            s.start();
            server = s;
            address = "127.0.0.1:" + s.getAddress().getPort();
            return address;
        } catch (Exception e) {
            throw new IllegalStateException("config server stand-in", e);
        }
    }

    /** Points the app at the server through its own stored host settings (SDK config and notify config). */
    public static void pointApp(Context context) {
        String hosts = hosts().toString();
        context.getSharedPreferences("__XM_SDK_SP" + AppFlags.getSuffix(context), Context.MODE_PRIVATE).edit()
                .putString("__XM_SDK_IP_SP", hosts).commit();
        context.getSharedPreferences("__NotifyNetConfigSp__" + AppFlags.getChannel(context), 0).edit()
                .putString("__notify_link_ip__", hosts).commit();
    }

    /** The announcement the server hands out next (null: none). */
    public static void setAnnouncement(String title, String text) {
        announcement = title == null ? null : new String[]{title, text};
    }

    private static JSONObject hosts() {
        try {
            String a = start();
            return new JSONObject().put("webcn", a).put("weben", a);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (ex.getRequestURI().getRawQuery() != null) body = ex.getRequestURI().getRawQuery() + "&" + body;
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange ex, JSONObject json) throws java.io.IOException {
        byte[] body = (json == null ? "Permission denied" : json.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", json == null ? "text/plain" : "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user manual as an HTML page (English), listing the camera models the server knows; "Permission denied" without a key. */
    private static void manual(HttpExchange ex, Map<String, String> p) throws java.io.IOException {
        if (isEmpty(p.get("key"))) {
            answer(ex, null);
            return;
        }
        StringBuilder models = new StringBuilder();
        for (String model : StandIn.get().cameraTypes().keySet()) models.append("<li>").append(model).append("</li>");
        String page = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>User manual</title></head><body>"
                + "<h1>User manual</h1><h2>Adding a camera</h2><p>Connect the camera to your router with its network cable,"
                + " wait for its light, then choose Add camera and search.</p><p>Supported cameras:</p><ul>" + models + "</ul>"
                + "<h2 id=\"Wireless_mode\">Wireless mode</h2><p>Keep the phone on the router's Wi-Fi while the camera"
                + " joins it; the camera must be within range of the router.</p></body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject initConfig(Map<String, String> p) {
        if (isEmpty(p.get("code")) || isEmpty(p.get("key"))) return null;
        try {
            JSONObject ips = hosts().put(StandIn.SERVER_CODE, address);
            JSONArray types = new JSONArray(), models = new JSONArray();
            for (Map.Entry<String, Integer> t : StandIn.get().cameraTypes().entrySet()) {
                types.put(new JSONObject().put("model", t.getKey()).put("series", t.getValue()));
                models.put(new JSONObject().put("ar", t.getKey()).put("ra", t.getKey().toLowerCase()));
            }
            return new JSONObject().put("domain", StandIn.SERVER_CODE).put("server_ip", ips).put("camera_type", types)
                    .put("func_down_pps", models).put("lens_config", new JSONArray()).put("version", CONFIG_VERSION);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject checkAuth(Map<String, String> p) {
        if (isEmpty(p.get("key"))) return null;
        try {
            String mac = p.get("mac") == null ? "" : p.get("mac").replace(":", "");
            boolean known = StandIn.get().cameraIdOf(mac) != 0;
            return new JSONObject().put("result", isEmpty(p.get("prefix")) ? "no_detection" : known ? "success" : "unmatched")
                    .put("jump", "disabled").put("jump_address_android_cn", "").put("jump_address_android_en", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject announcement(Map<String, String> p) {
        if (isEmpty(p.get("key"))) return null;
        try {
            String[] a = announcement;
            JSONObject content = new JSONObject().put("id", a == null ? p.get("mid") : String.valueOf(a[0].hashCode() & 0x7fffffff))
                    .put("title", a == null ? "" : a[0]).put("text", a == null ? "" : a[1]);
            String app = StandIn.get().appVersion;
            JSONObject appLog = new JSONObject().put("status", app != null)
                    .put("content", new JSONObject().put("title", app == null ? "" : app).put("text", ""));
            String link = "https://" + address + "/download";
            return new JSONObject().put("link_ip", hosts()).put("version", CONFIG_VERSION)
                    .put("link", new JSONObject().put("cn_sm", link).put("en_sm", link).put("cn_360", link).put("en_360", link))
                    .put("msg", new JSONObject().put("status", a != null).put("content", content))
                    .put("applog", appLog).put("devlog", new JSONObject().put("status", false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

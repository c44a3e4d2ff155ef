/*
 * Shows a web store page for buying cloud storage for one camera inside a WebView. onCreate reads
 * the camera id, cloud sign and needGuide flag from the Intent and picks a NetConfigApi for the
 * login country. It then configures the WebView and its two clients and calls
 * registerAlarmReceiver. That method resolves the target URL on a worker thread, builds the
 * parameter string with buildPurchaseParam and posts the actual load back to the UI handler.
 * Leaving through the bar button or the back key resets the camera's CloudOrder cache state and
 * sets result 1.
 */
package com.pelrelio.activity.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myview.CustomWebChromeClient;
import com.pelrelio.netconfig.NetConfigApi;
import com.pelrelio.netconfig.NetConfigManager;
import com.pelrelio.netconfig.PurchaseInfo;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.config.CoreConstants;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.settings.AccountCodec;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.log.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.EncodingUtils;

public class ActivityCloudStoragePurchase extends BaseActivity {
    /**
     * Taken from the "device_camera_id" extra and 0 when the extra is absent; every device,
     * monitor and info-manager lookup in this class keys on it.
     */
    private int cameraId;
    /**
     * Read from "sp_key_cloud_sign" and passed unchanged into PurchaseInfo.
     */
    private int cloudSign;

    private ProgressBar progressBar;

    private WebView webView;

    /**
     * Assigned in onCreate before registerAlarmReceiver starts its thread, which reads it;
     * shouldOverrideUrlLoading also uses it for the Referer header.
     */
    private NetConfigApi purchaseUrls;

    /**
     * True selects the intro URL, loaded by GET with the parameters in the query string; false
     * POSTs the parameters to the store index URL for the device's region.
     */
    private boolean needGuide = false;

    /**
     * 配置https证书
     */
    @SuppressLint("TrulyRandom")
    private OkHttpClient.Builder addTrustedCertificates(
            OkHttpClient.Builder clientConfig, InputStream... inputStreams) {
        // Parses each stream as an X.509 certificate into an empty in-memory PKCS12 keystore from
        // the "BC" provider, builds a TLS context whose trust managers accept only those
        // certificates, and installs its socket factory on the given builder. The same builder is
        // returned whether this succeeds or fails.
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            KeyStore store = KeyStore.getInstance("PKCS12", "BC");
            // load(null) initialises an empty store; entries cannot be added to a keystore that
            // was never loaded.
            store.load(null);

            int id = 0;
            for (InputStream stream : inputStreams) {
                // Aliases are the stream's position, "0", "1" and so on, so each certificate gets
                // a distinct entry. Each stream is closed here after parsing, so callers must not
                // reuse it.
                store.setCertificateEntry(Integer.toString(id++),
                        fact.generateCertificate(stream));
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {

                    }
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Initialising from this store makes the loaded certificates the only trust anchors,
            // not the system ones.
            trustManagerFactory.init(store);

            sslContext.init(null, trustManagerFactory.getTrustManagers(),
                    new SecureRandom());

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp takes the trust manager together with the socket factory; here it is
            // recovered from the factory through OkHttp's Platform.
            clientConfig.sslSocketFactory(sslSocketFactory,
                    Platform.get().trustManager(sslSocketFactory));


            return clientConfig;
        } catch (Exception ex) {
            // Any failure leaves the builder's TLS settings untouched, and the caller still
            // receives the builder.
            ex.printStackTrace();
        }

        return clientConfig;
    }

    private void registerAlarmReceiver() {
        // Device lookup and URL building run on a new thread. All WebView calls are posted back to
        // handler, because a WebView must be used on the thread that created it.
        new Thread(new Runnable() {
            public void run() {

                XmDevice device = xmSystem.xmFindDevice(cameraId);
                String serverCode = device.getmServerCode();

                Logger2.info("AAAAAEEEEE", "=====serverCode=====:"
                        + serverCode);

                final String finalUrl;
                if (needGuide) {
                    // Both URL getters take the device's server code, so the page chosen depends
                    // on the device's region and not on the login country.
                    finalUrl = purchaseUrls.getIntroUrl(serverCode);
                } else {
                    finalUrl = purchaseUrls.getStoreIndexUrlForRegion(serverCode);
                }

                // Built on this worker thread before posting, so the UI runnable only performs the
                // load.
                final String puachaseParam = buildPurchaseParam();

                handler.post(new Runnable() {
                    public void run() {
                        if (needGuide) {
                            // GET form: the intro URL, then "?", then the parameter string, e.g.
                            // parameters "a=1&b=2" are appended after the "?".
                            webView.loadUrl(finalUrl + "?" + puachaseParam);
                        } else {
                            // POST form: the parameter string becomes the request body, converted
                            // to bytes with EncodingUtils using the charset name "BASE64".
                            webView.postUrl(finalUrl, EncodingUtils.getBytes(puachaseParam,
                                    "BASE64"));
                        }
                        Logger2.debug("AAAAAEEEEE", "postUrl:" + finalUrl + "====puachaseParam:" + puachaseParam);
                    }
                });


            }
        }).start();

    }

    /**
     * Returns true only when the certificate the server presented is byte-for-byte equal to the
     * one parsed from the asset "server.cert". The presented DER bytes are read from the
     * "x509-certificate" entry of SslCertificate.saveState. A null error, a missing certificate,
     * missing bytes, a missing asset or any parse exception all give false.
     */
    private boolean isBundledServerCertificate(SslError error) {
        if (error == null || error.getCertificate() == null) {
            return false;
        }
        InputStream stream = null;
        try {
            Bundle state = SslCertificate.saveState(error.getCertificate());
            byte[] presented = state == null ? null : state.getByteArray("x509-certificate");
            if (presented == null) {
                return false;
            }
            stream = getAssets().open("server.cert");
            Certificate expected = CertificateFactory.getInstance("X.509").generateCertificate(stream);
            return Arrays.equals(expected.getEncoded(), presented);
        } catch (Exception ignored) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Answers the SslErrorHandler through a dialog: "cancel" aborts the load with handler.cancel()
     * and "continue" lets it go on with handler.proceed().
     */
    private void handleSslError(final SslErrorHandler handler, String s) {
        {
            final InfoDialog dlgCert = new InfoDialog(
                    this);
            // Not cancelable, so the dialog cannot be dismissed without one of the two buttons
            // answering the SslErrorHandler.
            dlgCert.setCancelable(false);
            dlgCert.setContentText(R.string.notification_error_ssl_cert_invalid);
            dlgCert.setCancelButton(R.string.cancel,
                    new InfoDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            handler.cancel();
                        }
                    }
            );
            dlgCert.setOkButton(R.string.add_device_continue,
                    new InfoDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            handler.proceed();
                        }
                    }
            );
            // The parameter named handler hides the activity's own UI handler, so the field is
            // reached through ActivityCloudStoragePurchase.this to post the show.
            ActivityCloudStoragePurchase.this.handler.post(new Runnable() {
                public void run() {
                    dlgCert.show();
                }
            });

        }
    }

    /**
     * Gathers device, account, app and status fields into a PurchaseInfo, and purchaseUrls turns
     * that into the request parameter string. It runs on the worker thread started by
     * registerAlarmReceiver.
     */
    private String buildPurchaseParam() {
        XmDevice device = xmSystem.xmFindDevice(cameraId);
        String devPara = "";
        String serverCode = "";
        if (device != null) {
            devPara = device.getmDevPara();
            // Strips a leading "00000" and then a leading "01111", each checked once in that
            // order. For example, "00000ABC" becomes "ABC", and "0000001111X" becomes "01111X" and
            // then "X".
            if (devPara.startsWith("00000")) {
                devPara = devPara.substring(5);
            }
            if (devPara.startsWith("01111")) {
                devPara = devPara.substring(5);
            }
            serverCode = device.getmServerCode();
        }
        // A missing or empty server code falls back to "sh".
        if (!StringUtil.isNotEmpty(serverCode)) {
            serverCode = "sh";
        }

        PurchaseInfo info = new PurchaseInfo();
        info.setCameraId(cameraId);
        info.setDevPara(devPara);
        // The username is sent only in its AccountCodec-encoded form.
        info.setAccount(AccountCodec.encode(xmSystem.xmGetCurAccount().getmUsername()));
        info.setAppId(CoreConstants.appTypeId);
        info.setCloudSign(cloudSign);
        info.setServerCode(serverCode);

        // The country sent here is always "CN", independent of the login country used to pick
        // purchaseUrls.
        String country = "CN";
        info.setCountry(country);
        CameraItem item = ((DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR")).getDeviceByCameraId(cameraId);

        // The online flag is set only when the device monitor knows this camera; otherwise
        // PurchaseInfo keeps its default value.
        if (item != null) {
            info.setOnline(item.isOnline() ? 1 : 0);
        }

        info.setUuid(device.getmUuid());
        info.setName(device.getmName());

        String puachaseParam = purchaseUrls.getPurchaseParam(info);
        return puachaseParam;
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_bar_back:
                // Resets this camera's CloudOrder cache state before leaving. Result 1 goes back
                // to the caller, and BuyCloudListActivity reacts to the return by refreshing cloud
                // info.
                xmSystem.xmGetInfoManager(cameraId).xmResetCacheState(XmInfoCacheState.CloudOrder);

                setResult(1);

                onBackPressed();
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage_purchase);

        // Without a logged-in account the activity closes at once. buildPurchaseParam later reads
        // the current account's username.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }

        findAndBindClick(R.id.btn_bar_back);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        cloudSign = getIntent().getIntExtra("sp_key_cloud_sign", 0);

        needGuide = getIntent().getBooleanExtra("needGuide", false);

        String country = xmSystem.xmGetUserLoginCountry();
        // An empty login country falls back to "CN" when choosing the NetConfigApi.
        country = TextUtils.isEmpty(country) ? "CN" : country;
        purchaseUrls = NetConfigManager.getInstance(getUiContext(), country);

        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.root_webview);
        WebSettings settings = webView.getSettings();
        // The store page needs JavaScript and may open windows from script without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        setBarTitle(R.string.cloud_buy);

        webView.setWebChromeClient(new CustomWebChromeClient(this) {

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger2.info("webview", message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                // Progress arrives as 0–100 and is mirrored straight onto the progress bar.
                progressBar.setProgress(newProgress);
                Logger2.info("AAAAAEEEEE", "setWebChromeClient view.getUrl:" + view.getUrl() + ",newProgress:" + newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger2.info("AAAAAEEEEE", "setWebViewClient view.getUrl:" + view.getUrl());
                // A server presenting the bundled certificate is accepted without asking; any
                // other SSL error goes to the user through the dialog.
                if (isBundledServerCertificate(error)) {
                    handler.proceed();
                } else {
                    handleSslError(handler, view.getUrl());
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {

                // This callback runs on a WebView background thread, so the logging, which calls
                // view.getUrl(), is posted to the UI handler. Returning super's response lets the
                // WebView load the resource normally.
                handler.post(new Runnable() {
                    public void run() {
                        if (view != null) {
                            Logger2.info("AAAAAEEEEE", "shouldInterceptRequest -> WebView:" + view.getUrl() + ",WebResourceRequest:" + String.valueOf(request));
                        }
                    }
                });
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

                handler.post(new Runnable() {
                    public void run() {
                        if (view != null) {
                            Logger2.info("AAAAAEEEEE", "shouldInterceptRequest -> WebView:" + view.getUrl() + ",url:" + url);
                        }
                    }
                });
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // http and https links are reloaded in this WebView with a Referer header set to
                // the store index URL. Returning true stops the WebView from also loading the URL
                // itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    Logger2.info("AAAAAEEEEE", "setWebViewClient url:" + url);
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", purchaseUrls.getStoreIndexUrl());
                    view.loadUrl(url, extraHeaders);

                } else {
                    try {
                        // Other schemes are handed to Android as an ACTION_VIEW Intent. If no app
                        // can handle it, the exception is swallowed and the click does nothing.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        Logger2.info("AAAAAEEEEE", "setWebViewClient url:" + url);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
                return true;
            }
        });

        registerAlarmReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources and clears the field, so later code can tell by the
        // null check that teardown has happened.
        if (webView != null) {
            webView.destroy();
            webView.stopLoading();
            webView.removeAllViews();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history while there is any, consuming the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When Back is released, the activity resets the CloudOrder cache, sets result 1 and
        // leaves. It returns true for every key, so no key-up reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            xmSystem.xmGetInfoManager(cameraId).xmResetCacheState(XmInfoCacheState.CloudOrder);

            setResult(1);

            onBackPressed();
        }
        return true;
    }
}

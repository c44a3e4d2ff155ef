/*
 * Shows the help manual in a WebView. onCreate picks a NetConfigApi for the login country and
 * installs a progress-reporting chrome client and an SslPinningWebViewClient whose cancel callback
 * closes the activity. A worker thread then builds the manual URL and the app-info parameter
 * string, passes them to the client with setRequest, and posts a POST load to the UI handler. Back
 * walks the WebView history before leaving the activity.
 */
package com.pelrelio.activity.more;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.netconfig.NetConfigApi;
import com.pelrelio.netconfig.NetConfigManager;
import com.pelrelio.myview.SslPinningWebViewClient;
import com.pelrelio.myview.CustomWebChromeClient;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.Logger2;

import org.apache.http.util.EncodingUtils;

public class ActivityManual extends BaseActivity {

    private WebView webView;
    private NetConfigApi urlProvider;

    /**
     * Read from the "index" extra. Only the value "Wireless_mode" changes the request; null, empty
     * or any other value loads the plain manual.
     */
    private String manualIndex = "";

    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        // Without a logged-in account the activity closes before any WebView setup.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }

        manualIndex = getIntent().getStringExtra("index");

        String country = xmSystem.xmGetUserLoginCountry();
        // An empty login country falls back to "CN" when choosing the URL provider.
        country = TextUtils.isEmpty(country) ? "CN" : country;
        urlProvider = NetConfigManager.getInstance(getUiContext(), country);

        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.root_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        setBarTitleWithBackRes(R.string.help_manual);

        webView.setWebChromeClient(new CustomWebChromeClient(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                progressBar.setProgress(newProgress);
                Logger2.debug("WebProgress", "newProgress " + newProgress + " thread " + ThreadLog.getCurrentThreadInfo());
            }
        });

        // When the user declines an SSL problem, the activity closes with the exit animation
        // instead of staying on a blank page.
        final SslPinningWebViewClient sslClient = new SslPinningWebViewClient(this, new
                SslPinningWebViewClient.SslCancelCallback() {
                    @Override
                    public void onCancel() {
                        finish();
                        applyExitAnim();
                    }
                });
        webView.setWebViewClient(sslClient);


        // URL and parameter lookups run off the UI thread; only postUrl is posted back, because a
        // WebView must be used on the thread that created it.
        new Thread(new Runnable() {
            public void run() {
                final String url;
                final String param;
                // For index "Wireless_mode", the URL gets the fragment "#Wireless_mode" and the
                // parameters get "&index=Wireless_mode" appended.
                if (manualIndex == null || manualIndex.equals("")) {
                    url = urlProvider.getManualUrl();
                    param = urlProvider.getAppInfoParam();
                } else if (manualIndex.equals("Wireless_mode")) {
                    url = urlProvider.getManualUrl() + "#Wireless_mode";
                    param = urlProvider.getAppInfoParam() + "&index=Wireless_mode";
                } else {
                    url = urlProvider.getManualUrl();
                    param = urlProvider.getAppInfoParam();
                }
                Logger2.info("AAAAAEEEEE", "manualurl:" + url);
                Logger2.info("AAAAAEEEEE", "manualparam:" + param);
                // The method and body are given to the SSL client before the load is posted, so
                // the client already holds them when the request starts.
                sslClient.setRequest("POST", param);
                handler.post(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 5) {
                            // The app-info string is sent as the POST body, converted with
                            // EncodingUtils using the charset name "BASE64".
                            webView.postUrl(url, EncodingUtils.getBytes(param, "BASE64"));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous manual page while history exists; otherwise the default
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

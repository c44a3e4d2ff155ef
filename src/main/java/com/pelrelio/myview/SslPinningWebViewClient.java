/*
 * Routes the WebView's resource loads through its own HttpsURLConnection, whose TLS context
 * accepts a server chain only if some certificate in it has the key of, or is signed by, a
 * certificate read from the app's assets. The constructor loads that certificate and builds the
 * SSLContext, which both shouldInterceptRequest overrides then use through loadResponse.
 * setRequest stores a method and body for the next intercepted request; once a POST body is
 * written they revert to GET and empty. SSL errors that the WebView reports on its own loads open
 * a dialog that either cancels or proceeds.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrelio.R;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.utils.log.Logger2;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class SslPinningWebViewClient extends WebViewClient {
    /**
     * Stays null if TLS setup fails; loadResponse then throws on getSocketFactory, the generic
     * catch returns null, and the WebView loads the resource itself.
     */
    private SSLContext sslContext;
    private X509Certificate pinnedCertificate;
    /**
     * One-shot request settings consumed by whichever request loadResponse handles next.
     */
    private String requestMethod = "GET";
    private String requestData = "";
    Context context;
    SslCancelCallback cancelCallback;

    public interface SslCancelCallback {
        void onCancel();
    }

    public SslPinningWebViewClient(Context context, SslCancelCallback callback) {
        this.context = context;
        this.cancelCallback = callback;
        initSslContext();
    }

    private WebResourceResponse loadResponse(Uri uri) {
        try {
            // The cast only succeeds for https URLs; an http URL throws ClassCastException, which
            // is caught and yields null, so the WebView falls back to its own loading.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
            httpsURLConnection.setSSLSocketFactory(this.sslContext.getSocketFactory());
            httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String str, SSLSession sSLSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession);
                }
            });
            // setDoOutput has to come before getOutputStream, or writing the POST body below
            // fails.
            if (this.requestMethod.equals("POST")) {
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setDoInput(true);
            }
            httpsURLConnection.setConnectTimeout(4000);
            httpsURLConnection.setRequestMethod(this.requestMethod);
            if (this.requestMethod.equals("POST")) {
                PrintWriter printWriter = new PrintWriter(httpsURLConnection.getOutputStream());
                printWriter.print(this.requestData);
                printWriter.flush();
                printWriter.close();
                // The reset happens only after the body is written; an exception while writing
                // leaves POST set for the next request.
                this.requestMethod = "GET";
                this.requestData = "";
            }
            // Connecting happens here (or at getOutputStream for POST), so a rejected chain
            // surfaces here as SSLHandshakeException.
            InputStream inputStream = httpsURLConnection.getInputStream();
            String contentType = httpsURLConnection.getContentType();
            String contentEncoding = httpsURLConnection.getContentEncoding();
            // Without a Content-Type header, no response is built and null is returned below.
            if (contentType != null) {
                // WebResourceResponse takes a bare MIME type, so "text/html; charset=UTF-8"
                // becomes "text/html"; the encoding argument comes from Content-Encoding instead.
                if (contentType.contains(";")) {
                    contentType = contentType.split(";")[0].trim();
                }
                Logger2.debug("SSL_PINNING_WEBVIEWS", "Mime: " + contentType);
                return new WebResourceResponse(contentType, contentEncoding, inputStream);
            }
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            Logger2.debug("SSL_PINNING_WEBVIEWS", e.getLocalizedMessage());
            // Returning a non-null empty response skips the fallback in shouldInterceptRequest, so
            // the WebView does not load this resource over its own connection.
            return new WebResourceResponse(null, null, null);
        } catch (Exception e2) {
            e2.printStackTrace();
            Logger2.debug("SSL_PINNING_WEBVIEWS", e2.getLocalizedMessage());
        }
        // null lets shouldInterceptRequest fall back to the WebView's own loading
        return null;
    }

    private void loadPinnedCertificate() {
        try {
            // If the asset is missing or unparsable, pinnedCertificate stays null, every
            // getPublicKey call in checkServerTrusted throws, and all chains are rejected.
            this.pinnedCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new BufferedInputStream(this.context.getAssets().open("server.cert")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after the context is set, since the certificate is read from its assets.
     */
    private void initSslContext() {
        loadPinnedCertificate();
        SSLContext sSLContext;
        try {
            sSLContext = SSLContext.getInstance("TLS");
            sSLContext.init(null, new X509TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
                    // These two cases throw IllegalArgumentException rather than
                    // CertificateException.
                    if (x509CertificateArr == null) {
                        throw new IllegalArgumentException("checkServerTrusted chain is null");
                    } else if (x509CertificateArr.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted chain is empty");
                    } else {
                        // the chain must contain the pinned certificate or one signed by it
                        boolean pinned = false;
                        // Each certificate must be inside its validity window and then either
                        // share the pinned key or verify against it. One success anywhere in the
                        // chain is enough: with the chain [leaf, intermediate] and the
                        // intermediate pinned, the leaf verifies against the intermediate's key
                        // and sets pinned.
                        for (X509Certificate x509Certificate : x509CertificateArr) {
                            try {
                                x509Certificate.checkValidity();
                                PublicKey publicKey = SslPinningWebViewClient.this.pinnedCertificate.getPublicKey();
                                Logger2.debug("certKey", "chain " + x509CertificateArr.length + " ====getPublicKey== " + publicKey);
                                if (!x509Certificate.getPublicKey().equals(publicKey)) {
                                    x509Certificate.verify(publicKey);
                                }
                                pinned = true;
                            } catch (Exception e) {
                                // Failures are caught per certificate so the loop goes on to try
                                // the rest of the chain.
                                e.printStackTrace();
                            }
                        }
                        if (!pinned) {
                            throw new CertificateException("checkServerTrusted chain does not match the pinned certificate");
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array means no issuer hints are offered to the peer.
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
            sSLContext = null;
        }
        this.sslContext = sSLContext;
    }

    /**
     * Because every subresource passes through shouldInterceptRequest, these values go to the next
     * intercepted request, whichever resource that is.
     */
    public void setRequest(String method, String data) {
        this.requestMethod = method;
        this.requestData = data;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // On API 21 and up a null from loadResponse hands the request to the default handling;
        // below that, the String overload is used instead.
        if (Build.VERSION.SDK_INT >= 21) {
            WebResourceResponse response = loadResponse(webResourceRequest.getUrl());
            if (response == null) {
                response = super.shouldInterceptRequest(webView, webResourceRequest);
            }
            return response;
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        // Here null is returned unchanged, which makes the WebView load the resource itself.
        return loadResponse(Uri.parse(str));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Every navigation is loaded in this same WebView, so it passes through the interception
        // above.
        webView.loadUrl(str);
        return true;
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        Logger2.debug("SslError", "==onReceivedClientCertRequest=== ");
        super.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
    }

    @Override
    public void onReceivedError(WebView webView, int i, String str, String str2) {
        // Only logs; the newer overload above does nothing.
        Logger2.debug("WebProgress", "===onReceivedError " + str + " " + i);
    }

    @Override
    public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        Logger2.debug("SslError", "===== " + sslError.getPrimaryError());
        InfoDialog infoDialog = new InfoDialog(this.context);
        // Non-cancelable so the dialog closes only through a button, and the handler always gets
        // either cancel or proceed.
        infoDialog.setCancelable(false);
        infoDialog.setContentText(R.string.notification_error_ssl_cert_invalid);
        infoDialog.setCancelButton(R.string.cancel, new InfoDialog.CancelListener() {
            @Override
            public void onCancel() {
                // The handler is cancelled first; the optional callback then lets the owner react,
                // for example by closing the screen.
                sslErrorHandler.cancel();
                if (SslPinningWebViewClient.this.cancelCallback != null) {
                    SslPinningWebViewClient.this.cancelCallback.onCancel();
                }
            }
        });
        infoDialog.setOkButton(R.string.add_device_continue, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                sslErrorHandler.proceed();
            }
        });
        infoDialog.show();
    }
}

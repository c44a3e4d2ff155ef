/*
 * Shows JavaScript alert() calls from a WebView in the app's InfoDialog and logs each page title.
 * OK confirms the JsResult and Cancel cancels it.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.utils.log.Logger2;

public class CustomWebChromeClient extends WebChromeClient {
    Context context;
    public CustomWebChromeClient(Context context) {
        this.context = context;
    }
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        InfoDialog infoDialog = new InfoDialog(context);
        infoDialog.setContentText(message);
        infoDialog.setOkButton(null, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                result.confirm();
            }
        });
        infoDialog.setCancelButton(null, new InfoDialog.CancelListener() {
            @Override
            public void onCancel() {
                result.cancel();
            }
        });
        infoDialog.show();
        // Returning true tells the WebView the alert is handled, so the page's script waits until
        // one of the dialog buttons resolves result.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Titles are only logged; super is still called first, so the default handling is kept.
        Logger2.debug("WebProgress", "===title " + title);
    }
}

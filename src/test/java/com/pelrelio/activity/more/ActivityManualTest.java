/*
 * Robolectric test of the manual screens. It logs in, starts a local config server and stores its
 * address as the region hosts in the channel-keyed preferences. It then checks the manual URL and
 * parameters that ActivityManual logs, how its WebViewClient handles served and missing pages, and
 * the cloud manual text. tearDown turns logging off and logs the device manager out.
 */
package com.pelrelio.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.ConfigServer;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.log.Logger2;
import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivityManualTest {
    @After
    public void tearDown() {
        Logger2.setLogEnabled(false);
        DeviceManager.getInstance().xmLogout();
    }

    @Test
    public void manualUrlIsTheRegionsHostAndCloudManualComesFromItsAsset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.login();
        Logger2.setLogEnabled(true);
        // ConfigServer.start returns "host:port"; index 1 after the split is the port.
        String port = ConfigServer.start().split(":")[1];
        app.getSharedPreferences("__NotifyNetConfigSp__" + AppFlags.getChannel(app), 0).edit().putString("__notify_link_ip__",
                "{\"webcn\":\"localhost:" + port + "\",\"weben\":\"127.0.0.1:" + port + "\"}").commit();

        ActivityManual manual = AppSdk.start(ActivityManual.class, new Intent(app, ActivityManual.class).putExtra("index", "Wireless_mode"));
        assertEquals("https://127.0.0.1:" + port + "/Phone/Show_AppManual#Wireless_mode",
                MoreScreens.logged("AAAAAEEEEE", "manualurl:"));
        String param = MoreScreens.logged("AAAAAEEEEE", "manualparam:");
        assertTrue(param, param.startsWith("appname=51&lan=en&key=") && param.endsWith("&index=Wireless_mode"));
        // A page the server answers with an error is left to the WebView's own loading; a served page is handed over.
        WebView web = (WebView) manual.findViewById(R.id.root_webview);
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        assertNull(client.shouldInterceptRequest(web, "https://127.0.0.1:" + port + "/Phone/Missing"));
        assertNotNull(client.shouldInterceptRequest(web, "https://127.0.0.1:" + port + "/Phone/Show_AppManual"));

        CloudManulActivity cloud = AppSdk.start(CloudManulActivity.class, new Intent(app, CloudManulActivity.class));
        String text = ((TextView) cloud.findViewById(R.id.cloud_manul_text)).getText().toString();
        // Checks that the text starts with the cloud storage heading and includes the technical
        // assistance string.
        assertTrue(text, text.startsWith("Cloud storage\n") && text.contains(app.getString(R.string.technical_assistance)));
    }
}

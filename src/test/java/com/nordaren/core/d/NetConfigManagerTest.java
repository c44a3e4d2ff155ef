/*
 * Exercises the NetConfigManager singleton under Robolectric. setUp seeds the stored host map,
 * initializes the manager and waits for its background refresh. save calls the private saveConfig
 * through reflection to inject a server reply, and the tests then read parsed values back or build
 * URLs from the stored hosts.
 */
package com.nordaren.core.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordaren.core.helper.NetTypeResolver;
import com.nordaren.core.log.XmLoggers;
import com.nordaren.core.sys.CameraType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class NetConfigManagerTest {
    private static final String LOOPBACK_HOSTS = "{\"webcn\":\"127.0.0.1:9\",\"weben\":\"localhost:9\"}";
    private NetConfigManager manager;
    private SharedPreferences prefs;

    /**
     * The stored hosts point the refresh that init starts at this machine; it fails there and
     * leaves the store alone.
     */
    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("__XM_SDK_SP", Context.MODE_PRIVATE);
        // commit rather than apply, so the value is written before init starts the refresh.
        prefs.edit().putString("__XM_SDK_IP_SP", LOOPBACK_HOSTS).commit();
        manager = NetConfigManager.getInstance();
        manager.setCallback(XmLoggers.create().callback);
        manager.init(context, "cn");
        // Polls every 20 ms for at most 15 seconds until the refresh task is done, so the tests
        // run after it has ended.
        long end = System.currentTimeMillis() + 15000;
        while (manager.updateTask != null && !manager.updateTask.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private void save(String reply) throws Exception {
        Method save = NetConfigManager.class.getDeclaredMethod("saveConfig", String.class, String.class);
        // saveConfig is private, so access checks are turned off before invoking it with region
        // cn.
        save.setAccessible(true);
        save.invoke(manager, reply, "cn");
    }

    @Test
    public void savedReplyIsReadBack() throws Exception {
        save("{\"domain\":\"S1\",\"version\":\"2.0.0.1\","
                + "\"server_ip\":{\"s1\":\"mgr-1.test\",\"webcn\":\"127.0.0.1:9\",\"weben\":\"localhost:9\"},"
                + "\"func_down_pps\":[{\"ar\":\"A1\",\"ra\":\"R1\"},{\"ar\":\"A2\",\"ra\":\"R2\"}],"
                + "\"camera_type\":[{\"model\":\"P20\",\"series\":1},{\"model\":\"F3\",\"series\":3}],"
                + "\"net_type\":{\"net_world\":\"10.0.0.1\",\"net_edu\":\"10.0.0.2\",\"net_tel\":\"10.1.1.1\",\"net_cnc\":\"10.2.2.2\",\"net_cmc\":\"10.3.3.3\"}}");

        assertEquals("S1", manager.getServerCode());
        assertEquals("mgr-1.test", manager.getServerIp("S1"));
        // An unknown server code maps to an empty string rather than null.
        assertEquals("", manager.getServerIp("S2"));
        // Mapping pairs are flattened in order, ar then ra.
        assertArrayEquals(new String[]{"A1", "R1", "A2", "R2"}, manager.getModelMappings());
        CameraType[] types = manager.getCameraTypes();
        // Model lookup ignores case and the suffix after the hyphen, so f3-rw matches F3. P200-r
        // matches nothing and gives -1, as does a null table.
        assertEquals(3, NetConfigManager.mapDevType(types, "f3-rw"));
        assertEquals(1, NetConfigManager.mapDevType(types, "P20"));
        assertEquals(-1, NetConfigManager.mapDevType(types, "P200-r"));
        assertEquals(-1, NetConfigManager.mapDevType(null, "P20"));
        assertEquals(3, NetTypeResolver.resolve("10.3.3.3"));
        // An address not listed in net_type resolves to 0.
        assertEquals(0, NetTypeResolver.resolve("10.9.9.9"));
        // The key part is cut off, so only the version and the code are compared.
        assertEquals("version=2.0.0.1&code=cn", manager.buildVersionParams("cn", false).replaceAll("&key=.*", ""));
    }

    @Test
    public void malformedEntriesFallBack() throws Exception {
        save("{\"camera_type\":[{\"model\":\"P20\",\"series\":1},{\"model\":\"F3\"}],"
                + "\"func_down_pps\":[{\"ar\":\"A1\"}]}");
        // One camera_type entry without series voids the whole table, and a mapping without ra
        // voids all mappings.
        assertNull(manager.getCameraTypes());
        assertNull(manager.getModelMappings());
        // Without domain and version, the code is empty and the version falls back to 0.0.0.0.
        assertEquals("", manager.getServerCode());
        assertEquals("version=0.0.0.0&code=cn", manager.buildVersionParams("cn", false).replaceAll("&key=.*", ""));
    }

    @Test
    public void urlsAreBuiltFromStoredHosts() {
        // With the flag false, region cn in any case uses the webcn host and other regions use
        // weben; true swaps them.
        assertEquals("https://127.0.0.1:9/a", manager.getNetConfigUrl(false, "https://%1$s/a", "CN"));
        assertEquals("https://localhost:9/a", manager.getNetConfigUrl(true, "https://%1$s/a", "cn"));
        assertEquals("https://localhost:9/a", manager.getNetConfigUrl(false, "https://%1$s/a", "us"));
        assertEquals("https://127.0.0.1:9/a", manager.getNetConfigUrl(true, "https://%1$s/a", "us"));

        prefs.edit().putString("__XM_SDK_IP_SP", "{\"webcn\":").commit();
        String fallback = manager.getNetConfigUrl(false, "https://%1$s/a", "cn");
        // Unparsable stored hosts are cleared to an empty string. The URL then uses a host other
        // than the stored ones, and it is the same on every call.
        assertEquals("", prefs.getString("__XM_SDK_IP_SP", null));
        assertFalse(fallback.contains(":9/"));
        assertEquals(fallback, manager.getNetConfigUrl(false, "https://%1$s/a", "cn"));
    }
}

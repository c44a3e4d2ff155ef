/*
 * Runs DownloadService against a local HttpServer whose handlers send a quarter of the body and
 * then block on a latch, which freezes each download part way. Commands reach the service as
 * intents with flag, url and appname extras through one ServiceController per download. Outcomes
 * are read from the broadcasts that Robolectric records and from the target file length. The first
 * download is paused, released, resumed and finished; the second is stopped, and its partial file
 * must be deleted.
 */
package com.pelrelio.myutil.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelrelio.myutil.cache.CacheDirUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Sent as the Content-Length: 65536 bytes, of which 16384 go out at once and 49152 after the
     * latch opens.
     */
    private static final int SIZE = 64 * 1024;
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch releaseStopped = new CountDownLatch(1);

    /**
     * Opening both latches lets blocked handler threads finish before the server stops, even when
     * the test fails early.
     */
    @After
    public void tearDown() {
        release.countDown();
        releaseStopped.countDown();
        server.stop(0);
    }

    @Test
    public void appDownloadReportsProgressPausesResumesAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free loopback port, which is read back into the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/app.apk", release);
        serve("/stopped.apk", releaseStopped);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        // Deleting the file first keeps a leftover from an earlier run from satisfying the length
        // checks.
        File target = new File(CacheDirUtil.getDownloadDir(), "newVersion.apk");
        target.delete();
        // The test reads this same list after later broadcasts and clears it in place below.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();

        ServiceController<DownloadService> service = command(null, "start", url);
        // While the server is blocked after 16384 bytes, the last broadcast must be progress
        // strictly between 0 and 100.
        waitFor(() -> !sent.isEmpty() && "my_download_progress".equals(last(sent).getAction()));
        int progress = last(sent).getIntExtra("progress", -1);
        assertTrue("progress " + progress, progress > 0 && progress < 100);

        // The pause is sent before the latch opens; 300 ms later the last broadcast is still
        // progress and the file is short of SIZE, so the paused service did not finish.
        command(service, "pause", url);
        release.countDown();
        Thread.sleep(300);
        assertEquals("my_download_progress", last(sent).getAction());
        assertTrue(target.length() < SIZE);

        command(service, "resume", url);
        // After resume, the success broadcast must carry the target file, which must hold all
        // 65536 bytes.
        waitFor(() -> "my_download_success".equals(last(sent).getAction()));
        assertEquals(target, last(sent).getSerializableExtra("file"));
        assertEquals(SIZE, target.length());

        // Clearing makes the next wait depend only on broadcasts from the second download.
        sent.clear();
        String stoppedUrl = url.replace("app.apk", "stopped.apk");
        // Passing null builds a new service instance for the second download.
        ServiceController<DownloadService> second = command(null, "start", stoppedUrl);
        waitFor(() -> !sent.isEmpty() && target.length() > 0);
        // Stop is sent while the handler is still blocked; the service must stop itself, then
        // remove the partial file once the server is released, with no success broadcast after the
        // last progress.
        command(second, "stop", stoppedUrl);
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        releaseStopped.countDown();
        waitFor(() -> !target.exists());
        assertEquals("my_download_progress", last(sent).getAction());
    }

    /**
     * Writes the first quarter, flushes so the client sees it, then waits up to 20 s for the
     * latch; on interruption it restores the flag and skips the rest.
     */
    private void serve(String path, CountDownLatch latch) {
        server.createContext(path, ex -> {
            ex.sendResponseHeaders(200, SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[SIZE / 4]);
                out.flush();
                latch.await(20, TimeUnit.SECONDS);
                out.write(new byte[SIZE - SIZE / 4]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private static Intent last(List<Intent> sent) {
        return sent.get(sent.size() - 1);
    }

    /**
     * Runs on the main thread; with a null controller it builds and creates the service, and the
     * one-element array lets the lambda store that controller. Returning the controller lets later
     * commands reach the same instance.
     */
    private static ServiceController<DownloadService> command(ServiceController<DownloadService> controller, String flag, String url) {
        final Intent intent = new Intent().putExtra("flag", flag).putExtra("url", url).putExtra("appname", "app");
        final ServiceController<DownloadService>[] c = new ServiceController[]{controller};
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (c[0] == null) c[0] = Robolectric.buildService(DownloadService.class, intent).create();
            c[0].withIntent(intent).startCommand(0, 1);
        });
        return c[0];
    }

    /**
     * Polls every 20 ms and throws AssertionError after 20 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            Thread.sleep(20);
        }
    }
}

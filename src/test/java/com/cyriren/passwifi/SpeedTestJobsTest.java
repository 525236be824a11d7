package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.activity.SpeedTestActivity;
import com.cyriren.passwifi.activity.SpeedTestActivityNew2;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.dao.DAOStateSpeedTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmb.wifipassword.view2017.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Speed test jobs. The web page test drives SpeedTestActivity's WebViewClient as the WebView would.
 * The gauge test runs SpeedTestActivityNew2 against this machine: speedtest-setup.sh points the
 * names the code uses at loopback and gives the phone's ping and /sdcard; the test serves the file
 * on port 80 at a network-like rate.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
    private static final int FILE_SIZE = 40408241; // the size the code reckons progress on
    /**
     * 16 << 20 is 16,777,216 bytes a second, or 128 Mibit/s.
     */
    private static final long RATE = 16L << 20; // bytes per second of the served "network"
    /**
     * A comma is allowed as the decimal mark, which depends on locale: both "127.45 Mbps" and
     * "127,45 Mbps" match.
     */
    private static final String SPEED = "\\d+[.,]\\d\\d Mbps";

    private HttpServer server;
    /**
     * These are defaults per test. A test may change them before serve.
     */
    private long size = FILE_SIZE, rate = RATE; // the served file and "network"
    /**
     * Atomic because upload handlers on the server's threads add to it while the test thread reads
     * it.
     */
    private final AtomicLong uploaded = new AtomicLong();

    @BeforeClass
    public static void machine() throws Exception {
        File script = new File(SpeedTestJobsTest.class.getResource("/speedtest-setup.sh").toURI());
        Process p = new ProcessBuilder("bash", script.getPath()).inheritIO().start();
        // Five minutes at most. A failure here fails every test in the class.
        assertTrue("setup timed out", p.waitFor(300, TimeUnit.SECONDS));
        assertEquals("speedtest-setup.sh", 0, p.exitValue());
    }

    @After
    public void stopServer() {
        // Stopping at once frees port 80 for the next test. A test that has already stopped the
        // server leaves it null.
        if (server != null) server.stop(0);
    }

    @Test
    public void webPageShowsProgressThenPageOrError() {
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        WebView wv = (WebView) a.findViewById(R.id.wvSpeed);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String url = shadowOf(wv).getLastLoadedUrl();
        assertEquals("http://speedtest.example", url);

        client.onPageStarted(wv, url, null);
        assertShown(a, R.id.pbWv);
        // An error on an image, not the main frame, must not turn the screen to the error view.
        client.onReceivedHttpError(wv, request(url + "/logo.png", false), null); // the page's image is missing
        client.onPageFinished(wv, url);
        assertShown(a, R.id.wvSpeed);

        // The blank page makes the refresh show up as a fresh load of url.
        wv.loadUrl("about:blank");
        ((BaseActionbar) a.findViewById(R.id.actionbar)).getIvRight().performClick(); // refresh
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        client.onPageStarted(wv, url, null);
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        client.onPageFinished(wv, url);
        assertShown(a, R.id.tvErrorWv);
        assertEquals(a.getString(R.string.speed_test_error), ((TextView) a.findViewById(R.id.tvErrorWv)).getText().toString());
    }

    @Test
    public void gaugeShowsPingDownloadUploadAndTestAgainShowsNaWhenServerIsDown() throws Exception {
        serve(true);
        SpeedTestActivityNew2 a = gauge();
        ProgressBar pb = (ProgressBar) a.findViewById(R.id.pb);
        // One-element arrays, since the lambda cannot assign local variables.
        int[] maxProgress = {0};
        String[] tempSpeed = {""};
        waitFor(() -> {
            maxProgress[0] = Math.max(maxProgress[0], pb.getProgress());
            // Only a reading whose unit shows as Mbps is kept as the live speed.
            if (text(a, R.id.tvTempSpeedDuoi).equals("Mbps")) tempSpeed[0] = text(a, R.id.tvTempSpeed);
            return a.findViewById(R.id.rlTestAgain).getVisibility() == View.VISIBLE;
        });
        assertTrue(text(a, R.id.rlContentPing_tv), text(a, R.id.rlContentPing_tv).matches("\\d+ ms"));
        assertTrue(text(a, R.id.rlContentDownload_tv), text(a, R.id.rlContentDownload_tv).matches(SPEED));
        double download = Double.parseDouble(text(a, R.id.rlContentDownload_tv).split(" ")[0].replace(',', '.'));
        // The bounds leave room for timing and for the units the code reckons in, around the
        // served rate.
        assertTrue("download " + download, download > 8 && download < 400); // 128 Mbps served
        assertTrue(text(a, R.id.rlContentUpload_tv), text(a, R.id.rlContentUpload_tv).matches(SPEED));
        assertTrue("live reading " + tempSpeed[0], tempSpeed[0].matches("\\d+[.,]\\d\\d"));
        assertTrue("progress " + maxProgress[0], maxProgress[0] > 0);
        assertTrue("needle never left rest", needleLeftRest(a));
        // The download is stored whole on /sdcard.
        assertEquals(FILE_SIZE, new File("/sdcard/speedtest.zip").length());
        // More than one file's worth reached the server through uploads.
        assertTrue("uploaded " + uploaded.get(), uploaded.get() > FILE_SIZE);

        server.stop(0);
        // Null so that stopServer does not stop it again.
        server = null;
        a.findViewById(R.id.rlTestAgain).performClick();
        // The old result clears on the tap, before the new run.
        assertEquals("", text(a, R.id.rlContentDownload_tv));
        waitFor(() -> a.findViewById(R.id.rlTestAgain).getVisibility() == View.VISIBLE);
        // The ping does not use this server, so it still gives a figure.
        assertTrue(text(a, R.id.rlContentPing_tv).matches("\\d+ ms"));
        assertEquals("N/A", text(a, R.id.rlContentDownload_tv));
        assertEquals("N/A", text(a, R.id.rlContentUpload_tv));
    }

    /** A failed upload alone marks only the upload N/A: the download figure stays. */
    @Test
    public void failedUploadKeepsDownloadFigure() throws Exception {
        serve(false);
        SpeedTestActivityNew2 a = gauge();
        waitFor(() -> a.findViewById(R.id.rlTestAgain).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.rlContentDownload_tv), text(a, R.id.rlContentDownload_tv).matches(SPEED));
        assertEquals("N/A", text(a, R.id.rlContentUpload_tv));
    }

    /** A small file served at once: transfers shorter than a second still give a speed. */
    @Test
    public void transfersWithinASecondGiveASpeed() throws Exception {
        // 3,500,000 bytes with no rate limit: pace never sleeps, as done * 1000 / Long.MAX_VALUE
        // is 0.
        size = 3_500_000;
        rate = Long.MAX_VALUE;
        serve(true);
        SpeedTestActivityNew2 a = gauge();
        waitFor(() -> a.findViewById(R.id.rlTestAgain).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.rlContentDownload_tv, R.id.rlContentUpload_tv}) {
            assertTrue(text(a, id), text(a, id).matches("\\d+[.,]\\d\\d [KMG]bps"));
        }
    }

    /** The needle's bands: under 1 Kbit/s at rest, 1 Mbit/s at the first mark, above 100 Mbit/s at the end. */
    @Test
    public void needleAngleFollowsSpeedBands() {
        float rest = -122;
        DAOStateSpeedTest s = new DAOStateSpeedTest(1);
        s.setSpeed(100); // bytes per second
        assertEquals(rest, s.getDegrees(rest), 0.001);
        // 1024 * 1024 / 8 is 131,072 bytes a second, or 1 Mbit/s.
        s.setSpeed(1024 * 1024 / 8);
        assertEquals(rest + 20, s.getDegrees(rest), 0.001);
        // 3,932,160 bytes a second, or 30 Mbit/s.
        s.setSpeed(30 * 1024 * 1024 / 8);
        assertEquals(rest + 100, s.getDegrees(rest), 0.001);
        s.setSpeed(200 * 1024 * 1024 / 8);
        // -rest is 122, so from rest to the end the needle sweeps 244 degrees.
        assertEquals(-rest, s.getDegrees(rest), 0.001);
        // Half the file, or 20,204,120 bytes.
        s.setTotal(FILE_SIZE / 2);
        assertEquals(49, s.getprogress());
    }

    /** Opens the gauge screen with frames paced by the test's clock (waitFor), as a phone's screen is. */
    private static SpeedTestActivityNew2 gauge() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(SpeedTestActivityNew2.class).setup().get();
    }

    /** Serves the test file at rate; POSTs are read at rate too, or cut off when uploads are refused. */
    private void serve(boolean acceptUpload) throws Exception {
        // Port 80 on loopback, where the setup points the code's names. Binding under 1024 needs
        // privileges, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/androidtools/speedtestfile.zip", ex -> {
            try {
                if (ex.getRequestMethod().equals("POST")) {
                    if (!acceptUpload) {
                        // The connection is cut with no response, which the code sees as a failed
                        // upload.
                        ex.close();
                        return;
                    }
                    uploaded.addAndGet(pace(ex.getRequestBody(), null, Long.MAX_VALUE));
                    // -1 means no response body.
                    ex.sendResponseHeaders(200, -1);
                } else {
                    // The length is sent, so the client knows the full size ahead.
                    ex.sendResponseHeaders(200, size);
                    pace(null, ex.getResponseBody(), size);
                }
            } finally {
                ex.close();
            }
        });
        // A pool of threads lets each request be served while another is still being paced.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Reads from in or writes zeros to out, at most rate bytes per second. */
    private long pace(InputStream in, OutputStream out, long limit) throws java.io.IOException {
        // A new array is all zeros, which is what gets written.
        byte[] buf = new byte[64 * 1024];
        long done = 0, start = System.nanoTime();
        while (done < limit) {
            int n = (int) Math.min(buf.length, limit - done);
            if (in != null) {
                // A read may give fewer bytes than asked, and -1 ends the body.
                n = in.read(buf, 0, n);
                if (n < 0) break;
            } else {
                out.write(buf, 0, n);
            }
            done += n;
            // This is how many milliseconds the transfer is ahead of the schedule set by rate. At
            // RATE, after the first 65,536 bytes the schedule is 65,536 * 1000 / 16,777,216 = 3
            // ms. If 1 ms has passed, the thread sleeps 2.
            long ahead = done * 1000 / rate - (System.nanoTime() - start) / 1_000_000;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
        }
        return done;
    }

    /** Runs the main looper (animations, task results) until the condition holds; 60 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit. Each round moves looper time by 100 ms and sleeps 10 ms, so server
        // and task threads can work.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static boolean needleLeftRest(Activity a) throws Exception {
        // mToDegrees is private in RotateAnimation, so it is read by reflection.
        Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
        to.setAccessible(true);
        ShadowView needle = Shadow.extract(a.findViewById(R.id.ivKim));
        for (Animation anim : needle.getAnimations()) {
            // More than one degree past the rest angle of -122 used in
            // needleAngleFollowsSpeedBands.
            if (to.getFloat(anim) > -122 + 1) return true;
        }
        return false;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame vary. The rest give fixed plain values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static void assertShown(Activity a, int shown) {
        // Exactly one of the three views shows, and the others are GONE.
        for (int id : new int[]{R.id.pbWv, R.id.wvSpeed, R.id.tvErrorWv}) {
            assertEquals(id == shown ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

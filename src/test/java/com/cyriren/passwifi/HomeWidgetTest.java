package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyriren.passwifi.activity.BootsActivity;
import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.activity.SpeedTestActivity;
import com.cyriren.passwifi.activity.WidgetActivity;
import com.cyriren.passwifi.activity.WifiPassActivity;
import com.cyriren.passwifi.network.ThreadGetIpPublic;
import com.cyriren.passwifi.util.ThreadUpdateBandwidth;
import com.cyriren.passwifi.widget.AppWidget;
import com.cyriren.passwifi.widget.UpdateWidgetService;
import com.vmb.wifipassword.view2017.R;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Home tab (name, live rates, buttons) and the home-screen widget (service, rates, CPU/RAM/storage,
 * public IP, stop on removal, how-to screen). The shared rate thread ticks in real time, about once
 * a second, so the checks poll the screens while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ServiceController<UpdateWidgetService> service;
    /**
     * The fed counters start from these bases and grow with the rate given to traffic.
     */
    private int rx = 10_000_000, tx = 3_000_000;
    private Thread feed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Starting values are set so the shared thread's first readings are not taken from zero.
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        // ipPublic is static: clearing it keeps an "N/A" from an earlier test from passing the
        // lookup check early.
        UpdateWidgetService.ipPublic = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        stopTraffic();
        // The service keeps its state in statics: end it as the system would.
        if (service != null && UpdateWidgetService.isRunning) {
            service.destroy();
        }
    }

    @Test
    public void homeShowsWifiNameAndRatesFollowTraffic() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView tvDown = (TextView) main.findViewById(R.id.tvHome_down);
        TextView tvUp = (TextView) main.findViewById(R.id.tvHome_up);
        assertEquals("HomeNet", ((TextView) main.findViewById(R.id.tvHome_wifi_name)).getText().toString());

        // 1536 KB/s down and 512 KB/s up, checked in KB/s.
        traffic(1536 * 1024, 512 * 1024);
        ticks(2);
        assertRate(1536, tvDown);
        assertRate(512, tvUp);
        // No more traffic: both fall to zero.
        stopTraffic();
        // The shown rate falls over one or more ticks, so it is polled rather than read once.
        waitFor(text(tvDown, "0.00 KB/s"));
        waitFor(text(tvUp, "0.00 KB/s"));
    }

    @Test
    public void homeButtonsOpenSpeedTestAndBooster() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btSpeedTest).performClick();
        assertEquals(SpeedTestActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btBoosterWifi).performClick();
        assertEquals(BootsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void placedWidgetShowsRatesCpuRamStorage() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB available gives 3 GiB in use, which is the 75% checked below.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        View widget = widgets.getViewFor(placeWidget());
        // The widget's callback takes time (its CPU sample), so each tick lasts longer than a second.
        traffic(1024 * 1024, 0);
        ticks(2);
        assertRate(1024, widget.findViewById(R.id.tvNotiD));
        assertEquals("75%", ((TextView) widget.findViewById(R.id.tvRAMUsage)).getText().toString());
        assertTrue(percent(widget.findViewById(R.id.tvCPUUsage)));
        assertTrue(percent(widget.findViewById(R.id.tvStorageUsage)));
        // No upload is fed, so the upload rate stays exactly zero.
        assertTrue(text(widget.findViewById(R.id.tvNotiU), "↑ 0.00 KB/s").call());
    }

    @Test
    public void widgetPlacedWhileServiceRunsGetsRates() throws Exception {
        placeWidget();
        int second = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        // The provider starts the running service again.
        assertEquals(UpdateWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // startId 2 stands for the second start of the same service.
        service.startCommand(0, 2);
        traffic(1024 * 1024, 0);
        ticks(2);
        assertRate(1024, widgets.getViewFor(second).findViewById(R.id.tvNotiD));
    }

    @Test
    public void publicIpLookupStoresNaOffline() throws Exception {
        placeWidget();
        // This machine has no way out, so the lookup fails.
        waitFor(() -> "N/A".equals(UpdateWidgetService.ipPublic));
        // The thread field is cleared when the lookup ends, so a later lookup can start.
        waitFor(() -> ThreadGetIpPublic.threadGetIpPublic == null);
    }

    @Test
    public void lastWidgetRemovedStopsServiceForGood() {
        int id = placeWidget();
        removeWidget(id);

        assertEquals(UpdateWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // getNextStoppedService only records the stop request; destroy ends the service as the
        // system would.
        service.destroy();
        assertFalse(UpdateWidgetService.isRunning);
        // Neither the service's last broadcast nor a later unlock brings it back.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling runs the receivers for both broadcasts before checking that nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void widgetActivityOpensFromSliderAndGoesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llWidget).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), intent.getComponent().getClassName());

        WidgetActivity widgetActivity = Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
        widgetActivity.findViewById(R.id.ivMenuLeft).performClick();
        assertTrue(widgetActivity.isFinishing());
    }

    /** A service the system ended while widgets are placed comes back. */
    @Test
    public void serviceEndedWhileWidgetPlacedIsStartedAgain() {
        placeWidget();
        service.destroy();
        // The restart comes from work posted to the main looper, which idling runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The ended service leaves the shared thread, which goes on without failing; Home still gets its rates. */
    @Test
    public void homeRatesGoOnAfterWidgetServiceEnded() throws Exception {
        removeWidget(placeWidget());
        service.destroy();
        ticks(1); // a tick under way at the end has passed
        // Logs from before the cleared point are ignored, so only the ticks after the end are
        // checked.
        ShadowLog.clear();
        ticks(2);
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.startsWith("error update bandwidth"));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        traffic(2048 * 1024, 0);
        ticks(2);
        assertRate(2048, main.findViewById(R.id.tvHome_down));
    }

    /** Closed screens (Home before a rotation, saved passwords) stop getting the rates; Home shown again gets them. */
    @Test
    public void closedScreensNoLongerGetRates() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView home = (TextView) main.get().findViewById(R.id.tvHome_down);
        ActivityController<WifiPassActivity> pass = Robolectric.buildActivity(WifiPassActivity.class).setup();
        TextView passDown = (TextView) pass.get().findViewById(R.id.tvHome_down);
        // recreate destroys the first instance, so home now belongs to a closed screen.
        main.recreate();
        pass.destroy();
        // Switching to another tab and back shows Home again in the new instance.
        main.get().findViewById(R.id.tvTabWifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.tvTabHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView homeAgain = (TextView) main.get().findViewById(R.id.tvHome_down);
        // The views are blanked so that only writes from the coming ticks show.
        for (TextView view : new TextView[]{home, passDown, homeAgain}) view.setText("");
        ticks(2);
        assertEquals("", home.getText().toString());
        assertEquals("", passDown.getText().toString());
        assertTrue(homeAgain.getText().toString().endsWith("/s"));
    }

    /** Places a widget as the launcher would and runs the service that its provider asked for. */
    private int placeWidget() {
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
        assertTrue(UpdateWidgetService.isRunning);
        return id;
    }

    /** Removes the widget from the home screen; the system then tells the provider it has none left. */
    private void removeWidget(int id) {
        // This reads the shadow's private map by its field name. A Robolectric that renames
        // widgetInfos breaks this helper.
        Map<Integer, ?> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        infos.remove(id);
        // The shadow does not send DISABLED by itself, so the provider gets it directly.
        new AppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /**
     * Once the shared thread has read the present counters (two ticks later), traffic at a steady
     * rate in bytes a second, as a download gives: the counters follow the real time.
     */
    private void traffic(long down, long up) throws Exception {
        // The shared thread first reads the present counters as its baseline. Otherwise the first
        // rate would include the jump from the older values.
        ticks(2);
        long start = System.nanoTime();
        feed = new Thread(() -> {
            while (true) {
                double seconds = (System.nanoTime() - start) / 1e9;
                // The casts to int bound a run: at 2 MiB/s from 10,000,000 the counter passes
                // Integer.MAX_VALUE after about 1019 s.
                ShadowTrafficStats.setTotalRxBytes((int) (rx + down * seconds));
                ShadowTrafficStats.setTotalTxBytes((int) (tx + up * seconds));
                try {
                    // The counters are updated about a thousand times a second, so any tick reads
                    // close to the real elapsed amount.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        feed.start();
    }

    private void stopTraffic() throws InterruptedException {
        if (feed != null) {
            feed.interrupt();
            feed.join();
            feed = null;
        }
    }

    /** Waits for the shared thread's next ticks; every screen has had them. */
    private void ticks(int count) throws Exception {
        AtomicInteger ticks = new AtomicInteger();
        // Counting starts at registration, so only ticks after this call count.
        ThreadUpdateBandwidth.getInstance(app).addCallbackBandwidth((strDown, strUp) -> ticks.incrementAndGet());
        waitFor(() -> ticks.get() >= count);
        // Idling lets the UI updates that the ticks posted run before the caller checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text's rate ("↓ 1.00 MB/s") is the expected KB a second, give or take 5%. */
    private static void assertRate(double kilobytes, View view) {
        String text = ((TextView) view).getText().toString();
        Matcher matcher = Pattern.compile("([\\d.]+) (KB|MB)/s").matcher(text);
        assertTrue(text, matcher.find());
        // MB are counted as 1024 KB, so 1.50 MB/s is read as 1536 KB/s. The 5% margin on that is
        // about 77 KB/s.
        double shown = Double.parseDouble(matcher.group(1)) * (matcher.group(2).equals("MB") ? 1024 : 1);
        assertEquals(text, kilobytes, shown, kilobytes * 0.05);
    }

    private static Callable<Boolean> text(View view, String expected) {
        return () -> expected.equals(((TextView) view).getText().toString());
    }

    private static boolean percent(View view) {
        // Accepts one to three digits and a percent sign, from 0% up to 999%.
        return ((TextView) view).getText().toString().matches("\\d{1,3}%");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Robolectric's clock stands still here: count real waits instead.
        for (int waits = 0; !condition.call(); waits++) {
            // 600 waits of 20 ms give at least 12 s, plus the time spent idling.
            assertTrue("timed out", waits < 600);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.PopupWindow;

import com.cyriren.passwifi.activity.HotSpotActivity;
import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.activity.SplashActivity;
import com.cyriren.passwifi.activity.WidgetActivity;
import com.cyriren.passwifi.activity.WifiPassActivity;
import com.cyriren.passwifi.fragment.DataUsageFragment;
import com.cyriren.passwifi.fragment.DeviceFragment;
import com.cyriren.passwifi.fragment.HomeFragment;
import com.cyriren.passwifi.fragment.HotSpotFragment;
import com.cyriren.passwifi.fragment.WifiListHostFragment;
import com.vmb.wifipassword.view2017.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * MainActivity's navigation: tabs, action bar per tab, back through the fragment stack, the side
 * menu's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs posted work, such as fragment transactions, so the screen is settled before any
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Both arguments are View visibility values, VISIBLE or GONE.
     */
    private void assertActionbar(int right, int right2) {
        assertEquals(right, activity.baseActionbar.getIvRight().getVisibility());
        assertEquals(right2, activity.baseActionbar.getIvRight2().getVisibility());
    }

    @Test
    public void tabsShowTheirScreenAndBackWalksTheStack() {
        assertTrue(shown() instanceof HomeFragment);
        assertActionbar(View.GONE, View.GONE);

        click(R.id.tvTabWifi);
        assertTrue(shown() instanceof WifiListHostFragment);
        assertActionbar(View.GONE, View.GONE);

        click(R.id.tvTabDevices);
        assertTrue(shown() instanceof DeviceFragment);
        assertActionbar(View.VISIBLE, View.VISIBLE);
        // right icon 2: the saved networks menu
        PopupWindow devicesMenu = menuOpenedBy(R.id.ivMenuRight2);

        click(R.id.tvTabDataUsage);
        assertTrue(shown() instanceof DataUsageFragment);
        assertActionbar(View.VISIBLE, View.GONE);
        // right icon: the time menu
        assertNotSame(devicesMenu, menuOpenedBy(R.id.ivMenuRight));

        click(R.id.tvTabHotspot);
        assertTrue(shown() instanceof HotSpotFragment);
        assertEquals(activity.getString(R.string.main_tab_hotspot), activity.baseActionbar.getTvTitle().getText().toString());

        // choosing the shown tab again pushes nothing: one back goes to Data usage
        click(R.id.tvTabHotspot);
        // The stack is Home, Wifi, Devices, Data usage, Hotspot, so one back leaves Hotspot for
        // Data usage.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof DataUsageFragment);
        assertActionbar(View.VISIBLE, View.GONE);

        // Three more backs pass Devices and Wifi back to Home. One idle then settles them
        // together.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof HomeFragment);
        // Home, the bottom of the stack, is shown without the activity closing.
        assertFalse(activity.isFinishing());

        // back on the first screen leaves the app
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sliderRowsOpenTheirScreens() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        click(R.id.ivMenuLeft);
        // the host draws the frames that move the drawer in
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        // Twenty steps of 50 ms give the drawer one second of looper time to finish opening.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Each row starts its activity. getNextStartedActivity takes that intent off the queue, so
        // each check sees only the row just tapped.
        click(R.id.llHotSpot);
        assertStarted(HotSpotActivity.class);
        click(R.id.llSetting);
        assertStarted(WifiPassActivity.class);
        click(R.id.llWidget);
        assertStarted(WidgetActivity.class);

        // the Graph row is hidden; its action still leads to the Data usage tab
        assertEquals(View.GONE, activity.findViewById(R.id.llGraph).getVisibility());
        click(R.id.llGraph);
        assertTrue(shown() instanceof DataUsageFragment);

        // Rate goes to the store page (or the web page when no store app is there)
        click(R.id.llRate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("details?id=" + activity.getPackageName()));
    }

    /** The splash starts the main screen once, though it is shown again meanwhile (as after an ad). */
    @Test
    public void splashShownAgainStartsTheMainScreenOnce() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pause and resume stand for the splash being covered and shown again.
        splash.pause().resume();
        int started = 0;
        // Real time, not looper time: the check spans up to 30 s of wall clock.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            // started++ == 0 holds only for the first start. Later starts are counted but do not
            // move the deadline.
            if (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())
                    && started++ == 0) {
                end = System.currentTimeMillis() + 2000; // time enough for a second start
            }
            // Real sleeps between idles let work off the main thread move on.
            Thread.sleep(100);
        }
        // A second start within the 2 s window fails here.
        assertEquals(1, started);
    }

    private PopupWindow menuOpenedBy(int id) {
        click(id);
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Dismissed so that the next menu is found showing on its own.
        menu.dismiss();
        return menu;
    }

    private void assertStarted(Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }
}

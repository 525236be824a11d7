package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.autoap.WifiApManager;
import com.cyriren.passwifi.activity.HotSpotActivity;
import com.cyriren.passwifi.activity.MainActivity;
import com.vmb.wifipassword.view2017.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Hotspot jobs on the slider's HotSpot screen and the Hotspot tab. The access point is the device
 * stand-in's; its clients come from this machine's real ARP table, where the test adds a neighbour
 * on a veth pair of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotJobsTest {
    /**
     * An address from a block set aside for documentation, so it names no host that could really
     * answer.
     */
    private static final String CLIENT_IP = "198.51.100.7";
    /**
     * The 02 first byte marks a locally administered address, one no maker assigns to real
     * hardware.
     */
    private static final String CLIENT_MAC = "02:00:5e:00:53:07";
    /**
     * True from the moment hsveth0 exists until the test deletes it, so cleanup runs once and only
     * when there is a pair to remove.
     */
    private boolean vethMade;

    @After
    public void removeClient() throws Exception {
        // Deleting one end of a veth pair removes its peer too, and the neighbour entry goes with
        // the device.
        if (vethMade) ip("link", "del", "hsveth0");
    }

    @Test
    public void emptyNameShowsToast() {
        Activity a = Robolectric.buildActivity(HotSpotActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etSSID)).setText("");
        // The toast is checked without idling: the empty name must be refused on the tap itself,
        // before any hotspot work runs.
        a.findViewById(R.id.tvCreat).performClick();
        assertEquals(a.getString(R.string.hot_spot_ssid_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(new WifiApManager(a).isWifiApEnabled());
    }

    @Test
    public void tabShortPasswordShowsHint() {
        Activity a = hotspotTab();
        ((EditText) a.findViewById(R.id.etSSID)).setText("Cafe");
        ((EditText) a.findViewById(R.id.etPass)).setText("1234567");
        a.findViewById(R.id.tvCreat).performClick();
        assertEquals(a.getString(R.string.hot_spot_pass_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(new WifiApManager(a).isWifiApEnabled());
    }

    @Test
    public void tabPasswordOffStartsOpenHotspot() {
        Activity a = hotspotTab();
        ((EditText) a.findViewById(R.id.etSSID)).setText("Open Cafe");
        ((EditText) a.findViewById(R.id.etPass)).setText("");
        // Turning the password off swaps the icon and hides the password row. The empty etPass
        // must then not count as too short.
        a.findViewById(R.id.rlShowPass).performClick();
        assertEquals(R.drawable.hotspot_pass_off, shadowOf(((ImageView) a.findViewById(R.id.ivShowPass)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, a.findViewById(R.id.rlPass).getVisibility());
        a.findViewById(R.id.tvCreat).performClick();
        // 2.5 s of looper time, the wait used throughout for the hotspot to come up or go down.
        idle(2500);
        WifiApManager ap = new WifiApManager(a);
        assertTrue(ap.isWifiApEnabled());
        WifiConfiguration c = ap.getWifiApConfiguration();
        assertEquals("Open Cafe", c.SSID);
        // An open hotspot has no key management and no stored key.
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(c.preSharedKey);
        assertEquals(a.getString(R.string.hot_spot_close), text(a, R.id.tvCreat));
    }

    @Test
    public void validStartTurnsButtonToClose() {
        HotSpotActivity a = start("Cafe", "secret123");
        WifiConfiguration c = new WifiApManager(a).getWifiApConfiguration();
        assertTrue(new WifiApManager(a).isWifiApEnabled());
        assertEquals("secret123", c.preSharedKey);
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(a.getString(R.string.hot_spot_close), text(a, R.id.tvCreat));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvDeviceConnect).getVisibility());
    }

    @Test
    public void clientsFollowArpTable() throws Exception {
        HotSpotActivity a = start("Cafe", "secret123");
        ListView list = (ListView) a.findViewById(R.id.lvDevicesConnected);
        assertFalse(listShows(list, CLIENT_MAC));

        addClient();
        // The list must catch up within 1.1 s of looper time, so the client poll must run at least
        // that often.
        idle(1100);
        assertTrue(listShows(list, CLIENT_MAC));
        assertCountShown(a, list);

        ip("link", "del", "hsveth0");
        // Cleared here so removeClient does not delete the pair a second time, which would make ip
        // fail.
        vethMade = false;
        idle(1100);
        assertFalse(listShows(list, CLIENT_MAC));
        assertCountShown(a, list);
    }

    /** Away from the Hotspot tab its client poll rests, and catches up when the tab is shown again. */
    @Test
    public void tabLeftWhileOnCatchesUpWhenShownAgain() throws Exception {
        Activity a = hotspotTab();
        ((EditText) a.findViewById(R.id.etSSID)).setText("Cafe");
        ((EditText) a.findViewById(R.id.etPass)).setText("secret123");
        a.findViewById(R.id.tvCreat).performClick();
        idle(2500);
        ListView list = (ListView) a.findViewById(R.id.lvDevicesConnected);
        // The client is added only after the tab is left, so an update can come only from the poll
        // resuming.
        a.findViewById(R.id.tvTabHome).performClick();
        addClient();
        idle(1100);
        assertFalse(listShows(list, CLIENT_MAC));
        a.findViewById(R.id.tvTabHotspot).performClick();
        idle(1100);
        assertTrue(listShows(list, CLIENT_MAC));
    }

    /** A closed screen stops polling for clients. */
    @Test
    public void closedScreenStopsPolling() {
        ActivityController<HotSpotActivity> screen = Robolectric.buildActivity(HotSpotActivity.class).setup();
        HotSpotActivity a = screen.get();
        ((EditText) a.findViewById(R.id.etSSID)).setText("Cafe");
        ((EditText) a.findViewById(R.id.etPass)).setText("secret123");
        a.findViewById(R.id.tvCreat).performClick();
        idle(2500);
        screen.destroy();
        // The hotspot is turned off behind the screen's back. A poll still running would see it
        // off and hide tvDeviceConnect, as in closeTurnsHotspotOff, so VISIBLE means polling
        // stopped.
        new WifiApManager(a).setWifiApEnabled(null, false);
        idle(1100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvDeviceConnect).getVisibility());
    }

    /** A hotspot on whose settings the phone does not give can be closed and opened again, on both screens. */
    @Test
    public void onWithUnreadableSettingsClosesAndOpensAgain() {
        HotSpotActivity first = start("Cafe", "secret123");
        for (int i = 0; i < 2; i++) {
            // Clears the stored configuration so getWifiApConfiguration has nothing to give. This
            // is done on every pass, since opening again stores a fresh one.
            ReflectionHelpers.setField(ReflectionHelpers.getField(new WifiApManager(first), "state"), "configuration", null);
            // Pass 0 uses the slider's screen, pass 1 the Hotspot tab.
            Activity a = i == 0 ? Robolectric.buildActivity(HotSpotActivity.class).setup().get() : hotspotTab();
            idle(2500);
            a.findViewById(R.id.tvCreat).performClick(); // close
            idle(2500);
            ((EditText) a.findViewById(R.id.etSSID)).setText("Cafe");
            ((EditText) a.findViewById(R.id.etPass)).setText("secret123");
            a.findViewById(R.id.tvCreat).performClick(); // open
            idle(2500);
            assertTrue(new WifiApManager(a).isWifiApEnabled());
            assertEquals(a.getString(R.string.hot_spot_close), text(a, R.id.tvCreat));
        }
    }

    @Test
    public void closeTurnsHotspotOff() {
        HotSpotActivity a = start("Cafe", "secret123");
        a.findViewById(R.id.tvCreat).performClick();
        idle(2500);
        assertFalse(new WifiApManager(a).isWifiApEnabled());
        assertEquals(a.getString(R.string.hot_spot_open), text(a, R.id.tvCreat));
        assertEquals(View.GONE, a.findViewById(R.id.tvDeviceConnect).getVisibility());
    }

    @Test
    public void reopeningWhileOnShowsNameAndPassword() {
        // Finishing the screen leaves the hotspot on, and the new screen must read the name and
        // password back from it.
        start("Cafe", "secret123").finish();
        HotSpotActivity again = Robolectric.buildActivity(HotSpotActivity.class).setup().get();
        idle(2500);
        assertEquals("Cafe", text(again, R.id.etSSID));
        assertEquals("secret123", text(again, R.id.etPass));
        assertEquals(again.getString(R.string.hot_spot_close), text(again, R.id.tvCreat));
    }

    /** Taps while the hotspot is coming up are ignored: a second tap must not close it. */
    @Test
    public void tapWhileStartingIsIgnored() {
        HotSpotActivity a = Robolectric.buildActivity(HotSpotActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etSSID)).setText("Cafe");
        ((EditText) a.findViewById(R.id.etPass)).setText("secret123");
        a.findViewById(R.id.tvCreat).performClick();
        // The second tap comes before the looper has run, while the start is still under way.
        a.findViewById(R.id.tvCreat).performClick();
        idle(2500);
        assertTrue(new WifiApManager(a).isWifiApEnabled());
        assertEquals(a.getString(R.string.hot_spot_close), text(a, R.id.tvCreat));
    }

    /** The slider's screen lets a short password through; the phone refuses it and the screen says so. */
    @Test
    public void refusedStartShowsFailure() {
        HotSpotActivity a = Robolectric.buildActivity(HotSpotActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etSSID)).setText("Cafe");
        ((EditText) a.findViewById(R.id.etPass)).setText("short");
        a.findViewById(R.id.tvCreat).performClick();
        assertEquals(a.getString(R.string.hot_spot_on_faile), ShadowToast.getTextOfLatestToast());
        assertFalse(new WifiApManager(a).isWifiApEnabled());
        assertEquals(a.getString(R.string.hot_spot_open), text(a, R.id.tvCreat));
    }

    /** A client on a veth pair of the test's own, in this machine's ARP table. */
    private void addClient() throws Exception {
        ip("link", "add", "hsveth0", "type", "veth", "peer", "name", "hsveth1");
        // Set straight after the link exists, so a failure in the next steps still leaves the pair
        // for removeClient to delete.
        vethMade = true;
        ip("link", "set", "hsveth0", "up");
        // A permanent entry never ages out of the table while the test waits.
        ip("neigh", "add", CLIENT_IP, "lladdr", CLIENT_MAC, "dev", "hsveth0", "nud", "permanent");
    }

    private static HotSpotActivity start(String name, String pass) {
        HotSpotActivity a = Robolectric.buildActivity(HotSpotActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etSSID)).setText(name);
        ((EditText) a.findViewById(R.id.etPass)).setText(pass);
        a.findViewById(R.id.tvCreat).performClick();
        idle(2500);
        return a;
    }

    private static Activity hotspotTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvTabHotspot).performClick();
        // Lets the tab's fragment transaction commit before the caller looks for its views.
        idle(100);
        return main;
    }

    private static boolean listShows(ListView list, String mac) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so each row is read as the
            // list would show it.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.tvDeviceName).equals("MAC Address " + mac)) {
                assertEquals("IP Address " + CLIENT_IP, text(row, R.id.tvDeviceInfo));
                return true;
            }
        }
        return false;
    }

    private static void assertCountShown(Activity a, ListView list) {
        // The resource holds "xxx" where the count goes: with one client listed, "xxx" becomes
        // "1".
        assertEquals(a.getString(R.string.hot_spot_device_connect).replace("xxx", "" + list.getAdapter().getCount()),
                text(a, R.id.tvDeviceConnect));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Looper time only: the clock moves and due tasks run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the system ip tool, which needs rights to change network links. Its output goes to the
     * test's own.
     */
    private static void ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertTrue("ip timed out", p.waitFor(10, TimeUnit.SECONDS));
        // A non-zero exit fails the test with the full command in the message.
        assertEquals("ip " + String.join(" ", args), 0, p.exitValue());
    }
}

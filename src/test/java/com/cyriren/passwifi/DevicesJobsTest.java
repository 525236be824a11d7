package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.activity.DeviceActivity;
import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.devices.Network.NetInfo;
import com.cyriren.passwifi.sql.DataBaseHelper;
import com.vmb.wifipassword.view2017.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Devices tab and DeviceActivity scanning test hosts on this machine: netns-setup.sh makes
 * 198.18.6.2 (gateway, Xensource MAC) and 198.18.6.3 (Google MAC) in network namespaces behind the
 * bridge holding 198.18.6.1, the phone's address here; .4 answers nothing. The range comes from the
 * ip_custom, ip_start and ip_end preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest {
    private static final String NET = "198.18.6.";
    private static final String SSID = "DevNet";
    private static final File APP_DATA = new File("/data/data/com.vmb.wifipassword.view2017");
    private Context app;

    @BeforeClass
    public static void testHosts() throws Exception {
        // The script must finish before any test runs, because every scan expects the namespaced
        // hosts to exist; inheritIO sends its output to this run's console.
        File script = new File(DevicesJobsTest.class.getResource("/netns-setup.sh").toURI());
        Process p = new ProcessBuilder("bash", script.getPath()).inheritIO().start();
        // waitFor with a limit returns false while the script still runs, so a hung setup fails
        // here instead of blocking the whole class.
        assertTrue("netns-setup.sh timed out", p.waitFor(30, TimeUnit.SECONDS));
        assertEquals("netns-setup.sh failed", 0, p.exitValue());
    }

    @Before
    public void phoneOnTestNetwork() throws Exception {
        // Wiping the app's data directory makes each test start as a fresh install, so the bundled
        // databases are copied again and no row from an earlier test remains.
        delete(APP_DATA);
        app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo si = shadowOf(info);
        si.setSSID(SSID);
        si.setInetAddress(InetAddress.getByName(NET + "1"));
        si.setMacAddress("08:00:27:06:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, so this packs 198.18.6.2. NetInfo's
        // own conversion, checked below, puts 198 in the highest byte instead.
        dhcp.gateway = 198 | 18 << 8 | 6 << 16 | 2 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // ip_custom makes the scan use .1 to .4 as given. commit writes at once, so the activity
        // built next already sees the range.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ip_custom", true)
                .putString("ip_start", NET + "1").putString("ip_end", NET + "4").commit();
    }

    /**
     * Deletes depth first. listFiles gives null for a plain file or a missing path, which ends the
     * recursion; a missing directory on the first run is simply skipped.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Lets the delayed start and the scan run until the finish toast shows. */
    private void awaitScan() throws InterruptedException {
        // A finish toast left from an earlier scan would otherwise end the wait at once.
        ShadowToast.reset();
        // The limit is 20 s of real time, because the scan runs on real threads.
        long until = System.currentTimeMillis() + 20000;
        while (!ShadowToast.showedToast(app.getString(R.string.discover_finished))) {
            assertTrue("scan did not finish", System.currentTimeMillis() < until);
            // Each pass moves Robolectric's clock 200 ms, which lets the delayed scan start and
            // its posted results reach the list.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static int position(ListView list, String ip) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String info = text(list.getAdapter().getView(i, null, list), R.id.tvDeviceInfo);
            if (info.contains("(" + ip + ")") || info.startsWith(ip + " ")) return i;
        }
        return -1;
    }

    private static View row(ListView list, String ip) {
        int i = position(list, ip);
        assertTrue("no row for " + ip, i >= 0);
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void devicesTabListsAnsweringHostsWithMacAndVendor() throws Exception {
        // a fresh install: the bundled databases are copied first, saves.db naming this phone
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvTabDevices).performClick();
        awaitScan();

        ListView list = (ListView) main.findViewById(R.id.output);
        // Three rows: .1, .2 and .3. The .4 address never answers, so it gets no row.
        assertEquals(3, list.getAdapter().getCount());
        View gw = row(list, NET + "2");
        assertEquals("router.devtest (198.18.6.2) - 00:16:3e:06:00:02", text(gw, R.id.tvDeviceInfo));
        assertEquals("Xensource, Inc.", text(gw, R.id.tvDeviceVendor));
        assertEquals(R.drawable.router, shadowOf(((android.widget.ImageView) gw.findViewById(R.id.ivDevice)).getDrawable()).getCreatedFromResId());
        View tv = row(list, NET + "3");
        assertEquals("tv.devtest (198.18.6.3) - 00:1a:11:06:00:03", text(tv, R.id.tvDeviceInfo));
        assertEquals("Google, Inc.", text(tv, R.id.tvDeviceVendor));
        assertEquals(R.drawable.unknow, shadowOf(((android.widget.ImageView) tv.findViewById(R.id.ivDevice)).getDrawable()).getCreatedFromResId());
        // the phone itself, with the MAC Wi-Fi reports
        View phone = row(list, NET + "1");
        assertEquals("phone.devtest (198.18.6.1) - 08:00:27:06:00:01", text(phone, R.id.tvDeviceInfo));
        assertEquals(app.getString(R.string.discover_myphone_name), text(phone, R.id.tvDeviceName));

        assertEquals("3 devices", ((TextView) main.findViewById(R.id.tvCountDevices)).getText().toString());
        assertEquals(10000, ((ProgressBar) main.findViewById(R.id.pbProgress)).getProgress());
        assertEquals(SSID, ((TextView) main.findViewById(R.id.tvWifiName)).getText().toString());
    }

    @Test
    public void deviceActivityDetailRenameAndKnownAreKeptForTheNextScan() throws Exception {
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, new Intent()).setup().get();
        awaitScan();
        ListView list = (ListView) activity.findViewById(R.id.output);
        int pos = position(list, NET + "3");
        // The row's position doubles as its id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);

        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's times come from this row, so they are read here to build the expected text.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(APP_DATA + "/databases/dbwifi.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT timefirst FROM device_same_wifi WHERE hardwareAddress = ?", new String[]{"00:1a:11:06:00:03"});
        assertTrue(c.moveToFirst());
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(Long.parseLong(c.getString(0)));
        c.close();
        String first = text(popup, R.id.tvTimeFirst);
        // timefirst is stored as epoch milliseconds in a string. The popup shows it as "Month D,
        // YYYY ... AM/PM" in the default time zone, the same one Calendar uses here.
        assertTrue(first, first.startsWith(monthName(now) + " " + now.get(Calendar.DAY_OF_MONTH) + ", " + now.get(Calendar.YEAR) + " "));
        assertTrue(first, first.endsWith(now.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM"));
        assertTrue(text(popup, R.id.tvTimeLast).startsWith(monthName(now)));
        assertEquals("00:1a:11:06:00:03", text(popup, R.id.tvMac));
        assertEquals("Unknown", text(popup, R.id.tvQuen));

        ((TextView) popup.findViewById(R.id.etDeviceName)).setText("Living room TV");
        // Clicking the flag toggles Unknown to Known. It is stored as the string "true" in quen.
        popup.findViewById(R.id.tvQuen).performClick();
        assertEquals("Known", text(popup, R.id.tvQuen));
        // The rows are queried only after the close, so closing is what must write the name and
        // the flag.
        popup.findViewById(R.id.tvClose).performClick();

        // A device's row is keyed by its MAC and the network's SSID together.
        c = db.rawQuery("SELECT devicename, quen FROM device_same_wifi WHERE hardwareAddress = ? AND ssid = ?",
                new String[]{"00:1a:11:06:00:03", SSID});
        assertTrue(c.moveToFirst());
        assertEquals("Living room TV", c.getString(0));
        assertEquals("true", c.getString(1));
        c.close();
        db.close();

        activity.findViewById(R.id.ivMenuRight).performClick(); // scan again
        awaitScan();
        // The same ListView is reused: after the rescan its rows must carry the stored name and
        // flag, while .2 stays Unknown.
        View tv = row(list, NET + "3");
        assertEquals("Living room TV", text(tv, R.id.tvDeviceName));
        assertEquals("Known", text(tv, R.id.tvQuen));
        assertEquals("Unknown", text(row(list, NET + "2"), R.id.tvQuen));
    }

    /** A stored database holding two hosts of CafeNet, as a phone that scanned there has. */
    private static File storedDatabase() {
        // The database is put where the app keeps it before any activity starts, so the app finds
        // an existing file. Files.copy fails if the target exists; the wipe in setup prevents
        // that.
        File dbFile = new File(APP_DATA, "databases/dbwifi.db");
        dbFile.getParentFile().mkdirs();
        try {
            // The path is relative to the module directory the tests run from.
            Files.copy(new File("src/main/assets/dbwifi.db").toPath(), dbFile.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Each entry holds the last octet, the MAC and the device name.
        for (String[] h : new String[][]{{"20", "00:50:56:00:00:20", "Printer"}, {"21", "00:15:5d:00:00:21", "Laptop"}}) {
            ContentValues v = new ContentValues();
            v.put("deviceType", 1);
            v.put("isAlive", 1);
            v.put("ipAddress", NET + h[0]);
            v.put("hardwareAddress", h[1]);
            v.put("nicVendor", "VMware, Inc.");
            v.put("ssid", "CafeNet");
            v.put("devicename", h[2]);
            v.put("quen", "true");
            v.put("timefirst", "1700000000000");
            v.put("timelast", "1700000000000");
            db.insert("device_same_wifi", null, v);
        }
        db.close();
        return dbFile;
    }

    @Test
    public void savedNetworksMenuShowsAStoredNetworksHostsWithoutScanning() throws Exception {
        storedDatabase();
        // this version of the app made it
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("version", 1).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvTabDevices).performClick();
        awaitScan();
        main.baseActionbar.getIvRight2().performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(menu.getContentView());
        assertEquals(2, items.getAdapter().getCount());
        // The menu's order is not fixed, so CafeNet may be the first or the second item.
        int cafe = "CafeNet".equals(items.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals(SSID, items.getAdapter().getItem(1 - cafe));
        ShadowToast.reset();
        main.baseActionbar.getIvRight().performClick(); // refresh, then the saved network within its second
        items.performItemClick(items.getAdapter().getView(cafe, null, items), cafe, cafe);
        // The refresh's delayed scan would start within this time if choosing CafeNet had not
        // cancelled it. The missing start toast checks that.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        ListView list = (ListView) main.findViewById(R.id.output);
        // Only the two stored CafeNet hosts are listed, with none from the live network.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Laptop", text(row(list, NET + "21"), R.id.tvDeviceName));
        assertEquals("Known", text(row(list, NET + "20"), R.id.tvQuen));
        assertEquals("CafeNet", ((TextView) main.findViewById(R.id.tvWifiName)).getText().toString());
        assertEquals("2 devices", ((TextView) main.findViewById(R.id.tvCountDevices)).getText().toString());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.discover_start)));
    }

    /** An update of the app puts the bundled database in place of the stored one. */
    @Test
    public void updateReplacesTheStoredDatabase() throws Exception {
        File dbFile = storedDatabase();
        // Unlike the saved-networks test, no version preference is written here, and
        // createDataBase removes the stored CafeNet rows.
        DataBaseHelper helper = new DataBaseHelper(app);
        helper.createDataBase();
        helper.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count(*) FROM device_same_wifi WHERE ssid = ?", new String[]{"CafeNet"});
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();
    }

    /**
     * Searches depth first and returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void addressesAndNumbersConvertBothWays() {
        long ip = NetInfo.getUnsignedLongFromIp("198.18.6.2");
        assertEquals(198L << 24 | 18 << 16 | 6 << 8 | 2, ip);
        assertEquals("198.18.6.2", NetInfo.getIpFromLongUnsigned(ip));
        assertEquals("255.255.255.255", NetInfo.getIpFromLongUnsigned(NetInfo.getUnsignedLongFromIp("255.255.255.255")));
        // An address with three parts gives 0.
        assertEquals(0, NetInfo.getUnsignedLongFromIp("198.18.6"));
    }

    @Test
    public void withoutCustomRangeThePrefixGivesTheRangeToScan() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ip_custom", false)
                .putBoolean("cidr_custom", true).putString("cidr", "28").commit();
        // setup alone computes the range and writes it to ip_start and ip_end.
        Robolectric.buildActivity(DeviceActivity.class, new Intent()).setup();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(NET + "1", prefs.getString("ip_start", null));
        assertEquals(NET + "14", prefs.getString("ip_end", null));
    }

    private String monthName(Calendar c) {
        int[] months = {R.string.device_month_1, R.string.device_month_2, R.string.device_month_3, R.string.device_month_4,
                R.string.device_month_5, R.string.device_month_6, R.string.device_month_7, R.string.device_month_8,
                R.string.device_month_9, R.string.device_month_10, R.string.device_month_11, R.string.device_month_12};
        // Calendar.MONTH counts from 0, so January picks device_month_1.
        return app.getString(months[c.get(Calendar.MONTH)]);
    }
}

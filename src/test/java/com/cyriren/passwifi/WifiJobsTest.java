package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.model.ItemWifi;
import com.vmb.wifipassword.view2017.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** The Wi-Fi tab: list, connect, password prompt, forget, cancel. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    private Application app;
    private WifiManager wm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(
                scan("Home", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -45, 2437),
                scan("Cafe", "00:11:22:33:44:02", "[ESS]", -75, 5180),
                scan("Office", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -90, 2412),
                scan("Home", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -80, 5200)));
    }

    static ScanResult scan(String ssid, String bssid, String caps, int level, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = level;
        r.frequency = frequency;
        return r;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView openWifiTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tvTabWifi).performClick();
        idle();
        return (ListView) activity.findViewById(R.id.wifi_list_listview);
    }

    private static int position(ListView lv, String name) {
        for (int i = 0; i < lv.getCount(); i++) {
            if (((ItemWifi) lv.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the row of the network and returns the connect dialog it opens. */
    private static Dialog tap(ListView lv, String name) {
        shadowOf(lv).performItemClick(position(lv, name));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(name, ((TextView) dialog.findViewById(R.id.dialog_connect_txt_title)).getText().toString());
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private void supplicant(SupplicantState state, int error) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        if (error != 0) {
            intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error);
        }
        app.sendBroadcast(intent);
        idle();
    }

    private static void assertRow(ListView lv, int position, String name, String band, String dbm, String percent,
                                  int icon) {
        View row = lv.getAdapter().getView(position, null, lv);
        assertEquals(name, ((TextView) row.findViewById(R.id.wifi_list_item_txt_name)).getText().toString());
        assertEquals(band, ((TextView) row.findViewById(R.id.tvHz)).getText().toString());
        assertEquals(dbm, ((TextView) row.findViewById(R.id.tvDbm)).getText().toString());
        assertEquals(percent, ((TextView) row.findViewById(R.id.tvPercent)).getText().toString());
        ImageView iv = (ImageView) row.findViewById(R.id.wifi_list_item_icon_strong);
        assertEquals(name, icon, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                return c;
            }
        }
        return null;
    }

    private int save(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = "\"pass1234\"";
        return wm.addNetwork(c);
    }

    @Test
    public void tabListsEachNetworkWithBandPercentAndIcon() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(wm).setConnectionInfo(info);
        ListView lv = openWifiTab();
        // One row per name (Home's weaker 5 GHz access point is dropped), the connected one first.
        assertEquals(3, lv.getCount());
        assertRow(lv, 0, "Office", "2.4Ghz", "-90dBm", "20%", R.drawable.wifi_choose);
        assertRow(lv, 1, "Home", "2.4Ghz", "-45dBm", "100%", R.drawable.wifi_4);
        assertRow(lv, 2, "Cafe", "5Ghz", "-75dBm", "50%", R.drawable.wifi_2);
    }

    @Test
    public void connectOnSavedNetworkConnects() {
        int id = save("Home");
        ListView lv = openWifiTab();
        Dialog dialog = tap(lv, "Home");
        click(dialog, R.id.dialog_connect_btn_connect);
        assertFalse(dialog.isShowing());
        assertEquals(id, (int) shadowOf(wm).getLastEnabledNetwork().first);
        supplicant(SupplicantState.COMPLETED, 0);
        assertEquals("\"Home\"", wm.getConnectionInfo().getSSID());
        // The list is read again: Home now shows the connected icon.
        assertRow(lv, position(lv, "Home"), "Home", "2.4Ghz", "-45dBm", "100%", R.drawable.wifi_choose);
    }

    @Test
    public void securedNetworkWithoutPasswordAsksForOneAndUsesIt() {
        ListView lv = openWifiTab();
        click(tap(lv, "Office"), R.id.dialog_connect_btn_connect);
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.password_not_empty), ShadowToast.getTextOfLatestToast());
        assertNull(saved("Office"));

        click(tap(lv, "Office"), R.id.dialog_connect_btn_connect);
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_text_input_txt_text)).setText("secret123");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        WifiConfiguration office = saved("Office");
        assertNotNull(office);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(office.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
    }

    @Test
    public void authenticationErrorIsAWrongPasswordAndPromptsAgain() {
        save("Home");
        ListView lv = openWifiTab();
        Dialog dialog = tap(lv, "Home");
        click(dialog, R.id.dialog_connect_btn_connect);
        // Other supplicant states are progress, not errors.
        supplicant(SupplicantState.ASSOCIATING, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void openNetworkConnectsWithoutPassword() {
        ListView lv = openWifiTab();
        click(tap(lv, "Cafe"), R.id.dialog_connect_btn_connect);
        WifiConfiguration cafe = saved("Cafe");
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(cafe.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgetRemovesSavedNetworkAndCancelCloses() {
        save("Home");
        save("Cafe");
        ListView lv = openWifiTab();
        Dialog dialog = tap(lv, "Home");
        click(dialog, R.id.dialog_connect_btn_forget);
        assertFalse(dialog.isShowing());
        assertNull(saved("Home"));
        assertNotNull(saved("Cafe"));

        dialog = tap(lv, "Cafe");
        click(dialog, R.id.dialog_connect_btn_cancel);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(wm).getLastEnabledNetwork());
    }

    @Test
    public void listFollowsScansAfterTheTabIsLeftAndShownAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab : new int[]{R.id.tvTabWifi, R.id.tvTabHome, R.id.tvTabWifi}) {
            activity.findViewById(tab).performClick();
            idle();
        }
        ListView lv = (ListView) activity.findViewById(R.id.wifi_list_listview);
        shadowOf(wm).setScanResults(Arrays.asList(scan("Library", "00:11:22:33:44:05", "[ESS]", -60, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertEquals(1, lv.getCount());
        assertRow(lv, 0, "Library", "2.4Ghz", "-60dBm", "80%", R.drawable.wifi_4);

        shadowOf(wm).setScanResults(new java.util.ArrayList<ScanResult>());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertEquals(0, lv.getCount());
        TextView empty = (TextView) activity.findViewById(R.id.wifi_list_txt_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.wifi_list_empty), empty.getText().toString());
    }

    @Test
    public void signalPercentAndQualityBoundaries() {
        // dBm, percent, quality
        int[][] cases = {{-101, 0, 0}, {-100, 0, 0}, {-91, 18, 0}, {-90, 20, 1}, {-81, 38, 1}, {-80, 40, 2},
                {-61, 78, 3}, {-60, 80, 4}, {-50, 100, 4}, {-30, 100, 4}};
        for (int[] c : cases) {
            ItemWifi item = new ItemWifi(scan("N", "b", "[ESS]", c[0], 2412), null);
            assertEquals("percent at " + c[0], c[1], item.getPercent());
            assertEquals("quality at " + c[0], c[2], item.getQuality());
        }
    }
}

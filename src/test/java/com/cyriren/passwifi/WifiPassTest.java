package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.WifiPassActivity;
import com.cyriren.passwifi.util.FindWifiPass;
import com.cyriren.passwifi.util.SharedPreferencesGlobalUtil;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved Wi-Fi passwords. Root is this machine's own: the code runs the real su, which
 * reads the Wi-Fi store file this test writes where the phone keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPassTest {
    private static final String STORE = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
            + "<WifiConfigStoreData>\n<int name=\"Version\" value=\"3\" />\n<NetworkList>\n"
            + network("HomeNet", "<string name=\"PreSharedKey\">&quot;home1234&quot;</string>\n")
            + network("MyHOME_5G", "<string name=\"PreSharedKey\">&quot;five&amp;&lt;gig&gt;&quot;</string>\n")
            + network("Office", "<null name=\"PreSharedKey\" />\n<string-array name=\"WEPKeys\" num=\"4\">\n"
            + "<item value=\"&quot;wepkey&quot;\" />\n<item value=\"\" />\n</string-array>\n")
            + network("Guest", "<null name=\"PreSharedKey\" />\n")
            + "</NetworkList>\n</WifiConfigStoreData>\n";

    private static String network(String ssid, String key) {
        return "<Network>\n<WifiConfiguration>\n<string name=\"ConfigKey\">&quot;" + ssid + "&quot;WPA_PSK</string>\n"
                + "<string name=\"SSID\">&quot;" + ssid + "&quot;</string>\n<null name=\"BSSID\" />\n" + key
                + "<boolean name=\"HiddenSSID\" value=\"false\" />\n</WifiConfiguration>\n</Network>\n";
    }

    private final List<File> made = new ArrayList<>();
    private Application app;

    @Before
    public void writeStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File store = new File(FindWifiPass.CONFIG_STORE_APEX);
        for (File dir = store.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            made.add(0, dir);
        }
        store.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(store)) {
            w.write(STORE);
        }
        made.add(store);
    }

    @After
    public void removeStore() {
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for FindWifiPass's thread to hand its list to the UI thread. */
    private static ListView waitForList(WifiPassActivity activity, int count) throws InterruptedException {
        ListView lv = (ListView) activity.findViewById(R.id.wifi_pass_listview);
        for (int i = 0; i < 200 && lv.getCount() != count; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(count, lv.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        return lv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void notRootedPanelShowsAndHelpProbesAgain() throws Exception {
        WifiPassActivity activity = Robolectric.buildActivity(WifiPassActivity.class).setup().get();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_pass_layout_not_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivMenuRight).getVisibility());

        activity.findViewById(R.id.wifi_pass_btn_not_root_help).performClick();
        waitForList(activity, 4);
        assertEquals(View.GONE, activity.findViewById(R.id.wifi_pass_layout_not_root).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMenuRight).getVisibility());
        assertEquals("true", SharedPreferencesGlobalUtil.getValue(activity, Utils.PREF_KEY_ROOTED));
    }

    @Test
    public void rootedListSearchCopyAndShare() throws Exception {
        SharedPreferencesGlobalUtil.setValue(app, Utils.PREF_KEY_ROOTED, "true");
        WifiPassActivity activity = Robolectric.buildActivity(WifiPassActivity.class).setup().get();
        idle(500);
        ListView lv = waitForList(activity, 4);
        assertEquals("Wifi Name: HomeNet", text(row(lv, 0), R.id.wifi_pass_item_txt_name));
        assertEquals("Wifi Pass: home1234", text(row(lv, 0), R.id.wifi_pass_item_txt_pass));
        assertEquals("Wifi Pass: five&<gig>", text(row(lv, 1), R.id.wifi_pass_item_txt_pass));
        assertEquals("Wifi Pass: wepkey", text(row(lv, 2), R.id.wifi_pass_item_txt_pass));
        assertEquals("Wifi Pass: ", text(row(lv, 3), R.id.wifi_pass_item_txt_pass));

        // Search: case-insensitive, the first match on top; an empty search restores all.
        activity.findViewById(R.id.ivMenuRight).performClick();
        EditText et = (EditText) activity.findViewById(R.id.et);
        et.setText("home");
        idle(500);
        assertEquals(2, lv.getCount());
        assertEquals("Wifi Name: HomeNet", text(row(lv, 0), R.id.wifi_pass_item_txt_name));
        assertEquals("Wifi Name: MyHOME_5G", text(row(lv, 1), R.id.wifi_pass_item_txt_name));
        assertEquals(0, lv.getSelectedItemPosition());
        et.setText("");
        idle(500);
        assertEquals(4, lv.getCount());

        View myHome = row(lv, 1);
        myHome.findViewById(R.id.rlCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("five&<gig>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied password to clipboard", ShadowToast.getTextOfLatestToast());

        myHome.findViewById(R.id.rlShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Wifi Name: MyHOME_5G\nWifi Pass: five&<gig>", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

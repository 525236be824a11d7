package com.cyriren.passwifi.util;

import android.app.Activity;
import android.os.Build;
import android.util.Xml;

import com.cyriren.passwifi.global.CallbackSuccess;
import com.cyriren.passwifi.model.NetworkModel;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the saved networks and their passwords as root from the system's Wi-Fi store
 * (WifiConfigStore.xml from Android O, wpa_supplicant.conf before), puts them in both lists on the
 * UI thread and then calls the callback.
 */
public class FindWifiPass extends Thread {
    public static final String CONFIG_STORE_APEX = "/data/misc/apexdata/com.android.wifi/WifiConfigStore.xml";
    public static final String CONFIG_STORE = "/data/misc/wifi/WifiConfigStore.xml";
    public static final String WPA_SUPPLICANT = "/data/misc/wifi/wpa_supplicant.conf";

    private Activity activity;
    private ArrayList<NetworkModel> listNetworks, listShowWifi;
    private CallbackSuccess callbackSuccess;

    public FindWifiPass(Activity activity, ArrayList<NetworkModel> listNetworks, ArrayList<NetworkModel> listShowWifi,
                        CallbackSuccess callbackSuccess) {
        this.activity = activity;
        this.listNetworks = listNetworks;
        this.listShowWifi = listShowWifi;
        this.callbackSuccess = callbackSuccess;
    }

    @Override
    public void run() {
        final ArrayList<NetworkModel> found = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 11 moved the store into the Wi-Fi module's data; older versions keep it here.
                parseConfigStore(RootUtil.runAsRoot("cat " + CONFIG_STORE_APEX + " 2>/dev/null || cat " + CONFIG_STORE), found);
            } else {
                parseSupplicant(RootUtil.runAsRoot("cat " + WPA_SUPPLICANT), found);
            }
        } catch (Exception e) {
            Utils.e("error read wifi pass: " + e.getMessage());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listNetworks.clear();
                listNetworks.addAll(found);
                listShowWifi.clear();
                listShowWifi.addAll(found);
                if (callbackSuccess != null) {
                    callbackSuccess.onSuccess();
                }
            }
        });
    }

    /**
     * Each WifiConfiguration element holds &lt;string name="SSID"&gt; and, for a secured network,
     * &lt;string name="PreSharedKey"&gt; (WEP: &lt;string-array name="WEPKeys"&gt;), all quoted.
     */
    static void parseConfigStore(String xml, ArrayList<NetworkModel> out) throws Exception {
        if (xml.trim().length() == 0) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String ssid = null, psk = null, name = null;
        boolean inWep = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("WifiConfiguration".equals(parser.getName())) {
                    ssid = null;
                    psk = null;
                } else if ("string-array".equals(parser.getName())) {
                    inWep = "WEPKeys".equals(parser.getAttributeValue(null, "name"));
                } else if (inWep && "item".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "value");
                    if (psk == null && key != null && key.length() > 0) {
                        psk = DeviceUtil.unquote(key);
                    }
                }
                name = parser.getAttributeValue(null, "name");
            } else if (event == XmlPullParser.TEXT && name != null) {
                if (name.equals("SSID")) {
                    ssid = DeviceUtil.unquote(parser.getText());
                } else if (name.equals("PreSharedKey")) {
                    psk = DeviceUtil.unquote(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                name = null;
                if ("string-array".equals(parser.getName())) {
                    inWep = false;
                } else if ("WifiConfiguration".equals(parser.getName()) && ssid != null) {
                    out.add(new NetworkModel(ssid, psk == null ? "" : psk));
                }
            }
            event = parser.next();
        }
    }

    /**
     * network={ ssid="..." psk="..." } blocks; a WEP network has wep_key0 instead of psk.
     */
    static void parseSupplicant(String conf, ArrayList<NetworkModel> out) {
        String ssid = null, psk = null;
        for (String line : conf.split("\n")) {
            line = line.trim();
            if (line.startsWith("network={")) {
                ssid = null;
                psk = null;
            } else if (line.startsWith("ssid=")) {
                ssid = DeviceUtil.unquote(line.substring(5));
            } else if (line.startsWith("psk=") || (line.startsWith("wep_key0=") && psk == null)) {
                psk = DeviceUtil.unquote(line.substring(line.indexOf('=') + 1));
            } else if (line.equals("}") && ssid != null) {
                out.add(new NetworkModel(ssid, psk == null ? "" : psk));
                ssid = null;
            }
        }
    }
}

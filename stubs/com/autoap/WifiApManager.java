// Stand-in for the autoap hotspot library's WifiApManager (device control): keeps the access
// point's configuration and on/off state for the running app as the phone would, builds the
// configuration from a name and password (open when the password is empty, WPA2-PSK otherwise),
// refuses to start with a configuration the phone would refuse, and lists clients from the real
// ARP table (/proc/net/arp).
package com.autoap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class WifiApManager {
    private static final String ARP_TABLE = "/proc/net/arp";
    private static final String NO_MAC = "00:00:00:00:00:00";

    /** The access point of one running app (keyed by its application context). */
    private static class ApState {
        WifiConfiguration configuration;
        boolean enabled;
    }

    private static final Map<Context, ApState> STATES = new WeakHashMap<>();

    private final ApState state;

    public WifiApManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (STATES) {
            ApState s = STATES.get(app);
            if (s == null) {
                s = new ApState();
                STATES.put(app, s);
            }
            state = s;
        }
    }

    public boolean isWifiApEnabled() {
        return state.enabled;
    }

    public WifiConfiguration getWifiApConfiguration() {
        return state.configuration;
    }

    /**
     * Turns the access point on with the given configuration or off. Like the phone, it refuses
     * to start without a name, or with a WPA2 key shorter than 8 or longer than 63 characters.
     */
    public boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        if (enabled) {
            if (configuration == null || configuration.SSID == null || configuration.SSID.isEmpty()) {
                return false;
            }
            String key = configuration.preSharedKey;
            if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                    && (key == null || key.length() < 8 || key.length() > 63)) {
                return false;
            }
            state.configuration = configuration;
        }
        state.enabled = enabled;
        return true;
    }

    /**
     * Builds and keeps the access point configuration: open when the password is empty,
     * WPA2-PSK with that password otherwise. The boolean (hidden network) sets hiddenSSID.
     */
    public void setWifiApLoginInfo(String ssid, String password, boolean hidden) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = ssid;
        configuration.hiddenSSID = hidden;
        if (password == null || password.isEmpty()) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = password;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }
        state.configuration = configuration;
    }

    /**
     * Clients from the ARP table: every row with a hardware address; with onlyReachables only
     * those that answer within a second.
     */
    public ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        ArrayList<ClientScanResult> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 4 || !parts[3].matches("..:..:..:..:..:..") || parts[3].equals(NO_MAC)) {
                    continue;
                }
                if (onlyReachables && !InetAddress.getByName(parts[0]).isReachable(1000)) {
                    continue;
                }
                result.add(new ClientScanResult(parts[0], parts[3]));
            }
        } catch (Exception e) {
            // no readable ARP table: no clients
        }
        return result;
    }
}

package com.cyriren.passwifi.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.cyriren.passwifi.util.DeviceUtil;

/**
 * One nearby network from a scan result, with its signal as percent and quality (0-4) and whether
 * the phone is connected to it now.
 */
public class ItemWifi {
    public static final String SECURITY_NONE = "NONE", SECURITY_WEP = "WEP", SECURITY_PSK = "PSK",
            SECURITY_EAP = "EAP";

    private String name;
    private String BSSID;
    private String securityType;
    private int frequency;
    private int level;
    private int percent;
    private int quality;
    private boolean connected;

    public ItemWifi(ScanResult scanResult, WifiInfo connectionInfo) {
        name = scanResult.SSID;
        BSSID = scanResult.BSSID;
        securityType = getSecurityType(scanResult.capabilities);
        frequency = scanResult.frequency;
        // level is in dBm. For example, -70 gives percent 60 and quality 3.
        level = scanResult.level;
        // -100 dBm or weaker is 0%, -50 dBm or stronger is 100%, linear in between.
        percent = Math.max(0, Math.min(100, 2 * (level + 100)));
        // Five steps of 20%: 0-19 gives 0, ..., 80-100 gives 4.
        quality = Math.min(4, percent / 20);
        // Without connection info, connected stays false.
        if (connectionInfo != null && connectionInfo.getSSID() != null) {
            // getSSID wraps UTF-8 names in double quotes and scan results do not, so the name is
            // unquoted before comparing.
            connected = DeviceUtil.unquote(connectionInfo.getSSID()).equals(name);
        }
    }

    /**
     * The security of a network from the capabilities of its scan result, e.g. "[WPA2-PSK-CCMP][ESS]"
     * gives PSK.
     */
    private static String getSecurityType(String capabilities) {
        // A missing capabilities string counts as an open network.
        if (capabilities == null) {
            return SECURITY_NONE;
        }
        // The order matters: WEP wins over everything, and EAP wins over PSK when both appear.
        // SAE, which is WPA3 personal, counts as PSK.
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        } else if (capabilities.contains("PSK") || capabilities.contains("SAE")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }

    public String getName() {
        return name;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getSecurityType() {
        return securityType;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLevel() {
        return level;
    }

    public int getPercent() {
        return percent;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isConnected() {
        return connected;
    }
}

package com.cyriren.passwifi.devices.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.cyriren.passwifi.devices.Utils.Prefs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Objects;

/**
 * What the phone knows of the Wi-Fi it is on: its own address (NOIP when not connected) and
 * prefix length, its MAC, the gateway and the Wi-Fi's name. Two NetInfo of the same network have the same hashCode.
 */
public class NetInfo {
    /**
     * These are sentinels compared with equals, and both mean nothing is known.
     */
    public static final String NOIP = "0.0.0.0";
    public static final String NOMAC = "00:00:00:00:00:00";

    public String intf = null;
    public String ip = NOIP;
    /**
     * This stays 24 when no interface address matches ip.
     */
    public int cidr = 24;
    public String macAddress = NOMAC;
    public String gatewayIp = NOIP;
    public String ssid = null;
    public String bssid = null;

    public NetInfo(Context ctxt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        intf = prefs.getString("interface", Prefs.DEFAULT_INTF);
        WifiManager wifi = (WifiManager) ctxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID();
                bssid = info.getBSSID();
                macAddress = info.getMacAddress();
                // 0 means not connected, and ip then stays NOIP.
                if (info.getIpAddress() != 0) {
                    ip = getIpFromIntSigned(info.getIpAddress());
                }
            }
            DhcpInfo dhcp = wifi.getDhcpInfo();
            if (dhcp != null && dhcp.gateway != 0) {
                gatewayIp = getIpFromIntSigned(dhcp.gateway);
            }
        }
        readInterface();
    }

    /**
     * Takes the prefix length from the interface holding ip (only the one the "interface"
     * preference names, when it names one).
     */
    private void readInterface() {
        if (NOIP.equals(ip)) return;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // A null preference searches every interface, and intf then takes the name found.
                if (intf != null && !intf.equals(ni.getName())) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (a instanceof Inet4Address && a.getHostAddress().equals(ip)) {
                        intf = ni.getName();
                        cidr = ia.getNetworkPrefixLength();
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals, so equal NetInfo hash alike; macAddress is left out
        // of both.
        return Objects.hash(intf, ip, cidr, gatewayIp, ssid, bssid);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetInfo)) return false;
        NetInfo n = (NetInfo) o;
        return Objects.equals(intf, n.intf) && Objects.equals(ip, n.ip) && cidr == n.cidr
                && Objects.equals(gatewayIp, n.gatewayIp) && Objects.equals(ssid, n.ssid)
                && Objects.equals(bssid, n.bssid);
    }

    /**
     * Android gives IPv4 addresses as an int with the first byte lowest.
     */
    public static String getIpFromIntSigned(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /**
     * "a.b.c.d" as the number a*2^24 + b*2^16 + c*2^8 + d; text that is no IPv4 address gives 0.
     */
    public static long getUnsignedLongFromIp(String ip) {
        if (ip == null) return 0;
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) return 0;
        long result = 0;
        try {
            for (String part : parts) {
                int b = Integer.parseInt(part);
                if (b < 0 || b > 255) return 0;
                result = (result << 8) | b;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }

    /**
     * This is the inverse of getUnsignedLongFromIp, and only the low 32 bits are used.
     */
    public static String getIpFromLongUnsigned(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}

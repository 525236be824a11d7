// Stand-in for the autoap hotspot library's ClientScanResult: one client of the access point, as a
// row of the ARP table gives it (IP address and hardware address).
package com.autoap;

public class ClientScanResult {
    private final String ipAddr;
    private final String hwAddr;

    public ClientScanResult(String ipAddr, String hwAddr) {
        this.ipAddr = ipAddr;
        this.hwAddr = hwAddr;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public String getHWAddr() {
        return hwAddr;
    }
}

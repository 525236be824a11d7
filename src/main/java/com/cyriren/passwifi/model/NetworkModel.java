package com.cyriren.passwifi.model;

/**
 * A saved Wi-Fi network with its password, as read from the system's Wi-Fi store.
 */
public class NetworkModel {
    private String ssid;
    private String psk;

    /**
     * Both fields are set only here, since the class has no setters.
     */
    public NetworkModel(String ssid, String psk) {
        this.ssid = ssid;
        this.psk = psk;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPsk() {
        return psk;
    }
}

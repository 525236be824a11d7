package com.cyriren.passwifi.devices.Utils;

/**
 * Preference defaults of the device discovery.
 */
public class Prefs {
    /**
     * Network interface whose prefix length NetInfo takes for the phone's address; null means
     * whichever interface holds that address.
     */
    public static final String DEFAULT_INTF = null;
}

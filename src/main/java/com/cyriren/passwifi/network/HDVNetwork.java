package com.cyriren.passwifi.network;

/**
 * The app's network helper, one per application (WifiApplication.getNetwork). The requests the
 * app makes are built where they are used, so it holds nothing yet.
 */
public class HDVNetwork {
}

package com.cyriren.passwifi.util;

/**
 * Asks for a root shell: the phone is rooted for this app only when su starts and answers as
 * uid 0.
 */
public class NetworkParser {

    public boolean IsRooted() {
        try {
            return RootUtil.runAsRoot("id").contains("uid=0");
        } catch (Exception e) {
            Utils.e("su failed: " + e.getMessage());
            return false;
        }
    }
}

package com.cyriren.passwifi.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Asks for a root shell: the phone is rooted for this app only when su starts and answers as
 * uid 0.
 */
public class NetworkParser {

    public boolean IsRooted() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("id\n");
            os.writeBytes("exit\n");
            os.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            boolean root = false;
            while ((line = in.readLine()) != null) {
                if (line.contains("uid=0")) {
                    root = true;
                }
            }
            process.waitFor();
            return root;
        } catch (Exception e) {
            Utils.e("su failed: " + e.getMessage());
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}

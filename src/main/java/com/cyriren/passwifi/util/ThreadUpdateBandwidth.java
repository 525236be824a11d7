package com.cyriren.passwifi.util;

import android.content.Context;
import android.net.TrafficStats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One thread shared by every screen that shows the live rates. About once a second it reads the
 * device's total received and sent bytes from TrafficStats and gives the change since the last
 * reading per second, as rate texts such as "1.50 KB/s", to every callback added and not removed.
 */
public class ThreadUpdateBandwidth extends Thread {
    private static ThreadUpdateBandwidth threadUpdateBandwidth;

    private final List<CallbackBandwidth> listCallback = new CopyOnWriteArrayList<>();

    public interface CallbackBandwidth {
        void update(String strDown, String strUp);
    }

    private ThreadUpdateBandwidth() {
        // The loop never ends on its own, so it must not keep the process alive.
        setDaemon(true);
    }

    /**
     * The counters are device-wide, so the context is not needed to read them.
     */
    public static synchronized ThreadUpdateBandwidth getInstance(Context context) {
        if (threadUpdateBandwidth == null) {
            threadUpdateBandwidth = new ThreadUpdateBandwidth();
        }
        return threadUpdateBandwidth;
    }

    public void addCallbackBandwidth(CallbackBandwidth callbackBandwidth) {
        listCallback.add(callbackBandwidth);
    }

    public void removeCallbackBandwidth(CallbackBandwidth callbackBandwidth) {
        listCallback.remove(callbackBandwidth);
    }

    public boolean isRunning() {
        return isAlive();
    }

    @Override
    public void run() {
        long rxOld = TrafficStats.getTotalRxBytes();
        long txOld = TrafficStats.getTotalTxBytes();
        long timeOld = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            long rx = TrafficStats.getTotalRxBytes();
            long tx = TrafficStats.getTotalTxBytes();
            long time = System.nanoTime();
            // A tick lasts longer than the sleep when a callback takes time: the change is divided
            // by the time measured between the two reads.
            float seconds = (time - timeOld) / 1e9F;
            String strDown = getStringRate(rx - rxOld, seconds);
            String strUp = getStringRate(tx - txOld, seconds);
            rxOld = rx;
            txOld = tx;
            timeOld = time;
            for (CallbackBandwidth callbackBandwidth : listCallback) {
                // A failing callback (e.g. of a screen that is gone) must not stop the others.
                try {
                    callbackBandwidth.update(strDown, strUp);
                } catch (Exception e) {
                    Utils.e("error update bandwidth: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Bytes counted over the given seconds, as a rate. A counter that went back (reset, or
     * unsupported) counts as no traffic.
     */
    private static String getStringRate(long bytes, float seconds) {
        if (bytes < 0) {
            bytes = 0;
        }
        return Utils.getStringData(bytes / 1024F / seconds) + "/s";
    }
}

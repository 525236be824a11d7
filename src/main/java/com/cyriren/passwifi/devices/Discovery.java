package com.cyriren.passwifi.devices;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.devices.Network.NetInfo;
import com.cyriren.passwifi.devices.Utils.Db;
import com.vmb.wifipassword.view2017.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The scan both discovery tasks run: each address from start to end is probed on a small pool of
 * threads. A host is alive when it answers (InetAddress.isReachable) or has a MAC in the ARP table;
 * it then gets its MAC, host name, the vendor of its MAC prefix from nic.db and a name saved for its
 * MAC in saves.db. The gateway gets deviceType 0.
 */
final class Discovery {
    /**
     * This is the reach timeout per address in ms. With 16 threads, 254 silent addresses take
     * about 16 rounds, roughly 16 s.
     */
    static final int TIMEOUT = 1000;
    private static final int THREADS = 16;
    private static final String ARP_FILE = "/proc/net/arp";

    interface Sink {
        boolean isCancelled();

        /** Called once per address, with null when nothing answered there. */
        void onHostDone(HostBean host);
    }

    private final NetInfo net;
    private final String unknown;
    private SQLiteDatabase nicDb;
    private SQLiteDatabase savesDb;

    Discovery(Context ctxt, NetInfo net) {
        this.net = net;
        unknown = ctxt.getString(R.string.info_unknown);
        new Db(ctxt);
    }

    void run(long start, long end, final Sink sink) {
        // The databases are opened for each run and closed in finally, so the same Discovery can
        // run again.
        nicDb = Db.openDb("nic.db");
        savesDb = Db.openDb("saves.db");
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            // Cancel is checked before each address is queued; queued tasks check again before
            // probing.
            for (long i = start; i <= end && !sink.isCancelled(); i++) {
                final String addr = NetInfo.getIpFromLongUnsigned(i);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!sink.isCancelled()) {
                            sink.onHostDone(probe(addr));
                        }
                    }
                });
            }
            pool.shutdown();
            // This waits for every queued probe. An interrupt lands in the catch, and shutdownNow
            // stops what is left.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // cancelled
        } finally {
            pool.shutdownNow();
            // This takes the same lock as lookup, so no query runs on a database while it is being
            // closed.
            synchronized (this) {
                if (nicDb != null) nicDb.close();
                if (savesDb != null) savesDb.close();
                nicDb = savesDb = null;
            }
        }
    }

    HostBean probe(String addr) {
        try {
            InetAddress ia = InetAddress.getByName(addr);
            long t0 = System.currentTimeMillis();
            boolean reached = ia.isReachable(TIMEOUT);
            int responseTime = (int) (System.currentTimeMillis() - t0);
            // The phone's own address uses its own MAC rather than the ARP table.
            String mac = addr.equals(net.ip) && net.macAddress != null ? net.macAddress : getHardwareAddress(addr);
            // A host counts when it answered or when ARP has its MAC; so does a host that ignores
            // the reach probe but is in ARP.
            if (!reached && NetInfo.NOMAC.equals(mac)) {
                return null;
            }
            HostBean host = new HostBean();
            host.ipAddress = addr;
            host.responseTime = responseTime;
            host.hardwareAddress = mac;
            host.deviceType = addr.equals(net.gatewayIp) ? HostBean.TYPE_GATEWAY : HostBean.TYPE_COMPUTER;
            host.hostname = ia.getCanonicalHostName();
            if (!NetInfo.NOMAC.equals(mac)) {
                // The vendor key is the first 6 hex digits, for example "aa:bb:cc:11:22:33" gives
                // "AABBCC".
                String vendor = lookup(nicDb, "SELECT vendor FROM oui WHERE mac = ?", mac.replace(":", "").substring(0, 6).toUpperCase());
                if (vendor != null) host.nicVendor = vendor;
            }
            // Saved names are keyed by all 12 hex digits in upper case.
            String saved = lookup(savesDb, "SELECT name FROM nic WHERE mac = ?", mac.replace(":", "").toUpperCase());
            if (saved != null) {
                host.deviceName = saved;
            } else if (host.hostname != null && !host.hostname.equals(addr)) {
                host.deviceName = host.hostname;
            } else {
                host.deviceName = host.nicVendor != null ? host.nicVendor : unknown;
            }
            return host;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * synchronized because pool threads share one connection per database, and run closes it.
     */
    private synchronized String lookup(SQLiteDatabase db, String sql, String arg) {
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{arg});
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * The MAC the ARP table holds for ip; NOMAC when there is none or the entry is incomplete.
     */
    static String getHardwareAddress(String ip) {
        try (BufferedReader br = new BufferedReader(new FileReader(ARP_FILE))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Column 0 is the IP and column 3 is the MAC; the header line fails the MAC
                // pattern.
                if (f.length >= 4 && f[0].equals(ip) && f[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
                    return f[3].toLowerCase();
                }
            }
        } catch (Exception ignored) {
        }
        return NetInfo.NOMAC;
    }
}

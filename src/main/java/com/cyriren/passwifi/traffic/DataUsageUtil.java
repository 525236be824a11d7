package com.cyriren.passwifi.traffic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.traffic.database.DBHelper;
import com.cyriren.passwifi.util.TimeDayUtil;
import com.cyriren.passwifi.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads today's traffic per app and keeps it in the database.
 */
public class DataUsageUtil {

    /** Last TrafficStats counters seen per uid ("rx_tx", bytes), before API 23. */
    private static final String PREF_TRAFFIC_LAST = "data_usage_traffic_last";

    /**
     * Today's usage of each app that used data today (download and upload, total and mobile, in
     * KB): from NetworkStatsManager from API 23, else from TrafficStats. It is saved as today's
     * rows in the database and returned.
     */
    public static synchronized ArrayList<AppDataUsageDayItem> updateCacheDataDay(Context context) {
        // timeDate is the start of today in seconds. Seconds fit in an int, where milliseconds
        // would not.
        int timeDate = TimeDayUtil.getDateFromTimestamp((int) (System.currentTimeMillis() / 1000));
        DBHelper database = ((WifiApplication) context.getApplicationContext()).getDatabase();
        ArrayList<AppDataUsageDayItem> listItem;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listItem = getListNetworkStats(context, timeDate);
        } else {
            listItem = getListTrafficStats(context, database, timeDate);
        }
        // Today's rows are replaced, not added to. The TrafficStats path therefore returns today's
        // full totals, not just the increase.
        database.updateListItemDay(listItem, timeDate);
        Utils.d("updateCacheDataDay: " + listItem.size() + " apps");
        return listItem;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static ArrayList<AppDataUsageDayItem> getListNetworkStats(Context context, int timeDate) {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context
                .getSystemService(Context.NETWORK_STATS_SERVICE);
        // The query runs from the start of today to now, in milliseconds.
        long start = timeDate * 1000L;
        long end = System.currentTimeMillis();
        // uid -> rx, tx, mobile rx, mobile tx (bytes)
        HashMap<Integer, long[]> mapUsage = new HashMap<>();
        // Wi-Fi buckets add only to the totals. Mobile buckets add to both the totals and the
        // mobile part, so the total covers both networks.
        addBuckets(networkStatsManager, ConnectivityManager.TYPE_WIFI, "", start, end, mapUsage, false);
        // The subscriber id selects the SIM whose traffic is counted. It is null when it cannot be
        // read.
        addBuckets(networkStatsManager, ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), start, end,
                mapUsage, true);

        ArrayList<AppDataUsageDayItem> listItem = new ArrayList<>();
        for (ApplicationInfo app : getAppPerUid(context)) {
            long[] usage = mapUsage.get(app.uid);
            // Apps with no bytes today get no row. Uids with no installed app are dropped because
            // only installed apps are iterated.
            if (usage == null || usage[0] + usage[1] == 0) {
                continue;
            }
            AppDataUsageDayItem item = newItem(app, timeDate);
            // Bytes become KB, rounded down: 1536 bytes gives 1.
            item.setTotal_download_day((int) (usage[0] / 1024));
            item.setTotal_upload_day((int) (usage[1] / 1024));
            item.setTotal_mobile_download_day((int) (usage[2] / 1024));
            item.setTotal_mobile_upload_day((int) (usage[3] / 1024));
            listItem.add(item);
        }
        return listItem;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void addBuckets(NetworkStatsManager networkStatsManager, int networkType, String subscriberId,
            long start, long end, HashMap<Integer, long[]> mapUsage, boolean isMobile) {
        try {
            NetworkStats networkStats = networkStatsManager.querySummary(networkType, subscriberId, start, end);
            // A single Bucket object is reused and refilled at each step.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                // A uid can appear in several buckets, so its bytes are summed, not set.
                long[] usage = mapUsage.get(bucket.getUid());
                if (usage == null) {
                    usage = new long[4];
                    mapUsage.put(bucket.getUid(), usage);
                }
                usage[0] += bucket.getRxBytes();
                usage[1] += bucket.getTxBytes();
                if (isMobile) {
                    usage[2] += bucket.getRxBytes();
                    usage[3] += bucket.getTxBytes();
                }
            }
            networkStats.close();
        } catch (Exception e) {
            // no usage access, or the service is not there
            Utils.e("querySummary " + networkType + ": " + e.getMessage());
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getSubscriberId(Context context) {
        try {
            // Without READ_PHONE_STATE this throws SecurityException.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            // null asks for every mobile network
            return null;
        }
    }

    /**
     * Before API 23 TrafficStats only counts since boot and per uid without the network: what an app
     * used since the last call is added to today's rows, as mobile when mobile is the active
     * network.
     */
    private static ArrayList<AppDataUsageDayItem> getListTrafficStats(Context context, DBHelper database,
            int timeDate) {
        // Today's stored rows are the base, and the increase since the last call is added to them.
        HashMap<String, AppDataUsageDayItem> mapToday = new HashMap<>();
        for (AppDataUsageDayItem item : database.getListItem(0, timeDate, timeDate)) {
            mapToday.put(item.getPackage_name(), item);
        }
        boolean isMobile = false;
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // The network active at this call decides whether the whole increase since the last
            // call counts as mobile or Wi-Fi.
            isMobile = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Exception e) {
        }
        // Boot time is now minus the time since boot. If that is at or after today's start,
        // everything counted since boot belongs to today.
        boolean bootedToday = System.currentTimeMillis() - SystemClock.elapsedRealtime() >= timeDate * 1000L;
        SharedPreferences prefLast = context.getSharedPreferences(PREF_TRAFFIC_LAST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefLast.edit();

        for (ApplicationInfo app : getAppPerUid(context)) {
            long rx = TrafficStats.getUidRxBytes(app.uid);
            long tx = TrafficStats.getUidTxBytes(app.uid);
            // UNSUPPORTED marks a uid whose traffic is not counted. It is skipped and its stored
            // mark is left unchanged.
            if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
                continue;
            }
            long lastRx = 0, lastTx = 0;
            String last = prefLast.getString(String.valueOf(app.uid), null);
            if (last != null) {
                // The mark is stored as "rx_tx" in bytes, e.g. "2048_1024".
                lastRx = Long.parseLong(last.split("_")[0]);
                lastTx = Long.parseLong(last.split("_")[1]);
            } else if (!bootedToday) {
                // first sight: what was counted before today is not today's
                lastRx = rx;
                lastTx = tx;
            }
            if (rx < lastRx || tx < lastTx) {
                // the counters restarted with the phone
                lastRx = 0;
                lastTx = 0;
            }
            // For example, with rx 5000 and lastRx 2000, the 3000 bytes give down 2. The mark
            // moves to 4048, leaving 952 bytes for a later call.
            int down = (int) ((rx - lastRx) / 1024);
            int up = (int) ((tx - lastTx) / 1024);
            // the bytes short of a KB wait for the next call
            editor.putString(String.valueOf(app.uid), (lastRx + down * 1024L) + "_" + (lastTx + up * 1024L));
            // The mark is saved even when nothing is added, so a first-sight baseline is kept.
            if (down + up == 0) {
                continue;
            }
            AppDataUsageDayItem item = mapToday.get(app.packageName);
            if (item == null) {
                item = newItem(app, timeDate);
                mapToday.put(app.packageName, item);
            }
            item.setTotal_download_day(item.getTotal_download_day() + down);
            item.setTotal_upload_day(item.getTotal_upload_day() + up);
            if (isMobile) {
                item.setTotal_mobile_download_day(item.getTotal_mobile_download_day() + down);
                item.setTotal_mobile_upload_day(item.getTotal_mobile_upload_day() + up);
            }
        }
        // All marks are saved once after the loop, and commit writes them before returning.
        editor.commit();
        // This includes today's rows for apps with no new traffic, so rewriting them keeps their
        // values.
        return new ArrayList<>(mapToday.values());
    }

    /**
     * Traffic is counted per uid: one installed app stands for each uid (the first package name
     * when apps share one).
     */
    private static List<ApplicationInfo> getAppPerUid(Context context) {
        TreeMap<Integer, ApplicationInfo> mapApp = new TreeMap<>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            ApplicationInfo other = mapApp.get(app.uid);
            // The smallest package name wins, so the same app stands for a shared uid on every
            // call.
            if (other == null || app.packageName.compareTo(other.packageName) < 0) {
                mapApp.put(app.uid, app);
            }
        }
        return new ArrayList<>(mapApp.values());
    }

    private static AppDataUsageDayItem newItem(ApplicationInfo app, int timeDate) {
        AppDataUsageDayItem item = new AppDataUsageDayItem();
        item.setUid(app.uid);
        item.setPackage_name(app.packageName);
        item.setTime_date(timeDate);
        return item;
    }
}

package com.cyriren.passwifi;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Test shadow standing for the phone's traffic counters (this Robolectric has none for
 * NetworkStatsManager): querySummary answers the usage buckets a test adds, per network type and
 * uid, those starting within the asked time window. Use with {@link ShadowNetworkStats}.
 */
@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {
    /** networkType, uid, start time (ms), rx bytes, tx bytes */
    private static final List<long[]> BUCKETS = new ArrayList<>();

    /**
     * Publishes the "netstats" service (none runs here), so getSystemService gives a manager, with
     * no buckets yet: call it before each test.
     */
    public static void publishService() {
        BUCKETS.clear();
        // The null proxy answers every binder call with a default value. The calls that matter are
        // answered by this shadow instead.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
    }

    public static void addBucket(int networkType, int uid, long startTime, long rxBytes, long txBytes) {
        // Kept as long[], so network type and uid widen here, and uid is cast back when a bucket
        // is built.
        BUCKETS.add(new long[]{networkType, uid, startTime, rxBytes, txBytes});
    }

    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) {
        List<NetworkStats.Bucket> list = new ArrayList<>();
        for (long[] b : BUCKETS) {
            if (b[0] == networkType && b[2] >= startTime && b[2] < endTime) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                ReflectionHelpers.setField(bucket, "mUid", (int) b[1]);
                ReflectionHelpers.setField(bucket, "mBeginTimeStamp", b[2]);
                // Every bucket spans one hour: one starting at 0 ends at 3,600,000 ms.
                ReflectionHelpers.setField(bucket, "mEndTimeStamp", b[2] + 3600000L);
                ReflectionHelpers.setField(bucket, "mRxBytes", b[3]);
                ReflectionHelpers.setField(bucket, "mTxBytes", b[4]);
                list.add(bucket);
            }
        }
        // Made as a shadow instance, so NetworkStats's own constructor does not run.
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        ((ShadowNetworkStats) Shadow.extract(stats)).iterator = list.iterator();
        return stats;
    }

    @Implements(NetworkStats.class)
    public static class ShadowNetworkStats {
        /**
         * Set only by querySummary.
         */
        private Iterator<NetworkStats.Bucket> iterator;

        @Implementation
        protected boolean hasNextBucket() {
            return iterator.hasNext();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucketOut) {
            // At the end, bucketOut is left as it was.
            if (!iterator.hasNext()) {
                return false;
            }
            NetworkStats.Bucket next = iterator.next();
            // Copied field by field, since the caller keeps and reuses its own bucket.
            for (String field : new String[]{"mUid", "mBeginTimeStamp", "mEndTimeStamp", "mRxBytes", "mTxBytes"}) {
                ReflectionHelpers.setField(bucketOut, field, ReflectionHelpers.getField(next, field));
            }
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}

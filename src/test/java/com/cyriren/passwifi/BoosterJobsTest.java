package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.grabner.circleprogress.CircleProgressView;
import com.cyriren.passwifi.activity.BootsActivity;
import com.cyriren.passwifi.util.SharedPreferencesGlobalUtil;
import com.vmb.wifipassword.view2017.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The booster screen as a user meets it: usage access, the ten steps, the apps using data, speed-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BoosterJobsTest.KillRecordingActivityManager.class, ShadowNetworkStatsManager.class,
        ShadowNetworkStatsManager.ShadowNetworkStats.class})
public class BoosterJobsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The list is static and shared across tests, so it is cleared to hold only this test's
        // kills.
        KillRecordingActivityManager.killed.clear();
        // frames run only as the tests move the clock
        ShadowChoreographer.setPaused(true);
        // the phone's usage statistics service, answered by ShadowNetworkStatsManager
        ShadowNetworkStatsManager.publishService();
        // Usage access starts ungranted. Tests that need it grant it before building the activity,
        // because the activity checks it during setup.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    @Test
    public void withoutUsageAccessGrantPanelOpensSettingsAndStartsAfterGrant() {
        BootsActivity activity = Robolectric.buildActivity(BootsActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_grant_permission).getVisibility());
        assertEquals(context.getString(R.string.usage_new_request_title), ShadowToast.getTextOfLatestToast());
        String appName = context.getString(R.string.app_name);
        assertTrue(text(activity, R.id.tvGrantPermissionMessage).contains(appName));
        // No scan spins while access is missing.
        assertFalse(circle(activity).ismSpin());

        activity.findViewById(R.id.tvGrantPermission).performClick();
        // The activity asks for the usage-access settings screen for a result; the result is
        // delivered by hand below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.intent.getAction());

        // Access is granted before the result arrives, because the activity checks it again on
        // return.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout_grant_permission).getVisibility());
        assertTrue(circle(activity).ismSpin());
    }

    @Test
    public void declinedInSettingsPanelStaysAndClosesWithoutScan() {
        // With the language set to English, the panel's help image is help_usage_data4.
        SharedPreferencesGlobalUtil.setValue(context, "language", "en");
        BootsActivity activity = Robolectric.buildActivity(BootsActivity.class).setup().get();
        ImageView help = (ImageView) activity.findViewById(R.id.ivGrantPermission);
        assertEquals(R.drawable.help_usage_data4, shadowOf(help.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.tvGrantPermission).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // A cancelled settings screen leaves the panel open, and no scan starts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        View panel = activity.findViewById(R.id.main_layout_grant_permission);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.ivCloseGrantPermission).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(circle(activity).ismSpin());
    }

    @Test
    public void withUsageAccessTheTenStepsRunInTurn() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        BootsActivity activity = Robolectric.buildActivity(BootsActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout_grant_permission).getVisibility());
        assertTrue(circle(activity).ismSpin());

        LinearLayout llBoost = (LinearLayout) activity.findViewById(R.id.llBoost);
        String[] steps = context.getResources().getStringArray(R.array.boost_wifi);
        // The step texts and the rows must both number ten, one row per text in order.
        assertEquals(10, steps.length);
        assertEquals(10, llBoost.getChildCount());
        View[] rows = new View[10];
        for (int i = 0; i < 10; i++) {
            rows[i] = llBoost.getChildAt(i);
            assertEquals(steps[i], ((TextView) rows[i].findViewById(R.id.tvMessage_boost)).getText().toString());
        }

        List<Integer> doneOrder = new ArrayList<>();
        // The order in which each row's check first shows (alpha above 0) is recorded. The test
        // passes only if the order is 0 to 9 and the spinner stops.
        idleUntil(() -> {
            for (int i = 0; i < 10; i++) {
                if (!doneOrder.contains(i) && rows[i].findViewById(R.id.ivCheck).getAlpha() > 0f) {
                    doneOrder.add(i);
                }
            }
            return doneOrder.size() == 10 && !circle(activity).ismSpin();
        });

        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), doneOrder);
        assertEquals(View.GONE, activity.findViewById(R.id.ivLoading2).getVisibility());
    }

    @Test
    public void appsUsingDataAreListedAndSpeedUpEndsThemIntoDoneScreen() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        install("com.example.video", 10101);
        install("com.example.music", 10102);
        install("com.example.idle", 10103);
        install("com.example.stopped", 10104);
        // Sizes are in bytes, e.g. 2048 * 1024 is 2 MB down. uid 10103 used no data. uid 10104
        // used data but has no running process. So only video and music are listed, giving the
        // count of 2 below.
        ShadowNetworkStatsManager.addBucket(ConnectivityManager.TYPE_WIFI, 10101, System.currentTimeMillis() - 1, 2048 * 1024, 4096);
        ShadowNetworkStatsManager.addBucket(ConnectivityManager.TYPE_WIFI, 10102, System.currentTimeMillis() - 1, 300 * 1024, 0);
        ShadowNetworkStatsManager.addBucket(ConnectivityManager.TYPE_WIFI, 10104, System.currentTimeMillis() - 1, 900 * 1024, 0);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Video's process name differs from its package name, and both names are expected to be
        // ended.
        shadowOf(am).setProcesses(Arrays.asList(
                process("com.example.video:player", "com.example.video"),
                process("com.example.music", "com.example.music"),
                process("com.example.idle", "com.example.idle")));

        BootsActivity activity = Robolectric.buildActivity(BootsActivity.class).setup().get();
        View panel = activity.findViewById(R.id.rlRunningApps);
        // The panel must be fully faded in before its list is read.
        assertTrue(idleUntil(() -> panel.getVisibility() == View.VISIBLE && panel.getAlpha() == 1f));

        ListView list = (ListView) activity.findViewById(R.id.lvRunningApps);
        assertEquals(2, list.getAdapter().getCount());
        // "xxx" in the message is replaced by the number of listed apps.
        assertEquals(context.getString(R.string.boost_background_usage_running_message).replace("xxx", "2"),
                text(activity, R.id.tvRunningApps));

        activity.findViewById(R.id.tvClearn).performClick();
        activity.findViewById(R.id.tvClearn).performClick(); // a second tap while clearing does nothing
        assertTrue(KillRecordingActivityManager.killed.containsAll(
                Arrays.asList("com.example.video", "com.example.video:player", "com.example.music")));
        // idle has a running process but used no data, so it is left alone.
        assertFalse(KillRecordingActivityManager.killed.contains("com.example.idle"));

        assertTrue(idleUntil(() -> activity.findViewById(R.id.tvResultTitle).getAlpha() == 1f));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // a second chain would end after the first
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.boost_background_usage_running_message).replace("xxx", "0"),
                text(activity, R.id.tvRunningApps));
        assertEquals(context.getString(R.string.boost_done), text(activity, R.id.tvResultTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCheck).getVisibility());
    }

    @Test
    public void withNoAppUsingDataTheDoneScreenShowsAtOnce() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        BootsActivity activity = Robolectric.buildActivity(BootsActivity.class).setup().get();

        // With no app using data, the done screen follows the steps directly, and the apps panel
        // never shows.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.tvResultTitle).getVisibility() == View.VISIBLE));
        assertEquals(context.getString(R.string.boost_done), text(activity, R.id.tvResultTitle));
        assertEquals(context.getString(R.string.boost_done_message), text(activity, R.id.tvResultMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.rlRunningApps).getVisibility());
    }

    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this app's uid and package, the pair the app's access check looks
        // up.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(String processName, String packageName) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = processName;
        // pkgList ties the process to its package.
        info.pkgList = new String[]{packageName};
        return info;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CircleProgressView circle(Activity activity) {
        return (CircleProgressView) activity.findViewById(R.id.circleProgress);
    }

    /** Runs the UI clock in 100 ms steps, at most 90 s, leaving the scan thread time to answer. */
    private static boolean idleUntil(BooleanSupplier done) {
        // Up to 900 steps of 100 ms of UI clock, i.e. 90 s. The 10 ms real sleep lets the scan
        // thread run, since idling the looper runs only the main thread. The final check is
        // returned rather than asserted, so the caller asserts.
        for (int i = 0; i < 900 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    /** Notes every package whose background processes the app asks to end. */
    @Implements(ActivityManager.class)
    public static class KillRecordingActivityManager extends ShadowActivityManager {
        /**
         * Static because Robolectric creates the shadow instances; setUp clears the list.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
            // The call still goes through, so the shadow's own handling runs.
            super.killBackgroundProcesses(packageName);
        }
    }
}

package com.cyriren.passwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.activity.SetLimitsActivity;
import com.cyriren.passwifi.adapter.DataUsagePagerAdapter;
import com.cyriren.passwifi.customview.ArcProgress;
import com.cyriren.passwifi.fragment.DataUsageFragment;
import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.traffic.DataUsageUtil;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.traffic.database.DBHelper;
import com.cyriren.passwifi.util.TimeDayUtil;
import com.cyriren.passwifi.view.DataUsageRatioView;
import com.vmb.wifipassword.view2017.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Data usage tab: per-app lists, periods, 30-day detail, mobile limit; then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowNetworkStats.class})
public class DataUsageJobsTest {
    // MB is 1048576. It counts bytes in buckets and KB in item(), so 25 * MB there is 25 GB.
    private static final int MAPS = 10101, VIDEO = 10102, MAIL = 10103, MB = 1024 * 1024;
    private static final int WIFI = ConnectivityManager.TYPE_WIFI, MOBILE = ConnectivityManager.TYPE_MOBILE;
    private final TimeZone timeZone = TimeZone.getDefault();
    private int today;
    private long inToday;
    private MainActivity activity;
    private DataUsageFragment fragment;

    @Before
    public void setUp() {
        // today is the start of the local day in seconds. inToday is the same instant in
        // milliseconds, and inToday - 1 falls in yesterday.
        today = TimeDayUtil.getDateFromTimestamp((int) (System.currentTimeMillis() / 1000));
        inToday = today * 1000L;
        ShadowNetworkStatsManager.publishService();
        install("com.example.maps", "Maps", MAPS);
        install("com.example.video", "Video", VIDEO);
        install("com.example.mail", "Mail", MAIL);
    }

    @After
    public void tearDown() {
        // Some tests change the default zone, and it must not leak into the next test.
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void tabsListAppsWithFiguresNamesRatiosAndTotal() throws Exception {
        // Video: 32 MB Wi-Fi, 5 MB mobile; Maps: 1 MB Wi-Fi, 9 MB mobile; Mail: 5 KB (under 10 KB: hidden)
        ShadowNetworkStatsManager.addBucket(WIFI, VIDEO, inToday, 30 * MB, 2 * MB);
        ShadowNetworkStatsManager.addBucket(MOBILE, VIDEO, inToday, 4 * MB, MB);
        ShadowNetworkStatsManager.addBucket(WIFI, MAPS, inToday, MB, 0);
        ShadowNetworkStatsManager.addBucket(MOBILE, MAPS, inToday, 8 * MB, MB);
        ShadowNetworkStatsManager.addBucket(WIFI, MAIL, inToday, 5 * 1024, 0);
        DataUsageUtil.updateCacheDataDay(RuntimeEnvironment.getApplication()); // queries warmed: they answer at once
        openDataUsage(); // the tab loads today's usage by itself, with no period picked

        ListView mobile = list(0);
        waitUntil(() -> mobile.getAdapter().getCount() == 2);
        // Shares are truncated, not rounded. The mobile total is 14 MB: Maps 9/14 = 64.3 gives 64,
        // and Video 5/14 = 35.7 gives 35.
        assertRow(mobile, 0, "Maps", "9.00 MB", 64);
        assertRow(mobile, 1, "Video", "5.00 MB", 35);
        ArcProgress arc = (ArcProgress) view(0).findViewById(R.id.arcProgress);
        // The arc shows the mobile total, 9 + 5 = 14 MB; the unit carries a leading space.
        assertEquals("14.00", ReflectionHelpers.getField(arc, "dataUsage"));
        assertEquals(" MB", ReflectionHelpers.getField(arc, "unit"));

        ListView wifi = list(1);
        waitUntil(() -> wifi.getAdapter().getCount() == 4); // header, 2 apps, footer
        // Video 32/33 = 96.97 gives 96, and Maps 1/33 = 3.03 gives 3.
        assertRow(wifi, 1, "Video", "32.00 MB", 96);
        assertRow(wifi, 2, "Maps", "1.00 MB", 3);
        // The header's last slice is whatever the app shares leave of 100: 100 - 96 - 3 = 1.
        assertHeader(wifi, "33.00 MB", 96, 3, 1);

        ListView all = list(2);
        waitUntil(() -> all.getAdapter().getCount() == 4);
        // Video 30 + 2 + 4 + 1 = 37 MB, 37/47 gives 78. Maps 1 + 8 + 1 = 10 MB, 10/47 gives 21.
        // That leaves 1.
        assertRow(all, 1, "Video", "37.00 MB", 78);
        assertRow(all, 2, "Maps", "10.00 MB", 21);
        assertHeader(all, "47.00 MB", 78, 21, 1);
    }

    @Test
    public void menuPeriodsReloadFromDatabase() throws Exception {
        DBHelper db = ((WifiApplication) RuntimeEnvironment.getApplication()).getDatabase();
        // Figures are in KB. Yesterday holds 3 MB in all, 2 MB of it mobile. Day -40 is outside
        // even the month.
        save(db, day(-1), item("com.example.maps", MAPS, 1024, 2048, 0, 2048));
        save(db, day(-3), item("com.example.maps", MAPS, 1024, 1024, 0, 1024));
        save(db, day(-20), item("com.example.maps", MAPS, 0, 4096, 0, 4096));
        save(db, day(-40), item("com.example.maps", MAPS, 0, 8192, 0, 8192));
        openDataUsage();
        ListView mobile = list(0), all = list(2);

        // The week adds day -3 (mobile +1 MB, all +2 MB). The month also adds day -20 (+4 MB to
        // both).
        String[] mobileFigures = {"2.00 MB", "3.00 MB", "7.00 MB"}, allFigures = {"3.00 MB", "5.00 MB", "9.00 MB"};
        for (int period = 1; period <= 3; period++) {
            pickPeriod(period);
            String figure = mobileFigures[period - 1], figureAll = allFigures[period - 1];
            // The mobile list has the app alone; the all list has a header, the app and a footer,
            // making 3.
            waitUntil(() -> mobile.getAdapter().getCount() == 1
                    && figure.equals(text(row(mobile, 0), R.id.datausage_app_txt_item_data_usage)));
            waitUntil(() -> all.getAdapter().getCount() == 3
                    && figureAll.equals(text(row(all, 1), R.id.datausage_app_txt_item_data_usage)));
        }
    }

    /** Shares stay right past 20 GB an app, where a figure in KB times 100 no longer fits an int. */
    @Test
    public void sharesOfAppsOverTwentyGigabytes() throws Exception {
        DBHelper db = ((WifiApplication) RuntimeEnvironment.getApplication()).getDatabase();
        // figures in KB: Video 25 GB all mobile, Maps 30 GB all Wi-Fi
        save(db, day(-1), item("com.example.video", VIDEO, 25 * MB, 0, 25 * MB, 0),
                item("com.example.maps", MAPS, 30 * MB, 0, 0, 0));
        openDataUsage();
        pickPeriod(1);
        ListView mobile = list(0), all = list(2);
        waitUntil(() -> mobile.getAdapter().getCount() == 1);
        assertRow(mobile, 0, "Video", "25.00 GB", 100);
        waitUntil(() -> all.getAdapter().getCount() == 4);
        // Maps 30/55 = 54.5 gives 54. Video 25/55 = 45.45 gives 45. That leaves 1.
        assertRow(all, 1, "Maps", "30.00 GB", 54);
        assertRow(all, 2, "Video", "25.00 GB", 45);
        assertHeader(all, "55.00 GB", 54, 45, 1);
    }

    @Test
    public void detailTabShows30DaysWithSums() throws Exception {
        DBHelper db = ((WifiApplication) RuntimeEnvironment.getApplication()).getDatabase();
        // Day -2 totals 4 MB: Maps 2 MB with 1 MB of it mobile, and Video 2 MB. Day -31 falls
        // outside the 30 days, so its 5000 KB is in no sum.
        save(db, day(-2), item("com.example.maps", MAPS, 1024, 1024, 1024, 0),
                item("com.example.video", VIDEO, 2048, 0, 0, 0));
        save(db, day(-31), item("com.example.maps", MAPS, 5000, 0, 0, 0));
        openDataUsage();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) fragment.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Detail", ((TextView) tabs.getChildAt(3)).getText().toString());
        tabs.getChildAt(3).performClick();
        idle();
        // The period menu is hidden on the Detail tab.
        assertEquals(View.GONE, activity.baseActionbar.getIvRight().getVisibility());

        View detail = view(3);
        ListView days = (ListView) detail.findViewById(R.id.datausage_allday_listview);
        // 31 rows are the header plus 30 days.
        waitUntil(() -> days.getAdapter().getCount() == 31 && "4.00 MB".equals(text(detail, R.id.tvAll)));
        assertEquals("3.00 MB", text(detail, R.id.tvAllWifi));
        assertEquals("1.00 MB", text(detail, R.id.tvAllMobile));
        View dayRow = row(days, 3); // row 0 is the table's header, then today, yesterday...
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day(-2) * 1000L);
        // Days are shown as day/month/year with two-digit day and month.
        assertEquals(String.format("%02d/%02d/%d", calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)),
                text(dayRow, R.id.datausage_allday_item_txt_day));
        assertEquals("3.00 MB", text(dayRow, R.id.datausage_allday_item_txt_down));
        assertEquals("1.00 MB", text(dayRow, R.id.datausage_allday_item_txt_up));
        assertEquals("4.00 MB", text(dayRow, R.id.datausage_allday_item_txt_total));
    }

    @Test
    public void arcOpensLimitsWhoseDailyFigureGivesWeekMonthAndArcShare() throws Exception {
        ShadowNetworkStatsManager.addBucket(MOBILE, MAPS, inToday, 10 * MB, 0);
        openDataUsage();
        pickPeriod(0);
        waitUntil(() -> list(0).getAdapter().getCount() == 1);
        ArcProgress arc = (ArcProgress) view(0).findViewById(R.id.arcProgress);
        assertEquals("Set limits", ReflectionHelpers.getField(arc, "bottomText"));

        arc.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetLimitsActivity.class.getName(), intent.getComponent().getClassName());
        SetLimitsActivity limits = Robolectric.buildActivity(SetLimitsActivity.class, intent).setup().get();
        View screen = limits.getWindow().getDecorView();
        ((TextView) limits.findViewById(R.id.etSetLimits)).setText("2");
        // The main looper is idled 600 ms, so the figures update before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 2 GB a day makes 7 × 2 = 14 GB a week and 30 × 2 = 60 GB a month.
        assertEquals("14 GB", text(screen, R.id.tvWeek));
        assertEquals("60 GB", text(screen, R.id.tvMonth));
        limits.findViewById(R.id.tvMB).performClick();
        ((TextView) limits.findViewById(R.id.etSetLimits)).setText("40");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("280 MB", text(screen, R.id.tvWeek));
        // 40 MB a day makes 280 MB a week and 1200 MB a month, and 1200 / 1024 = 1.17 GB.
        assertEquals("1200 MB - 1.17 GB", text(screen, R.id.tvMonth));
        limits.findViewById(R.id.btSave).performClick();
        assertTrue(limits.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(limits).getResultCode());

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("40 MB", ReflectionHelpers.getField(arc, "bottomText"));
        // Progress runs in hundredths of a percent: 10 of 40 MB is 25.00%, stored as 2500.
        assertEquals(2500, (int) ReflectionHelpers.getField(arc, "progress")); // 10 of 40 MB
        View again = Robolectric.buildActivity(SetLimitsActivity.class, intent).setup().get().getWindow().getDecorView();
        // The saved limit outlives the screen; a new one opens with 40 and its week figure.
        assertEquals("40", text(again, R.id.etSetLimits));
        assertEquals("280 MB", text(again, R.id.tvWeek));
    }

    @Test
    public void todaysUsageCountsOnlyTodaysBucketsAndWifiIsTotalLessMobile() {
        ShadowNetworkStatsManager.addBucket(WIFI, MAPS, inToday, 3 * MB, MB);
        ShadowNetworkStatsManager.addBucket(MOBILE, MAPS, inToday, 2 * MB, 512 * 1024);
        // inToday - 1 is the last millisecond of yesterday, so this 50 MB is not counted.
        ShadowNetworkStatsManager.addBucket(MOBILE, MAPS, inToday - 1, 50 * MB, 0); // yesterday
        ArrayList<AppDataUsageDayItem> list = DataUsageUtil.updateCacheDataDay(RuntimeEnvironment.getApplication());
        assertEquals(1, list.size());
        // In KB: Wi-Fi 3 MB + 1 MB = 4096, mobile 2 MB + 512 KB = 2560, total 6656.
        assertEquals(6656, list.get(0).getTotal_down_up_day());
        assertEquals(2560, list.get(0).getTotal_mobile_down_up_day());
        assertEquals(3072, list.get(0).getTotal_wifi_download_day());
        assertEquals(4096, list.get(0).getTotal_wifi_down_up_day());
        DBHelper db = ((WifiApplication) RuntimeEnvironment.getApplication()).getDatabase();
        assertEquals(6656, db.getListItem(0, today, today).get(0).getTotal_down_up_day());
        assertEquals(0, db.getListItem(0, day(-1), day(-1)).size());
    }

    @Test
    public void databaseSumsEachAppOverTheDaysAcrossADaylightSavingChange() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        int march9 = midnight(Calendar.MARCH, 9); // the day after clocks went forward
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        save(db, march9, item("a", 1, 10, 1, 5, 0), item("b", 2, 7, 0, 0, 0));
        save(db, midnight(Calendar.MARCH, 8), item("a", 1, 20, 2, 0, 1));
        save(db, midnight(Calendar.MARCH, 1), item("a", 1, 40, 4, 0, 0));
        save(db, midnight(Calendar.FEBRUARY, 28), item("a", 1, 80, 8, 0, 0));
        save(db, march9, item("a", 1, 30, 3, 6, 0)); // today again: replaces

        // callers step back 86400 s a day, which lands at 23:00 the day before here
        ArrayList<AppDataUsageDayItem> yesterday = db.getListItem(0, march9 - 86400, march9 - 86400);
        assertEquals(1, yesterday.size());
        // 22 is March 8's 20 down plus 2 up, so the shifted query still finds that day.
        assertEquals(22, yesterday.get(0).getTotal_down_up_day());
        // Eight days back reaches March 1 but not February 28. Down is 30 + 20 + 40 = 90, since
        // the second March 9 save replaced 10. Up is 3 + 2 + 4 = 9, and mobile down is the
        // replaced 6.
        ArrayList<AppDataUsageDayItem> week = db.getListItem(0, march9 - 86400 * 8, march9);
        assertEquals(2, week.size());
        assertEquals("a", week.get(0).getPackage_name());
        assertEquals(90, week.get(0).getTotal_download_day());
        assertEquals(9, week.get(0).getTotal_upload_day());
        assertEquals(6, week.get(0).getTotal_mobile_download_day());
        // Wi-Fi is the total less mobile: 99 - (6 + 1) = 92.
        assertEquals(92, week.get(0).getTotal_wifi_down_up_day());
        assertEquals(1, db.getListItem(1, march9 - 86400 * 8, march9).size());
        db.close();
    }

    @Test
    public void dayStartsAtLocalMidnight() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")); // UTC+7
        int midnight = midnight(Calendar.JUNE, 15);
        assertEquals(midnight, TimeDayUtil.getDateFromTimestamp(midnight));
        // The last second of a day still maps to that day's midnight.
        assertEquals(midnight, TimeDayUtil.getDateFromTimestamp(midnight + 86399));
        assertEquals(midnight + 86400, TimeDayUtil.getDateFromTimestamp(midnight + 86400));
        assertEquals(midnight - 86400, TimeDayUtil.getDateFromTimestamp(midnight - 1));
    }

    private void openDataUsage() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tvTabDataUsage).performClick();
        idle();
        // The fragment is read from the activity's private field.
        fragment = ReflectionHelpers.getField(activity, "dataUsageFragment");
        // the pager makes its four tabs at its first layout
        waitUntil(() -> view(0) != null && view(1) != null && view(2) != null && view(3) != null);
    }

    /** The action bar's menu: 0 today, 1 yesterday, 2 last week, 3 last month. */
    private void pickPeriod(int position) throws Exception {
        Thread.sleep(450); // taps within 400 ms of the last are ignored
        activity.baseActionbar.getIvRight().performClick();
        ((ListPopupWindow) ReflectionHelpers.getField(fragment, "popupWindowMenu")).performItemClick(position);
    }

    private View view(int tab) {
        DataUsagePagerAdapter pager = (DataUsagePagerAdapter) fragment.viewPager.getAdapter();
        Fragment page = new Fragment[]{pager.getFragmentMobile(), pager.getFragmentWifi(), pager.getFragmentAll(),
                pager.getFragmentDetail()}[tab];
        // Pages the pager has not yet created give null, so callers can keep polling.
        return page == null ? null : page.getView();
    }

    private ListView list(int tab) {
        return (ListView) view(tab).findViewById(R.id.datausage_pager_listview);
    }

    private static View row(ListView listView, int position) {
        // A fresh row is built from the adapter instead of reading the list's children, which may
        // not be laid out yet.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** A row shows the app's name (looked up in the background), its figure and its share. */
    private static void assertRow(ListView listView, int position, String name, String figure, int ratio)
            throws Exception {
        // The name arrives from a background lookup, so the row may show something else first.
        waitUntil(() -> text(row(listView, position), R.id.datausage_app_txt_item_app_name).startsWith(name));
        View row = row(listView, position);
        assertEquals(figure, text(row, R.id.datausage_app_txt_item_data_usage));
        assertEquals(ratio, ((ProgressBar) row.findViewById(R.id.datausage_app_item_progressbar)).getProgress());
    }

    private static void assertHeader(ListView listView, String total, Integer... ratios) {
        View header = row(listView, 0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(total, text(header, R.id.datausage_header_txt_total));
        assertEquals(Arrays.asList(ratios), ((DataUsageRatioView) header
                .findViewById(R.id.datausage_header_datausageratioview)).getRatioList());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Start of the day offset days from today (from its noon: right across daylight saving changes). */
    private int day(int offset) {
        // Stepping from noon keeps a 23- or 25-hour day from crossing into a neighbouring day. For
        // example, noon shifts to 11:00 or 13:00 of the target day before it is snapped back to
        // midnight.
        return TimeDayUtil.getDateFromTimestamp(today + 43200 + offset * 86400);
    }

    private static int midnight(int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The year is fixed, so the daylight saving test's days fall where its comments say.
        calendar.set(2026, month, dayOfMonth);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    private static AppDataUsageDayItem item(String packageName, int uid, int down, int up, int mobileDown,
            int mobileUp) {
        AppDataUsageDayItem item = new AppDataUsageDayItem();
        item.setPackage_name(packageName);
        item.setUid(uid);
        item.setTotal_download_day(down);
        item.setTotal_upload_day(up);
        item.setTotal_mobile_download_day(mobileDown);
        item.setTotal_mobile_upload_day(mobileUp);
        return item;
    }

    private static void save(DBHelper db, int day, AppDataUsageDayItem... items) {
        db.updateListItemDay(new ArrayList<>(Arrays.asList(items)), day);
    }

    private static void install(String packageName, String label, int uid) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.uid = uid;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    private static void idle() {
        // Each call runs 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the screens' background threads, and what they post to the UI thread, run. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each of up to 300 rounds runs 100 ms of UI clock plus a 20 ms real sleep for the
        // background threads, i.e. 30 s of UI clock in all.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}

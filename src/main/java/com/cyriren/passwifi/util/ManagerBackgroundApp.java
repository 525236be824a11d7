package com.cyriren.passwifi.util;

import android.app.ActivityManager;
import android.content.Context;

import com.cyriren.passwifi.activity.BootsActivity;
import com.cyriren.passwifi.traffic.DataUsageUtil;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds, for the booster screen, the apps that used data today and still have a running process.
 */
public class ManagerBackgroundApp {
    private BootsActivity activity;

    public ManagerBackgroundApp(BootsActivity activity) {
        this.activity = activity;
    }

    /**
     * Off the UI thread: today's usage per app, kept where a running process holds the app's
     * package (its process name is noted for the speed-up), handed to BootsActivity.finishScan.
     */
    public void getListUsaging() {
        new Thread() {
            @Override
            public void run() {
                ArrayList<AppDataUsageDayItem> listApp = new ArrayList<>();
                try {
                    ArrayList<AppDataUsageDayItem> listDay = DataUsageUtil.updateCacheDataDay(activity);
                    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                    // null when no process is running
                    for (int i = 0; processes != null && i < listDay.size(); i++) {
                        AppDataUsageDayItem item = listDay.get(i);
                        for (ActivityManager.RunningAppProcessInfo process : processes) {
                            if (Arrays.asList(process.pkgList).contains(item.getPackage_name())) {
                                item.setProcessName(process.processName);
                                listApp.add(item);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Utils.e("error get list usaging: " + e.getMessage());
                }
                activity.finishScan(listApp);
            }
        }.start();
    }
}

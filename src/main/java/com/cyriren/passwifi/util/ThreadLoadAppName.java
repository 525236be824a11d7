package com.cyriren.passwifi.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.BaseAdapter;

import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks up the labels of a batch of apps off the UI thread, keeps them in the application's name
 * map and refreshes the adapter, which then shows them.
 */
public class ThreadLoadAppName extends Thread {
    private Activity activity;
    private BaseAdapter adapter;
    private ArrayList<AppDataUsageDayItem> listItem;

    public ThreadLoadAppName(Activity activity, BaseAdapter adapter, ArrayList<AppDataUsageDayItem> listItem) {
        this.activity = activity;
        this.adapter = adapter;
        this.listItem = listItem;
    }

    @Override
    public void run() {
        PackageManager packageManager = activity.getPackageManager();
        HashMap<String, String> mapAppName = ((WifiApplication) activity.getApplication()).getMapAppName();
        for (AppDataUsageDayItem item : listItem) {
            String appName;
            try {
                appName = packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(item.getPackage_name(), 0)).toString();
            } catch (Exception e) {
                // uninstalled since: its package name stands for it
                appName = item.getPackage_name();
            }
            synchronized (mapAppName) {
                mapAppName.put(item.getPackage_name(), appName);
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}

/*
 * Shows mobile data use per app in a list, and the period's total on an arc that compares it with
 * a user-set limit. loadDataUsage copies the caller's list. A background thread then sums the
 * mobile counts, drops small entries, sorts the rest and sets per-app percentages, and the result
 * is published on the UI thread to the list and the arc. The total of the last shown load is kept
 * in a field. When the limit screen opened from the arc returns, onActivityResult can then redraw
 * the arc against the new limit without reloading. The view must exist before loadDataUsage runs,
 * since the load uses the activity, the adapter and the arc.
 */
package com.cyriren.passwifi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.activity.SetLimitsActivity;
import com.cyriren.passwifi.adapter.AppDataUsageAdapter;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.customview.ArcProgress;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataUsageFragmentMobile extends BaseFragment {
    private MainActivity activity;
    private ListView listView;
    private ArrayList<AppDataUsageDayItem> listItem;
    private AppDataUsageAdapter adapter;
    /**
     * Mobile usage total of the most recently displayed load; it is written only on the UI thread
     * and read by onActivityResult.
     */
    private int totalDataUsage = 0;
    private ArcProgress arcProgress;
    /**
     * Period selector from the last loadDataUsage call: 0 and 1 scale the limit by 1, 2 scales it
     * by 7, and any other value by 30.
     */
    private int mode = 0;

    public DataUsageFragmentMobile() {
    }

    @SuppressLint("ValidFragment")
    public DataUsageFragmentMobile(DataUsageFragment dataUsageFragment, int index_tab) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once; later calls reuse it and first detach it from
        // its old parent, because a view that still has a parent cannot go into a new container.
        // The exception is swallowed so a view whose getParent() is null does not fail here.
        if (view == null) {
            activity = (MainActivity) getActivity();
            view = inflater.inflate(R.layout.datausage_mobile_layout, null);
            setupLayout();
            setupValue();
            setupListener();
        } else {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
            }
        }

        // The inflated view is held in the inherited view field; the value returned comes from
        // BaseFragment.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void setupLayout() {
        listView = (ListView) view.findViewById(R.id.datausage_pager_listview);
        arcProgress = (ArcProgress) view.findViewById(R.id.arcProgress);
    }

    private void setupValue() {
        listItem = new ArrayList<>();
        // Loads refill listItem in place and then call notifyDataSetChanged on this adapter
        // instead of building a new one.
        adapter = new AppDataUsageAdapter(activity, listItem, DataUsageFragment.TAB_MOBILE);
        listView.setAdapter(adapter);
    }

    private void setupListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Any row tap only shows a full-screen ad; the position is not used.
                AdsFullScreen.showAds(activity);
            }
        });
        arcProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1234 must match the check in onActivityResult, which redraws the
                // arc when the limit screen returns RESULT_OK.
                startActivityForResult(new Intent(activity, SetLimitsActivity.class), 1234);
            }
        });
    }

    /**
     * Null until onCreateView has run.
     */
    public AppDataUsageAdapter getAdapter() {
        return adapter;
    }

    public void loadDataUsage(ArrayList<AppDataUsageDayItem> listAppFull, int mode) {
        this.mode = mode;
        // The work runs on a copy so removing and sorting entries leaves the caller's list as it
        // was; the item objects are shared, so the ratios set on them show through the caller's
        // list too.
        final ArrayList<AppDataUsageDayItem> listAppCacheDay = new ArrayList<>();
        listAppCacheDay.addAll(listAppFull);
        new Thread() {
            // this load's own total, so two loads at once do not add into one; the fragment keeps
            // the one shown last
            int totalDataUsage = 0;

            @Override
            public void run() {
                // Filtering, sorting and ratio work stay off the UI thread; only the runnable
                // below touches views.
                setupTabMobile();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Publishes this load's total so that a later onActivityResult scales the
                        // arc from the data now on screen.
                        DataUsageFragmentMobile.this.totalDataUsage = totalDataUsage;
                        listItem.clear();
                        listItem.addAll(listAppCacheDay);
                        adapter.notifyDataSetChanged();

                        // The formatted text is split at '_' into a value and a unit, which the
                        // arc draws separately; without an underscore the whole text is the value.
                        String dataUsage = Utils.getStringDataExtend(totalDataUsage);
                        if (dataUsage.contains("_")) {
                            arcProgress.setDataUsage(dataUsage.split("_")[0], " " + dataUsage.split("_")[1]);
                        } else {
                            arcProgress.setDataUsage(dataUsage, "");
                        }


                        if (activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) != 0) {
                            String kieuDuLieu;
                            if (activity.pref.getBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, true)) {
                                // isGB
                                kieuDuLieu = " GB";
                            } else {
                                // isMB
                                kieuDuLieu = " MB";
                            }

                            // the limit is per day, so scale it to the selected period
                            int xbaonhieulan;
                            // The fragment's mode is read when this runnable runs, so it is the
                            // value from the most recent loadDataUsage call.
                            if (DataUsageFragmentMobile.this.mode == 0 || DataUsageFragmentMobile.this.mode == 1) {
                                xbaonhieulan = 1;
                            } else if (DataUsageFragmentMobile.this.mode == 2) {
                                xbaonhieulan = 7;
                            } else {
                                xbaonhieulan = 30;
                            }
                            // Example: a limit of 2 GB with mode 2 gives the bottom text "14 GB".
                            arcProgress.setBottomText(activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) * xbaonhieulan + kieuDuLieu);
                            long total;
                            // The limit is scaled by 1024 per unit step to the scale of the usage
                            // counts: 2 GB in mode 2 gives 2 * 1024 * 1024 * 7 = 14680064.
                            if (activity.pref.getBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, true)) {
                                // isGB
                                total = activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) * 1024L * 1024 * xbaonhieulan;
                            } else {
                                // isMB
                                total = activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) * 1024L * xbaonhieulan;
                            }
                            // Progress is in hundredths of a percent, from 0 to 10000: usage of
                            // 7340032 against 14680064 gives 5000, half the arc.
                            long progress = totalDataUsage * 10000L / total;
                            Utils.v("% :" + progress);
                            // Usage above the limit is clamped so the arc stops at full, and
                            // reaching full turns the text red.
                            if (progress > 10000) {
                                progress = 10000;
                            }
                            arcProgress.setProgress((int) progress);
                            if (progress == 10000) {
                                arcProgress.setTextColor(Color.RED);
                            } else {
                                arcProgress.setTextColor(ContextCompat.getColor(activity, R.color.nonchuoi4));
                            }
                        } else {
                            // With no limit set (pref value 0) the arc shows a prompt to set one
                            // and no progress.
                            arcProgress.setBottomText(getResources().getString(R.string.fragment_usage_mobile_set_limits));
                            arcProgress.setProgress(0);
                        }
                    }
                });
            }

            private void setupTabMobile() {
                // Each load counts from 0.
                totalDataUsage = 0;
                // Every entry's count goes into the total before entries under 10 are dropped, so
                // small apps still count toward the arc while not being listed. Stepping i back
                // after a removal keeps the loop on the element that shifted into slot i.
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    totalDataUsage += appDataUsageDayItem.getTotal_mobile_down_up_day();
                    if (appDataUsageDayItem.getTotal_mobile_down_up_day() < 10) {
                        listAppCacheDay.remove(i);
                        i--;
                    }
                }

                // Largest mobile use comes first; equal counts compare as 0.
                Collections.sort(listAppCacheDay, new Comparator<AppDataUsageDayItem>() {
                    @Override
                    public int compare(AppDataUsageDayItem appDataUsageDayItem, AppDataUsageDayItem otherItem) {
                        return appDataUsageDayItem.getTotal_mobile_down_up_day() > otherItem.getTotal_mobile_down_up_day() ? -1 :
                                appDataUsageDayItem.getTotal_mobile_down_up_day() == otherItem.getTotal_mobile_down_up_day() ? 0 : 1;
                    }
                });

                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    // Integer percent of the total, truncated: 300 of 1200 gives 25. Each entry
                    // still here has a count of at least 10 that was added into the divisor.
                    int ratio = (int) (appDataUsageDayItem.getTotal_mobile_down_up_day() * 100L / totalDataUsage);
                    appDataUsageDayItem.setRatioMobile(ratio);
                }
            }
        }.start();

    }

    /**
     * Redraws the arc after the limit screen returns RESULT_OK, using the same scaling as
     * loadDataUsage with the stored total and mode of the last load. Other results leave the arc
     * as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                Utils.v("data usage limits mobile: " + activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0)
                        + " " + activity.pref.getBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, true));
                if (activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) != 0) {
                    String kieuDuLieu;
                    if (activity.pref.getBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, true)) {
                        // isGB
                        kieuDuLieu = " GB";
                    } else {
                        // isMB
                        kieuDuLieu = " MB";
                    }

                    int xbaonhieulan;
                    if (mode == 0 || mode == 1) {
                        xbaonhieulan = 1;
                    } else if (mode == 2) {
                        xbaonhieulan = 7;
                    } else {
                        xbaonhieulan = 30;
                    }
                    arcProgress.setBottomText(activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) * xbaonhieulan + kieuDuLieu);
                    long total;
                    if (activity.pref.getBoolean(Utils.PREF_KEY_DATA_USAGE_MOBILE_ISGB, true)) {
                        // isGB
                        total = activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) * 1024L * 1024 * xbaonhieulan;
                    } else {
                        // isMB
                        total = activity.pref.getInt(Utils.PREF_KEY_DATA_USAGE_MOBILE, 0) * 1024L * xbaonhieulan;
                    }
                    // totalDataUsage here is the fragment field, so before any load has been
                    // displayed it is 0 and progress is 0.
                    long progress = totalDataUsage * 10000L / total;
                    if (progress > 10000) {
                        progress = 10000;
                    }
                    arcProgress.setProgress((int) progress);
                    if (progress == 10000) {
                        arcProgress.setTextColor(Color.RED);
                    } else {
                        arcProgress.setTextColor(ContextCompat.getColor(activity, R.color.nonchuoi4));
                    }
                } else {
                    arcProgress.setBottomText(getResources().getString(R.string.fragment_usage_mobile_set_limits));
                    arcProgress.setProgress(0);
                }
            }
        }
    }
}

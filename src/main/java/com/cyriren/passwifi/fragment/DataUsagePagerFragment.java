/*
 * Shows per-app data use for one tab, in a list whose header holds a ratio chart, a total and an
 * empty-list message. The tab index passed at construction picks mobile, Wi-Fi or all traffic.
 * loadDataUsage copies the caller's list, and a background thread drops entries under 10 for that
 * counter, sorts the rest largest first and sets each item's percentage. The same thread refills
 * the chart's ratio list with at most five leading percentages plus a remainder. The UI thread
 * then refills the list, redraws the chart and header and re-adds the footer. The view must exist
 * before loadDataUsage or getAdapter is called.
 */
package com.cyriren.passwifi.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.adapter.AppDataUsageAdapter;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.ads.Thumbnail;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.view.DataUsageRatioView;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataUsagePagerFragment extends BaseFragment {
    private MainActivity activity;
    private ListView listView;
    private ArrayList<AppDataUsageDayItem> listItem;
    private AppDataUsageAdapter adapter;
    private Thumbnail thumbnail;
    private View headerView;
    private DataUsageRatioView dataUsageRatioView;
    private TextView txtTotalData, tvMessage0kb;

    private DataUsageFragment dataUsageFragment;
    /**
     * Selects which counter and ratio setter a load uses; it stays 0 when the no-argument
     * constructor is used.
     */
    private int TAB_INDEX;

    public DataUsagePagerFragment() {
    }

    @SuppressLint("ValidFragment")
    public DataUsagePagerFragment(DataUsageFragment dataUsageFragment, int index_tab) {
        this.dataUsageFragment = dataUsageFragment;
        this.TAB_INDEX = index_tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and wired once; later calls detach the kept view from its previous parent so it
        // can be attached again.
        if (view == null) {
            activity = (MainActivity) getActivity();
            view = inflater.inflate(R.layout.datausage_pager_layout, null);
            setupLayout();
            setupValue();
            setupListener();
        } else {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void setupLayout() {
        listView = (ListView) view.findViewById(R.id.datausage_pager_listview);
        // The header is added before setAdapter, an order that older ListView versions require for
        // header views.
        headerView = activity.getLayoutInflater().inflate(R.layout.datausage_list_header, null);
        listView.addHeaderView(headerView);
        tvMessage0kb = (TextView) headerView.findViewById(R.id.tvMessage0kb);
        dataUsageRatioView = (DataUsageRatioView) headerView.findViewById(R.id.datausage_header_datausageratioview);
        txtTotalData = (TextView) headerView.findViewById(R.id.datausage_header_txt_total);

        // The thumbnail is not attached here; each finished load adds it as the list footer.
        thumbnail = new Thumbnail(getContext());
        thumbnail.setGravity(Gravity.CENTER_HORIZONTAL);

    }

    private void setupValue() {
        listItem = new ArrayList<>();
        adapter = new AppDataUsageAdapter(activity, listItem, TAB_INDEX);
        listView.setAdapter(adapter);
    }

    private void setupListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AdsFullScreen.showAds(activity);
            }
        });
    }

    public AppDataUsageAdapter getAdapter() {
        // Calling this also refreshes the empty message from the current list, so the header views
        // must already exist.
        if (listItem.size() == 0) {
            tvMessage0kb.setVisibility(View.VISIBLE);
        } else {
            tvMessage0kb.setVisibility(View.GONE);
        }
        return adapter;
    }

    public void loadDataUsage(ArrayList<AppDataUsageDayItem> listAppFull) {
        final ArrayList<AppDataUsageDayItem> listAppCacheDay = new ArrayList<>();
        // A copy is filtered and sorted so the caller's list keeps its order and contents; ratios
        // are still written onto the shared item objects.
        listAppCacheDay.addAll(listAppFull);
        new Thread() {
            // starts at 1 so the ratio division never divides by zero; subtracted again before display
            long totalDataUsage = 1;

            @Override
            public void run() {
                // A tab index matching no case skips all processing: the copy is shown unfiltered
                // and unsorted, and the chart's ratio list keeps its previous values.
                switch (TAB_INDEX) {
                    case DataUsageFragment.TAB_MOBILE:
                        setupTabMobile();
                        break;
                    case DataUsageFragment.TAB_WIFI:
                        setupTabWifi();
                        break;
                    case DataUsageFragment.TAB_ALL:
                        setupTabAll();
                        break;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listItem.clear();
                        listItem.addAll(listAppCacheDay);
                        adapter.notifyDataSetChanged();
                        // The ratio list was filled on the worker thread; invalidate makes the
                        // chart draw the new values.
                        dataUsageRatioView.invalidate();
                        headerView.setVisibility(View.VISIBLE);
                        if (listItem.size() == 0) {
                            tvMessage0kb.setVisibility(View.VISIBLE);
                        } else {
                            tvMessage0kb.setVisibility(View.GONE);
                        }
                        // Each load has its own counter, so this single decrement removes exactly
                        // the 1 it started with: a sum of 5000 is held as 5001 and shown as 5000.
                        txtTotalData.setText(DeviceUtil.convertByteToData(--totalDataUsage));
                        // Removing before adding keeps exactly one footer across repeated loads;
                        // removal does nothing when the footer is not yet attached.
                        listView.removeFooterView(thumbnail);
                        listView.addFooterView(thumbnail);
                    }
                });
            }

            private void setupTabMobile() {
                // Every count enters the total before small entries are removed, so the total
                // covers apps that are not listed; stepping i back revisits the element shifted
                // into slot i.
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    totalDataUsage += appDataUsageDayItem.getTotal_mobile_down_up_day();
                    if (appDataUsageDayItem.getTotal_mobile_down_up_day() < 10) {
                        listAppCacheDay.remove(i);
                        i--;
                    }
                }

                Collections.sort(listAppCacheDay, new Comparator<AppDataUsageDayItem>() {
                    @Override
                    public int compare(AppDataUsageDayItem appDataUsageDayItem, AppDataUsageDayItem otherItem) {
                        return appDataUsageDayItem.getTotal_mobile_down_up_day() > otherItem.getTotal_mobile_down_up_day() ? -1 :
                                appDataUsageDayItem.getTotal_mobile_down_up_day() == otherItem.getTotal_mobile_down_up_day() ? 0 : 1;
                    }
                });

                // The list returned by the chart view is cleared and refilled here on the worker
                // thread, and the UI thread's invalidate then redraws the chart from it.
                ArrayList<Integer> listRatio = dataUsageRatioView.getRatioList();
                listRatio.clear();
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    // Percent truncated toward zero, against a divisor 1 higher than the sum: 300
                    // out of a sum of 1199 gives 300 * 100 / 1200 = 25.
                    int ratio = (int) (appDataUsageDayItem.getTotal_mobile_down_up_day() * 100L / totalDataUsage);
                    appDataUsageDayItem.setRatioMobile(ratio);
                    // Only the five largest apps get their own share in the chart.
                    if (listRatio.size() < 5)
                        listRatio.add(ratio);
                }

                int totalRatio = 0;
                for (int i = 0; i < listRatio.size(); i++) {
                    totalRatio += listRatio.get(i);
                }
                // The remainder covers apps past the fifth plus what truncation lost. Example:
                // ratios 40, 20, 10, 5, 5, 3 keep 40, 20, 10, 5, 5 and append 100 - 80 = 20, six
                // entries in all. With no apps the list is just 100.
                listRatio.add(100 - totalRatio);
            }

            // Same steps as setupTabMobile on the Wi-Fi counts, storing each percentage with
            // setRatioWifi.
            private void setupTabWifi() {
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    totalDataUsage += appDataUsageDayItem.getTotal_wifi_down_up_day();
                    if (appDataUsageDayItem.getTotal_wifi_down_up_day() < 10) {
                        listAppCacheDay.remove(i);
                        i--;
                    }
                }

                Collections.sort(listAppCacheDay, new Comparator<AppDataUsageDayItem>() {
                    @Override
                    public int compare(AppDataUsageDayItem appDataUsageDayItem, AppDataUsageDayItem otherItem) {
                        return appDataUsageDayItem.getTotal_wifi_down_up_day() > otherItem.getTotal_wifi_down_up_day() ? -1 :
                                appDataUsageDayItem.getTotal_wifi_down_up_day() == otherItem.getTotal_wifi_down_up_day() ? 0 : 1;
                    }
                });

                ArrayList<Integer> listRatio = dataUsageRatioView.getRatioList();
                listRatio.clear();
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    int ratio = (int) (appDataUsageDayItem.getTotal_wifi_down_up_day() * 100L / totalDataUsage);
                    appDataUsageDayItem.setRatioWifi(ratio);
                    if (listRatio.size() < 5)
                        listRatio.add(ratio);
                }
                int totalRatio = 0;
                for (int i = 0; i < listRatio.size(); i++) {
                    totalRatio += listRatio.get(i);
                }
                listRatio.add(100 - totalRatio);
            }

            // Same steps on the combined counts, storing each percentage with setRatioAll.
            private void setupTabAll() {
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    totalDataUsage += appDataUsageDayItem.getTotal_down_up_day();
                    if (appDataUsageDayItem.getTotal_down_up_day() < 10) {
                        listAppCacheDay.remove(i);
                        i--;
                    }
                }

                Collections.sort(listAppCacheDay, new Comparator<AppDataUsageDayItem>() {
                    @Override
                    public int compare(AppDataUsageDayItem appDataUsageDayItem, AppDataUsageDayItem otherItem) {
                        return appDataUsageDayItem.getTotal_down_up_day() > otherItem.getTotal_down_up_day() ? -1 :
                                appDataUsageDayItem.getTotal_down_up_day() == otherItem.getTotal_down_up_day() ? 0 : 1;
                    }
                });

                ArrayList<Integer> listRatio = dataUsageRatioView.getRatioList();
                listRatio.clear();
                for (int i = 0; i < listAppCacheDay.size(); i++) {
                    AppDataUsageDayItem appDataUsageDayItem = listAppCacheDay.get(i);
                    int ratio = (int) (appDataUsageDayItem.getTotal_down_up_day() * 100L / totalDataUsage);
                    appDataUsageDayItem.setRatioAll(ratio);
                    if (listRatio.size() < 5)
                        listRatio.add(ratio);
                }
                int totalRatio = 0;
                for (int i = 0; i < listRatio.size(); i++) {
                    totalRatio += listRatio.get(i);
                }
                listRatio.add(100 - totalRatio);
            }
        }.start();

    }
}

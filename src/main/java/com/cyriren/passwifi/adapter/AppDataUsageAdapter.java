/*
 * Binds per-app traffic rows for one tab (mobile, wifi or all), showing name, icon, a ratio bar
 * and formatted usage. A name comes from the item first, then from the app-wide name map. Failing
 * both, a row at a position that is a multiple of 10 starts a ThreadLoadAppName for itself and the
 * next nine rows, passing this adapter. Icons are loaded through MainActivity.loadImageIconApp.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.fragment.DataUsageFragment;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.util.ThreadLoadAppName;
import com.vmb.wifipassword.view2017.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AppDataUsageAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<AppDataUsageDayItem> listItem;
    private MainActivity activity;
    private PackageManager packageManager;
    /**
     * Compared against the DataUsageFragment.TAB_* constants in getView to pick which totals and
     * ratio the row shows.
     */
    private int index_tab;
    private HashMap<String, String> mapAppName;
    private NumberFormat numberFormat;

    public AppDataUsageAdapter(MainActivity activity, ArrayList<AppDataUsageDayItem> listItem, int index_tab) {
        this.activity = activity;
        this.listItem = listItem;
        this.index_tab = index_tab;
        layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        packageManager = activity.getPackageManager();
        // Application-wide map from package name to app label, shared across adapters.
        mapAppName = activity.getWifiApplication().getMapAppName();

        // Locale.US fixes the decimal separator as '.', so 1.5 always prints "1.50" regardless of
        // the device locale.
        numberFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.datausage_app_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.datausage_app_txt_item_app_name);
            viewHolder.txtDataUsage = (TextView) convertView.findViewById(R.id.datausage_app_txt_item_data_usage);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.datausage_app_item_img_icon);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.datausage_app_item_progressbar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AppDataUsageDayItem appDataUsageDayItem = listItem.get(position);
        if (!TextUtils.isEmpty(appDataUsageDayItem.getApp_name())) {
            // When the item already carries a name, its uid is appended after three spaces.
            viewHolder.txtName.setText(appDataUsageDayItem.getApp_name() + "   " + appDataUsageDayItem.getUid());
        } else {
            String app_name = mapAppName.get(appDataUsageDayItem.getPackage_name());
            if (!TextUtils.isEmpty(app_name)) {
                // Storing the label on the item means later binds of this row take the first
                // branch and skip the map lookup.
                appDataUsageDayItem.setApp_name(app_name);
                viewHolder.txtName.setText(appDataUsageDayItem.getApp_name());
            } else {
                // Only positions 0, 10, 20 and so on start a loader. For example, position 20 in a
                // list of 23 batches items 20, 21 and 22. Other unnamed rows show a blank name,
                // and a leader row starts a new loader each time it is rebound while still
                // unnamed.
                if (position % 10 == 0) {
                    viewHolder.txtName.setText("");
                    // load names for this item and the next nine in one background batch
                    ArrayList<AppDataUsageDayItem> listSessicn = new ArrayList<AppDataUsageDayItem>();
                    for (int i = 0; i < 10; i++) {
                        if ((position + i) < listItem.size()) {
                            listSessicn.add(listItem.get(position + i));
                        }
                    }
                    new ThreadLoadAppName(activity, this, listSessicn).start();

                } else {
                    viewHolder.txtName.setText("");
                }

            }
        }

        activity.loadImageIconApp(viewHolder.imgIcon, appDataUsageDayItem.getPackage_name());

        // Mobile shows the mobile total, wifi shows all minus mobile, and all shows the full
        // total; an unknown tab leaves data at 0 and the bar untouched.
        int data = 0;
        switch (index_tab) {
            case DataUsageFragment.TAB_MOBILE:
                data = appDataUsageDayItem.getTotal_mobile_down_up_day();
                viewHolder.progressBar.setProgress(appDataUsageDayItem.getRatioMobile());
                break;
            case DataUsageFragment.TAB_WIFI:
                data = (appDataUsageDayItem.getTotal_down_up_day() - appDataUsageDayItem.getTotal_mobile_down_up_day());
                viewHolder.progressBar.setProgress(appDataUsageDayItem.getRatioWifi());

                break;
            case DataUsageFragment.TAB_ALL:
                data = appDataUsageDayItem.getTotal_down_up_day();
                viewHolder.progressBar.setProgress(appDataUsageDayItem.getRatioAll());
                break;

            default:
                break;
        }

        String strData = "";
        // Kb
        if (data < 1024) {
            strData = numberFormat.format(data) + " KB";

        } else if (data < 1024 * 1024) {
            float f = data / 1024f;
            strData = numberFormat.format(f) + " MB";

        } else {
            float f = data / (1024f * 1024f);
            strData = numberFormat.format(f) + " GB";

        }

        viewHolder.txtDataUsage.setText(strData);

        return convertView;
    }

    /**
     * Caches the row's views in the row tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView txtName;
        TextView txtDataUsage;
        ImageView imgIcon;
        ProgressBar progressBar;
    }

}

/*
 * Binds each AppDataUsageDayItem to a row with the app's label, its icon and the day's Wi-Fi
 * traffic as a formatted size. getView reuses rows through ViewHolder and fills in a missing app
 * name from the PackageManager, caching it on the item. Icon loading is handed to the
 * BootsActivity, and the size unit is chosen by magnitude.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyriren.passwifi.activity.BootsActivity;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.vmb.wifipassword.view2017.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RunningAppAdapter extends BaseAdapter {
    private BootsActivity activity;
    /**
     * Built with Locale.US symbols so the decimal separator is a dot whatever the device locale;
     * the 0.00 pattern always prints two decimals, so 5 becomes 5.00.
     */
    private NumberFormat numberFormat;
    /**
     * The caller's list, read directly by getCount and getView.
     */
    private ArrayList<AppDataUsageDayItem> listItem;

    public RunningAppAdapter(BootsActivity context, ArrayList<AppDataUsageDayItem> list) {
        this.activity = context;
        this.listItem = list;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        numberFormat = new DecimalFormat("0.00", otherSymbols);
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int i) {
        return listItem.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches the row's child views in its tag so findViewById runs only once per inflated row.
     */
    class ViewHolder {
        TextView txtName;
        ImageView imgIcon;
        ProgressBar progressBar;
        TextView txtDataUsage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.datausage_app_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) rowView.findViewById(R.id.datausage_app_txt_item_app_name);
            viewHolder.txtDataUsage = (TextView) rowView.findViewById(R.id.datausage_app_txt_item_data_usage);
            viewHolder.imgIcon = (ImageView) rowView.findViewById(R.id.datausage_app_item_img_icon);
            viewHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.datausage_app_item_progressbar);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }


        AppDataUsageDayItem item = listItem.get(position);
        // An uninstalled package throws here; the name view is then emptied, so a reused row does
        // not keep another app's name.
        try {
            // The looked-up label is written back into the item, so the PackageManager is queried
            // only until a name has been stored.
            if (TextUtils.isEmpty(item.getApp_name())) {
                final PackageManager pm = activity.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(item.getPackage_name(), 0);
                String appName = pm.getApplicationLabel(appInfo).toString();
                item.setApp_name(appName);
            }
            viewHolder.txtName.setText(item.getApp_name());
        } catch (Exception e) {
            viewHolder.txtName.setText("");
        }
        // The activity receives the row's ImageView and the package name and fills in the icon
        // itself.
        activity.loadImageIconApp(viewHolder.imgIcon, item.getPackage_name());

        // The Wi-Fi download and upload totals for the day are added and treated as kilobytes, as
        // the KB label for small values shows.
        int totalDataUsage = item.getTotal_wifi_download_day() + item.getTotal_wifi_upload_day();
        String strDataUsage;
        // Each step divides by another 1024: 512 shows 512.00 KB, 1536 shows 1.50 MB and 3145728
        // shows 3.00 GB.
        if (totalDataUsage < 1024) {
            strDataUsage = numberFormat.format(totalDataUsage) + " KB";
        } else if (totalDataUsage < 1024 * 1024) {
            strDataUsage = numberFormat.format(totalDataUsage / 1024.0f) + " MB";
        } else {
            strDataUsage = numberFormat.format(totalDataUsage / (1024 * 1024.0f)) + " GB";
        }
        viewHolder.txtDataUsage.setText(strDataUsage);

        return rowView;
    }
}

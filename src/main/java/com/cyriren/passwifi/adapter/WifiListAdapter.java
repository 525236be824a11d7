/*
 * Renders scanned networks held as ItemWifi into rows showing the name, band, signal in dBm, a
 * percentage and a quality icon. The constructor takes the MainActivity and a LayoutInflater from
 * the host fragment once. getView then reuses rows through ViewHolder and binds the item at each
 * position. Every row also carries a divider line, which is made transparent on the last row.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.fragment.WifiListHostFragment;
import com.cyriren.passwifi.model.ItemWifi;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {
    private MainActivity activity;
    private ArrayList<ItemWifi> listWifi;
    private WifiListHostFragment fragment;
    private LayoutInflater layoutInflater;
    private boolean isOpen = false;

    public WifiListAdapter(WifiListHostFragment fragment, ArrayList<ItemWifi> listWifi, boolean isOpen) {
        this.fragment = fragment;
        this.listWifi = listWifi;
        this.isOpen = isOpen;
        // getActivityApp must return a MainActivity or this cast throws ClassCastException; the
        // activity supplies the inflater, drawables and colors.
        this.activity = (MainActivity) fragment.getActivityApp();
        // Fetched once here and reused for every row inflated in getView.
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listWifi.size();
    }

    @Override
    public Object getItem(int i) {
        return listWifi.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView txtName;
        ImageView imgQuality;
        TextView tvPercent;
        TextView tvHz;
        TextView tvDbm;
        View line;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.wifi_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) rowView.findViewById(R.id.wifi_list_item_txt_name);
            viewHolder.imgQuality = (ImageView) rowView.findViewById(R.id.wifi_list_item_icon_strong);
            viewHolder.tvPercent = (TextView) rowView.findViewById(R.id.tvPercent);
            viewHolder.tvHz = (TextView) rowView.findViewById(R.id.tvHz);
            viewHolder.tvDbm = (TextView) rowView.findViewById(R.id.tvDbm);
            viewHolder.line = rowView.findViewById(R.id.line);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        ItemWifi model = listWifi.get(position);
        viewHolder.txtName.setText(model.getName());
        String Ghz;
        // Values below 5000 are labeled 2.4Ghz and all others 5Ghz, so 2437 gives 2.4Ghz and 5180
        // gives 5Ghz.
        if(model.getFrequency() < 5000) {
            Ghz = "2.4Ghz";
        } else {
            Ghz = "5Ghz";
        }
        viewHolder.tvHz.setText(Ghz);
        // Level and percent are shown as stored, with only the dBm and % suffixes added.
        viewHolder.tvDbm.setText(model.getLevel() + "dBm");
        viewHolder.tvPercent.setText(model.getPercent() + "%");
        // A connected network always shows wifi_choose whatever its quality; otherwise quality 0
        // and 1 both use wifi_1, and 2 to 4 map to wifi_2 to wifi_4.
        if (model.isConnected()) {
            viewHolder.imgQuality.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_choose));
        } else if (model.getQuality() == 0) {
            viewHolder.imgQuality.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_1));
        } else if (model.getQuality() == 1) {
            viewHolder.imgQuality.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_1));
        } else if (model.getQuality() == 2) {
            viewHolder.imgQuality.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_2));
        } else if (model.getQuality() == 3) {
            viewHolder.imgQuality.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_3));
        } else if (model.getQuality() == 4) {
            viewHolder.imgQuality.setImageDrawable(activity.getResources().getDrawable(R.drawable.wifi_4));
        }
        // The divider is colored on every bind, not only on inflate, because a recycled row can
        // move between the last position and the others.
        if(position == getCount() - 1) {
            viewHolder.line.setBackgroundColor(Color.TRANSPARENT);
        } else {
            viewHolder.line.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray_3));
        }

        return rowView;
    }
}

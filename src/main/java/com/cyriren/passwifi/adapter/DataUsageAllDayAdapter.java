/*
 * Lists daily data-usage totals with a header row at position 0, so each adapter position is one
 * more than its list index. Dates are stored as seconds since the epoch and formatted dd/MM/yyyy
 * in the default time zone. Byte totals are formatted by DeviceUtil.convertByteToData.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyriren.passwifi.activity.BaseActivity;
import com.cyriren.passwifi.traffic.database.AppDataUsageDayItem;
import com.cyriren.passwifi.util.DeviceUtil;
import com.vmb.wifipassword.view2017.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataUsageAllDayAdapter extends BaseAdapter {

    private ArrayList<AppDataUsageDayItem> listItem;
    private LayoutInflater layoutInflater;
    private BaseActivity activity;
    private SimpleDateFormat dateFormat;

    public DataUsageAllDayAdapter(BaseActivity activity, ArrayList<AppDataUsageDayItem> listItem) {
        this.activity = activity;
        this.listItem = listItem;
        layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    }

    @Override
    public int getCount() {
        // One extra row for the header.
        return listItem.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions of 1 and above, since position 0 maps to list index -1.
        return listItem.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The header gets id -1; data rows get their list index.
        return position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.datausage_allday_day_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtDay = (TextView) convertView.findViewById(R.id.datausage_allday_item_txt_day);
            viewHolder.txtDown = (TextView) convertView.findViewById(R.id.datausage_allday_item_txt_down);
            viewHolder.txtUp = (TextView) convertView.findViewById(R.id.datausage_allday_item_txt_up);
            viewHolder.txtTotal = (TextView) convertView.findViewById(R.id.datausage_allday_item_txt_total);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // first row is the header
        if (position == 0) {
            // The header reuses the data row layout, labelling the down and up columns as wifi and
            // mobile to match the values placed there below.
            viewHolder.txtDay.setText(activity.getResources().getString(R.string.date));
            viewHolder.txtDown.setText(activity.getResources().getString(R.string.wifi));
            viewHolder.txtUp.setText(activity.getResources().getString(R.string.mobile));
            viewHolder.txtTotal.setText(activity.getResources().getString(R.string.total));
        } else {
            AppDataUsageDayItem appDataUsageDay = listItem.get(position - 1);
            // time_date is in seconds; multiplying by 1000L gives milliseconds as a long, so large
            // values cannot overflow int. For example, 86400 becomes 86400000 ms, which is
            // 02/01/1970 in UTC.
            Date date = new Date(appDataUsageDay.getTime_date() * 1000L);

            String str_date = dateFormat.format(date);
            viewHolder.txtDay.setText(str_date);
            viewHolder.txtDown.setText(DeviceUtil.convertByteToData(appDataUsageDay.getTotal_wifi_down_up_day()));
            viewHolder.txtUp.setText(DeviceUtil.convertByteToData(appDataUsageDay.getTotal_mobile_down_up_day()));
            viewHolder.txtTotal.setText(DeviceUtil.convertByteToData(appDataUsageDay.getTotal_down_up_day()));
        }

        return convertView;
    }

    class ViewHolder {
        TextView txtDay;
        TextView txtDown;
        TextView txtUp;
        TextView txtTotal;
    }

}

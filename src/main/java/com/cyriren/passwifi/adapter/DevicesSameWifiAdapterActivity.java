/*
 * Shows the HostBean list in rows with an icon, a name, an address line, the vendor and a toggle
 * label, binding to a DeviceActivity. getView inflates or recycles a row, binds the host at that
 * position and installs an impleOnClick for the toggle. Clicking rewrites isQuen on the HostBean
 * held in the list and updates the label directly. If the activity's dbHelper is set, the click
 * then persists the host under the text of the activity's tvWifiName.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.DeviceActivity;
import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.devices.Network.NetInfo;
import com.vmb.wifipassword.view2017.R;

import java.util.Calendar;
import java.util.List;

public class DevicesSameWifiAdapterActivity extends BaseAdapter {

    /**
     * Kept by reference, so later changes to the caller's list are what getCount and getView read.
     */
    private List<HostBean> listHostBean;
    /**
     * Provides the inflater service, the string resources for the toggle, and the dbHelper and
     * tvWifiName the click handler reads.
     */
    private DeviceActivity deviceActivity;

    public DevicesSameWifiAdapterActivity(DeviceActivity deviceActivity, List<HostBean> listHostBean) {
        this.deviceActivity = deviceActivity;
        this.listHostBean = listHostBean;
    }

    @Override
    public int getCount() {
        return listHostBean.size();
    }

    @Override
    public Object getItem(int i) {
        return listHostBean.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return i;
    }

    /**
     * Holds a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView tvName;
        TextView tvVendor;
        TextView tvInfo;
        TextView tvQuen;
        ImageView ivLogo;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // Inflation and view lookup happen only for a brand-new row; recycled rows reuse their
        // tagged holder.
        if (rowView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) deviceActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.device_layout_row, null);
            viewHolder = new ViewHolder();
            viewHolder.tvInfo = (TextView) rowView.findViewById(R.id.tvDeviceInfo);
            viewHolder.tvName = (TextView) rowView.findViewById(R.id.tvDeviceName);
            viewHolder.ivLogo = (ImageView) rowView.findViewById(R.id.ivDevice);
            viewHolder.tvVendor = (TextView) rowView.findViewById(R.id.tvDeviceVendor);
            viewHolder.tvQuen = (TextView) rowView.findViewById(R.id.tvQuen);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        HostBean currentHost = listHostBean.get(position);

        // The router drawable is reserved for gateway hosts.
        if (currentHost.deviceType == HostBean.TYPE_GATEWAY) { // host is gateway
            viewHolder.ivLogo.setImageResource(R.drawable.router);
        } else if (currentHost.isAlive != 1 && currentHost.hardwareAddress.equals(NetInfo.NOMAC)) {
            viewHolder.ivLogo.setImageResource(R.drawable.unknow);
        } else {
            viewHolder.ivLogo.setImageResource(R.drawable.unknow);
        }

        // A null hostname, or one that merely repeats the IP, shows the IP alone; otherwise the
        // text is hostname (ip).
        if (currentHost.hostname == null || currentHost.hostname.equals(currentHost.ipAddress)) {
            viewHolder.tvInfo.setText(currentHost.ipAddress);
        } else {
            viewHolder.tvInfo.setText(currentHost.hostname + " (" + currentHost.ipAddress + ")");
        }

        // When the MAC is known it is added to the same line as " - mac".
        if (!currentHost.hardwareAddress.equals(NetInfo.NOMAC)) {
            viewHolder.tvInfo.append(" - " + currentHost.hardwareAddress);
        }
        // Known MAC with a null vendor gives the info_unknown resource; NOMAC gives the literal
        // Unknown.
        if (!currentHost.hardwareAddress.equals(NetInfo.NOMAC)) {
            if (currentHost.nicVendor != null) {
                viewHolder.tvVendor.setText(currentHost.nicVendor);
            } else {
                viewHolder.tvVendor.setText(R.string.info_unknown);
            }
        } else {
            viewHolder.tvVendor.setText("Unknown");
        }

        viewHolder.tvName.setText(currentHost.deviceName);
        // Any isQuen value other than exactly "false" shows the device_quen background and text.
        if(currentHost.isQuen.equals("false")) {
            viewHolder.tvQuen.setBackgroundResource(R.drawable.bg_bt_la);
            viewHolder.tvQuen.setText(deviceActivity.getResources().getString(R.string.device_la));
        } else {
            viewHolder.tvQuen.setBackgroundResource(R.drawable.bg_bt_quen);
            viewHolder.tvQuen.setText(deviceActivity.getResources().getString(R.string.device_quen));
        }
        // Rebinding the listener each time keeps a recycled row's clicks aimed at the host
        // currently displayed.
        viewHolder.tvQuen.setOnClickListener(new impleOnClick(currentHost, viewHolder.tvQuen));

        return rowView;
    }

    /**
     * Flips the captured host's isQuen between "false" and "true" and restyles the label to match
     * right away.
     */
    class impleOnClick implements View.OnClickListener {
        HostBean host;
        TextView tvQuen;

        impleOnClick(HostBean host, TextView tvQuen) {
            this.host = host;
            this.tvQuen = tvQuen;
        }

        @Override
        public void onClick(View view) {
            if(host.isQuen.equals("false")) {
                host.isQuen = "true";
                this.tvQuen.setBackgroundResource(R.drawable.bg_bt_quen);
                this.tvQuen.setText(deviceActivity.getResources().getString(R.string.device_quen));
            }
            else {
                host.isQuen = "false";
                this.tvQuen.setBackgroundResource(R.drawable.bg_bt_la);
                this.tvQuen.setText(deviceActivity.getResources().getString(R.string.device_la));
            }
            // Saving is skipped when dbHelper is null, so the toggle then lives only in memory.
            if(deviceActivity.dbHelper != null) {
                // An empty timeFirst is stamped with the current epoch milliseconds on the first
                // save and left unchanged afterwards.
                if(host.timeFirst.equals("")) {
                    host.timeFirst = "" + Calendar.getInstance().getTimeInMillis();
                }
                // The updated host is passed along with the Wi-Fi name text now shown in
                // tvWifiName.
                deviceActivity.dbHelper.updateDevice(deviceActivity.tvWifiName.getText().toString(), host);
            }
        }
    }
}

/*
 * Feeds a list view with one row per HostBean in the shared list. Each row shows an icon, the host
 * name, an address line, the NIC vendor and a toggle label driven by the host's isQuen string.
 * getView builds or reuses a row through ViewHolder, binds it from the host at that position and
 * attaches a fresh impleOnClick to the toggle. A click flips isQuen on the same HostBean object
 * the list holds, so later binds show the new state. When the fragment's dbHelper exists, the
 * click also saves the host together with the name shown in the fragment's tvWifiName.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.devices.Network.NetInfo;
import com.cyriren.passwifi.fragment.DeviceFragment;
import com.vmb.wifipassword.view2017.R;

import java.util.Calendar;
import java.util.List;

public class DevicesSameWifiAdapter extends BaseAdapter {

    /**
     * Read on every getCount and getView call; the adapter keeps the caller's reference, so
     * changes to this list appear once the list view redraws.
     */
    private List<HostBean> listHostBean;
    /**
     * Supplies the activity used for inflating, the resources for the toggle labels, and the
     * dbHelper and tvWifiName used when a toggle is clicked.
     */
    private DeviceFragment deviceFragment;

    public DevicesSameWifiAdapter(DeviceFragment deviceFragment, List<HostBean> listHostBean) {
        this.deviceFragment = deviceFragment;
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
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return i;
    }

    /**
     * Stored in each row's tag so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView tvName;
        TextView tvInfo;
        TextView tvVendor;
        TextView tvQuen;
        ImageView ivLogo;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available; otherwise the holder saved by
        // setTag is reused.
        if (rowView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) deviceFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        // Only gateway hosts get the router drawable.
        if (currentHost.deviceType == HostBean.TYPE_GATEWAY) { // host is gateway
            viewHolder.ivLogo.setImageResource(R.drawable.router);
        } else if (currentHost.isAlive != 1 && currentHost.hardwareAddress.equals(NetInfo.NOMAC)) {
            viewHolder.ivLogo.setImageResource(R.drawable.unknow);
        } else {
            viewHolder.ivLogo.setImageResource(R.drawable.unknow);
        }

        // With no hostname, or one equal to the IP, the line is just the IP; otherwise it reads
        // hostname (ip).
        if (currentHost.hostname == null || currentHost.hostname.equals(currentHost.ipAddress)) {
            viewHolder.tvInfo.setText(currentHost.ipAddress);
        } else {
            viewHolder.tvInfo.setText(currentHost.hostname + " (" + currentHost.ipAddress + ")");
        }

        // A known MAC is appended after the address part as " - mac".
        if (!currentHost.hardwareAddress.equals(NetInfo.NOMAC)) {
            viewHolder.tvInfo.append(" - " + currentHost.hardwareAddress);
        }
        // A known MAC with no vendor shows the info_unknown string resource, while a host with
        // NOMAC shows the literal Unknown.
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
        // Only the exact string "false" selects the device_la style; any other value, including
        // "true", selects device_quen.
        if(currentHost.isQuen.equals("false")) {
            viewHolder.tvQuen.setBackgroundResource(R.drawable.bg_bt_la);
            viewHolder.tvQuen.setText(deviceFragment.getResources().getString(R.string.device_la));
        } else {
            viewHolder.tvQuen.setBackgroundResource(R.drawable.bg_bt_quen);
            viewHolder.tvQuen.setText(deviceFragment.getResources().getString(R.string.device_quen));
        }
        // A new listener is set on every bind because a recycled row must act on the host now at
        // this position, not the one it last showed.
        viewHolder.tvQuen.setOnClickListener(new impleOnClick(currentHost, viewHolder.tvQuen));

        return rowView;
    }

    /**
     * Toggles the host captured at bind time and repaints its label at once, without waiting for
     * the list to redraw.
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
                this.tvQuen.setText(deviceFragment.getResources().getString(R.string.device_quen));
            }
            else {
                host.isQuen = "false";
                this.tvQuen.setBackgroundResource(R.drawable.bg_bt_la);
                this.tvQuen.setText(deviceFragment.getResources().getString(R.string.device_la));
            }
            // With no dbHelper the change stays only in the in-memory HostBean.
            if(deviceFragment.dbHelper != null) {
                // timeFirst is filled once, on the first saved toggle, with the current epoch
                // milliseconds; later toggles keep that value.
                if(host.timeFirst.equals("")) {
                    host.timeFirst = "" + Calendar.getInstance().getTimeInMillis();
                }
                // The host is saved together with the Wi-Fi name currently shown in the fragment's
                // tvWifiName.
                deviceFragment.dbHelper.updateDevice(deviceFragment.tvWifiName.getText().toString(), host);
            }
        }
    }
}

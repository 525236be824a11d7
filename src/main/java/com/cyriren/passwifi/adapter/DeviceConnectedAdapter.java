/*
 * Lists the devices connected to the hotspot, one row per ClientScanResult, showing its MAC and IP
 * address. The list belongs to the caller, so changes to it appear after notifyDataSetChanged.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.autoap.ClientScanResult;
import com.cyriren.passwifi.activity.BaseActivity;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class DeviceConnectedAdapter extends BaseAdapter {
    /**
     * The same list object the caller passed in; the adapter reads it on every count and bind.
     */
    private ArrayList<ClientScanResult> listDevices;
    private BaseActivity activity;

    public DeviceConnectedAdapter(BaseActivity activity, ArrayList<ClientScanResult> listDevices) {
        this.listDevices = listDevices;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return listDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return listDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // The inflater is fetched only when a new row is created; recycled rows reuse their
            // tagged ViewHolder.
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.hotspot_device_connected, null);
            viewHolder = new ViewHolder();

            viewHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tvDeviceName);
            viewHolder.tvDeviceInfo = (TextView) convertView.findViewById(R.id.tvDeviceInfo);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ClientScanResult model = listDevices.get(position);

        // The row labels are fixed English text rather than string resources.
        viewHolder.tvDeviceName.setText("MAC Address " + model.getHWAddr());
        viewHolder.tvDeviceInfo.setText("IP Address " + model.getIpAddr());

        return convertView;
    }

    class ViewHolder {
        private TextView tvDeviceName, tvDeviceInfo;

    }
}

/*
 * Lists saved networks as NetworkModel rows, each showing the SSID and password with Copy and
 * Share actions. getView reuses rows through ViewHolder, writes the labeled text and binds new
 * click listeners to the item at that position. Copy shows a full-screen ad, puts the password on
 * the clipboard and shows a toast. Share sends the name and password as plain text through a
 * system chooser.
 */
package com.cyriren.passwifi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyriren.passwifi.activity.BaseActivity;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.global.ToastHDV;
import com.cyriren.passwifi.model.NetworkModel;
import com.cyriren.passwifi.util.DeviceUtil;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class WifiPassAdapter extends BaseAdapter {
    private BaseActivity activity;
    private ArrayList<NetworkModel> listItem;
    private LayoutInflater layoutInflater;

    public WifiPassAdapter(BaseActivity activity, ArrayList<NetworkModel> listItem) {
        this.activity = activity;
        this.listItem = listItem;
        // Obtained once from the activity and reused for every inflated row.
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
     * Kept in each row's tag so the text views and action areas are looked up only once per
     * inflated row.
     */
    class ViewHolder {
        TextView txtName;
        TextView txtPass;
        RelativeLayout rlCopy;
        RelativeLayout rlShare;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.wifi_pass_item, null);
            viewHolder = new ViewHolder();
            viewHolder.rlCopy = (RelativeLayout) rowView.findViewById(R.id.rlCopy);
            viewHolder.rlShare = (RelativeLayout) rowView.findViewById(R.id.rlShare);
            viewHolder.txtName = (TextView) rowView.findViewById(R.id.wifi_pass_item_txt_name);
            viewHolder.txtPass = (TextView) rowView.findViewById(R.id.wifi_pass_item_txt_pass);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Any exception while binding is logged and the row is still returned, so the list keeps
        // drawing.
        try {
            NetworkModel item = listItem.get(position);
            // Each line is a string-resource label, a colon and the value, so the name row reads
            // like label: ssid.
            viewHolder.txtName.setText(activity.getResources().getString(R.string.wifi_name) + ": " + item.getSsid());
            viewHolder.txtPass.setText(activity.getResources().getString(R.string.wifi_pass) + ": " + item.getPsk());

            // Listeners are replaced on every bind so a recycled row copies or shares the item now
            // shown, which both anonymous classes capture as item.
            viewHolder.rlCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ad call runs first, and the password copy and toast follow in the same
                    // click.
                    AdsFullScreen.showAds(activity);
                    DeviceUtil.copyTextToClipboard(activity, item.getPsk());
                    ToastHDV.show(activity,"Copied password to clipboard");
                }
            });
            viewHolder.rlShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared text puts the name and the password on two lines with fixed
                    // English labels.
                    String strShareText = "Wifi Name: " + item.getSsid() + "\nWifi Pass: " + item.getPsk();
                    try {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, strShareText);
                        // The chooser lets the user pick the target app each time, and any failure
                        // to start it is only logged.
                        activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }
}

package com.cyriren.passwifi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.adapter.WifiListAdapter;
import com.cyriren.passwifi.global.CallbackSuccess;
import com.cyriren.passwifi.model.ItemWifi;
import com.cyriren.passwifi.util.WifiConnector;
import com.cyriren.passwifi.view.DialogConnectWifi;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Wi-Fi tab: nearby networks from WifiManager's scan results, strongest first, one row per
 * name. Tapping a row opens DialogConnectWifi; the list is read again when a scan ends and after
 * each connection step.
 */
public class WifiListHostFragment extends BaseFragment {
    private ListView listView;
    private TextView tvEmpty;
    private ArrayList<ItemWifi> listWifi = new ArrayList<>();
    private WifiListAdapter adapter;
    private WifiManager wifiManager;
    private WifiConnector wifiConnector;
    private BroadcastReceiver scanReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once and then kept, so the list, adapter and listeners survive
        // when the view is created again.
        if (view == null) {
            activity = (MainActivity) getActivity();
            // It is inflated with no parent so it can be attached later. As a result, the root's
            // layout_ parameters are ignored.
            view = inflater.inflate(R.layout.wifi_list_host_layout, null);
            setupLayout();
            setupValue();
            setupListener();
        } else {
            // A kept view that is still attached to its old parent must be detached before it is
            // returned again, or adding it throws IllegalStateException. When it has no parent,
            // the call fails and the failure is ignored.
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void setupLayout() {
        listView = (ListView) view.findViewById(R.id.wifi_list_listview);
        tvEmpty = (TextView) view.findViewById(R.id.wifi_list_txt_empty);
        listView.setEmptyView(tvEmpty);
    }

    private void setupValue() {
        // The application context is used so the manager does not hold a reference to the
        // activity.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConnector = new WifiConnector(getActivity(), true);
        // The adapter shares listWifi, which loadListWifi refills in place rather than replacing.
        adapter = new WifiListAdapter(this, listWifi, false);
        listView.setAdapter(adapter);

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadListWifi();
            }
        };
    }

    /**
     * Each time the tab is shown the list is read again and a new scan is started; the receiver
     * listens only while the tab is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadListWifi();
        // The receiver is registered before startScan so the broadcast from this scan is not
        // missed.
        getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The system may refuse or throttle the scan. The list read above then stays until a later
        // scan.
        wifiManager.startScan();
    }

    private void setupListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DialogConnectWifi.showDialog((MainActivity) getActivity(), wifiConnector, listWifi.get(position),
                        new CallbackSuccess() {
                            @Override
                            public void onSuccess() {
                                // Reloading after a connection step moves the connected network to
                                // the top.
                                loadListWifi();
                            }
                        });
            }
        });
    }

    private void loadListWifi() {
        // getScanResults may return null, and then the list ends up empty.
        List<ScanResult> results = wifiManager.getScanResults();
        WifiInfo info = wifiManager.getConnectionInfo();
        ArrayList<ItemWifi> items = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                // Hidden networks report an empty name and are left out.
                if (result.SSID == null || result.SSID.length() == 0) {
                    continue;
                }
                ItemWifi item = new ItemWifi(result, info);
                // One row per name: the strongest access point of a network is kept.
                boolean replaced = false;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getName().equals(item.getName())) {
                        if (item.getLevel() > items.get(i).getLevel()) {
                            items.set(i, item);
                        }
                        // Set whenever the name is already listed, whether or not the stronger
                        // access point took its place.
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    items.add(item);
                }
            }
        }
        // The connected network comes first, then the rest by signal, strongest first. Levels are
        // negative dBm, so b - a puts -40 before -70.
        Collections.sort(items, new Comparator<ItemWifi>() {
            @Override
            public int compare(ItemWifi a, ItemWifi b) {
                if (a.isConnected() != b.isConnected()) {
                    return a.isConnected() ? -1 : 1;
                }
                return b.getLevel() - a.getLevel();
            }
        });
        // The list is refilled in place because the adapter and the item click hold this same list
        // object.
        listWifi.clear();
        listWifi.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // that case is ignored.
            getActivity().unregisterReceiver(scanReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }
}

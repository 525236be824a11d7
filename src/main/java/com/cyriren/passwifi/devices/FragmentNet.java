package com.cyriren.passwifi.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.cyriren.passwifi.devices.Network.NetInfo;
import com.cyriren.passwifi.fragment.BaseFragment;

/**
 * Base of a screen that scans the network: keeps the network's info in net and follows the
 * phone's Wi-Fi. While a network with an address is there it calls setInfo() and
 * setButtons(false); when it is gone it stops the tasks and calls setButtons(true).
 */
public abstract class FragmentNet extends BaseFragment {
    protected Context ctxt;
    protected NetInfo net = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            networkChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the application context, so onPause must unregister it
        // there too.
        ctxt = getActivity().getApplicationContext();
        net = new NetInfo(ctxt);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered only while resumed. The networkChanged() call below catches
        // up on anything missed while paused.
        ctxt.registerReceiver(receiver, filter);
        networkChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        ctxt.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        // Tasks stop on destroy or when the address is lost, but never in onPause.
        cancelTasks();
        super.onDestroy();
    }

    private void networkChanged() {
        net = new NetInfo(ctxt);
        // NOIP means there is no Wi-Fi address, so running tasks are cancelled.
        if (NetInfo.NOIP.equals(net.ip)) {
            cancelTasks();
            setButtons(true);
        } else {
            setInfo();
            setButtons(false);
        }
    }

    protected abstract void setInfo();

    /**
     * disable is true when there is no network.
     */
    protected abstract void setButtons(boolean disable);

    protected abstract void cancelTasks();
}

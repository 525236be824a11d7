package com.cyriren.passwifi.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.cyriren.passwifi.activity.BaseActivity;
import com.cyriren.passwifi.devices.Network.NetInfo;

/**
 * Base of a screen that scans the network: keeps the network's info in net and follows the
 * phone's Wi-Fi. While a network with an address is there it calls setInfo() and
 * setButtons(false); when it is gone it stops the tasks and calls setButtons(true).
 */
public abstract class ActivityNet extends BaseActivity {
    protected Context ctxt;
    /**
     * net is replaced by a fresh NetInfo on every change, so an old reference may be stale.
     */
    protected NetInfo net = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            networkChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctxt = getApplicationContext();
        net = new NetInfo(ctxt);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered only between onResume and onPause. The networkChanged() call
        // below picks up any change missed while paused.
        registerReceiver(receiver, filter);
        networkChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Tasks stop here or when the address is lost, but never in onPause.
        cancelTasks();
        super.onDestroy();
    }

    private void networkChanged() {
        net = new NetInfo(ctxt);
        // NOIP means there is no Wi-Fi address, so there is nothing to scan.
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

package com.cyriren.passwifi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.cyriren.passwifi.model.ItemWifi;

import java.util.List;

/**
 * Connects to and forgets Wi-Fi networks through WifiManager's saved configurations. The result
 * of a connection comes from the supplicant's state broadcasts: COMPLETED on the network is a
 * success, an authentication error is reported as ERROR_WRONG_PASSWORD.
 */
public class WifiConnector {
    /** Wrong password, or a secured network with no saved configuration and no password given. */
    public static final int ERROR_WRONG_PASSWORD = 2501;
    /** WifiManager refused the configuration. */
    public static final int ERROR_CONFIGURATION = 2502;

    private Context context;
    private WifiManager wifiManager;
    private String ssid, bssid, securityType, password;
    private BroadcastReceiver receiver;

    public interface ConnectionResultListener {
        void successfulConnect(String SSID);

        void errorConnect(int codeReason);

        void onStateChange(SupplicantState state);
    }

    /**
     * @param enableWifi turns Wi-Fi on when it is off
     */
    public WifiConnector(Context context, boolean enableWifi) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (enableWifi && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public boolean isWifiEnbled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Sets the network the next connectToWifi goes to. A null or empty password uses the saved
     * configuration of that network, if any.
     */
    public void setWifiConfiguration(String ssid, String bssid, String securityType, String password) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.securityType = securityType;
        this.password = password;
    }

    public void connectToWifi(final ConnectionResultListener listener) {
        unregister();
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration saved = getSavedConfiguration(ssid);
        boolean isOpen = ItemWifi.SECURITY_NONE.equals(securityType);
        int networkId;
        if (!TextUtils.isEmpty(password) || (saved == null && isOpen)) {
            WifiConfiguration config = createConfiguration();
            if (saved != null) {
                config.networkId = saved.networkId;
                networkId = wifiManager.updateNetwork(config);
            } else {
                networkId = wifiManager.addNetwork(config);
            }
            wifiManager.saveConfiguration();
        } else if (saved != null) {
            networkId = saved.networkId;
        } else {
            listener.errorConnect(ERROR_WRONG_PASSWORD);
            return;
        }
        if (networkId == -1) {
            listener.errorConnect(ERROR_CONFIGURATION);
            return;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                    unregister();
                    listener.errorConnect(ERROR_WRONG_PASSWORD);
                    return;
                }
                if (state == SupplicantState.COMPLETED && isConnectedTo(ssid)) {
                    unregister();
                    listener.successfulConnect(ssid);
                    return;
                }
                if (state != null) {
                    listener.onStateChange(state);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * Removes every saved configuration of the network named ssid.
     */
    public boolean forgetWifiNetwork(String ssid) {
        boolean removed = false;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quote(ssid).equals(config.SSID) && wifiManager.removeNetwork(config.networkId)) {
                    removed = true;
                }
            }
        }
        if (removed) {
            wifiManager.saveConfiguration();
        }
        return removed;
    }

    private void unregister() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            receiver = null;
        }
    }

    private boolean isConnectedTo(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && quote(ssid).equals(info.getSSID());
    }

    private WifiConfiguration getSavedConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quote(ssid).equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    private WifiConfiguration createConfiguration() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        if (ItemWifi.SECURITY_WEP.equals(securityType)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // A WEP key of 10, 26 or 58 hex digits is given as is, any other as text.
            config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")
                    ? password : quote(password);
            config.wepTxKeyIndex = 0;
        } else if (ItemWifi.SECURITY_PSK.equals(securityType)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // 64 hex digits are the raw key, anything else is the passphrase.
            config.preSharedKey = password.matches("[0-9A-Fa-f]{64}") ? password : quote(password);
        } else if (ItemWifi.SECURITY_EAP.equals(securityType)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            config.enterpriseConfig.setPassword(password);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }
}

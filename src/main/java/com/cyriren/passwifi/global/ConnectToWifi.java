/*
 * Connects to a Wi-Fi network through WifiConnector and, when the password is rejected, asks for a
 * new one and retries. connectWifi configures the connector with the network's name, BSSID and
 * security type, then starts a connection whose listener reports success to the optional callback.
 * A wrong-password error shows a toast and a text-input dialog. Its OK button calls connectWifi
 * again with the typed password, so attempts repeat until one succeeds or the user cancels.
 */
package com.cyriren.passwifi.global;

import android.net.wifi.SupplicantState;
import android.text.TextUtils;

import com.cyriren.passwifi.activity.BaseActivity;
import com.cyriren.passwifi.model.ItemWifi;
import com.cyriren.passwifi.util.Utils;
import com.cyriren.passwifi.util.WifiConnector;
import com.vmb.wifipassword.view2017.R;

public class ConnectToWifi {

    public static void connectWifi(final BaseActivity activity, final WifiConnector wifiConnector, final ItemWifi itemWifi,
                            final String pass, final CallbackSuccess callbackSuccess) {
        Utils.v(itemWifi.getName() + "   " + itemWifi.getBSSID() + "   " + itemWifi.getSecurityType());
        // The same itemWifi, activity and callback are reused on every retry, and only the
        // password changes between attempts.
        wifiConnector.setWifiConfiguration(itemWifi.getName(), itemWifi.getBSSID(),
                itemWifi.getSecurityType(), pass);
        // The listener closes over the method arguments, so a retry from the dialog builds a fresh
        // listener for the new attempt.
        wifiConnector.connectToWifi(new WifiConnector.ConnectionResultListener() {
            @Override
            public void successfulConnect(String SSID) {
                if (callbackSuccess != null) {
                    callbackSuccess.onSuccess();
                }
            }

            @Override
            public void errorConnect(int codeReason) {
                // ERROR_WRONG_PASSWORD is the reason code handled here; every other error code
                // is ignored silently.
                if (codeReason == WifiConnector.ERROR_WRONG_PASSWORD) {
                    ToastHDV.show(activity, R.string.password_wrong);
                    // hien thi dialog
                    DialogTextInput.showNotify(activity, itemWifi.getName(), activity.getString(R.string.cancel),
                            activity.getString(R.string.connect),
                            activity.getString(R.string.password), false,
                            new DialogTextInput.DialogTextInputCallback() {
                                @Override
                                public void cancelDialog(String text) {

                                }

                                @Override
                                public void okDialog(String pass) {
                                    // Empty input only shows a toast. DialogTextInput has already
                                    // cancelled the dialog, so no new attempt or prompt follows.
                                    if (TextUtils.isEmpty(pass)) {
                                        ToastHDV.show(activity, R.string.password_not_empty);
                                    } else {
                                        // thuc hien connect voi pass nay
                                        connectWifi(activity, wifiConnector, itemWifi, pass, callbackSuccess);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onStateChange(SupplicantState state) {
                // Any supplicant state change, whatever its value, also triggers onSuccess, so a
                // caller may receive onSuccess from both this method and successfulConnect.
                if (callbackSuccess != null) {
                    callbackSuccess.onSuccess();
                }
            }
        });
    }

}

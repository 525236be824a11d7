/*
 * Shows a dialog for one listed network, titled with its name, whose buttons connect to it, forget
 * it or close the dialog. The caller supplies the activity, the WifiConnector that does the work,
 * the network item, and the callback handed on to ConnectToWifi.connectWifi. Connect and forget
 * each show a full-screen ad first, then act and dismiss; cancel only dismisses.
 */
package com.cyriren.passwifi.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.global.CallbackSuccess;
import com.cyriren.passwifi.global.ConnectToWifi;
import com.cyriren.passwifi.model.ItemWifi;
import com.cyriren.passwifi.util.WifiConnector;
import com.vmb.wifipassword.view2017.R;

public class DialogConnectWifi {
    public static void showDialog(final MainActivity activity, final WifiConnector wifiConnector,
                                  final ItemWifi itemWifi,
                                  final CallbackSuccess callbackSuccess) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        dialog.setContentView(R.layout.dialog_connect_wifi);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The width is the shorter screen side, so the dialog keeps one width in portrait and
        // landscape, e.g. 1080 on a 1080x1920 screen either way.
        int width = displaymetrics.widthPixels < displaymetrics.heightPixels ? displaymetrics.widthPixels : displaymetrics.heightPixels;
        dialog.getWindow().setLayout(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_connect_txt_title);
        txtTitle.setText(itemWifi.getName());
        View btnConnect = dialog.findViewById(R.id.dialog_connect_btn_connect);
        View btnForget = dialog.findViewById(R.id.dialog_connect_btn_forget);
        View btnCancel = dialog.findViewById(R.id.dialog_connect_btn_cancel);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsFullScreen.showAds(activity);
                // The fourth argument is passed as null. The dialog is dismissed right after the
                // call, so any result reaches the caller only through callbackSuccess.
                ConnectToWifi.connectWifi(activity, wifiConnector, itemWifi, null, callbackSuccess);
                dialog.dismiss();
            }
        });
        btnForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsFullScreen.showAds(activity);
                // The network is forgotten by its name, the same text shown as the title.
                wifiConnector.forgetWifiNetwork(itemWifi.getName());
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Gravity is written into the window attributes before show(), placing the dialog at the
        // bottom edge, centred horizontally.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER | Gravity.BOTTOM;
        dialog.show();
    }
}

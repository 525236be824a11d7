/*
 * Lets the user turn the device's Wi-Fi hotspot on and off with a chosen SSID and optional
 * password, and lists the clients that WifiApManager reports as connected. onCreate finds the
 * views, fills them from the current hotspot state and wires the listeners. The create button
 * either turns the hotspot off and shrinks the ripple, or saves the login info, requests the
 * hotspot and hands over to waittingEnableAp, which polls until the hotspot is up. That Runnable,
 * and setupValue when the hotspot is already on, start waittingDeviceConnect, which refreshes the
 * client list. Both polls run on the shared Handler and share listDevices, adapter and
 * oldDeviceConnect.
 */
package com.cyriren.passwifi.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autoap.ClientScanResult;
import com.autoap.WifiApManager;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.cyriren.passwifi.adapter.DeviceConnectedAdapter;
import com.cyriren.passwifi.ads.AdsBannerView;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.util.Utils;
import com.cyriren.passwifi.view.NonScrollListView;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class HotSpotActivity extends BaseActivity {

    private WifiApManager mWifiApManager;
    private EditText etSSid;
    private RelativeLayout rlShowPass;
    private ImageView ivShowPass;
    private EditText etPass;
    private BaseActionbar actionbar;
    private ShapeRipple ripple;
    private TextView tvCreat;
    private View linePass;
    private RelativeLayout rlPass;
    private TextView tvDeviceConnect;
    private NonScrollListView lvDevicesConnected;
    private DeviceConnectedAdapter adapter;
    /**
     * Created on the thread that builds the activity, so both polling Runnables and their view
     * updates run on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * When true, the password row is shown, its text is required and it is sent as the key;
     * rlShowPass toggles it.
     */
    private boolean isUsingPass = true;
    /**
     * Cleared after a successful enable request and set back only when waittingEnableAp sees the
     * hotspot up, so create clicks in between do nothing.
     */
    private boolean isEnableOnClickCreat = true;
    /**
     * The list the adapter was built with; it is refreshed in place with clear and addAll so the
     * adapter keeps seeing the same object.
     */
    private ArrayList<ClientScanResult> listDevices = new ArrayList<>();
    /**
     * Counter for the three-step "opening" text; it is never reset, so a later wait resumes the
     * cycle where the last one stopped.
     */
    private int tempPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupLayout calls findViewById, and setupLayout must run
        // before setupValue and setupListener, which use the fields it fills.
        setContentView(R.layout.hotspot_layout);
        // wifi hotspot objects
        mWifiApManager = new WifiApManager(this);
        setupLayout();
        setupValue();
        setupListener();
        AdsFullScreen.showAds(activity);
        AdsBannerView adsBanner = (AdsBannerView) findViewById(R.id.main_ads_banner);
        adsBanner.loadAds();
    }

    private void setupLayout() {
        etSSid = (EditText) findViewById(R.id.etSSID);
        rlShowPass = (RelativeLayout) findViewById(R.id.rlShowPass);
        ivShowPass = (ImageView) findViewById(R.id.ivShowPass);
        etPass = (EditText) findViewById(R.id.etPass);
        actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        ripple = (ShapeRipple) findViewById(R.id.ripple);
        tvCreat = (TextView) findViewById(R.id.tvCreat);
        linePass = findViewById(R.id.linePass);
        rlPass = (RelativeLayout) findViewById(R.id.rlPass);
        tvDeviceConnect = (TextView) findViewById(R.id.tvDeviceConnect);
        lvDevicesConnected = (NonScrollListView) findViewById(R.id.lvDevicesConnected);
    }


    private void setupValue() {
        ripple.setRippleDuration(7000);
        ripple.setRippleCount(3);
        ripple.setRippleColor(Color.parseColor("#268BFF"));
        ripple.setRippleFromColor(Color.WHITE);
        // When the hotspot is already on as the screen opens, the fields show its current SSID and
        // key, and the ripple grows over 2000 ms to the height Utils.genpx gives for 200.
        if (mWifiApManager.isWifiApEnabled()) {
            tvDeviceConnect.setVisibility(View.VISIBLE);
            WifiConfiguration wifiConfiguration = mWifiApManager.getWifiApConfiguration();
            // Without a readable configuration only the fields are left empty; the rest of the
            // setup below still runs.
            if (wifiConfiguration != null) {
                etSSid.setText(wifiConfiguration.SSID);
                etPass.setText(wifiConfiguration.preSharedKey);
            }
            ViewPropertyObjectAnimator.animate(ripple)
                    .height(Utils.genpx(activity, 200))
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ripple.startRipple();
                            tvCreat.setText(getResources().getString(R.string.hot_spot_close));
                            // The device poll starts only after the grow animation ends, together
                            // with the switch to the close text.
                            handler.post(waittingDeviceConnect);

                        }
                    })
                    .setDuration(2000)
                    .start();

        } else {
            // When the hotspot is off, the device name is offered as the default SSID.
            ripple.stopRipple();
            tvCreat.setText(getResources().getString(R.string.hot_spot_open));
            etSSid.setText(getDeviceName());
        }

        actionbar.getTvTitle().setText(getResources().getString(R.string.hot_spot_title));

        // The counter starts at 0 because the "xxx" placeholder in the resource string is replaced
        // by the count; waittingDeviceConnect uses the same replacement.
        adapter = new DeviceConnectedAdapter(activity, listDevices);
        lvDevicesConnected.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        tvDeviceConnect.setText(getResources().getString(R.string.hot_spot_device_connect).replace("xxx", "0"));
    }

    /**
     * Example: manufacturer "acme" with model "X1" gives "Acme X1", while model "acme X1" starts
     * with the manufacturer and gives "Acme X1". The check is case-sensitive, so "ACME" with model
     * "acme X1" gives "ACME acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Null or empty input gives "", and only the first character is upper-cased; the rest is kept
     * as is.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    private void setupListener() {
        // Hiding the password also hides its divider line, and showing it restores both.
        rlShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUsingPass) {
                    isUsingPass = false;
                    ivShowPass.setImageResource(R.drawable.hotspot_pass_off);
                    rlPass.setVisibility(View.GONE);
                    linePass.setVisibility(View.GONE);
                } else {
                    isUsingPass = true;
                    ivShowPass.setImageResource(R.drawable.hotspot_pass_on);
                    rlPass.setVisibility(View.VISIBLE);
                    linePass.setVisibility(View.VISIBLE);
                }
            }
        });

        tvCreat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnableOnClickCreat) {
                    if (mWifiApManager.isWifiApEnabled()) {
                        // Turning off disables the hotspot with its current configuration, then
                        // shrinks the ripple to zero over 2000 ms before stopping it. The device
                        // poll sees the hotspot off on its next tick and hides the counter.
                        mWifiApManager.setWifiApEnabled(mWifiApManager.getWifiApConfiguration(), false);
                        ViewPropertyObjectAnimator.animate(ripple)
                                .height(0)
                                .addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        ripple.stopRipple();
                                        tvCreat.setText(getResources().getString(R.string.hot_spot_open));
                                    }
                                })
                                .setDuration(2000)
                                .start();

                    } else {
                        // An empty SSID is checked first; an empty password is refused only while
                        // the password is in use.
                        if (etSSid.getText().toString().equals("")) {
                            Toast.makeText(activity, getResources().getString(R.string.hot_spot_ssid_toast), Toast.LENGTH_SHORT).show();
                        } else if (etPass.getText().toString().equals("") && isUsingPass) {
                            Toast.makeText(activity, getResources().getString(R.string.hot_spot_pass_hint), Toast.LENGTH_SHORT).show();
                        } else {
                            // Without a password an empty string is sent as the key.
                            mWifiApManager.setWifiApLoginInfo(etSSid.getText().toString(), isUsingPass ? etPass.getText().toString() : "", false);
                            // The configuration is read back after saving, and a null result
                            // counts as a failure.
                            if (mWifiApManager.getWifiApConfiguration() == null) {
                                Toast.makeText(activity, getResources().getString(R.string.hot_spot_on_faile), Toast.LENGTH_SHORT).show();
                            } else {
                                // A true result only means the request was accepted; the button
                                // stays locked until waittingEnableAp sees the hotspot actually
                                // on.
                                if (mWifiApManager.setWifiApEnabled(mWifiApManager.getWifiApConfiguration(), true)) {
                                    isEnableOnClickCreat = false;
                                    handler.post(waittingEnableAp);
                                } else {
                                    Toast.makeText(activity, getResources().getString(R.string.hot_spot_on_faile), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

            }
        });

        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuRight() {

            }

            @Override
            public void onClickMenuRight2() {

            }

            @Override
            public void onClickMenuLeft() {
                // The left action bar button acts as back; the other callbacks do nothing.
                onBackPressed();
            }

            @Override
            public void onSearch(String key) {

            }
        });
    }

    /**
     * Polls once a second until the hotspot reports enabled, cycling the button text through three
     * "opening" strings, then grows the ripple and starts the device poll. It never gives up on
     * its own, so it keeps posting as long as the hotspot stays off and the screen is open.
     */
    private Runnable waittingEnableAp = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once the activity is destroyed, so no further posts touch its views.
            if (isDestroyed()) return;
            // An exception skips the repost and ends the wait without any message.
            try {
                if (mWifiApManager.isWifiApEnabled()) {
                    ViewPropertyObjectAnimator.animate(ripple)
                            .height(Utils.genpx(activity, 200))
                            .addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    ripple.startRipple();
                                    tvCreat.setText(getResources().getString(R.string.hot_spot_close));
                                    isEnableOnClickCreat = true;
                                    // The count and the list are reset so that the first device
                                    // poll compares against zero.
                                    oldDeviceConnect = 0;
                                    tvDeviceConnect.setVisibility(View.VISIBLE);
                                    listDevices.clear();
                                    adapter.notifyDataSetChanged();
                                    handler.post(waittingDeviceConnect);

                                }
                            })
                            .setDuration(2000)
                            .start();

                } else {
                    // Example: tempPosition 0 shows open1, 1 shows open2, 2 shows open3, and 3
                    // shows open1 again.
                    switch (tempPosition % 3) {
                        case 0:
                            tvCreat.setText(getResources().getString(R.string.hot_spot_open1));
                            break;
                        case 1:
                            tvCreat.setText(getResources().getString(R.string.hot_spot_open2));
                            break;
                        case 2:
                            tvCreat.setText(getResources().getString(R.string.hot_spot_open3));
                            break;
                    }
                    tempPosition++;
                    handler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
            }

        }
    };

    /**
     * The last client count shown. The list and counter are refreshed only when the count changes,
     * so replacing one client with another leaves the display unchanged.
     */
    private int oldDeviceConnect = 0;

    /**
     * Polls the connected clients once a second while the hotspot is on; once it is off, this
     * hides the device counter and stops rescheduling itself. A closed screen stops it too.
     */
    private Runnable waittingDeviceConnect = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed()) return;
            if (mWifiApManager.isWifiApEnabled()) {
                ArrayList<ClientScanResult> listNew = mWifiApManager.getClientList(false);
                // Example: oldDeviceConnect 0 and two clients reported set the counter text to 2
                // and replace listDevices with both entries.
                if (oldDeviceConnect != listNew.size()) {
                    oldDeviceConnect = listNew.size();
                    tvDeviceConnect.setVisibility(View.VISIBLE);
                    tvDeviceConnect.setText(getResources().getString(R.string.hot_spot_device_connect).replace("xxx", "" + oldDeviceConnect));
                    listDevices.clear();
                    listDevices.addAll(listNew);
                    adapter.notifyDataSetChanged();
                }
                // Reposting every 1000 ms keeps the list current for as long as the hotspot stays
                // on.
                handler.postDelayed(this, 1000);
            } else {
                // No repost happens here; only setupValue or waittingEnableAp starts the poll
                // again.
                tvDeviceConnect.setVisibility(View.GONE);
            }
        }
    };


}

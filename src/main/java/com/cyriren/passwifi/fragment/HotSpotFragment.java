/*
 * Lets the user turn a Wi-Fi hotspot on and off through WifiApManager, with an SSID and an
 * optional password, and lists the clients connected to it. After a successful enable request the
 * create button is locked and waittingEnableAp polls once a second until the hotspot is reported
 * on. It then grows the ripple, unlocks the button and hands over to waittingDeviceConnect, which
 * polls the client list once a second until the hotspot goes off. Both runnables run on one
 * Handler and share isEnableOnClickCreat and the listDevices list that the adapter shows. Each
 * returns without reposting when the fragment is not added.
 */
package com.cyriren.passwifi.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autoap.ClientScanResult;
import com.autoap.WifiApManager;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.adapter.DeviceConnectedAdapter;
import com.cyriren.passwifi.util.Utils;
import com.cyriren.passwifi.view.NonScrollListView;
import com.vmb.wifipassword.view2017.R;

import java.util.ArrayList;

public class HotSpotFragment extends BaseFragment {

    private EditText etSSid, etPass;
    private ImageView ivShowPass;
    private RelativeLayout rlShowPass;
    private RelativeLayout rlPass;
    private ShapeRipple ripple;
    private TextView tvCreat, tvDeviceConnect;
    private View linePass;
    private NonScrollListView lvDevicesConnected;


    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructed
     * the fragment. Both polls and the restart in onCreateView go through it, which lets
     * removeCallbacksAndMessages(null) cancel all of them at once.
     */
    private Handler handler = new Handler();
    private WifiApManager mWifiApManager;

    private DeviceConnectedAdapter adapter;
    /**
     * True while the password row is shown. When it is false, an empty password is sent whatever
     * the field holds.
     */
    private boolean isUsingPass = true;
    /**
     * Set to false when an enable request succeeds, and back to true once waittingEnableAp sees
     * the hotspot on. While it is false, clicks on the create button do nothing and onCreateView
     * resumes the enable poll instead of the client poll.
     */
    private boolean isEnableOnClickCreat = true;

    /**
     * Shared with the adapter built in setupValue. The runnables clear and refill this same list
     * and then notify the adapter, so the field must not be pointed at a new list.
     */
    private ArrayList<ClientScanResult> listDevices = new ArrayList<ClientScanResult>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWifiApManager = new WifiApManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            activity = (MainActivity) getActivity();
            view = inflater.inflate(R.layout.hotspot_layout_fragment, null);
            setupLayout();
            setupValue();
            setupListener();
        } else {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
            }
            // The polls stop while the tab is away; shown again, it takes up the one it was in.
            handler.removeCallbacksAndMessages(null);
            handler.post(isEnableOnClickCreat ? waittingDeviceConnect : waittingEnableAp);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //Task1: Xử lý layout
    private void setupLayout() {
        etSSid = (EditText) view.findViewById(R.id.etSSID);
        rlShowPass = (RelativeLayout) view.findViewById(R.id.rlShowPass);
        ivShowPass = (ImageView) view.findViewById(R.id.ivShowPass);
        etPass = (EditText) view.findViewById(R.id.etPass);
        ripple = (ShapeRipple) view.findViewById(R.id.ripple);
        tvCreat = (TextView) view.findViewById(R.id.tvCreat);
        linePass = view.findViewById(R.id.linePass);
        rlPass = (RelativeLayout) view.findViewById(R.id.rlPass);
        tvDeviceConnect = (TextView) view.findViewById(R.id.tvDeviceConnect);
        lvDevicesConnected = (NonScrollListView) view.findViewById(R.id.lvDevicesConnected);
    }

    //Task3: Xử lý logic
    private void setupValue() {
        //Setup ripple
        ripple.setRippleDuration(7000);
        ripple.setRippleCount(3);
        ripple.setRippleColor(Color.parseColor("#268BFF"));
        ripple.setRippleFromColor(Color.WHITE);

        // If the hotspot is already on when the view is first built, its current SSID and password
        // fill the fields and the client poll starts once the ripple has grown. Otherwise the SSID
        // field gets the device name and the ripple stays stopped.
        if (mWifiApManager.isWifiApEnabled()) {
            tvDeviceConnect.setVisibility(View.VISIBLE);

            //Hiển thị thông tin của hostpot
            WifiConfiguration wifiConfiguration = mWifiApManager.getWifiApConfiguration();
            // With no readable configuration only the fields stay empty; the rest still runs.
            if (wifiConfiguration != null) {
                etSSid.setText(wifiConfiguration.SSID);
                etPass.setText(wifiConfiguration.preSharedKey);
            }

            //show layout
            ViewPropertyObjectAnimator.animate(ripple)
                    .height(Utils.genpx(activity, 200))
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ripple.startRipple();
                            // The activity's resources: the tab may have been left meanwhile.
                            tvCreat.setText(activity.getResources().getString(R.string.hot_spot_close));
                            handler.post(waittingDeviceConnect);
                        }
                    })
                    .setDuration(2000)
                    .start();

        } else {
            ripple.stopRipple();
            tvCreat.setText(getResources().getString(R.string.hot_spot_open));
            etSSid.setText(getDeviceName());
        }

        // The adapter wraps listDevices, which is empty at this point, so the count text starts at
        // zero whatever state the hotspot is in.
        adapter = new DeviceConnectedAdapter(activity, listDevices);
        lvDevicesConnected.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The string resource holds the placeholder xxx, which is replaced with the number of
        // clients.
        tvDeviceConnect.setText(getResources().getString(R.string.hot_spot_device_connect).replace("xxx", "0"));
    }

    /**
     * Builds a default SSID from the manufacturer and model of the build. startsWith is
     * case-sensitive. With manufacturer abc, model abc 9 gives Abc 9, model ABC 9 gives Abc ABC 9,
     * and model Z 9 gives Abc Z 9.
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
     * Null or empty input gives an empty string. Only the first character is upper-cased and the
     * rest is kept as it is, so xY becomes XY.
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

    /**
     * Counts ticks of the enable poll to pick one of three waiting messages. It is never reset, so
     * a later wait continues the cycle where the last one stopped. For example, after five ticks
     * the next one shows the third message, since 5 % 3 is 2.
     */
    private int tempPosition = 0;
    /**
     * Runs after an enable request, once a second while the tab is shown, until the system reports
     * the hotspot on. Meanwhile the button text cycles through three messages.
     */
    private Runnable waittingEnableAp = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the poll until onCreateView posts it again.
            if (!isAdded()) return;
            // An exception anywhere in this block is caught and ends the poll, since nothing is
            // posted again.
            try {
                if (mWifiApManager.isWifiApEnabled()) {
                    //show layout
                    ViewPropertyObjectAnimator.animate(ripple)
                            .height(Utils.genpx(activity, 200))
                            .addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    ripple.startRipple();
                                    tvCreat.setText(activity.getResources().getString(R.string.hot_spot_close));
                                    // The button is unlocked and the stored count is zeroed
                                    // together. With the count at 0 and the list cleared, a first
                                    // poll that finds no clients changes nothing, because the text
                                    // already shows zero from the click.
                                    isEnableOnClickCreat = true;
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
                    // While the hotspot is not on yet, tick 0 shows open1, tick 1 shows open2 and
                    // tick 2 shows open3, and the check repeats one second later.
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
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Holds the client count at the last refresh. It starts at 0, which matches the empty list and
     * the zero count text set before the poll first runs.
     */
    private int oldDeviceConnect = 0;
    /**
     * Refreshes the list only when the client count changes, so a swap of one client for another
     * at the same count is not shown. It stops while the tab is away.
     */
    private Runnable waittingDeviceConnect = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) return;
            // The poll is reposted only while the hotspot is on. Once it is off, the count is
            // hidden and the poll ends without a repost.
            if (mWifiApManager.isWifiApEnabled()) {

                ArrayList<ClientScanResult> listNew = mWifiApManager.getClientList(false);
                if (oldDeviceConnect != listNew.size()) {
                    oldDeviceConnect = listNew.size();

                    tvDeviceConnect.setVisibility(View.VISIBLE);
                    tvDeviceConnect.setText(getResources().getString(R.string.hot_spot_device_connect).replace("xxx", "" + oldDeviceConnect));

                    listDevices.clear();
                    listDevices.addAll(listNew);
                    adapter.notifyDataSetChanged();
                }
                handler.postDelayed(this, 1000);

            } else {
                tvDeviceConnect.setVisibility(View.GONE);
            }
        }
    };

    //Task2: Đặt sự kiện click
    private void setupListener() {

        rlShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles whether a password is used, and hides or shows the password row and its
                // divider together.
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
            public void onClick(View view) {
                // Clicks are ignored while an enable request is still waiting to be confirmed.
                if (isEnableOnClickCreat) {
                    if (mWifiApManager.isWifiApEnabled()) {
                        // Disabling is requested with the current configuration. If the client
                        // poll is running, its next tick that finds the hotspot off hides the
                        // count and stops.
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
                        if (etSSid.getText().toString().equals("")) {
                            Toast.makeText(activity, getResources().getString(R.string.hot_spot_ssid_toast), Toast.LENGTH_SHORT).show();
                        } else if (etPass.getText().toString().equals("") || etPass.getText().toString().length() < 8) {
                            if (isUsingPass) {
                                Toast.makeText(activity, getResources().getString(R.string.hot_spot_pass_hint), Toast.LENGTH_SHORT).show();
                            } else {
                                // The login info is written first and then read back. If the
                                // configuration reads back null, a failure toast is shown and
                                // enabling is not attempted.
                                mWifiApManager.setWifiApLoginInfo(etSSid.getText().toString(), isUsingPass ? etPass.getText().toString() : "", false);
                                if (mWifiApManager.getWifiApConfiguration() == null) {
                                    Toast.makeText(activity, getResources().getString(R.string.hot_spot_on_faile), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // On success the button is locked and the enable poll starts. A
                                // false return leaves the button usable and only shows the failure
                                // toast.
                                if (mWifiApManager.setWifiApEnabled(mWifiApManager.getWifiApConfiguration(), true)) {
                                    isEnableOnClickCreat = false;
                                    tvDeviceConnect.setText(getResources().getString(R.string.hot_spot_device_connect).replace("xxx", "0"));
                                    handler.post(waittingEnableAp);
                                } else {
                                    Toast.makeText(activity, getResources().getString(R.string.hot_spot_on_faile), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // These are the same steps as in the short-password branch. With the
                            // switch off, an empty password is sent even when the field holds 8 or
                            // more characters.
                            mWifiApManager.setWifiApLoginInfo(etSSid.getText().toString(), isUsingPass ? etPass.getText().toString() : "", false);
                            if (mWifiApManager.getWifiApConfiguration() == null) {
                                Toast.makeText(activity, getResources().getString(R.string.hot_spot_on_faile), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (mWifiApManager.setWifiApEnabled(mWifiApManager.getWifiApConfiguration(), true)) {
                                isEnableOnClickCreat = false;
                                tvDeviceConnect.setText(getResources().getString(R.string.hot_spot_device_connect).replace("xxx", "0"));
                                handler.post(waittingEnableAp);
                            } else {
                                Toast.makeText(activity, getResources().getString(R.string.hot_spot_on_faile), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

}

/*
 * Shows the home screen: the current Wi-Fi name, live download and upload text, a ripple animation
 * and two buttons that open the speed test and booster activities. onCreateView inflates the
 * layout once and then runs setupLayout, setupValue and setupListener in that order, because the
 * later steps use the views that the first one finds. setupValue registers a callback with the
 * shared ThreadUpdateBandwidth instance and starts that instance if it is not running. Each update
 * is moved onto the UI thread before it touches a view. onDestroyView unregisters the callback,
 * and onCreateView registers it again when the kept view is reused.
 */
package com.cyriren.passwifi.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.cyriren.passwifi.activity.BootsActivity;
import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.activity.SpeedTestActivity;
import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.util.ThreadUpdateBandwidth;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

public class HomeFragment extends BaseFragment {
    private Button btSpeedTest;
    private Button btBoosterWifi;
    private TextView tvDown, tvUp, tvWifiName;
    private ShapeRipple ripple;
    /**
     * Created once in setupValue and kept, so that the same object can be removed in onDestroyView
     * and added back in onCreateView.
     */
    private ThreadUpdateBandwidth.CallbackBandwidth callbackBandwidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in the fragment and reused on later calls, so setup runs only
        // once per fragment instance; the bandwidth callback is added again each time the view is
        // shown, and removed when it goes.
        if (view == null) {
            activity = (MainActivity) getActivity();
            view = inflater.inflate(R.layout.home_layout, null);
            setupLayout();
            setupValue();
            setupListener();
        } else {
            // A reused view may still be attached to its former parent, so it is detached first.
            // If the parent is null the call throws, and that exception is caught and ignored.
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
            }
            ThreadUpdateBandwidth.getInstance(activity).addCallbackBandwidth(callbackBandwidth);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //Task1: Xử lý layout
    private void setupLayout() {
        btSpeedTest = (Button) view.findViewById(R.id.btSpeedTest);
        btBoosterWifi = (Button) view.findViewById(R.id.btBoosterWifi);
        tvDown = (TextView) view.findViewById(R.id.tvHome_down);
        tvUp = (TextView) view.findViewById(R.id.tvHome_up);
        ripple = (ShapeRipple) view.findViewById(R.id.ripple);
        tvWifiName = (TextView) view.findViewById(R.id.tvHome_wifi_name);
    }

    //Task3: Xử lý logic
    private void setupValue() {
        WifiApplication wifiApplication = (WifiApplication) getActivity().getApplication();
        // The radar image and margins are shrunk in place through their existing layout params
        // only when the application's width field is below 720. At 720 or more the sizes from the
        // layout stay.
        if (wifiApplication.width < 720) {
            //Ripple image
            ImageView ivRadar = (ImageView) view.findViewById(R.id.ivRadar);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivRadar.getLayoutParams();
            layoutParams.height = Utils.genpx(activity, 75);
            layoutParams.width = Utils.genpx(activity, 75);

            //Speed layout
            RelativeLayout rlSpeedTest = (RelativeLayout) view.findViewById(R.id.rlSpeedTest);
            RelativeLayout.LayoutParams rlSpeedTestParam = (RelativeLayout.LayoutParams) rlSpeedTest.getLayoutParams();
            rlSpeedTestParam.setMargins(0, Utils.genpx(activity, 5), 0, 0);

            //Booster wifi layout
            RelativeLayout rlBoosterWifi = (RelativeLayout) view.findViewById(R.id.rlBoosterWifi);
            RelativeLayout.LayoutParams rlBoosterWifiParam = (RelativeLayout.LayoutParams) rlBoosterWifi.getLayoutParams();
            rlBoosterWifiParam.setMargins(0, Utils.genpx(activity, 5), 0, 0);

            //Speed up linear
            LinearLayout llUpDown = (LinearLayout) view.findViewById(R.id.llHome_down_up);
            RelativeLayout.LayoutParams llUpDownParam = (RelativeLayout.LayoutParams) llUpDown.getLayoutParams();
            llUpDownParam.setMargins(0, 0, 0, Utils.genpx(activity, 10));

            //Wifi name
            TextView tvWifiName = (TextView) view.findViewById(R.id.tvHome_wifi_name);
            RelativeLayout.LayoutParams tvWifiNameParam = (RelativeLayout.LayoutParams) tvWifiName.getLayoutParams();
            tvWifiNameParam.setMargins(0, 0, 0, Utils.genpx(activity, 10));

        }

        //Ripple setup
        ripple.setRippleDuration(3000);
        ripple.setRippleCount(3);
        ripple.setRippleColor(Color.WHITE);
        ripple.setRippleFromColor(Color.GRAY);

        //Wifi name
        tvWifiName.setText(DeviceUtil.getWifiName(activity));


        // The same instance is returned for every caller; onDestroyView removes this callback.
        ThreadUpdateBandwidth threadUpdateBandwidth = ThreadUpdateBandwidth.getInstance(activity);
        // Called with the download and upload text. It does not touch views itself but posts to
        // the UI thread. There the Wi-Fi name is replaced only if it differs from the text already
        // shown, and then both speeds are set. Any exception in that block is caught and dropped,
        // so one failed update does not stop later ones.
        callbackBandwidth = new ThreadUpdateBandwidth.CallbackBandwidth() {
            @Override
            public void update(final String strDown, final String strUp) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (!DeviceUtil.getWifiName(activity).equals(tvWifiName.getText().toString())) {
                                tvWifiName.setText(DeviceUtil.getWifiName(activity));
                            }
                            tvDown.setText(strDown);
                            tvUp.setText(strUp);

                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        threadUpdateBandwidth.addCallbackBandwidth(callbackBandwidth);
        // start is called only while isRunning reports false, so a later fragment that adds its
        // own callback reuses the running instance instead of starting it a second time.
        if (!threadUpdateBandwidth.isRunning()) {
            threadUpdateBandwidth.start();
        }


    }

    @Override
    public void onDestroyView() {
        // Without this removal the shared instance would keep delivering updates to this
        // fragment's views while they are off screen.
        ThreadUpdateBandwidth.getInstance(activity).removeCallbackBandwidth(callbackBandwidth);
        super.onDestroyView();
    }

    //Task2: Đặt sự kiện click
    private void setupListener() {
        //Khi click vào speed test
        btSpeedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons use the same request code, 22109, so a result that reaches the
                // activity cannot show by its code alone which screen returned it.
                activity.startActivityForResult(new Intent(activity, SpeedTestActivity.class), 22109);
            }
        });

        //Khi click vào booter wifi
        btBoosterWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivityForResult(new Intent(activity, BootsActivity.class), 22109);
            }
        });
    }


}

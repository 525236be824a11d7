package com.cyriren.passwifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.cyriren.passwifi.ads.AdsBannerView;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.customview.SliderMenuLeft;
import com.cyriren.passwifi.fragment.BaseFragment;
import com.cyriren.passwifi.fragment.DataUsageFragment;
import com.cyriren.passwifi.fragment.DeviceFragment;
import com.cyriren.passwifi.fragment.HomeFragment;
import com.cyriren.passwifi.fragment.HotSpotFragment;
import com.cyriren.passwifi.fragment.WifiListHostFragment;
import com.cyriren.passwifi.global.BaseBackPressedListener;
import com.cyriren.passwifi.global.OnBackPressedListener;
import com.cyriren.passwifi.network.ThreadGetControlApp;
import com.vmb.wifipassword.view2017.R;

import java.util.Stack;

/**
 * Main screen: action bar, one fragment per tab (Home, Wi-Fi, Devices, Data usage, Hotspot) and
 * the side menu in a drawer. Each tab change is pushed on stackFragment; back pops it through
 * BaseBackPressedListener until only the first screen is left, then leaves the app.
 */
public class MainActivity extends BaseActivity {
    /**
     * True from onCreate until onDestroy, so other code can tell whether the main screen is alive.
     */
    public static boolean isRunning = false;

    /**
     * These are indexes into tvTabs, so the tab views in setupLayout must stay in this order.
     */
    public static final int TAB_HOME = 0, TAB_WIFI = 1, TAB_DEVICES = 2, TAB_DATA_USAGE = 3, TAB_HOTSPOT = 4;

    public BaseActionbar baseActionbar;
    private DrawerLayout drawerLayout;
    private SliderMenuLeft sliderMenuLeft;
    private View container;
    private TextView[] tvTabs;

    /**
     * This is the history of shown tabs, and its top is always the fragment on screen. An instance
     * may appear more than once, for example Home, Wifi, Home.
     */
    private Stack<BaseFragment> stackFragment = new Stack<>();
    private OnBackPressedListener onBackPressedListener;

    private HomeFragment homeFragment;
    private WifiListHostFragment wifiListHostFragment;
    private DeviceFragment deviceFragment;
    private DataUsageFragment dataUsageFragment;
    private HotSpotFragment hotSpotFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        isRunning = true;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The screen size in pixels is kept on the application for other screens to read.
        getWifiApplication().width = displayMetrics.widthPixels;
        getWifiApplication().height = displayMetrics.heightPixels;

        // setupLayout must run first, because setupListener and showTab use the views it finds.
        setupLayout();
        setupListener();
        showTab(TAB_HOME);

        // loadAds below works with whatever config is at hand; the thread may call loadAds again
        // once the config arrives.
        new ThreadGetControlApp(this).start();
        loadAds();
    }

    private void setupLayout() {
        baseActionbar = (BaseActionbar) findViewById(R.id.baseActionbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        sliderMenuLeft = (SliderMenuLeft) findViewById(R.id.sliderMenuLeft);
        container = findViewById(R.id.main_container);
        tvTabs = new TextView[]{
                (TextView) findViewById(R.id.tvTabHome),
                (TextView) findViewById(R.id.tvTabWifi),
                (TextView) findViewById(R.id.tvTabDevices),
                (TextView) findViewById(R.id.tvTabDataUsage),
                (TextView) findViewById(R.id.tvTabHotspot)};

        onBackPressedListener = new BaseBackPressedListener(getSupportFragmentManager(), stackFragment, container);
    }

    private void setupListener() {
        for (int i = 0; i < tvTabs.length; i++) {
            // This is a final copy of i that the anonymous listener can capture.
            final int tab = i;
            tvTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }

        baseActionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onClickMenuLeft() {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            @Override
            public void onClickMenuRight() {
                // The stack is never empty here, because onCreate pushes Home before any click.
                // The right icon is visible only on Devices and Data usage, so other fragments are
                // ignored.
                BaseFragment fragment = stackFragment.peek();
                if (fragment == deviceFragment) {
                    deviceFragment.startDiscovering();
                } else if (fragment == dataUsageFragment) {
                    dataUsageFragment.showListMenu(baseActionbar.getIvRight());
                }
            }

            @Override
            public void onClickMenuRight2() {
                if (stackFragment.peek() == deviceFragment) {
                    deviceFragment.showListMenu(baseActionbar.getIvRight2());
                }
            }

            @Override
            public void onSearch(String key) {
            }
        });

        sliderMenuLeft.setOnActionFromSliderMenuLeft(new SliderMenuLeft.onActionFromSliderMenuLeft() {
            @Override
            public void onClickHotSpot() {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(activity, HotSpotActivity.class));
            }

            @Override
            public void onClickSetting() {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(activity, WifiPassActivity.class));
            }

            @Override
            public void onClick() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }

            @Override
            public void onClickGraph() {
                drawerLayout.closeDrawer(GravityCompat.START);
                showTab(TAB_DATA_USAGE);
            }

            @Override
            public void onClickWidget() {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(activity, WidgetActivity.class));
            }
        });
    }

    /**
     * Shows the tab's fragment and pushes it on the stack; choosing the tab already shown does
     * nothing.
     */
    public void showTab(int tab) {
        BaseFragment fragment = getTabFragment(tab);
        // A repeated tap on the current tab must not push the same fragment twice in a row.
        if (!stackFragment.isEmpty() && stackFragment.peek() == fragment) {
            return;
        }
        stackFragment.push(fragment);
        // Back history lives only in stackFragment, so the FragmentManager back stack stays empty.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .disallowAddToBackStack()
                .commit();
        updateTabViews();
    }

    /**
     * Each fragment is made once and then reused, so a tab keeps its instance between visits. Any
     * unknown tab value falls through to Home.
     */
    private BaseFragment getTabFragment(int tab) {
        switch (tab) {
            case TAB_WIFI:
                if (wifiListHostFragment == null) {
                    wifiListHostFragment = new WifiListHostFragment();
                }
                return wifiListHostFragment;
            case TAB_DEVICES:
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                }
                return deviceFragment;
            case TAB_DATA_USAGE:
                if (dataUsageFragment == null) {
                    dataUsageFragment = new DataUsageFragment();
                }
                return dataUsageFragment;
            case TAB_HOTSPOT:
                if (hotSpotFragment == null) {
                    hotSpotFragment = new HotSpotFragment();
                }
                return hotSpotFragment;
            default:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                return homeFragment;
        }
    }

    /**
     * Tab bar highlight, title and action bar icons for the fragment on top of the stack.
     */
    private void updateTabViews() {
        // The tab is found by the identity of the top fragment; anything unmatched counts as Home.
        BaseFragment fragment = stackFragment.peek();
        int tab = TAB_HOME;
        if (fragment == wifiListHostFragment) {
            tab = TAB_WIFI;
        } else if (fragment == deviceFragment) {
            tab = TAB_DEVICES;
        } else if (fragment == dataUsageFragment) {
            tab = TAB_DATA_USAGE;
        } else if (fragment == hotSpotFragment) {
            tab = TAB_HOTSPOT;
        }
        for (int i = 0; i < tvTabs.length; i++) {
            tvTabs[i].setTextColor(ContextCompat.getColor(activity,
                    i == tab ? R.color.core_tab_selected : R.color.core_tab_text));
        }
        baseActionbar.goneEt();
        // Home shows the app name, and every other tab uses its tab label as the title.
        baseActionbar.getTvTitle().setText(tab == TAB_HOME ? getString(R.string.app_name) : tvTabs[tab].getText());

        // These icons decide what onClickMenuRight and onClickMenuRight2 can react to: refresh and
        // a menu on Devices, a list on Data usage.
        switch (tab) {
            case TAB_DEVICES:
                baseActionbar.getIvRight().setImageResource(R.drawable.ic_refresh_black_48dp);
                baseActionbar.getIvRight().setVisibility(View.VISIBLE);
                baseActionbar.getIvRight2().setVisibility(View.VISIBLE);
                break;
            case TAB_DATA_USAGE:
                baseActionbar.getIvRight().setImageResource(R.drawable.core_ic_list);
                baseActionbar.getIvRight().setVisibility(View.VISIBLE);
                baseActionbar.getIvRight2().setVisibility(View.GONE);
                break;
            default:
                baseActionbar.getIvRight().setVisibility(View.GONE);
                baseActionbar.getIvRight2().setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called again once the ads config has come (ThreadGetControlApp).
     */
    public void loadAds() {
        ((AdsBannerView) findViewById(R.id.main_ads_banner)).loadAds();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then pops a tab, and leaves the app only when one screen
        // is left.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (stackFragment.size() > 1) {
            // The listener swaps the container to the previous fragment, so the tab bar must be
            // refreshed afterwards.
            onBackPressedListener.doBack();
            updateTabViews();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}

/*
 * Shows the devices found on the current Wi-Fi network and lets the user view, rename and mark
 * each one, with results saved per network name in a local database. On first run or after a
 * version change it copies the bundled services and saves databases in the background before any
 * scan starts. setInfo works out the range of addresses to probe, and startDiscovering hands that
 * range to a discovery task after a short delay; the task reports back through addHost,
 * setProgress, startScan and stopScan. The hosts list is shared by the list adapter, the detail
 * popup and the saved-network menu, and each host's position must match its index in that list.
 */
package com.cyriren.passwifi.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.adapter.DevicesSameWifiAdapter;
import com.cyriren.passwifi.devices.AbstractDiscoveryFragment;
import com.cyriren.passwifi.devices.DefaultDiscoveryFragment;
import com.cyriren.passwifi.devices.FragmentNet;
import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.devices.Network.NetInfo;
import com.cyriren.passwifi.devices.Utils.Db;
import com.cyriren.passwifi.devices.Utils.Prefs;
import com.cyriren.passwifi.sql.DataBaseHelper;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.util.Utils;
import com.cyriren.passwifi.util.WifiConnector;
import com.vmb.wifipassword.view2017.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceFragment extends FragmentNet {
    private final String TAG = "ActivityDiscovery";
    public TextView tvWifiName;
    private TextView tvWarning, tvCountDevices;
    private ProgressBar pbProgress;
    private ImageView ivWifi;
    private ListPopupWindow popupWindowMenu;
    private long timeClickMenu;

    public static final int SCAN_PORT_RESULT = 1;
    private static LayoutInflater mInflater;
    /**
     * Hash of the last network handled by setInfo; a different hash is how a network change is
     * detected.
     */
    private int currentNetwork = 0;
    /**
     * Unsigned 32-bit addresses held in longs: the device's own address and the first and last
     * address to probe.
     */
    private long network_ip = 0, network_start = 0, network_end = 0;
    /**
     * Backing list of the list adapter; every change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<HostBean> hosts = new ArrayList<>();
    /**
     * The running discovery task, or null when none runs; cancelTasks cancels it and clears the
     * field.
     */
    private AbstractDiscoveryFragment mDiscoveryTask = null;
    // Runs the delayed start of a discovery; a new start or a saved network drops a pending one.
    private final Handler discoveryHandler = new Handler();
    public static String PKG = "com.vmb.app.passwifi";
    /**
     * Static so that CreateServicesDb can store the database version without holding the fragment.
     */
    public static SharedPreferences prefs = null;
    DevicesSameWifiAdapter adapter;
    public static final long VIBRATE = 250L;
    public DataBaseHelper dbHelper;
    /**
     * Backing list of the saved-network popup, refilled each time the popup opens.
     */
    private List<String> listWifi = new ArrayList<>();
    /**
     * Set by startScan and cleared by stopScan or a saved-network pick; startDiscovering uses it
     * to tell a stop tap from a start tap.
     */
    private boolean isScanning = false;

    /**
     * Opens the database helper before any view exists; a failure to create or open it is only
     * logged, so later calls on dbHelper can fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PKG = activity.getPackageName();
        dbHelper = new DataBaseHelper(activity);
        try {
            dbHelper.createDataBase();
            dbHelper.openDataBase();
        } catch (Exception e) {
            Utils.e("error creat, open db: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate opens a new helper each time the tab is shown again.
        dbHelper.close();
    }

    /**
     * The inflated view is kept in the field and reused, so layout, values and listeners are set
     * up only once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            activity = (MainActivity) getActivity();
            view = inflater.inflate(R.layout.device_layout, null);
            setupLayout();
            setupValue();
            setupListener();
        } else {
            // A reused view may still be attached to its old parent, and it has to be removed
            // before it can be added again; any failure here is ignored.
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Besides finding views, this wires the host list to the adapter and writes the default
     * interface into the preferences each time it runs. It ends in phase3, which leads to the
     * first scan.
     */
    private void setupLayout() {
        tvWarning = (TextView) view.findViewById(R.id.tvWarning);
        ivWifi = (ImageView) view.findViewById(R.id.ivWifi);
        tvWifiName = (TextView) view.findViewById(R.id.tvWifiName);
        tvCountDevices = (TextView) view.findViewById(R.id.tvCountDevices);
        mInflater = LayoutInflater.from(ctxt);
        adapter = new DevicesSameWifiAdapter(this, hosts);
        ListView list = (ListView) view.findViewById(R.id.output);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The tapped row's index is also the host's index in hosts.
                showDetailHostBean(hosts.get(position));
            }
        });
        adapter.notifyDataSetChanged();
        pbProgress = (ProgressBar) view.findViewById(R.id.pbProgress);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = prefs.edit();

        // Set a default netInterface
        edit.putString("interface", Prefs.DEFAULT_INTF).apply();

        phase3(activity);
    }

    private void setupValue() {
        tvWifiName.setText(DeviceUtil.getWifiName(activity));
        // The device_count string has an xxx placeholder that is replaced with the count, which is
        // 0 before any host is found.
        tvCountDevices.setText(getResources().getString(R.string.device_count).replace("xxx", "0"));
    }

    private void setupListener() {
    }

    // Rebuilds the bundled databases when the stored version code differs from the installed one
    private void phase3(Context ctxt) {
        try {
            // The stored value defaults to 1, so a fresh install whose version code is not 1
            // copies the databases. The copy task starts discovery itself when it finishes;
            // otherwise discovery starts here at once.
            if (prefs.getInt("resetservicesdb", 1) != activity.getPackageManager().getPackageInfo(PKG, 0).versionCode) {
                new CreateServicesDb(this).execute();
            } else {
                pbProgress.setIndeterminate(false);
                startDiscovering();
            }
        } catch (PackageManager.NameNotFoundException e) {
            pbProgress.setIndeterminate(false);
            startDiscovering();
        }
    }

    /**
     * Runs only when the network hash changes. It cancels any scan but keeps the list, then sets
     * network_start and network_end either from the custom ip_start and ip_end settings or from
     * the prefix length.
     */
    @Override
    protected void setInfo() {
        Utils.d("device fragment setInfo");
        if (currentNetwork != net.hashCode()) {
            Log.i(TAG, "Network info has changed");

            // update current network hashcode
            currentNetwork = net.hashCode();

            // Stop any possible async task
            cancel(false);

            // calculate the minimum and maximum IPs
            network_ip = NetInfo.getUnsignedLongFromIp(net.ip);

            if (prefs.getBoolean("ip_custom", false)) {
                // get fixed values from settings
                network_start = NetInfo.getUnsignedLongFromIp(prefs.getString("ip_start", "0.0.0.0"));
                network_end = NetInfo.getUnsignedLongFromIp(prefs.getString("ip_end", "0.0.0.0"));
            } else {
                // get values calculated from cidr
                // consider custom cidr too
                if (prefs.getBoolean("cidr_custom", false))
                    net.cidr = Integer.parseInt(prefs.getString("cidr", "24"));

                // With cidr 24, shift is 8. Clearing the low 8 bits and adding 1 gives the .1
                // host, and OR-ing in 255 and subtracting 1 gives .254, so the network and
                // broadcast addresses are skipped.
                int shift = (32 - net.cidr);
                if (net.cidr < 31) {
                    network_start = (network_ip >> shift << shift) + 1;
                    network_end = (network_start | ((1 << shift) - 1)) - 1;
                } else {
                    network_start = (network_ip >> shift << shift);
                    network_end = (network_start | ((1 << shift) - 1));
                }

                // set these calculated values to settings
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putString("ip_start", NetInfo.getIpFromLongUnsigned(network_start));
                prefsEdit.putString("ip_end", NetInfo.getIpFromLongUnsigned(network_end));
                prefsEdit.apply();
            }
        }
    }

    @Override
    protected void setButtons(boolean disable) {
    }

    /**
     * Passing true to AsyncTask.cancel may interrupt the task's thread if it is running.
     */
    @Override
    public void cancelTasks() {
        Utils.d("device fragment cancelTasks");
        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }
    }

    /**
     * Stops discovery and restores the refresh icon. The host list is cleared, and a pending start
     * dropped, only when isClearList is true.
     */
    public void cancel(boolean isClearList) {
        cancelTasks();
        // Restores the refresh icon; this fails quietly if the activity or its action bar is not
        // ready.
        try {
            ((MainActivity) activity).baseActionbar.getIvRight().setImageResource(R.drawable.ic_refresh_black_48dp);
        } catch (Exception e) {
        }
        if (isClearList && hosts != null) {
            discoveryHandler.removeCallbacksAndMessages(null);
            hosts.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A host returned from the port scan screen replaces the entry at its stored position, so
     * positions must still match list indexes when the result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SCAN_PORT_RESULT:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(HostBean.EXTRA)) {
                    HostBean host = data.getParcelableExtra(HostBean.EXTRA);
                    if (host != null) {
                        hosts.set(host.position, host);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    // click start scan
    public void startDiscovering() {
        // check WiFi status before start search clients
        if (new WifiConnector(activity, false).isWifiEnbled()) {
            tvWarning.setVisibility(View.GONE);
        } else {
            tvWarning.setVisibility(View.VISIBLE);
        }
        // While a scan is running, this call stops it and keeps its hosts, and the else branch
        // below resets isScanning, so the next tap starts a fresh scan. When no scan is running,
        // the old list and any pending start are cleared first.
        cancel(!isScanning);

        if (!isScanning) {
            // The new discovery task starts after a 1000 ms delay; a tap meanwhile replaces it. Any
            // failure inside is swallowed and no scan runs.
            discoveryHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // The name is read again when the delayed start runs, because hosts are
                        // saved under the name shown.
                        tvWifiName.setText(DeviceUtil.getWifiName(activity));
                        mDiscoveryTask = new DefaultDiscoveryFragment(DeviceFragment.this);

                        // The range comes from the latest setInfo call; until setInfo has run, all
                        // three values are 0.
                        mDiscoveryTask.setNetwork(network_ip, network_start, network_end);
                        mDiscoveryTask.execute();
                        Toast.makeText(activity, R.string.discover_start, Toast.LENGTH_SHORT).show();
                        ivWifi.setImageResource(R.drawable.ico_wifi);
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        } else
            isScanning = false;
    }

    /**
     * The position is set to the list size before adding, so it equals the host's index. The known
     * or new flag comes from the database, keyed by the Wi-Fi name on screen.
     */
    public void addHost(HostBean host) {
        host.position = hosts.size();
        host.isQuen  = dbHelper.addDevice(tvWifiName.getText().toString(), host);
        hosts.add(host);
        adapter.notifyDataSetChanged();
        try {
            tvCountDevices.setText(getResources().getString(R.string.device_count).replace("xxx", hosts.size() + ""));
        } catch (Exception e) {
        }
    }

    /**
     * Values above 10000 are capped at 10000; a saved-network load passes 10000 to show a full
     * bar.
     */
    public void setProgress(int progress) {
        try {
            progress = progress > 10000 ? 10000 : progress;
            pbProgress.setProgress(progress);
        } catch (Exception e) {
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so the task does not keep a closed fragment
     * reachable. Every step checks that the fragment still exists.
     */
    private static class CreateServicesDb extends AsyncTask<Void, String, Void> {
        private WeakReference<DeviceFragment> mFragment;
        private boolean copied = false;

        private CreateServicesDb(DeviceFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Both bundled database files are copied. Only after both succeed is a row for this
            // phone, with _id 0, inserted into the nic table of saves.db.
            DeviceFragment fragment = mFragment.get();
            if (fragment != null) {
                Db db = new Db(fragment.getActivityApp());
                try {
                    db.copyDbToDevice(R.raw.services, "services.db");
                    db.copyDbToDevice(R.raw.saves, "saves.db");
                    copied = true;

                    NetInfo net = new NetInfo(fragment.getActivityApp());

                    ContentValues values = new ContentValues();
                    values.put("_id", 0);

                    // A missing MAC address is replaced by NOMAC. The value stored has its colons
                    // removed and is upper-cased, so a value like aa:bb:cc becomes AABBCC.
                    if (net.macAddress == null) {
                        net.macAddress = NetInfo.NOMAC;
                    }
                    values.put("mac", net.macAddress.replace(":", "").toUpperCase());
                    values.put("name", fragment.getActivityApp().getString(R.string.discover_myphone_name));
                    SQLiteDatabase data = Db.openDb("saves.db");
                    data.insert("nic", null, values);

                    data.close();
                } catch (NullPointerException e) {
                    Log.e("XXX", e.getMessage());
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        Log.e("XXX", e.getMessage());
                    } else {
                        Log.e("XXX", "Unknown IOException");
                    }
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            DeviceFragment fragment = mFragment.get();
            if (fragment != null) {
                try {
                    SharedPreferences.Editor editserv = DeviceFragment.prefs.edit();
                    // The version is stored only once both files are copied, so a failed copy is
                    // tried again on the next start.
                    if (copied) editserv.putInt("resetservicesdb", fragment.getActivityApp().getPackageManager().getPackageInfo(PKG, 0).versionCode);
                    editserv.apply();
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("XXX", e.getMessage());
                } finally {
                    // In finally, so discovery starts even when reading the version code fails.
                    fragment.pbProgress.setIndeterminate(false);
                    fragment.startDiscovering();
                }
            }
        }
    }

    /**
     * Taps less than 400 ms after the last open, close or pick are ignored. Otherwise a tap
     * toggles the popup: it closes an open one, or builds a new one listing the saved network
     * names from the database.
     */
    public void showListMenu(final View anchor) {
        if ((System.currentTimeMillis() - timeClickMenu) >= 400) {
            if (popupWindowMenu != null) {
                timeClickMenu = System.currentTimeMillis();
                popupWindowMenu.dismiss();
                popupWindowMenu = null;
            } else {
                timeClickMenu = System.currentTimeMillis();
                popupWindowMenu = new ListPopupWindow(activity);
                listWifi.clear();
                listWifi.addAll(dbHelper.getListSsid());
                // This local adapter hides the field of the same name, which is why the pick
                // handler names DeviceFragment.this.adapter.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.menu_dropdown_item_list_wifi_offline, listWifi);
                popupWindowMenu.setAnchorView(anchor);
                popupWindowMenu.setAdapter(adapter);
                // The popup width is two thirds of the screen width.
                popupWindowMenu.setWidth((int) (DeviceUtil.getWidthScreen(activity) / 1.5F));
                popupWindowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String wifiName = listWifi.get(position);
                        // Picking the network the phone is on starts a live scan. Any other name
                        // stops scanning and shows the hosts saved for that name.
                        if (wifiName.equals(DeviceUtil.getWifiName(activity))) {
                            Utils.d("scan wifi online: " + wifiName);
                            startDiscovering();
                        } else {
                            Utils.d("scan wifi offline: " + wifiName);
                            cancel(true);
                            tvWifiName.setText(wifiName);
                            List<HostBean> listTemp = dbHelper.getListHostBean(wifiName);
                            // Saved hosts are numbered from 0 before they are added; hosts was
                            // just cleared by cancel(true), so their positions match the list
                            // indexes.
                            for (int i = 0; i < listTemp.size(); i++) {
                                listTemp.get(i).position = i;
                            }
                            hosts.addAll(listTemp);
                            DeviceFragment.this.adapter.notifyDataSetChanged();
                            tvCountDevices.setText(getResources().getString(R.string.device_count).replace("xxx", hosts.size() + ""));
                            setProgress(10000);

                            // A saved list is not a running scan, so the next refresh tap starts a
                            // scan instead of stopping one.
                            isScanning = false;
                            ivWifi.setImageResource(R.drawable.ic_wifi_black_48dp);
                        }

                        timeClickMenu = System.currentTimeMillis();
                        popupWindowMenu.dismiss();
                        popupWindowMenu = null;
                    }
                });
                // Dismissing by touching outside the popup also resets the timer and the field, so
                // the next tap opens a new popup.
                popupWindowMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        timeClickMenu = System.currentTimeMillis();
                        popupWindowMenu = null;
                    }
                });
                popupWindowMenu.show();
            }
        }
    }

    PopupWindow popupWindow = null;
    /**
     * Marks a scan as running, so the next refresh tap in startDiscovering stops it instead of
     * starting another one.
     */
    public void startScan() {
        isScanning = true;
    }

    /**
     * Restores the refresh icon and clears the running flag, so the next tap starts a new scan.
     */
    public void stopScan() {
        ((MainActivity) activity).baseActionbar.getIvRight().setImageResource(R.drawable.ic_refresh_black_48dp);
        isScanning = false;
    }

    /**
     * Builds a full-screen popup for one host, with its name, icon, vendor, IP, MAC, first and
     * last seen times and a known or new toggle. Any exception while building it is logged and the
     * popup is not shown.
     */
    void showDetailHostBean(final HostBean hostBean) {
        try {
            final View popupView = LayoutInflater.from(activity).inflate(R.layout.device_layout_popup_window, null);
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final EditText etDeviceName = (EditText) popupView.findViewById(R.id.etDeviceName);
            etDeviceName.setText(hostBean.deviceName);
            final ImageView ivDeviceType = (ImageView) popupView.findViewById(R.id.ivDeviceType);
            final TextView tvVendor = (TextView) popupView.findViewById(R.id.tvVendor);
            final TextView tvIp = (TextView) popupView.findViewById(R.id.tvIp);
            final TextView tvMac = (TextView) popupView.findViewById(R.id.tvMac);
            final TextView tvFirst = (TextView) popupView.findViewById(R.id.tvTimeFirst);
            final TextView tvLast = (TextView) popupView.findViewById(R.id.tvTimeLast);
            final TextView tvKnown = (TextView) popupView.findViewById(R.id.tvQuen);


            // Gateways get the router icon; every other host gets the unknow icon.
            if (hostBean.deviceType == HostBean.TYPE_GATEWAY) {
                ivDeviceType.setImageResource(R.drawable.router);
            } else if (hostBean.isAlive != 1 && hostBean.hardwareAddress.equals(NetInfo.NOMAC)) {
                ivDeviceType.setImageResource(R.drawable.unknow);
            } else {
                ivDeviceType.setImageResource(R.drawable.unknow);
            }
            tvVendor.setText(hostBean.nicVendor);
            tvIp.setText(hostBean.ipAddress);
            tvMac.setText(hostBean.hardwareAddress);

            // Times are stored as strings of epoch milliseconds. A string that does not parse as a
            // long throws here and ends in the outer catch.
            tvFirst.setText(getDate(Long.valueOf(hostBean.timeFirst)));
            tvLast.setText(getDate(Long.valueOf(hostBean.timeLast)));

            // Only the exact string false counts as new; any other value shows the host as known.
            if (hostBean.isQuen.equals("false")) {
                tvKnown.setBackgroundResource(R.drawable.bg_bt_la);
                tvKnown.setText(getResources().getString(R.string.device_la));
            } else {
                tvKnown.setBackgroundResource(R.drawable.bg_bt_quen);
                tvKnown.setText(getResources().getString(R.string.device_quen));
            }

            tvKnown.setOnClickListener(new impleOnClick(hostBean, tvKnown));

            final TextView tvClose = (TextView) popupView.findViewById(R.id.tvClose);
            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes first. The name is saved only if it is not empty, and
                    // timeFirst is set to now if it was empty, so the stored record has a time.
                    popupWindow.dismiss();
                    final String s = etDeviceName.getText().toString();
                    if (!s.equals("")) {
                        hostBean.deviceName = etDeviceName.getText().toString();
                        if (dbHelper != null) {
                            if (hostBean.timeFirst.equals("")) hostBean.timeFirst = "" + Calendar.getInstance().getTimeInMillis();
                            dbHelper.updateDevice(tvWifiName.getText().toString(), hostBean);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // PopupWindow needs a background drawable for outside touches and the back key to
            // dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.AnimationPopup);

            if (popupWindow != null && !popupWindow.isShowing()) {
                popupWindow.showAtLocation(ivWifi, Gravity.CENTER, 0, 0);
            }
        } catch (Exception e) {
            Utils.e("error show popup detail client: " + e.getMessage());
        }
    }

    /**
     * The pattern places slashes so that splitting on / gives four parts: month, day, the year
     * with its comma and spaces, and HH:mm. The result is the month name, a space, the day without
     * a leading zero, the year part, and a 12-hour time. Any failure returns Unknown.
     */
    private String getDate(long timeStamp) {
        String s = "Unknown";
        try {
            DateFormat sdf = new SimpleDateFormat("MM/dd/, yyyy /HH:mm");
            Date netDate = (new Date(timeStamp));
            String[] resultArray = sdf.format(netDate).split("/");
            final String MM = getMonth(Integer.valueOf(resultArray[0]));
            int dd = Integer.valueOf(resultArray[1]);
            String HHmm = getHHmm(resultArray[3]);

            s = MM + " " + dd + resultArray[2] + HHmm;
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Converts a 24-hour HH:mm to 12-hour time. 14:07 becomes 2:07 PM, 09:30 becomes 9:30 AM and
     * 12:15 stays 12:15 PM. Input that already has AM or PM is returned unchanged.
     */
    private String getHHmm(String HHmm) {
        if (HHmm.contains("AM") || HHmm.contains("PM")) return HHmm;
        int HH = Integer.valueOf(HHmm.split(":")[0]);
        if (HH >= 0 && HH < 12) HHmm = HH + ":" + HHmm.split(":")[1] + " AM";
        else {
            if (HH > 12) HH -= 12;
            HHmm = HH + ":" + HHmm.split(":")[1] + " PM";
        }
        return HHmm;
    }

    /**
     * Maps months 1 to 12 to localized names; any other value gives Unknown.
     */
    private String getMonth(int MM) {
        String s;
        switch (MM) {
            case 1: s = getResources().getString(R.string.device_month_1);
                break;
            case 2: s = getResources().getString(R.string.device_month_2);
                break;
            case 3: s = getResources().getString(R.string.device_month_3);
                break;
            case 4: s = getResources().getString(R.string.device_month_4);
                break;
            case 5: s = getResources().getString(R.string.device_month_5);
                break;
            case 6: s = getResources().getString(R.string.device_month_6);
                break;
            case 7: s = getResources().getString(R.string.device_month_7);
                break;
            case 8: s = getResources().getString(R.string.device_month_8);
                break;
            case 9: s = getResources().getString(R.string.device_month_9);
                break;
            case 10: s = getResources().getString(R.string.device_month_10);
                break;
            case 11: s = getResources().getString(R.string.device_month_11);
                break;
            case 12: s = getResources().getString(R.string.device_month_12);
                break;
            default: s = "Unknown";
                break;
        }
        return s;
    }

    /**
     * Toggles a host between known and new. It updates the label and background in place and saves
     * the host under the Wi-Fi name on screen, setting timeFirst to now if it was empty.
     */
    class impleOnClick implements View.OnClickListener {
        HostBean host;
        TextView tvQuen;

        impleOnClick(final HostBean host, TextView tvQuen) {
            this.host = host;
            this.tvQuen = tvQuen;
        }

        @Override
        public void onClick(View v) {
            if (host.isQuen.equals("false")) {
                host.isQuen = "true";
                tvQuen.setBackgroundResource(R.drawable.bg_bt_quen);
                tvQuen.setText(getResources().getString(R.string.device_quen));
            } else {
                host.isQuen = "false";
                tvQuen.setBackgroundResource(R.drawable.bg_bt_la);
                tvQuen.setText(getResources().getString(R.string.device_la));
            }
            if (dbHelper != null) {
                if (host.timeFirst.equals("")) host.timeFirst = "" + Calendar.getInstance().getTimeInMillis();
                dbHelper.updateDevice(tvWifiName.getText().toString(), host);
            }
        }
    }
}

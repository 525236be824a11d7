/*
 * Lists the devices on the current Wi-Fi network and the devices saved for other networks. On
 * creation it opens the local database and builds the list and action bar. It then either copies
 * the bundled service databases in a background task, when the stored version differs from the
 * app's version code, or starts discovery at once; both paths end in startDiscovering.
 * startDiscovering cancels any running task and, one second later, runs DefaultDiscoveryActivity
 * over the address range computed by setInfo. addHost, setProgressNew, startScan and stopScan are
 * public hooks that update the list, the progress bar and the refresh icon, and each host's
 * position must equal its index in hosts. The menu lists saved networks and, for one other than
 * the connected Wi-Fi, loads its stored devices instead of scanning.
 */
package com.cyriren.passwifi.activity;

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

import com.cyriren.passwifi.adapter.DevicesSameWifiAdapterActivity;
import com.cyriren.passwifi.customview.BaseActionbar;
import com.cyriren.passwifi.devices.AbstractDiscoveryActivity;
import com.cyriren.passwifi.devices.ActivityNet;
import com.cyriren.passwifi.devices.DefaultDiscoveryActivity;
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

/**
 * Relies on the activity, ctxt and net members inherited from ActivityNet, and overrides its
 * setInfo, setButtons and cancelTasks.
 */
public class DeviceActivity extends ActivityNet {

    private final String TAG = "ActivityDiscovery";


    /**
     * Thời gian Click item menu
     */
    private long timeClickMenu;

    /**
     * Database helper
     */
    public DataBaseHelper dbHelper;

    private TextView tvWarning;
    /**
     * Its image switches between the live and offline Wi-Fi icons, and it also serves as the
     * parent view when the detail popup is shown.
     */
    private ImageView ivWifi;

    /**
     * Tên Wifi
     */
    public TextView tvWifiName;

    /**
     * Số lượng thiết bị có trong wifi
     */
    private TextView tvCountDevices;

    /**
     * Tiến trình quét
     */
    private ProgressBar pbProgress;


    /**
     * Request code checked in onActivityResult; a result with this code carries an updated
     * HostBean to put back at its stored position.
     */
    public static final int SCAN_PORT_RESULT = 0x01;

    /**
     * Hash of the network info last handled by setInfo; the range is recomputed only when the
     * current hash differs from it.
     */
    private int currentNetwork = 0;
    /**
     * The own address and the scan bounds, held as unsigned 32-bit values in longs. setInfo fills
     * them and startDiscovering passes them to the task; all stay 0 until setInfo computes them.
     */
    private long network_ip = 0;
    private long network_start = 0;
    private long network_end = 0;

    /**
     * List các động host có trong wifi
     */
    private List<HostBean> hosts = new ArrayList<>();

    private BaseActionbar actionbar;

    /**
     * Tiến trình tìm kiếm
     */
    private AbstractDiscoveryActivity mDiscoveryTask = null;

    /**
     * Runs the delayed start of a discovery; a new start or a saved network drops a pending one.
     */
    private final Handler discoveryHandler = new Handler();

    /**
     * List list wifi đã lưu trông database
     */
    private List<String> listWifi = new ArrayList<>();

    /**
     * Cờ đánh giá tiến trình
     */
    private boolean isScanning = false;

    /**
     * ListPopupWindow
     */
    private ListPopupWindow popupWindowMenu;

    private static LayoutInflater mInflater;
    /**
     * Wraps the same list object as hosts, so hosts is cleared and refilled in place, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    DevicesSameWifiAdapterActivity adapter;

    /**
     * Tên package
     */
    public static String PKG = "com.vmb.app.passwifi";
    public static final long VIBRATE = 250L;
    /**
     * Static so that the nested static CreateServicesDb can reach it; it is assigned in
     * setupLayout before phase3 reads it.
     */
    public static SharedPreferences prefs = null;

    /**
     * PopupWindow detail device
     */
    PopupWindow popupWindow = null;

    /**
     * Order matters: PKG and the database must be ready before setupLayout, because setupLayout
     * ends in phase3, which reads the version of PKG and may start a scan whose hosts are written
     * through dbHelper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Init activity
        super.onCreate(savedInstanceState);

        /**
         * layout activity
         */
        setContentView(R.layout.device_layout_activity);

        // Get the PKG name
        PKG = activity.getPackageName();

        /**
         * tao Db
         */
        dbHelper = new DataBaseHelper(activity);
        // A failure to create or open the database is only logged, and the screen still loads.
        try {
            dbHelper.createDataBase();
            dbHelper.openDataBase();
        } catch (Exception ex) {
            Utils.e("error creat, open db: " + ex.getMessage());
        }

        setupLayout();

        setupValue();

        setupListener();
    }

    /**
     * Init layout
     */
    private void setupLayout() {

        /**
         * Log warming
         */
        tvWarning = (TextView) findViewById(R.id.tvWarning);

        ivWifi = (ImageView) findViewById(R.id.ivWifi);

        /**
         * Wifi name
         */
        tvWifiName = (TextView) findViewById(R.id.tvWifiName);

        /**
         * Count device in wifi
         */
        tvCountDevices = (TextView) findViewById(R.id.tvCountDevices);

        /**
         * adapter device
         */
        mInflater = LayoutInflater.from(ctxt);
        // hosts is passed by reference, so the adapter shows whatever this class adds to or
        // removes from that list.
        adapter = new DevicesSameWifiAdapterActivity(this, hosts);

        ListView list = (ListView) findViewById(R.id.output);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row index maps straight into hosts because the adapter wraps that
                // same list.
                showDetailHostBean(hosts.get(position));
            }
        });
        adapter.notifyDataSetChanged();

        /**
         * Progress bar Scran
         */
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);

        // The right icon toggles scanning, the second right icon opens the saved-network menu, and
        // the left icon goes back.
        actionbar = (BaseActionbar) findViewById(R.id.actionbar);
        actionbar.goneEt();
        actionbar.getTvTitle().setText(getResources().getString(R.string.footer_home_tab_device_title));
        actionbar.getIvRight().setPadding((int) getResources().getDimension(R.dimen.padding_ivright_actionbar_device),
                (int) getResources().getDimension(R.dimen.padding_ivright_actionbar_device),
                (int) getResources().getDimension(R.dimen.padding_ivright_actionbar_device),
                (int) getResources().getDimension(R.dimen.padding_ivright_actionbar_device));
        actionbar.getIvRight().setVisibility(View.VISIBLE);
        actionbar.getIvRight().setImageResource(R.drawable.ic_refresh_black_48dp);
        actionbar.getIvRight2().setVisibility(View.VISIBLE);
        actionbar.setOnActionFromBaseActionbar(new BaseActionbar.onActionFromBaseActionbar() {
            @Override
            public void onSearch(String s) {

            }

            @Override
            public void onClickMenuRight() {
                // Works as a toggle: while a scan runs this stops it, otherwise it starts a new
                // one.
                startDiscovering();
            }

            @Override
            public void onClickMenuLeft() {

                onBackPressed();
            }

            @Override
            public void onClickMenuRight2() {
                showListMenu(actionbar.getIvRight2());
            }
        });

        // Settings
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Interface
        SharedPreferences.Editor edit = prefs.edit();
        // The interface preference is reset to the default on every creation, before phase3 can
        // start discovery.
        edit.putString("interface", Prefs.DEFAULT_INTF).apply();

        phase3(activity);
    }

    /**
     * Settup value
     */
    private void setupValue() {
        // wifi name
        tvWifiName.setText(DeviceUtil.getWifiName(activity));

        // count device
        tvCountDevices.setText(getResources().getString(R.string.device_count).replace("xxx", 0 + ""));
    }


    private void setupListener() {

    }

    /**
     * Decides whether the bundled databases must be copied before the first scan, by comparing the
     * version stored under resetservicesdb with the package's version code.
     */
    private void phase3(final Context ctxt) {
        try {
            // check version ?
            if (prefs.getInt("resetservicesdb", 1) != activity.getPackageManager().getPackageInfo(PKG, 0).versionCode) {
                // On this branch discovery is started by the task's onPostExecute, not here.
                new CreateServicesDb(this).execute();
            } else {
                // The bar leaves indeterminate mode before scanning so that values from
                // setProgressNew are shown.
                pbProgress.setIndeterminate(false);
                startDiscovering();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the copy is skipped and discovery starts
            // directly.
            pbProgress.setIndeterminate(false);
            startDiscovering();
        }
    }

    /**
     * A network change stops any running task via cancel(false) but keeps the list; only the
     * bounds are updated.
     */
    @Override
    protected void setInfo() {
        Utils.d("device fragment setInfo");

        // get network info
        if (currentNetwork != net.hashCode()) {
            Log.i(TAG, "Network info has changed");

            // Set current network
            currentNetwork = net.hashCode();

            // Whatever we were doing earlier, we need to stop now
            // and set some parameters again
            cancel(false);

            // Set the network ip and the current network bounds
            network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
            // With ip_custom set, the user's start and end are used as given and the cached values
            // are left alone.
            if (prefs.getBoolean("ip_custom", false)) {
                network_start = NetInfo.getUnsignedLongFromIp(prefs.getString("ip_start", "0.0.0.0"));
                network_end = NetInfo.getUnsignedLongFromIp(prefs.getString("ip_end", "0.0.0.0"));
            } else {
                if (prefs.getBoolean("cidr_custom", false))
                    net.cidr = Integer.parseInt(prefs.getString("cidr", "24"));

                // Shifting right and back clears the host bits, giving the network address. For a
                // /24 with the own address ending in .37, shift is 8, the network ends in .0,
                // start is .1, and end is (.1 | 255) - 1, i.e. .254. The network and broadcast
                // addresses are therefore skipped.
                int shift = 32 - net.cidr;
                if (net.cidr < 31) {
                    network_start = (network_ip >> shift << shift) + 1;
                    network_end = (network_start | ((1 << shift) - 1)) - 1;
                } else {
                    // A /31 has no addresses to skip and covers both of its addresses, and a /32
                    // makes start and end the own address.
                    network_start = (network_ip >> shift << shift);
                    network_end = (network_start | ((1 << shift) - 1));
                }

                // Overwrite cache with new data
                SharedPreferences.Editor edit = prefs.edit();
                // The computed range is cached under ip_start and ip_end, the same keys that are
                // read when ip_custom is on.
                edit.putString("ip_start", NetInfo.getIpFromLongUnsigned(network_start));
                edit.putString("ip_end", NetInfo.getIpFromLongUnsigned(network_end));
                edit.apply();
            }
        }
    }

    @Override
    protected void setButtons(boolean disable) {
    }

    @Override
    protected void cancelTasks() {
        Utils.d("device fragment cancelTasks");

        // The field is cleared after cancelling, so a second call has nothing left to stop.
        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }
    }

    /**
     * Cancel Scan Wifi
     */
    public void cancel(boolean stop) {
        // Every call stops the task and restores the refresh icon, and any error while setting the
        // icon is ignored. Only stop=true also drops a queued delayed start and empties the list,
        // after which new positions start again from 0.
        cancelTasks();
        try {
            // xet lai button
            actionbar.getIvRight().setImageResource(R.drawable.ic_refresh_black_48dp);
        } catch (Exception e) {
        }
        if (stop && hosts != null) {
            discoveryHandler.removeCallbacksAndMessages(null);
            hosts.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SCAN_PORT_RESULT:
                // The returned host replaces the entry at its stored position, so that position
                // must still be a valid index in hosts.
                if (resultCode == RESULT_OK && data != null && data.hasExtra(HostBean.EXTRA)) {
                    HostBean host = data.getParcelableExtra(HostBean.EXTRA);
                    if (host != null) {
                        hosts.set(host.position, host);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * start scan host in iwan
     */
    public void startDiscovering() {

        // The warning only shows whether Wi-Fi is on; it does not block the scan. If no scan is
        // running, cancel(true) clears the list and queued starts, and a new start is queued. If a
        // scan is running, cancel(false) stops it and isScanning is reset, so the same call works
        // as stop.
        if (new WifiConnector(activity, false).isWifiEnbled())
            tvWarning.setVisibility(View.GONE);
        else
            tvWarning.setVisibility(View.VISIBLE);

        // cancel
        cancel(!isScanning);

        // start tiến trình tìm kiếm thiết bị
        if (!isScanning) {

            // The new task starts one second later, after the cancelled one has been signalled.
            // During that second isScanning is still false; a tap then replaces the pending start.
            discoveryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Any exception is swallowed, so a failed start shows neither the toast nor
                    // the icon change.
                    try {
                        // get wifi name
                        tvWifiName.setText(DeviceUtil.getWifiName(activity));

                        // Start discovering
                        mDiscoveryTask = new DefaultDiscoveryActivity(DeviceActivity.this);
                        // Uses the bounds from the most recent setInfo; they are all 0 if it has
                        // not computed them yet.
                        mDiscoveryTask.setNetwork(network_ip, network_start, network_end);
                        mDiscoveryTask.execute();

                        Toast.makeText(activity, R.string.discover_start, Toast.LENGTH_SHORT).show();

                        ivWifi.setImageResource(R.drawable.ico_wifi);
                    } catch (Exception ex) {
                    }
                }
            }, 1000);

        } else
            isScanning = false;
    }

    /**
     * thêm device mới vào wifi nếu có bát gặp
     */
    public void addHost(final HostBean host) {
        // set position
        host.position = hosts.size();

        // add device to db
        host.isQuen = dbHelper.addDevice(tvWifiName.getText().toString(), host);

        // position is set to the index the host is about to take, which onActivityResult and the
        // row click rely on. addDevice stores the host under the network name shown, and its
        // returned string becomes isQuen, which the popup compares with "false".
        hosts.add(host);
        adapter.notifyDataSetChanged();


        // count device
        try {
            // The string resource contains an xxx placeholder that is replaced by the count; after
            // the third host it reads 3.
            tvCountDevices.setText(getResources().getString(R.string.device_count).replace("xxx", "" + hosts.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Update thanh progress
     */
    public void setProgressNew(int progress) {
        try {
            // Values above 10000 are capped at 10000, the same value the offline path uses to fill
            // the bar.
            if (progress > 10000) {
                progress = 10000;
            }
            pbProgress.setProgress(progress);
        } catch (Exception e) {
        }
    }

    /**
     * hiển thị list wifi có trong DB
     *
     * @param anchor : view xe xác định vị trí để hiển thị popu menu
     */
    public void showListMenu(View anchor) {

        // Clicks within 400 ms of the last open, close or dismissal are ignored, so a tap that
        // closes the popup does not reopen it straight away.
        if (System.currentTimeMillis() - timeClickMenu >= 400) {
            // A click while the popup exists closes it instead of opening a second one.
            if (popupWindowMenu != null) {
                timeClickMenu = System.currentTimeMillis();
                popupWindowMenu.dismiss();
                popupWindowMenu = null;
            } else {
                timeClickMenu = System.currentTimeMillis();
                popupWindowMenu = new ListPopupWindow(activity);
                listWifi.clear();
                // The list is reloaded from the database on each open, and the click handler
                // indexes this same list.
                listWifi.addAll(dbHelper.getListSsid());
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.menu_dropdown_item_list_wifi_offline, listWifi);
                popupWindowMenu.setAnchorView(anchor);
                popupWindowMenu.setAdapter(adapter);
                // Width is the screen width divided by 1.5; a 720 px wide screen gives 480.
                popupWindowMenu.setWidth((int) (DeviceUtil.getWidthScreen(activity) / 1.5f));
                popupWindowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A saved network whose name matches the connected one is scanned live;
                        // any other shows the devices stored for it, with no scan.
                        String wifiName = listWifi.get(position);

                        // wifi lựa chọn là dang open ?
                        if (wifiName.equals(DeviceUtil.getWifiName(activity))) {  /// start scanning
                            Utils.d("scan wifi online: " + wifiName);
                            startDiscovering();
                        } else { // show list device offline
                            Utils.d("scan wifi offline: " + wifiName);

                            // clear thông tin cũ
                            cancel(true);

                            // The shown name becomes the chosen network, so later updates from the
                            // detail popup are written under that network.
                            tvWifiName.setText(wifiName); /// get wifi name

                            // load saved devices of this wifi
                            List<HostBean> listTemp = dbHelper.getListHostBean(wifiName);
                            // Positions are renumbered from 0 because cancel(true) has just
                            // emptied hosts, which keeps each position equal to its list index.
                            for (int i = 0; i < listTemp.size(); i++) {
                                listTemp.get(i).position = i;
                            }
                            hosts.addAll(listTemp);
                            DeviceActivity.this.adapter.notifyDataSetChanged();

                            // update count device
                            tvCountDevices.setText(getResources().getString(R.string.device_count).replace("xxx", "" + hosts.size()));

                            // update progress small
                            setProgressNew(10000);

                            // Cleared so that the next refresh tap starts a scan instead of acting
                            // as stop.
                            isScanning = false;

                            ivWifi.setImageResource(R.drawable.ic_wifi_black_48dp);
                        }
                        timeClickMenu = System.currentTimeMillis();
                        popupWindowMenu.dismiss();
                        popupWindowMenu = null;
                    }
                });
                // Dismissal by any route records the time and clears the field, so the next open
                // builds a new popup.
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

    /**
     * Start scãn
     */
    public void startScan() {
        // Shows the pause image and marks a scan as running, so the next refresh tap stops it
        // instead of restarting.
        actionbar.getIvRight().setImageResource(R.drawable.ic_pause_white_48dp);
        isScanning = true;
    }

    /**
     * stop scan
     */
    public void stopScan() {
        // Restores the refresh image and marks no scan as running, so the next refresh tap starts
        // one.
        actionbar.getIvRight().setImageResource(R.drawable.ic_refresh_black_48dp);
        isScanning = false;
    }

    /**
     * Copies the bundled services and saves databases off the main thread, adds a row for this
     * phone, and then starts discovery. It holds the activity only weakly, and each step is
     * skipped if the activity is gone.
     */
    private static class CreateServicesDb extends AsyncTask<Void, String, Void> {
        // Weak Reference
        private WeakReference<DeviceActivity> mActivity;
        /**
         * Set only after both copies succeed; onPostExecute uses it to decide whether to record
         * the version.
         */
        private boolean copied = false;

        private CreateServicesDb(DeviceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Do nothing
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Get Activity
            DeviceActivity activity = mActivity.get();

            if (activity != null) {
                // Db object
                Db db = new Db(activity);
                try {
                    // Copy asset db to device
                    db.copyDbToDevice(R.raw.services, "services.db");
                    db.copyDbToDevice(R.raw.saves, "saves.db");
                    copied = true;

                    // get network information
                    NetInfo net = new NetInfo(activity);

                    // put current device at position 0
                    ContentValues values = new ContentValues();
                    // Row id 0 in the nic table is this phone. The MAC is stored without colons in
                    // upper case, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
                    values.put("_id", 0);

                    // A missing MAC falls back to NOMAC so that replace and toUpperCase have a
                    // string to work on.
                    if (net.macAddress == null)
                        net.macAddress = NetInfo.NOMAC;

                    values.put("mac", net.macAddress.replace(":", "").toUpperCase());
                    values.put("name", activity.getString(R.string.discover_myphone_name));
                    // get database to write
                    SQLiteDatabase data = Db.openDb("saves.db");

                    // insert new raw at position 0
                    data.insert("nic", null, values);

                    // close db
                    data.close();
                } catch (NullPointerException e) {
                    // Exceptions are only logged; if a copy fails, copied stays false and the copy
                    // runs again on the next start.
                    Log.e("XXX", e.getMessage());
                } catch (IOException e) {
                    if (e.getMessage() != null)
                        Log.e("XXX", e.getMessage());
                    else
                        Log.e("XXX", "Unknown IOException");

                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Get activity
            DeviceActivity activity = mActivity.get();

            if (activity != null) {
                try {
                    // apply preference
                    SharedPreferences.Editor edit = prefs.edit();
                    // The version is stored only when both files are copied and it can be read;
                    // otherwise the copy runs again on the next start.
                    if (copied) edit.putInt("resetservicesdb", activity.getPackageManager().getPackageInfo(PKG, 0).versionCode);
                    edit.apply();
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("XXX", e.getMessage());
                } finally {
                    // Remove the indeterminate progress bar and start discovering host
                    activity.pbProgress.setIndeterminate(false);

                    // The finally block ensures discovery starts even when the version cannot be
                    // read, since phase3 did not start it on this path.
                    activity.startDiscovering();
                }
            }
        }
    }

    /**
     * Builds a full-screen popup with the host's details, lets the user toggle its flag and rename
     * it, and saves changes through dbHelper under the network name currently shown.
     */
    void showDetailHostBean(final HostBean hostBean) {
        try {
            View popup = LayoutInflater.from(activity).inflate(R.layout.device_layout_popup_window, null);
            popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final EditText etDeviceName = (EditText) popup.findViewById(R.id.etDeviceName);
            etDeviceName.setText(hostBean.deviceName);
            ImageView ivDeviceType = (ImageView) popup.findViewById(R.id.ivDeviceType);

            TextView tvVendor = (TextView) popup.findViewById(R.id.tvVendor);
            TextView tvIp = (TextView) popup.findViewById(R.id.tvIp);
            TextView tvMac = (TextView) popup.findViewById(R.id.tvMac);
            TextView tvFirst = (TextView) popup.findViewById(R.id.tvTimeFirst);
            TextView tvLast = (TextView) popup.findViewById(R.id.tvTimeLast);

            final TextView tvKnown = (TextView) popup.findViewById(R.id.tvQuen);

            // set type device
            if (hostBean.deviceType == HostBean.TYPE_GATEWAY) { // modem
                ivDeviceType.setImageResource(R.drawable.router);
            } else {
                if (hostBean.isAlive != 1 && hostBean.hardwareAddress.equals(NetInfo.NOMAC))
                    ivDeviceType.setImageResource(R.drawable.unknow);
                else
                    ivDeviceType.setImageResource(R.drawable.unknow);
            }

            tvVendor.setText(hostBean.nicVendor);
            tvIp.setText(hostBean.ipAddress);
            tvMac.setText(hostBean.hardwareAddress);
            // timeFirst and timeLast hold epoch milliseconds as strings and are shown through
            // getDate.
            tvFirst.setText(getDate(Long.valueOf(hostBean.timeFirst)));
            tvLast.setText(getDate(Long.valueOf(hostBean.timeLast)));

            // isQuen is a string: exactly "false" gets the first label, and any other value gets
            // the second.
            if (hostBean.isQuen.equals("false")) { // la
                tvKnown.setBackgroundResource(R.drawable.bg_bt_la);
                tvKnown.setText(getResources().getString(R.string.device_la));
            } else { // quen
                tvKnown.setBackgroundResource(R.drawable.bg_bt_quen);
                tvKnown.setText(getResources().getString(R.string.device_quen));
            }

            // The toggle writes to the database at once, while the name is saved only when the
            // popup is closed.
            tvKnown.setOnClickListener(new impleOnClick(hostBean, tvKnown));

            TextView tvExit = (TextView) popup.findViewById(R.id.tvClose);
            tvExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss popup window
                    popupWindow.dismiss();

                    // update lai thong tin sau khi update
                    if (!etDeviceName.getText().toString().equals("")) {
                        // The name is saved only if the field is non-empty on close, so an empty
                        // field keeps the old name. A blank first-seen time is set to now before
                        // updating.
                        hostBean.deviceName = etDeviceName.getText().toString();
                        if (dbHelper != null) {
                            if (hostBean.timeFirst.equals(""))
                                hostBean.timeFirst = Calendar.getInstance().getTimeInMillis() + "";
                            dbHelper.updateDevice(tvWifiName.getText().toString(), hostBean);
                        }
                    }

                    // update view
                    adapter.notifyDataSetChanged();
                }
            });

            // popup value
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // A background drawable is set so that touches outside the popup dismiss it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.AnimationPopup);

            // show popup window
            if (popupWindow != null) {
                if (!popupWindow.isShowing()) {
                    // ivWifi only supplies the window to attach to; Gravity.CENTER with zero
                    // offsets centres the popup.
                    popupWindow.showAtLocation(ivWifi, Gravity.CENTER, 0, 0);
                }
            }
        } catch (Exception ex) {
            // Any failure while building or showing the popup is logged, and no popup appears.
            Utils.e("error show popup detail client: " + ex.getMessage());
        }
    }

    /**
     * convert String time
     */
    private String getDate(long timeStamp) {
        // Returns Unknown if any piece cannot be parsed.
        String s = "Unknown";
        try {
            // The slashes are split markers: the formatted text yields four pieces, namely the
            // two-digit month, the two-digit day, ", yyyy " with its comma and spaces, and "HH:mm"
            // in 24-hour form.
            DateFormat sdf = new SimpleDateFormat("MM/dd/, yyyy /HH:mm");
            Date netDate = new Date(timeStamp);
            String[] resultArray = sdf.format(netDate).split("/");
            String MM = getMonth(Integer.valueOf(resultArray[0]));
            int dd = Integer.valueOf(resultArray[1]);
            // The year piece keeps its comma and spaces, so the result reads month, space, day
            // without a leading zero, comma, year, space, and the 12-hour time.
            String HHmm = getHHmm(resultArray[3]);
            s = MM + " " + dd + resultArray[2] + HHmm;
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Phương thức chuyển đổi số giờ về dạng 12/24
     */
    private String getHHmm(String HHmm) {
        // Text that already contains AM or PM is returned unchanged; the HH pattern used by
        // getDate never produces it.
        if (!HHmm.contains("AM") && !HHmm.contains("PM")) {
            // check giờ
            int HH = Integer.valueOf(HHmm.split(":")[0]);
            // Midnight becomes 12 AM and noon stays 12 PM. For example, "00:30" gives "12:30 AM",
            // "09:05" gives "9:05 AM", "12:15" gives "12:15 PM", and "14:07" gives "2:07 PM";
            // minutes keep their leading zero.
            if (HH >= 0 && HH < 12) {
                if (HH == 0)
                    HH = 12;
                HHmm = HH + ":" + HHmm.split(":")[1] + " AM";
            } else {
                if (HH > 12)
                    HH = HH - 12;
                HHmm = HH + ":" + HHmm.split(":")[1] + " PM";
            }
        }
        return HHmm;
    }

    /**
     * get month
     */
    private String getMonth(int MM) {
        // Month numbers outside 1 to 12 give Unknown.
        String s = "Unknown";
        switch (MM) {
            case 1:
                s = getResources().getString(R.string.device_month_1);
                break;
            case 2:
                s = getResources().getString(R.string.device_month_2);
                break;
            case 3:
                s = getResources().getString(R.string.device_month_3);
                break;
            case 4:
                s = getResources().getString(R.string.device_month_4);
                break;
            case 5:
                s = getResources().getString(R.string.device_month_5);
                break;
            case 6:
                s = getResources().getString(R.string.device_month_6);
                break;
            case 7:
                s = getResources().getString(R.string.device_month_7);
                break;
            case 8:
                s = getResources().getString(R.string.device_month_8);
                break;
            case 9:
                s = getResources().getString(R.string.device_month_9);
                break;
            case 10:
                s = getResources().getString(R.string.device_month_10);
                break;
            case 11:
                s = getResources().getString(R.string.device_month_11);
                break;
            case 12:
                s = getResources().getString(R.string.device_month_12);
                break;
        }
        return s;
    }

    @Override
    public void onBackPressed() {
        // Stops the task and removes any queued start before leaving, so no scan begins after
        // going back.
        cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper that onCreate opened.
        dbHelper.close();
    }

    /**
     * Toggles the host's isQuen between the strings "true" and "false", updates the label to
     * match, and writes the host to the database under the network name currently shown.
     */
    class impleOnClick implements View.OnClickListener {
        HostBean host;
        TextView tvQuen;

        impleOnClick(HostBean host, TextView tvQuen) {
            this.host = host;
            this.tvQuen = tvQuen;
        }

        @Override
        public void onClick(View v) {
            if (host.isQuen.equals("false")) { // la
                host.isQuen = "true";
                tvQuen.setBackgroundResource(R.drawable.bg_bt_quen);
                tvQuen.setText(getResources().getString(R.string.device_quen));
            } else { // quen
                host.isQuen = "false";
                tvQuen.setBackgroundResource(R.drawable.bg_bt_la);
                tvQuen.setText(getResources().getString(R.string.device_la));
            }
            // update db
            if (dbHelper != null) {
                // A blank first-seen time is set to the current time in milliseconds before
                // writing.
                if (host.timeFirst.equals(""))
                    host.timeFirst = Calendar.getInstance().getTimeInMillis() + "";
                dbHelper.updateDevice(tvWifiName.getText().toString(), host);
            }
        }
    }
}

/*
 * Base background task that scans an address range and reports each host and its progress to a
 * DeviceActivity. Subclasses do the scanning in doInBackground and publish hosts. The UI-thread
 * callbacks then add hosts and update progress, and on finish or cancel they stop the scan.
 * setNetwork must be called before execute, because onPreExecute derives the range size from start
 * and end.
 */
package com.cyriren.passwifi.devices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.widget.Toast;

import com.cyriren.passwifi.activity.DeviceActivity;
import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.lang.ref.WeakReference;

/**
 * Abstract Discovery task reporting to an Activity
 */
public abstract class AbstractDiscoveryActivity extends AsyncTask<Void, HostBean, Void> {

    /**
     * Weakly held, so a running task does not keep a closed activity alive. Every callback checks
     * it for null before use.
     */
    protected final WeakReference<DeviceActivity> mActivity;
    protected long ip;
    protected int hosts_done = 0;
    protected long start = 0;
    protected long end = 0;
    protected long size = 0;

    public AbstractDiscoveryActivity(DeviceActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
    }

    @Override
    protected void onPreExecute() {
        // Inclusive count of addresses. For example, start 1 and end 254 give 254.
        size = (int) (end - start + 1);
        if (mActivity != null) {
            DeviceActivity activity = mActivity.get();
            if (activity != null) {
                activity.setProgressNew(0);
            }
        }
    }

    @Override
    protected void onProgressUpdate(HostBean... host) {
        if (mActivity != null) {
            DeviceActivity activity = mActivity.get();
            if (activity != null && !isCancelled()) {
                // Only the first published host is used. Publishing null only advances progress.
                if (host[0] != null) activity.addHost(host[0]);
                if (size > 0) { // preventing divide by zero
                    // Progress is on a 0–10000 scale. For example, 127 of 254 hosts done gives
                    // 5000.
                    activity.setProgressNew((int) (hosts_done * 10000 / size));

                    // Called on every progress update, not only the first.
                    activity.startScan();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Utils.d("AbstractDiscoveryFragment onPostExecute");
        if (mActivity != null) {
            DeviceActivity activity = mActivity.get();
            if (activity != null) {
                // Vibration happens only when the shared preference is set, and it defaults to
                // off.
                if (DeviceActivity.prefs.getBoolean("vibrate_finish", false)) {
                    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(250);
                }
                // Any exception from the toast or from stopping the scan is dropped, so completion
                // never throws.
                try {
                    Toast.makeText(activity, R.string.discover_finished, Toast.LENGTH_SHORT).show();
                    activity.cancel(false);
                    activity.stopScan();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Subclasses scan the range here, raise hosts_done, and publish hosts.
     */
    @Override
    protected abstract Void doInBackground(Void... params);

    @Override
    protected void onCancelled() {
        Utils.d("AbstractDiscoveryFragment onCancelled");
        if (mActivity != null) {
            DeviceActivity activity = mActivity.get();
            if (activity != null) {
                activity.cancel(false);
                activity.stopScan();
            }
        }
        super.onCancelled();
    }

}

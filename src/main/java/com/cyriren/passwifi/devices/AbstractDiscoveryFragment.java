/*
 * Same discovery task as the activity variant, but it reports to a DeviceFragment. Hosts and
 * progress go to the fragment, and the Context that the toast and vibrator need comes from the
 * fragment's host activity. setNetwork must precede execute, because the range size is computed in
 * onPreExecute. Both finish and cancel end with cancel(false) and stopScan on the fragment.
 */
package com.cyriren.passwifi.devices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.widget.Toast;

import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.fragment.DeviceFragment;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.lang.ref.WeakReference;

/**
 * Abstract Discovery Fragment
 */
public abstract class AbstractDiscoveryFragment extends AsyncTask<Void, HostBean, Void> {

    /**
     * Weak reference, so the task does not retain a destroyed fragment.
     */
    protected final WeakReference<DeviceFragment> mFragment;
    protected long ip;
    protected int hosts_done = 0;
    protected long start = 0;
    protected long end = 0;
    protected long size = 0;

    public AbstractDiscoveryFragment(DeviceFragment fragment) {
        mFragment = new WeakReference<>(fragment);
    }

    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
    }

    @Override
    protected void onPreExecute() {
        // Inclusive size of the range. Zero or negative sizes skip progress reporting below.
        size = (int) (end - start + 1);
        if (mFragment != null) {
            DeviceFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.setProgress(0);
            }
        }
    }

    @Override
    protected void onProgressUpdate(HostBean... host) {
        if (mFragment != null) {
            DeviceFragment fragment = mFragment.get();
            if (fragment != null && !isCancelled()) {
                // A null first element means a pure progress tick with no new host.
                if (host[0] != null) fragment.addHost(host[0]);
                if (size > 0) { // preventing divide by zero
                    // hosts_done is scaled to 0–10000. For example, 50 of 200 gives 2500.
                    fragment.setProgress((int) (hosts_done * 10000 / size));

                    fragment.startScan();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Utils.d("AbstractDiscoveryFragment onPostExecute");
        if (mFragment != null) {
            DeviceFragment fragment = mFragment.get();
            if (fragment != null) {
                if (DeviceFragment.prefs.getBoolean("vibrate_finish", false)) {
                    // getActivity supplies the Context here, since the fragment itself cannot
                    // reach system services.
                    Vibrator v = (Vibrator) fragment.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(250);
                }
                // Exceptions here, for example from a detached fragment, are swallowed.
                try {
                    Toast.makeText(fragment.getActivity(), R.string.discover_finished, Toast.LENGTH_SHORT).show();
                    fragment.cancel(false);
                    fragment.stopScan();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Subclasses perform the scan and publish found hosts.
     */
    @Override
    protected abstract Void doInBackground(Void... params);

    @Override
    protected void onCancelled() {
        Utils.d("AbstractDiscoveryFragment onCancelled");
        if (mFragment != null) {
            DeviceFragment fragment = mFragment.get();
            if (fragment != null) {
                // Cancellation also releases the fragment's scan state, mirroring onPostExecute
                // but without the toast or vibration.
                fragment.cancel(false);
                fragment.stopScan();
            }
        }
        super.onCancelled();
    }

}

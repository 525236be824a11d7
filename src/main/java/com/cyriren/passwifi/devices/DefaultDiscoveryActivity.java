package com.cyriren.passwifi.devices;

import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.activity.DeviceActivity;

/**
 * Scans the activity's range (see Discovery) and publishes each host that answers; every address
 * done, alive or not, counts in hosts_done.
 */
public class DefaultDiscoveryActivity extends AbstractDiscoveryActivity {
    private final Discovery discovery;

    public DefaultDiscoveryActivity(DeviceActivity activity) {
        super(activity);
        // Network info is taken from the activity once; this task keeps it even if activity.net is
        // later replaced.
        discovery = new Discovery(activity.getApplicationContext(), activity.net);
    }

    @Override
    protected Void doInBackground(Void... params) {
        discovery.run(start, end, new Discovery.Sink() {
            @Override
            public boolean isCancelled() {
                return DefaultDiscoveryActivity.this.isCancelled();
            }

            @Override
            public void onHostDone(HostBean host) {
                // Up to 16 pool threads call this at once, and the lock keeps increments from
                // being lost.
                synchronized (DefaultDiscoveryActivity.this) {
                    hosts_done++;
                }
                // host is null when nothing answered, and it is still published.
                publishProgress(host);
            }
        });
        return null;
    }
}

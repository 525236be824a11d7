package com.cyriren.passwifi.devices;

import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.fragment.DeviceFragment;

/**
 * Scans the fragment's range (see Discovery) and publishes each host that answers; every address
 * done, alive or not, counts in hosts_done.
 */
public class DefaultDiscoveryFragment extends AbstractDiscoveryFragment {
    private final Discovery discovery;

    public DefaultDiscoveryFragment(DeviceFragment fragment) {
        super(fragment);
        // getActivity() must be non-null here, so the task has to be built while the fragment is
        // attached.
        discovery = new Discovery(fragment.getActivity().getApplicationContext(), fragment.net);
    }

    @Override
    protected Void doInBackground(Void... params) {
        discovery.run(start, end, new Discovery.Sink() {
            @Override
            public boolean isCancelled() {
                return DefaultDiscoveryFragment.this.isCancelled();
            }

            @Override
            public void onHostDone(HostBean host) {
                // Several pool threads run this at once, and the lock keeps increments from being
                // lost.
                synchronized (DefaultDiscoveryFragment.this) {
                    hosts_done++;
                }
                // A null host, meaning nothing answered, is published too.
                publishProgress(host);
            }
        });
        return null;
    }
}

// Stand-in for the ads configuration of the ads library: this build shows no ads, so the config
// that Gson reads from the control answer carries nothing the app uses.
package com.cyriren.passwifi.ads;

import android.content.Context;

public class HDVAppAdsConfig {

    /** Prepares the "other apps" promotions of the config: none in this build. */
    public void initOtherApps(Context context) {
    }
}

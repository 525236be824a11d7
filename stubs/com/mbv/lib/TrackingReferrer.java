// Stand-in for the maker's install-referrer tracking library: nothing is sent; it only records
// in the "global_lib" preferences (where the splash reads "referrer") that the check was done.
package com.mbv.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackingReferrer {

    public static void checkSendReferrer(Context context) {
        SharedPreferences pref = context.getSharedPreferences("global_lib", Context.MODE_PRIVATE);
        pref.edit().putBoolean("referrer_checked", true).apply();
    }
}

// Stand-in for the Fabric SDK entry point (crash reporting set-up): it keeps the kits it is given
// and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    /** Base of the kits that Fabric.with accepts. */
    public static class Kit {
    }

    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(new ArrayList<Kit>(Arrays.asList(kits)));
        }
        return singleton;
    }
}

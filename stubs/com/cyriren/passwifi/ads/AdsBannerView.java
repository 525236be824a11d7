// Stand-in for the banner ad view of the ads library: an empty container that shows no ad.
package com.cyriren.passwifi.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdsBannerView extends LinearLayout {

    public AdsBannerView(Context context) {
        super(context);
    }

    public AdsBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Would fetch and show a banner: there is none, so the view stays empty. */
    public void loadAds() {
    }
}

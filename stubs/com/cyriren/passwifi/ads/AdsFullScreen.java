// Stand-in for the full-screen (interstitial) ads of the ads library: no ad is shown; initiate
// reports onDone at once so the screen that waits for the ad goes on.
package com.cyriren.passwifi.ads;

import android.content.Context;

public class AdsFullScreen {

    public interface onActionFromPopup {
        void onDone();
    }

    private onActionFromPopup mOnActionFromPopup;
    private int timeDelayAds;

    public void setOnActionFromPopup(onActionFromPopup mOnActionFromPopup) {
        this.mOnActionFromPopup = mOnActionFromPopup;
    }

    public void setTimeDelayAds(int timeDelayAds) {
        this.timeDelayAds = timeDelayAds;
    }

    /** Would load and show the popup ad; with no ad to show it is done at once. */
    public void initiate(Context context) {
        if (mOnActionFromPopup != null) {
            mOnActionFromPopup.onDone();
        }
    }

    /** Would show a full-screen ad when one is due: none is. */
    public static void showAds(Context context) {
    }
}

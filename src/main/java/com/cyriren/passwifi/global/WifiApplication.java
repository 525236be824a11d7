/*
 * Application subclass that holds app-wide state. This includes two Picasso instances, lazily
 * created network and database helpers, and the default SharedPreferences. It also keeps values
 * fetched at runtime: public IP, country, speeds and the ads config. Several getters fill a
 * default on first read, so callers get non-null strings. The network-monitor overlay is opened
 * and closed through Hover, and a preference flag records the last request.
 */
package com.cyriren.passwifi.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.cyriren.passwifi.ads.HDVAppAdsConfig;
import com.cyriren.passwifi.network.HDVNetwork;
import com.cyriren.passwifi.traffic.database.DBHelper;
import com.cyriren.passwifi.util.AppIconRequestHandler;
import com.cyriren.passwifi.util.SharedPreferencesGlobalUtil;

import java.util.HashMap;

import net.mready.hover.Hover;
import net.mready.hover.HoverWindow;

public class WifiApplication extends Application {
    private HDVAppAdsConfig appAdsConfig;

    public int width = 0;
    public int height = 0;

    private Picasso picasso;
    private Picasso picassoIconApp;

    private String ipPublic;

    private String country;

    private String speedDown;
    private String speedUp;

    /**
     * Assigned in onCreate and null before it runs; changes made through the shared editor take
     * effect only after commit or apply.
     */
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;

    private HDVNetwork network;

    private DBHelper database;

    private HashMap<String, String> mapAppName;

    @Override
    public void onCreate() {
        super.onCreate();

        setupPicasso();

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
    }

    public HDVNetwork getNetwork() {
        // Created on the first request and reused afterwards.
        if (network == null) {
            network = new HDVNetwork();
        }
        return network;
    }

    public DBHelper getDatabase() {
        if (database == null) {
            // Uses the application context so the helper holds no activity.
            database = new DBHelper(this.getApplicationContext());
        }
        return database;
    }

    private void setupPicasso() {
        // setup picasso
        Picasso.Builder builder = new Picasso.Builder(this.getApplicationContext());
        picasso = builder.build();

        Picasso.Builder builder2 = new Picasso.Builder(this.getApplicationContext());
        // Only picassoIconApp has AppIconRequestHandler registered; the plain picasso instance
        // does not.
        builder2.addRequestHandler(new AppIconRequestHandler(this.getApplicationContext()));
        picassoIconApp = builder2.build();
    }

    public Picasso getPicasso() {
        if (picasso == null) {
            // setupPicasso rebuilds both instances, so this also replaces picassoIconApp.
            setupPicasso();
        }
        return picasso;
    }

    public Picasso getPicassoIconApp() {
        if (picassoIconApp == null) {
            setupPicasso();
        }
        return picassoIconApp;
    }

    public String getIpPublic() {
        // Both null and empty become "N/A", the same marker ThreadGetIpPublic passes on failure.
        if (TextUtils.isEmpty(ipPublic)) {
            ipPublic = "N/A";
        }
        return ipPublic;
    }

    public void setIpPublic(String ipPublic) {
        this.ipPublic = ipPublic;
    }

    public String getCountry() {
        // Only null falls back to "US"; an empty string set by a caller is returned unchanged.
        if (country == null) {
            country = "US";
        }
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public HashMap<String, String> getMapAppName() {
        if (mapAppName == null) {
            mapAppName = new HashMap<>();
        }

        return mapAppName;
    }

    public HDVAppAdsConfig getAppAdsConfig() {
        return appAdsConfig;
    }

    public void setAppAdsConfig(HDVAppAdsConfig appAdsConfig) {
        this.appAdsConfig = appAdsConfig;
        // The config is stored before initOtherApps runs with the application context, so it must
        // be non-null.
        appAdsConfig.initOtherApps(getApplicationContext());
    }

    public String getSpeedDown() {
        if (speedDown == null) {
            speedDown = "";
        }

        return speedDown;
    }

    public void setSpeedDown(String speedDown) {
        this.speedDown = speedDown;
    }

    public String getSpeedUp() {
        if (speedUp == null) {
            speedUp = "";
        }
        return speedUp;
    }

    public void setSpeedUp(String speedUp) {
        this.speedUp = speedUp;
    }

    public void openWindow(int overlayId, Class<? extends HoverWindow> windowClass) {
        try {
            // The flag is saved as the string "true" before the permission check, so it is set
            // even when no window is shown.
            SharedPreferencesGlobalUtil.setValue(this, "network_monitor", String.valueOf(true));

            if (Hover.hasOverlayPermission(this)) {
                Hover.showWindow(this, overlayId, windowClass);
            }
        } catch (Exception e) {

        }
    }

    public void closeWindow(int overlayId) {
        try {
            // The flag is cleared before closing, so it reads "false" even if closeWindow throws.
            SharedPreferencesGlobalUtil.setValue(this, "network_monitor", String.valueOf(false));

            Hover.closeWindow(this, overlayId);
        } catch (Exception e) {

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded from onCreate on.
        MultiDex.install(this);
    }
}

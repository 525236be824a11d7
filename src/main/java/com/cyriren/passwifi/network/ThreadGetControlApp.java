/*
 * Background thread that fetches a control and ads config for MainActivity. run builds query
 * parameters from the device id, app version, country and fixed fields, then sends a blocking GET
 * with OkHttp. A successful JSON body is parsed with Gson into HDVAppAdsConfig and stored on
 * WifiApplication, and the activity then reloads ads on the UI thread. Failures are only printed,
 * and the previous config stays in place.
 */
package com.cyriren.passwifi.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.cyriren.passwifi.activity.MainActivity;
import com.cyriren.passwifi.ads.HDVAppAdsConfig;
import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ThreadGetControlApp extends Thread {
    private MainActivity activity;

    public ThreadGetControlApp(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Country comes from WifiApplication, so it is "US" until something calls setCountry.
            String country = activity.getWifiApplication().getCountry();

            HashMap<String, String> map = new HashMap<>();

            String deviceId = DeviceUtil.getDeviceId(activity);
            String os = "android";
            // Stays empty if the package lookup fails, and the request is still sent with an empty
            // version.
            String versionApp = "";
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                versionApp = pInfo.versionName;
            } catch (Exception ignored) {
            }

            // Apart from device id, version and country, every value below is the same on every
            // request.
            map.put("deviceID", deviceId);
            map.put("date_install", "2017-01-01");
            map.put("time_install", "2017-01-01 00:00:00");
            map.put("version", versionApp);
            map.put("os", os);
            map.put("country", country);
            map.put("org", "");
            map.put("code", "50770");

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

            // Parameter order in the query follows HashMap iteration order, not the order of the
            // put calls.
            for (String key : map.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, map.get(key)));
            }

            // Encodes each key and value as UTF-8 and joins them with '&'; the base URL below
            // already ends in '?'.
            String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

            String url_update = "https://sdk.control.example/android/apps/control-new.php?";
            url_update += query;
            Log.v("DevLog", "url update: " + url_update);

            OkHttpClient client = new OkHttpClient();

            // control api
            Request requestControl = new Request.Builder()
                    .url(url_update)
                    .build();

            // execute blocks this thread until the response arrives, so this must not run on the
            // UI thread.
            Response responseControl = client.newCall(requestControl).execute();

            if (responseControl.isSuccessful()) {
                String json = responseControl.body().string();
                Gson gson = new Gson();
                // A body that doesn't parse throws into the catch; a null result fails inside
                // setAppAdsConfig, so loadAds is not reached.
                HDVAppAdsConfig hdvAppAdsConfig = gson.fromJson(json, HDVAppAdsConfig.class);
                ((WifiApplication) activity.getApplication()).setAppAdsConfig(hdvAppAdsConfig);

                // su dung uithread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // load lai ads
                        activity.loadAds();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the splash screen while it prepares app-wide state, then opens MainActivity and finishes
 * itself. onCreate calls setupGA, starts crash reporting and referrer sending, and clears the
 * rooted flag when the stored version name is missing or differs. Each onResume applies the saved
 * or device language, but the three threads start only once. One is a 7-second timer. Another
 * fetches the public IP and country from ipinfo.io, then an ads config, stores them in
 * WifiApplication and starts a full-screen ad. The third waits at least 1.5 seconds until the
 * timer or the ad's onDone sets isDone, then stores the root view size and starts MainActivity.
 */
package com.cyriren.passwifi.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.mbv.lib.TrackingReferrer;
import com.cyriren.passwifi.ads.AdsFullScreen;
import com.cyriren.passwifi.ads.HDVAppAdsConfig;
import com.cyriren.passwifi.global.WifiApplication;
import com.cyriren.passwifi.traffic.DataUsageUtil;
import com.cyriren.passwifi.util.DeviceUtil;
import com.cyriren.passwifi.util.SharedPreferencesGlobalUtil;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * volatile because the timer thread and the ad callback on the UI thread write it while the
     * launcher thread polls it; without it the loop might never see the change.
     */
    private volatile boolean isDone=false;
    // the threads below run once, however often the splash resumes (e.g. after an ad)
    private boolean isStarted=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        setupGA();

        //crashlytic
        Fabric.with(this, new Crashlytics());

        //reset the rooted flag on first run or after a version change
        try {
            // A failed package lookup throws into the empty catch, which leaves the stored flag
            // and version name untouched.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String savedVersionName = SharedPreferencesGlobalUtil.getValue(this, "versionName");
            // Both branches do the same thing: a missing name (first run) or a different one
            // clears the rooted flag and records the current name, while an unchanged name leaves
            // the flag as it is.
            if (savedVersionName == null) {
                SharedPreferencesGlobalUtil.setValue(this, Utils.PREF_KEY_ROOTED, "false");
                SharedPreferencesGlobalUtil.setValue(this, "versionName", pInfo.versionName);
            } else if (!savedVersionName.equals(pInfo.versionName)) {
                SharedPreferencesGlobalUtil.setValue(this, Utils.PREF_KEY_ROOTED, "false");
                SharedPreferencesGlobalUtil.setValue(this, "versionName", pInfo.versionName);
            }
        } catch (Exception ex) {
        }

        //send referrer
        TrackingReferrer.checkSendReferrer(this);
    }

    /**
     * Resolves to "vi" or "en" only. It takes the saved choice, or else the device locale's
     * country code, lowercased, and maps "vn" to "vi"; every other value becomes "en". With no
     * saved choice, country "VN" gives "vi" and "US" gives "en".
     */
    private void updateViewLanguage() {
        // language
        String strLang = SharedPreferencesGlobalUtil.getValue(this, "language");
        if (TextUtils.isEmpty(strLang)) {
            strLang = Locale.getDefault().getCountry();
        }
        // The else branch runs only when the country code is empty as well.
        if (!TextUtils.isEmpty(strLang)) {
            strLang = strLang.toLowerCase();
            if (strLang.equals("vn")) {
                strLang = "vi";
            }
        } else {
            strLang = "en";
        }
        if (!strLang.equals("vi")) {
            strLang = "en";
        }

        // Saving the result means later launches use the stored choice and skip the device lookup.
        SharedPreferencesGlobalUtil.setValue(this, "language", strLang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Pushes the locale into the app resources so strings load in that language. It runs on
        // every resume, before the once-only guard.
        conf.locale = new Locale(strLang.toLowerCase());
        res.updateConfiguration(conf, dm);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewLanguage();
        // Guards against a second resume, such as returning from the ad, which would otherwise
        // start the threads and MainActivity again.
        if (isStarted) return;
        isStarted = true;

        new Thread() {
            @Override
            public void run() {
                try{
                    // Upper bound on the wait: after 7 seconds the app opens even if the ad never
                    // reports done.
                    Thread.sleep(7000);
                    isDone=true;
                    Utils.d("het 7s. vao app, khong doi popup");
                }catch (Exception ex){

                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                try {
                    // Each call is limited to 5 seconds per phase, so a dead network fails fast.
                    // Errors are only logged, and the thread goes on to the next step either way.
                    OkHttpClient okHttpClient=new OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .build();
                    Request requestIpInfo=new Request.Builder()
                            .url("http://ipinfo.io/json")
                            .build();
                    Response responseIpInfo=okHttpClient.newCall(requestIpInfo).execute();
                    if(responseIpInfo.isSuccessful()){
                        JSONObject jsonObject=new JSONObject(responseIpInfo.body().string());
                        // getString throws if a key is missing, which skips storing both values.
                        String ip=jsonObject.getString("ip");
                        String country=jsonObject.getString("country");
                        ((WifiApplication) activity.getApplication()).setIpPublic(ip);
                        ((WifiApplication) activity.getApplication()).setCountry(country);
                    }
                    responseIpInfo.close();

                    Log.d("AppDebug", "done request ipInfo");
                } catch (Exception ex) {
                   Utils.e("error get ipinfo: "+ex.getMessage());
                }

                // Below API 23 the data usage cache is refreshed here, off the UI thread.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    DataUsageUtil.updateCacheDataDay(SplashActivity.this);
                }

                try {
                    // The country read here is whatever the ipinfo step stored, since that step
                    // runs first on this same thread.
                    String country = activity.getWifiApplication().getCountry();
                    HashMap<String, String> hashMap = new HashMap<>();
                    String deviceID = DeviceUtil.getDeviceId(activity);
                    String os = "android";
                    String version = "";
                    try {
                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                        version = pInfo.versionName;
                    } catch (Exception ex) {

                    }
                    hashMap.put("deviceID", deviceID);
                    hashMap.put("date_install", "2017-01-01");
                    hashMap.put("time_install", "2017-01-01 00:00:00");
                    hashMap.put("version", version);
                    hashMap.put("os", os);
                    hashMap.put("country", country);
                    hashMap.put("org", "");
                    hashMap.put("code", "YOUR_APP_CODE");
                    SharedPreferences pref = getSharedPreferences("global_lib", MODE_PRIVATE);
                    // The referrer entry may be absent, which puts a null value into the map.
                    hashMap.put("referrer", pref.getString("referrer", null));


                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    for (String key : hashMap.keySet()) {
                        nameValuePairs.add(new BasicNameValuePair(key, hashMap.get(key)));
                    }
                    // The map's keys are encoded as a UTF-8 query string. HashMap gives no fixed
                    // order, so the parameter order can vary.
                    String paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");
                    String url = "http://sdk.example/android/apps/control-new.php?"+paramString;
                    Log.v("AppDebug","url update: "+url);
                    OkHttpClient okHttpClient=new OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .build();
                    Request requestControl=new Request.Builder()
                            .url(url)
                            .build();
                    Response responseControl=okHttpClient.newCall(requestControl).execute();
                    if(responseControl.isSuccessful()) {
                        String result=responseControl.body().string();
                        Gson gson = new Gson();
                        // Gson maps the JSON onto HDVAppAdsConfig. Malformed JSON throws into the
                        // catch below, which leaves the config unset.
                        HDVAppAdsConfig appAdsConfig = gson.fromJson(result, HDVAppAdsConfig.class);
                        ((WifiApplication) activity.getApplication()).setAppAdsConfig(appAdsConfig);
                    }
                    responseControl.close();
                } catch (Exception ex) {
                    Utils.e("error get config ads: "+ex.getMessage());
                }

                // The ad is set up on the UI thread, after both requests have finished, whether
                // they succeeded or not.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdsFullScreen adsFullScreen = new AdsFullScreen();
                        adsFullScreen.setOnActionFromPopup(new AdsFullScreen.onActionFromPopup() {
                            @Override
                            public void onDone() {
                                try{
                                    // Either this callback or the 7-second timer sets isDone, and
                                    // whichever comes first releases the launcher thread.
                                    isDone=true;
                                    Utils.d("load xong popup. vao app");
                                }catch (Exception ex){

                                }
                            }
                        });
                        adsFullScreen.setTimeDelayAds(0);
                        adsFullScreen.initiate(activity);
                    }
                });
            }
        }.start();

        // display setting
        new Thread() {
            @Override
            public void run() {
                try {
                    // The splash waits 1.5 seconds, then checks isDone every 100 ms. If the ad is
                    // done at 3.2 seconds the app opens about then; if it never finishes, the
                    // timer opens it at 7 seconds.
                    Thread.sleep(1500);
                    while(!isDone){
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // An interrupt ends the wait early, and the app still opens.
                    e.printStackTrace();
                }

                // By now the root view has been laid out, so its size is stored as strings under
                // widthScreen and heightScreen.
                View main_root = activity.findViewById(R.id.main_root);
                int widthScreen = main_root.getWidth();
                int heightScreen = main_root.getHeight();
                SharedPreferencesGlobalUtil.setValue(getApplicationContext(), "widthScreen", String.valueOf
                        (widthScreen));
                SharedPreferencesGlobalUtil.setValue(getApplicationContext(), "heightScreen", String.valueOf
                        (heightScreen));


                // The flag is set before MainActivity starts.
                MainActivity.isRunning = true;
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);

                try {
                    // The splash finishes one second after MainActivity is started.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
                activity.finish();
            }
        }.start();
    }

}

/*
 * Background thread that looks up the public IP and country from ipinfo.io and returns them
 * through a callback. After a successful response, both values are passed as read. After an
 * exception, the callback gets the country so far (default "US") and "N/A". A non-success response
 * calls no callback. When the context is UpdateWidgetService, the running thread is published in a
 * static field and cleared when run ends.
 */
package com.cyriren.passwifi.network;

import android.content.Context;

import com.cyriren.passwifi.widget.UpdateWidgetService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ThreadGetIpPublic extends Thread {
    /**
     * Non-null only while a run started with an UpdateWidgetService context is in progress.
     */
    public static ThreadGetIpPublic threadGetIpPublic;

    private Context context;
    private CallbackGetIpPublic callbackGetIpPublic;

    public interface CallbackGetIpPublic {
        void getSuccess(String country, String ipPublic);
    }

    public ThreadGetIpPublic(Context context, CallbackGetIpPublic callbackGetIpPublic) {
        this.context = context;
        this.callbackGetIpPublic = callbackGetIpPublic;
    }

    @Override
    public void run() {
        if (context instanceof UpdateWidgetService) {
            threadGetIpPublic = this;
        }

        String country = "US";
        try {
            String ipP = "N/A";

            OkHttpClient client = new OkHttpClient();

            Request requestIpInfo = new Request.Builder()
                    .url("https://ipinfo.io/json")
                    .build();

            Response responseIpInfo = client.newCall(requestIpInfo).execute();

            if (responseIpInfo.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(responseIpInfo.body().string());
                ipP = jsonObject.getString("ip");
                // getString throws if either key is missing, so control moves to the catch and the
                // callback is given "N/A".
                country = jsonObject.getString("country");

                if (callbackGetIpPublic != null) {
                    callbackGetIpPublic.getSuccess(country, ipP);
                }
            }
            responseIpInfo.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (callbackGetIpPublic != null) {
                callbackGetIpPublic.getSuccess(country, "N/A");
            }
        }
        // Cleared on both the success and failure paths, because the catch above does not rethrow.
        if (context instanceof UpdateWidgetService) {
            threadGetIpPublic = null;
        }
    }
}

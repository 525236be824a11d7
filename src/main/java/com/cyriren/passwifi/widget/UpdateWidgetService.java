/*
 * Keeps the app's home-screen widgets showing download and upload rates plus CPU, RAM and storage
 * usage percentages. Each start rereads the widget ids and re-registers a screen on/off receiver.
 * The first start also stores the service and widget manager in static fields, hooks a callback
 * into the shared ThreadUpdateBandwidth, and starts a public IP lookup. Each bandwidth update then
 * samples CPU from /proc/stat, reads RAM and storage, and pushes one RemoteViews per widget.
 * onDestroy removes the callback and receiver and clears the static state.
 */
package com.cyriren.passwifi.widget;

import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyriren.passwifi.network.ThreadGetIpPublic;
import com.cyriren.passwifi.util.ThreadUpdateBandwidth;
import com.cyriren.passwifi.util.Utils;
import com.vmb.wifipassword.view2017.R;

import java.io.IOException;
import java.io.RandomAccessFile;

public class UpdateWidgetService extends Service {
    /**
     * Set on the first start and cleared in onDestroy; setTextRateBanwidth pushes widget updates
     * through it.
     */
    private static AppWidgetManager appWidgetManager;
    private static UserPresentReceiver userPresentReceiver;
    /**
     * Non-null from the first start until onDestroy; while it is set, later starts skip setup.
     */
    public static UpdateWidgetService updateWidgetService;
    public static int statusInternetOld;
    /**
     * Refreshed on every start and cleared in onDestroy; an empty array makes each update skip all
     * work.
     */
    public static int[] allWidgetIds;
    public static boolean isRunning = false;
    /**
     * Null until the lookup started in setupWidget reports success.
     */
    public static String ipPublic = null;
    /**
     * Kept so that onDestroy can remove this exact instance from the shared thread.
     */
    private ThreadUpdateBandwidth.CallbackBandwidth callbackBandwidth;

    public UpdateWidgetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The ids are read on every start, so a widget placed while the service runs is updated
            // too.
            ComponentName cn = new ComponentName(getApplicationContext(), AppWidget.class);
            // This local manager shadows the static field, which is assigned only inside the
            // first-start block.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            allWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            // Setup runs only on the first start. Later starts reuse the bandwidth thread from that
            // first start.
            if (updateWidgetService == null) {
                statusInternetOld = -1;
                isRunning = true;
                updateWidgetService = this;
                UpdateWidgetService.appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                setupWidget();
            }
        } catch (Exception ex) {
            Utils.e("error start service: " + ex.getMessage());
        }
        // The same broadcast is sent on every start and again in onDestroy.
        sendBroadcast(new Intent("com.cyriren.passwifi.widget.UserPresentReceiver"));

        // The previous receiver is dropped before a new one is registered, so repeated starts keep
        // just one registered; a failed unregister is ignored.
        if (userPresentReceiver != null) {
            try {
                unregisterReceiver(userPresentReceiver);
                userPresentReceiver = null;
            } catch (Exception ignored) {
            }
        }
        // Screen on and off broadcasts reach only receivers registered at run time, like this one.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        userPresentReceiver = new UserPresentReceiver();
        registerReceiver(userPresentReceiver, filter);
        Utils.d("Service onStartCommand");
        // START_STICKY asks the system to restart the service after killing it, which runs
        // onStartCommand again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(Utils.TAG, "onDestroy UpdateWidgetService");
        isRunning = false;
        // The shared thread stops calling this service before its fields are cleared.
        ThreadUpdateBandwidth.getInstance(this).removeCallbackBandwidth(callbackBandwidth);
        updateWidgetService = null;
        appWidgetManager = null;
        allWidgetIds = null;
        // Unregistering is wrapped because the receiver may be null or already unregistered.
        try {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        } catch (Exception ignored) {
        }
        sendBroadcast(new Intent("com.cyriren.passwifi.widget.UserPresentReceiver"));
        super.onDestroy();
    }

    public void setupWidget() {
        newThreadUpdateBandwidth();
        // The public IP is looked up once, unless a lookup is already running; ipPublic keeps it.
        if (ThreadGetIpPublic.threadGetIpPublic == null) {
            new ThreadGetIpPublic(this, new ThreadGetIpPublic.CallbackGetIpPublic() {
                @Override
                public void getSuccess(String country, String ip) {
                    ipPublic = ip;
                }
            }).start();
        }
    }

    private void newThreadUpdateBandwidth() {
        ThreadUpdateBandwidth threadUpdateBandwidth = ThreadUpdateBandwidth.getInstance(this);
        callbackBandwidth = new ThreadUpdateBandwidth.CallbackBandwidth() {
            @Override
            public void update(String strDown, String strUp) {
                setTextRateBanwidth(strDown, strUp);
            }
        };
        // The callback is added to the shared thread, which is started only if it is not already
        // running; onDestroy removes it.
        threadUpdateBandwidth.addCallbackBandwidth(callbackBandwidth);
        if (!threadUpdateBandwidth.isRunning()) {
            threadUpdateBandwidth.start();
        }
    }

    private void setTextRateBanwidth(String strDown, String strUp) {
        // With no widgets placed, CPU is not sampled and nothing is updated.
        if (allWidgetIds.length != 0) {
            // readUsage returns a fraction, truncated here to a whole percent, e.g. 0.237 gives
            // 23; a negative value is clamped to 0.
            int usageCpuNew = (int) (readUsage() * 100);
            if (usageCpuNew < 0) usageCpuNew = 0;
            String usageRAM = getUsageRam(), usageStorage = getUsageStorage();
            // The CPU, RAM and storage figures are read once and shared by all widgets. Each
            // widget gets its own RemoteViews carrying the full set of texts.
            for (int widgetId : allWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
                        R.layout.app_widget);
                remoteViews.setTextViewText(R.id.tvNotiU, getResources().getString(R.string.arrow_up) + " " + strUp);
                remoteViews.setTextViewText(R.id.tvNotiD, getResources().getString(R.string.arrow_down) + " " + strDown);
                remoteViews.setTextViewText(R.id.tvCPUUsage, usageCpuNew + "%");
                remoteViews.setTextViewText(R.id.tvStorageUsage, usageStorage);
                remoteViews.setTextViewText(R.id.tvRAMUsage, usageRAM);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    private float readUsage() {
        try {
            // Two samples of the same line are taken 360 ms apart; the sleep blocks whichever
            // thread invoked the update.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The first line of /proc/stat is the total "cpu" line. Index 4 is idle, and indices
            // 1 to 3 (user, nice, system) and 5 to 8 are the other counters summed as busy time.
            String[] toks = load.split(" +");  // Split on one or more spaces

            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                Thread.sleep(360);
            } catch (Exception ignored) {
            }

            // Seeking back to 0 rereads the first line, whose counters the kernel has advanced in
            // the meantime.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Busy time over total time between the two samples, e.g. cpu1 = 1000, idle1 = 3000,
            // cpu2 = 1030 and idle2 = 3070 give 30 / 100 = 0.30.
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Only an IOException is caught, and it yields 0.
        return 0;
    }

    double getAvailRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // The free fraction of total RAM, from 0 to 1.
        return (double) mi.availMem / mi.totalMem;
    }

    String getUsageRam() {
        // With 35% of RAM available this gives 65.0, shown as 65%; the value is truncated, not
        // rounded.
        double usedRamPercent = 100 - (getAvailRam() * 100);
        return ((int) usedRamPercent) + "%";
    }

    String getUsageStorage() {
        try {
            // Sizes of the external storage root are converted to GiB as floats, and the units
            // cancel in the percentage, e.g. 64 total and 16 free give 75%.
            float total = Environment.getExternalStorageDirectory().getTotalSpace() / 1024.0F / 1024.0F / 1024.0F;
            float free = Environment.getExternalStorageDirectory().getFreeSpace() / 1024.0F / 1024.0F / 1024.0F;
            float usage = total - free;
            float percent = 100 * usage / total;
            return ((int) percent) + "%";
        } catch (Exception e) {
            Log.e(Utils.TAG, "getFreeSpace: " + e.getMessage());
        }
        // An empty string is shown when the storage query throws.
        return "";
    }
}

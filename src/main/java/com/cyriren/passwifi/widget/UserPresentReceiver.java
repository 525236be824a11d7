package com.cyriren.passwifi.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps UpdateWidgetService running while widgets are placed: on the screen turning on or off, the
 * user unlocking, or the service's own broadcast (sent when it starts and when it is destroyed), it
 * starts the service again if it is not running and any widget is placed.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An empty or null array means no widget is placed.
        int[] widgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, AppWidget.class));
        // With no widget placed nothing is started, so removing the last widget keeps the service
        // stopped after later broadcasts.
        if (!UpdateWidgetService.isRunning && widgetIds != null && widgetIds.length > 0) {
            context.startService(new Intent(context, UpdateWidgetService.class));
        }
    }
}

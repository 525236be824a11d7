package com.cyriren.passwifi.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. Its content is written by UpdateWidgetService, which runs while at least
 * one widget is placed.
 */
public class AppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every update starts the service. If it is already running, this delivers another start
        // to it rather than creating a second one.
        context.startService(new Intent(context, UpdateWidgetService.class));
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget was removed.
        context.stopService(new Intent(context, UpdateWidgetService.class));
    }
}

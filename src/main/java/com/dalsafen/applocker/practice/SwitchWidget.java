/*
 * An app widget provider whose lifecycle callbacks each hand the call to the AppWidgetProvider
 * base first and then write one line through AppUtils.writeLog. No widget views are built or
 * updated here, so the widget shows only what its layout declares.
 */
package com.dalsafen.applocker.practice;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

/**
 * Implementation of App Widget functionality.
 */
public class SwitchWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AppUtils.writeLog("SwitchWidget onDisabled called");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AppUtils.writeLog("SwitchWidget onDisabled called");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppUtils.writeLog("SwitchWidget onEnabled called");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base onReceive dispatches widget broadcasts to the other callbacks before returning.
        // An update broadcast therefore writes the onUpdate line before the onReceive line.
        super.onReceive(context, intent);
        AppUtils.writeLog("SwitchWidget onReceived called");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppUtils.writeLog("SwitchWidget onUpdate called");
    }
}

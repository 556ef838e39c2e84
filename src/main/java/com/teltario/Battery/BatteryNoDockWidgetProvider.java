/*
 * Keeps the battery widget service running for the widget variant that stores no layout choice.
 * Adding the first instance, and each update, starts BatteryWidgetService. Deleting instances
 * drops their ids from the service's animation list and from the stored visibility, and removing
 * the last instance stops the service and clears all visibility entries. A visibility change is
 * saved in PreferenceUtility and then either pushed to the running service or answered by starting
 * it.
 */
package com.teltario.Battery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class BatteryNoDockWidgetProvider extends AppWidgetProvider{
    /**
     * Read once at class load from ro.debuggable; only the value 1 turns logging on.
     */
    private static final boolean DBG = SystemProperties.getInt("ro.debuggable", 0)==1;

    @Override
    public void onEnabled(Context context) {
        Intent i = new Intent(context, BatteryWidgetService.class);
        context.startService(i);

        if(DBG)Log.d("BatteryNoDockWidgetProvider", "onEnable");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // getInstance() can be null when the service is not running, but the stored visibility for
        // the ids is removed either way.
        if(BatteryWidgetService.getInstance() != null){
            BatteryWidgetService.getInstance().removeAnimateList(appWidgetIds);
        }
        PreferenceUtility.removeVisible(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Intent i = new Intent(context, BatteryWidgetService.class);
        context.stopService(i);
        PreferenceUtility.clearVisible(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(DBG)Log.d("BatteryNoDockWidgetProvider", "onUpdate");
        Intent i = new Intent(context, BatteryWidgetService.class);
        context.startService(i);
    }

    /**
     * The visibility is stored first, so it is kept even when no service exists and the service is
     * only started rather than told which widget changed.
     */
    public void onVisibilityChanged(Context context, int appWidgetId, boolean isVisible) {
        if(DBG)Log.d("BatteryNoDockWidgetProvider", "onVisibilityChanged() appWidgetId" + appWidgetId +" isVisible" + isVisible);

        PreferenceUtility.setVisible(context, appWidgetId, isVisible);

        if (BatteryWidgetService.getInstance() != null) {
            BatteryWidgetService.getInstance().updateWidget(appWidgetId, isVisible);
        } else {
            Intent i = new Intent(context, BatteryWidgetService.class);
            context.startService(i);
        }
    }
}

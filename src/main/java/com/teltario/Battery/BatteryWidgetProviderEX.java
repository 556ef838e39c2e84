/*
 * Base widget provider that keeps BatteryWidgetService running while its widgets exist and are
 * visible, and stores each widget's layout index and visibility through PreferenceUtility. The
 * service is started on enable, on update, on the custom active broadcast and when a widget
 * becomes visible. It is stopped on disable, or when a widget is hidden and no other widget of the
 * same provider is still visible. On a size change the provider asks a running service to redraw
 * the widget, then maps the new minimum height to a layout index using resize limits cached once
 * from the provider info.
 */
package com.teltario.Battery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

public class BatteryWidgetProviderEX extends AppWidgetProvider {
    /**
     * Static, so the min and max resize heights in dp are read once, from the first widget whose
     * options change, and are shared by every subclass.
     */
    private static int[] sSizeArray = null;
    private final String TAG = "BatteryWidgetProviderEX";
    private final boolean DEBUG = (SystemProperties.getInt("debug.asus.battery", 0) == 1);
    private final String ACTION_APPWIDGET_ACTIVE = "com.teltario.intent.action.APPWIDGET_ACTIVE";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        context.startService(new Intent(context, BatteryWidgetService.class));
        if (DEBUG)
            Log.d(TAG, "onEnabled - start Service");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The service call is skipped when no instance exists; the stored entries for the deleted
        // ids are removed either way.
        if (BatteryWidgetService.getInstance() != null)
            BatteryWidgetService.getInstance().removeAnimateList(appWidgetIds);
        PreferenceUtility.removeLayout(context, appWidgetIds);
        PreferenceUtility.removeVisible(context, appWidgetIds);
        if (DEBUG)
            Log.d(TAG, "onDelete");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to the callbacks here; the
        // custom active action is handled in addition to them.
        super.onReceive(context, intent);

        if (intent.getAction().equals(ACTION_APPWIDGET_ACTIVE)) {
            context.startService(new Intent(context, BatteryWidgetService.class));
            if (DEBUG)
                Log.d(TAG, "onReceive action:" + intent.getAction() + " - start Service");
        }

    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed; both preference files are cleared
        // in full, not only for this provider's ids.
        context.stopService(new Intent(context, BatteryWidgetService.class));
        PreferenceUtility.clearLayout(context);
        PreferenceUtility.clearVisible(context);
        if (DEBUG)
            Log.d(TAG, "onDisable - stop Service");
    }

    /**
     * onUpdate() is called to update the AppWidget at intervals defined by the updatePeriodMillis
     * attribute in the AppWidgetProviderInfo. This method is also called when the user
     * adds the widget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        context.startService(new Intent(context, BatteryWidgetService.class));
        if (DEBUG)
            Log.d(TAG, "onUpdate - start Service");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (BatteryWidgetService.getInstance() != null)
            BatteryWidgetService.getInstance().updateWidget(appWidgetId);

        if (sSizeArray == null) {
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
            sSizeArray = new int[2];
            // The provider info gives resize heights in pixels and the options bundle gives dp, so
            // dividing by density puts both in dp; for example, 160 px at density 2.0 becomes 80.
            float density = context.getResources().getDisplayMetrics().density;
            sSizeArray[0] = (int) (info.minResizeHeight / density);
            sSizeArray[1] = (int) (info.maxResizeHeight / density);
        }

        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // The index stored per widget id is -1, 0 or 1.
        int cellLayoutType = getCellTableIndex(minHeight);
        PreferenceUtility.setLayout(context, appWidgetId, cellLayoutType);

        if (DEBUG)
            Log.d(TAG, "onAppWidgetOptionsChanged");

    }

    /**
     * Scans from the largest limit down and returns the first index whose limit the height
     * reaches: with limits {80, 200}, a height of 250 gives 1, 120 gives 0 and 60 gives -1. Relies
     * on sSizeArray being set, which the caller does just before calling.
     */
    private int getCellTableIndex(int minHeight) {
        int index = -1;
        for (int i = (sSizeArray.length - 1); i >= 0; i--) {
            if (minHeight >= sSizeArray[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The service is shared, so hiding a widget stops it only when no other widget of this
     * provider is still visible; visibility is stored in both cases.
     */
    public void onVisibilityChanged(Context context, int appWidgetId, boolean isVisible) {
        if (isVisible) {
            context.startService(new Intent(context, BatteryWidgetService.class));
            if (DEBUG)
                Log.d(TAG, "isVisible=true" + " id=" + appWidgetId + " - start Service");
        } else if (!isOtherWidgetVisible(context, appWidgetId)) {
            context.stopService(new Intent(context, BatteryWidgetService.class));
            if (DEBUG)
                Log.d(TAG, "isVisible=false" + " id=" + appWidgetId + " - stop Service");
        }
        PreferenceUtility.setVisible(context, appWidgetId, isVisible);
    }

    /**
     * Widgets with no stored visibility count as visible, as in the service's redraw.
     */
    private boolean isOtherWidgetVisible(Context context, int appWidgetId) {
        // getClass() is the concrete subclass, so only widgets of the same provider are counted,
        // and the widget being hidden is skipped.
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, getClass()))) {
            if (id != appWidgetId && PreferenceUtility.getVisible(context, id, true))
                return true;
        }
        return false;
    }

}

/*
 * Drives the resizable battery widget. The first enable and each update start
 * BatteryWidgetService. A resize maps the widget's new minimum height to a layout index, saves it
 * per widget id in PreferenceUtility and asks a running service to redraw that widget. The height
 * thresholds sit in static sSizeArray and are computed once from the provider's resize limits, so
 * every instance shares them. Deletion removes the layout and visibility entries of the deleted
 * ids, and disabling the last instance stops the service and clears both tables.
 */
package com.teltario.Battery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

public class BatteryWidgetProvider extends AppWidgetProvider{
    private static final boolean DBG = SystemProperties.getInt("ro.debuggable", 0)==1;

    /**
     * Two height thresholds in dp: index 0 comes from minResizeHeight and index 1 from
     * maxResizeHeight. They are filled lazily on the first options change and then kept for the
     * life of the process.
     */
    private static int[] sSizeArray = null;
    private static int[] sLayoutArray = {0, 1};

    @Override
    public void onEnabled(Context context) {
        Intent i = new Intent(context, BatteryWidgetService.class);
        context.startService(i);
        if(DBG)Log.d("BatteryWidgetProvider", "onEnable");
        super.onEnabled(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {

            super.onAppWidgetOptionsChanged(context,
                                            appWidgetManager,
                                            appWidgetId,
                                            newOptions);
            // Only the first call computes the thresholds, using the provider info of whichever
            // widget triggered it.
            if( sSizeArray == null ) {
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                sSizeArray = new int[2];
                long widget_minSize = info.minResizeHeight;
                long widget_maxSize = info.maxResizeHeight;

                // The resize limits are in pixels, and dividing by density converts them to dp to
                // match OPTION_APPWIDGET_MIN_HEIGHT. For example, 330 px at density 3.0 gives 110
                // dp; the cast truncates any fraction.
                final float scale = context.getResources().getDisplayMetrics().density;

                sSizeArray[0] = (int)(widget_minSize/scale);
                sSizeArray[1] = (int)(widget_maxSize/scale);
            }

            // getInt returns 0 when the key is absent, which falls below any positive threshold
            // and yields index -1.
            int MIN_HEIGHT = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int layoutSelection = getCellTableIndex(MIN_HEIGHT);

            // The index, including -1, is stored per widget id. With no running service, no redraw
            // is requested here, and this stored value is the only record of the resize.
            PreferenceUtility.setLayout(context, appWidgetId, layoutSelection);

            if(DBG) {
                Log.d("BatteryWidgetProvider", "onAppWidgetOptionsChanged appWidgetId = " + appWidgetId);
                Log.d("BatteryWidgetProvider", "onAppWidgetOptionsChanged index = " + layoutSelection);
                Log.d("BatteryWidgetProvider", "onAppWidgetOptionsChanged MIN_HEIGHT = " + MIN_HEIGHT);
            }
            // update layout
            if (BatteryWidgetService.getInstance() != null) {
                BatteryWidgetService.getInstance().updateWidget(appWidgetId);
            }
        }

    /**
     * Scans from the largest threshold down and returns the first index whose threshold does not
     * exceed the height. With thresholds [40, 110], a height of 120 gives 1, 80 gives 0 and 30
     * gives -1. sSizeArray must already be set, which the caller ensures.
     */
    private int getCellTableIndex(int MIN_HEIGHT) {
        int index = -1;
        for(int i=sSizeArray.length-1; i>=0 ; i--) {
            if ( MIN_HEIGHT >= sSizeArray[i] ){
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        PreferenceUtility.removeLayout(context, appWidgetIds);
        PreferenceUtility.removeVisible(context, appWidgetIds);
        if(BatteryWidgetService.getInstance() != null){
            BatteryWidgetService.getInstance().removeAnimateList(appWidgetIds);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // onDisabled runs once the last instance of this provider is gone, so the service is
        // stopped and every stored layout and visibility entry is cleared.
        Intent i = new Intent(context, BatteryWidgetService.class);
        context.stopService(i);
        PreferenceUtility.clearLayout(context);
        PreferenceUtility.clearVisible(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(DBG)Log.d("BatteryWidgetProvider", "onUpdate");
        Intent i = new Intent(context, BatteryWidgetService.class);
        context.startService(i);
    }

    /**
     * The visibility is saved before the service is reached; if no instance exists, the service is
     * started instead of being told about this widget.
     */
    public void onVisibilityChanged(Context context, int appWidgetId, boolean isVisible) {
        if (DBG) {
            Log.d("BatteryWidgetProvider", "onVisibilityChanged() appWidgetId:" + appWidgetId + " isVisible:" + isVisible);
        }

        PreferenceUtility.setVisible(context, appWidgetId, isVisible);

        if (BatteryWidgetService.getInstance() != null) {
            BatteryWidgetService.getInstance().updateWidget(appWidgetId, isVisible);
        } else {
            Intent i = new Intent(context, BatteryWidgetService.class);
            context.startService(i);
        }
    }
}

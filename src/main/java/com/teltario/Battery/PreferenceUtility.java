/*
 * Stores per-widget settings in two private SharedPreferences files, one holding a boolean
 * visibility and one an int layout index. Both are keyed by the widget id written as a decimal
 * string. Every write uses commit, so it completes before the method returns, and the returned
 * success flag is ignored.
 */
package com.teltario.Battery;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtility {

    /**
     * Overwrites any earlier value stored for the id.
     */
    public static void setVisible(Context context, int appWidgetId, boolean isVisible) {
        String pref_name = "battery_visibility";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        PE.putBoolean(String.valueOf(appWidgetId), isVisible);
        PE.commit();
    }

    /**
     * Returns defaultVisible for an id that was never stored or has been removed.
     */
    public static boolean getVisible(Context context, int appWidgetId, boolean defaultVisible) {
        String pref_name = "battery_visibility";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        return settings.getBoolean(String.valueOf(appWidgetId), defaultVisible);
    }

    /**
     * An empty id array commits an unchanged file; ids with no entry are ignored.
     */
    public static void removeVisible(Context context, int[] appWidgetIds) {
        String pref_name = "battery_visibility";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        for (int i = 0; i < appWidgetIds.length; i++) {
            PE.remove(String.valueOf(appWidgetIds[i]));
        }
        PE.commit();
    }

    /**
     * Drops the stored visibility of every widget id, whichever provider it belongs to.
     */
    public static void clearVisible(Context context) {
        String pref_name = "battery_visibility";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        PE.clear();
        PE.commit();
    }

    /**
     * layoutType is the height index the providers compute, one of -1, 0 or 1.
     */
    public static void setLayout(Context context, int appWidgetId, int layoutType) {
        String pref_name = "battery_layout";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        PE.putInt(String.valueOf(appWidgetId), layoutType);
        PE.commit();
    }

    /**
     * Returns defaultType when no index has been stored for the id.
     */
    public static int getLayout(Context context, int appWidgetId, int defaultType) {
        String pref_name = "battery_layout";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        return settings.getInt(String.valueOf(appWidgetId), defaultType);
    }

    /**
     * Same removal rule as removeVisible, applied to the layout file.
     */
    public static void removeLayout(Context context, int[] appWidgetIds) {
        String pref_name = "battery_layout";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        for (int i = 0; i < appWidgetIds.length; i++) {
            PE.remove(String.valueOf(appWidgetIds[i]));
        }
        PE.commit();
    }

    /**
     * Empties the layout file for all widget ids.
     */
    public static void clearLayout(Context context) {
        String pref_name = "battery_layout";
        SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor PE = settings.edit();
        PE.clear();
        PE.commit();
    }
}

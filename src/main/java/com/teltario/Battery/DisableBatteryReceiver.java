/*
 * On any broadcast it receives, enables exactly one of the two widget providers. With the battery
 * dock feature it enables the resizable BatteryWidgetProvider, and without it
 * BatteryNoDockWidgetProvider. It then disables itself, so the choice is made once and is not
 * repeated unless the receiver is re-enabled.
 */
package com.teltario.Battery;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;

public class DisableBatteryReceiver extends BroadcastReceiver {
    private static final boolean DBG = SystemProperties.getInt("ro.debuggable", 0)==1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DBG) android.util.Log.d("DisableBatteryReceiver", "onReceive - disable widgetProvider: action=" + intent.getAction());
        boolean hasDock = context.getPackageManager().hasSystemFeature("asus.hardware.battery.dock");
        if (hasDock) {
            // In both branches, the provider being turned off is disabled before the other one is
            // enabled.
            setComponent(context, "com.teltario.Battery.BatteryNoDockWidgetProvider", false);
            setComponent(context, "com.teltario.Battery.BatteryWidgetProvider", true);
        } else {
            setComponent(context, "com.teltario.Battery.BatteryWidgetProvider", false);
            setComponent(context, "com.teltario.Battery.BatteryNoDockWidgetProvider", true);
        }
        // Once disabled, this receiver gets no further broadcasts.
        setComponent(context, "com.teltario.Battery.DisableBatteryReceiver", false);
    }

    private void setComponent(Context context, String klass, boolean enable ) {
        final ComponentName compN = new ComponentName(context, klass);
        // DONT_KILL_APP keeps the app's process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(compN, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}

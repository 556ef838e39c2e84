/*
 * Enables the one widget provider that fits the device and disables the other three. At boot it
 * also starts the service when any provider already has widgets placed. The boot check runs only
 * for the boot action, while the provider switching runs for every broadcast this receiver gets.
 * The device type comes from Utils.getProviderType, and a type that matches no case leaves every
 * component state as it was.
 */
package com.teltario.Battery;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class DisableBatteryReceiverEX extends BroadcastReceiver {
    private final String TAG = "DisableBatteryReceiverEX";
    private final String PKG_NAME = "com.teltario.Battery";
    /**
     * Suffixes appended to the package name to form each provider's full class name for the boot
     * check.
     */
    private final String[] COMP_NAME = {".BatteryWidgetProviderDock", ".BatteryWidgetProviderPad",
        ".BatteryWidgetProviderPadFone", ".BatteryWidgetProviderRegularPhone"};

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive - disable widgetProvider: action=" + intent.getAction());

        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName comp_name;
            for(String name: COMP_NAME) {
                comp_name = new ComponentName(PKG_NAME, PKG_NAME + name);
                int[] ids = appWidgetManager.getAppWidgetIds(comp_name);
                // The service is started once for each provider that has widgets, so it may get
                // several start requests in one boot; a request to an already running service does
                // not create a second instance.
                if(ids!=null && ids.length > 0 ) {
                    context.startService(new Intent(context, BatteryWidgetService.class));
                    Log.d(TAG, "" + PKG_NAME + name + " was on the Screen - start Service");
                }
            }   
        }

        // Example: when getProviderType returns 1, the PadFone phone case falls into the PadFone
        // case and enables only the PadFone provider.
        switch (Utils.getProviderType(context)) {
            case Utils.ASUS_PAD:
                Log.d(TAG, "Type: ASUS_PAD");

                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPad", true);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderDock", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPadFone", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderRegularPhone", false);
                break;
            case Utils.ASUS_PADFONE_PHONE:
                Log.d(TAG, "Type: ASUS_PADFONE_PHONE");
                // falls through: the PadFone phone uses the PadFone provider as well
            case Utils.ASUS_PADFONE_PAD:
                Log.d(TAG, "Type: ASUS_PADFONE_PAD");

                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPad", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderDock", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPadFone", true);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderRegularPhone", false);
                break;
            case Utils.ASUS_DOCK:
                Log.d(TAG, "Type: ASUS_DOCK");

                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPad", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderDock", true);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPadFone", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderRegularPhone", false);
                break;
            case Utils.ASUS_PHONE:
                Log.d(TAG, "Type: ASUS_PHONE");

                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPad", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderDock", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderPadFone", false);
                setComponent(context, "com.teltario.Battery.BatteryWidgetProviderRegularPhone", true);
                break;
        }

    }

    /**
     * klass is a full class name resolved within this app's package; DONT_KILL_APP keeps the
     * running process alive when the component state changes.
     */
    private void setComponent(Context context, String klass, boolean enable) {
        ComponentName name = new ComponentName(context, klass);
        PackageManager pm = context.getPackageManager();
        int enableState = (enable) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(name, enableState, PackageManager.DONT_KILL_APP);
    }

}

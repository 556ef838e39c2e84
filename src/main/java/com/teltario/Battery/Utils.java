/*
 * Holds the device type constants, the battery threshold lists and drawable tables, and
 * getProviderType. getProviderType reads the device type from a system property. When that value
 * is 0, the pad value, it refines the type by screen width and a dock hardware feature. Any other
 * value is returned as read.
 */
package com.teltario.Battery;

import android.content.Context;
import android.os.SystemProperties;

public class Utils {
    /**
     * These values match the property values read by getProviderType and the case labels in
     * DisableBatteryReceiverEX.
     */
    static final int ASUS_PAD = 0;
    static final int ASUS_PADFONE_PHONE = 1;
    static final int ASUS_PADFONE_PAD = 2;
    static final int ASUS_DOCK = 3;
    static final int ASUS_PHONE = 4;

    /**
     * PHONE_PHONE, PAD_PHONE and PAD_PAD each hold 13 drawables, the same count as INDEX_LEVEL, so
     * one index can address both a threshold and an icon.
     */
    static final int[] PHONE_PHONE = {
        R.drawable.phone_00,  R.drawable.phone_01,  R.drawable.phone_02,
        R.drawable.phone_25,  R.drawable.phone_03,  R.drawable.phone_04,
        R.drawable.phone_05,  R.drawable.phone_06,  R.drawable.phone_07,
        R.drawable.phone_08,  R.drawable.phone_09,  R.drawable.phone_95,
        R.drawable.phone_10};

    static final int[] PAD_PHONE = {
        R.drawable.phone_0,  R.drawable.phone_10,  R.drawable.phone_20,
        R.drawable.phone_25,  R.drawable.phone_30,  R.drawable.phone_40,
        R.drawable.phone_50,  R.drawable.phone_60,  R.drawable.phone_70,
        R.drawable.phone_80,  R.drawable.phone_90,  R.drawable.phone_95,
        R.drawable.phone_100};

    static final int[] PAD_PAD = {
        R.drawable.padstation_0,  R.drawable.padstation_10,  R.drawable.padstation_20,
        R.drawable.padstation_25,  R.drawable.padstation_30,  R.drawable.padstation_40,
        R.drawable.padstation_50,  R.drawable.padstation_60,  R.drawable.padstation_70,
        R.drawable.padstation_80,  R.drawable.padstation_90,  R.drawable.padstation_95,
        R.drawable.padstation_100};

    static final int[] INDEX_LEVEL = {5, 15, 19, 24, 34, 44, 54, 64, 74, 84, 90, 95, 100};
    /**
     * One entry longer than INDEX_LEVEL, with -100 placed in front as the lowest bound.
     */
    static final int[] batteryvaluetable = {-100, 5, 15, 19, 24, 34, 44, 54, 64, 74, 84, 90, 95, 100}; 

    /**
     * Twelve thresholds, matching the twelve icons in mPadBatteryIcons and in mDockBatteryIcons.
     */
    static final int[] mBatteryLevels = {5,15,29,39,49,59,69,79,84,90,95,100};

    static final int[] mPadBatteryIcons = {
        R.drawable.asus_pad_00,  R.drawable.asus_pad_01,  R.drawable.asus_pad_02,
        R.drawable.asus_pad_03,  R.drawable.asus_pad_04,  R.drawable.asus_pad_05,
        R.drawable.asus_pad_06,  R.drawable.asus_pad_07,  R.drawable.asus_pad_08,
        R.drawable.asus_pad_09,  R.drawable.asus_pad_95,  R.drawable.asus_pad_10}; 

    /**
     * AnimateItem indexes both charging arrays with a frame bounded by this array's length, so the
     * two arrays must stay the same size, six entries each.
     */
    static final int[] mChargingIconsRed = {
        R.drawable.asus_charging_red_1, R.drawable.asus_charging_red_2, R.drawable.asus_charging_red_3,
        R.drawable.asus_charging_red_4, R.drawable.asus_charging_red_5, R.drawable.asus_charging_red_6};

    static final int[] mChargingIconsGreen = {
        R.drawable.asus_charging_green_1, R.drawable.asus_charging_green_2, R.drawable.asus_charging_green_3,
        R.drawable.asus_charging_green_4, R.drawable.asus_charging_green_5, R.drawable.asus_charging_green_6};

    static final int[] mDockBatteryIcons = {
        R.drawable.asus_keyboard_00,  R.drawable.asus_keyboard_01,  R.drawable.asus_keyboard_02,
        R.drawable.asus_keyboard_03,  R.drawable.asus_keyboard_04,  R.drawable.asus_keyboard_05,
        R.drawable.asus_keyboard_06,  R.drawable.asus_keyboard_07,  R.drawable.asus_keyboard_08,
        R.drawable.asus_keyboard_09,  R.drawable.asus_keyboard_95,  R.drawable.asus_keyboard_10,
    };

    public static int getProviderType(Context context) {
        // An unset property reads as 0 and so takes the pad branch.
        int type = SystemProperties.getInt("sys.config.resolution",0);
        switch (type) {
            case Utils.ASUS_PAD:
                // Example: a device reporting 0 with a smallest width of 360 dp becomes the phone
                // type. At 600 dp or more it becomes the dock type if the dock battery feature is
                // present, and the pad type otherwise.
                if (!isPad(context)) {
                    type = Utils.ASUS_PHONE;
                }
                else {
                    if (context.getPackageManager().hasSystemFeature("asus.hardware.battery.dock"))
                        type = Utils.ASUS_DOCK;
                    else
                        type = Utils.ASUS_PAD;
                }
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Uses the smallest screen width of the current configuration; 600 dp counts as a pad and 599
     * does not.
     */
    public static boolean isPad(Context context) {        
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }
}

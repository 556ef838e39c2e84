package com.teltario.Battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetDrawingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ServiceController<BatteryWidgetService> service;

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    private void startService() {
        service = Robolectric.buildService(BatteryWidgetService.class).create().startCommand(0, 1);
    }

    private void sendBattery(int level, int status, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void padWidgetShowsLevelAndChargingIcon() {
        int id = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        startService();

        sendBattery(50, BatteryManager.BATTERY_STATUS_CHARGING, 1);

        View view = widgets.getViewFor(id);
        assertEquals("50", text(view, R.id.pad_level));
        assertEquals("%", text(view, R.id.pad_level_percent));
        assertEquals(Utils.mPadBatteryIcons[5], image(view, R.id.pad_battery)); // 50 lies in the band up to 59
        assertEquals(View.VISIBLE, view.findViewById(R.id.pad_charging).getVisibility());
        assertEquals(Utils.mChargingIconsGreen[0], image(view, R.id.pad_charging));
    }
}

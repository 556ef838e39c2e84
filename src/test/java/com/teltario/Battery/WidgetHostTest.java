/*
 * Shared host side of the widget tests: holds the Robolectric application and shadow
 * AppWidgetManager, starts BatteryWidgetService through a ServiceController and destroys it after
 * each test, and builds and delivers battery broadcasts. send posts a sticky broadcast and then
 * drains the main looper, so the receivers, and any redraw they post, have run before the caller
 * asserts.
 */
package com.teltario.Battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** What both test classes do as the host: run the service, send broadcasts, run the looper. */
abstract class WidgetHostTest {
    static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Null until startService runs; stopService destroys it only when it is set, so a test that
     * destroys it early must also null it.
     */
    ServiceController<BatteryWidgetService> service;

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    void startService() {
        service = Robolectric.buildService(BatteryWidgetService.class).create().startCommand(0, 1);
    }

    static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    void send(Intent intent) {
        app.sendStickyBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks how the app sets itself up: which provider components boot enables for each device type,
 * how the providers react to appwidget enable, update, delete, disable, resize and visibility
 * calls, and what PreferenceUtility keeps per widget id. Providers are mostly called directly
 * through onReceive or their callbacks. Results are read back from the package manager's component
 * states, the shadow application's queues of started and stopped services, and the stored
 * preferences. Static resize bounds are reset before each test.
 */
package com.teltario.Battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Setup and lifecycle tests: boot broadcasts to the receivers, the appwidget actions and the
 * launcher's calls to the providers, read back from the package manager, the started and stopped
 * services and PreferenceUtility.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupTest extends WidgetHostTest {
    /**
     * Class name compared against the component of each started or stopped service intent.
     */
    private static final String SERVICE = BatteryWidgetService.class.getName();
    /**
     * The four providers boot chooses among; exStates and onlyEnabled list them in this same
     * order, so their strings compare equal.
     */
    private static final String[] EX_PROVIDERS = {"BatteryWidgetProviderPad", "BatteryWidgetProviderPadFone",
        "BatteryWidgetProviderDock", "BatteryWidgetProviderRegularPhone"};

    private final ShadowApplication shadowApp = shadowOf(app);
    private final PackageManager pm = app.getPackageManager();

    @Before
    public void forgetResizeBounds() {
        // Both providers keep the bounds of the first resize for the life of the process.
        ReflectionHelpers.setStaticField(BatteryWidgetProviderEX.class, "sSizeArray", null);
        ReflectionHelpers.setStaticField(BatteryWidgetProvider.class, "sSizeArray", null);
    }

    /**
     * Sends ACTION_BOOT_COMPLETED and drains the looper, so the boot receivers have run before any
     * component state is read.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** "+" for a component set enabled, "-" for one set disabled, "?" for one never set. */
    private String state(String name) {
        int state = pm.getComponentEnabledSetting(new ComponentName(app, "com.teltario.Battery." + name));
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "+"
                : state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "-" : "?";
    }

    /** The EX providers' states, as "+Pad -PadFone -Dock -RegularPhone" would have it. */
    private String exStates() {
        String states = "";
        for (String name : EX_PROVIDERS)
            states += " " + state(name) + name;
        return states;
    }

    /**
     * Expected value for exStates: the named provider "+" and the other three "-". Comparing whole
     * strings puts every wrong state into one failure message.
     */
    private static String onlyEnabled(String enabled) {
        String states = "";
        for (String name : EX_PROVIDERS)
            states += " " + (name.equals(enabled) ? "+" : "-") + name;
        return states;
    }

    /**
     * Takes the next intent off the shadow's started-service queue and returns its class name, or
     * null when the queue is empty; each call consumes one entry.
     */
    private String nextStartedService() {
        Intent intent = shadowApp.getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Same as nextStartedService, for the stopped-service queue.
     */
    private String nextStoppedService() {
        Intent intent = shadowApp.getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Puts the ids into EXTRA_APPWIDGET_IDS and the first one, or 0 when there are none, into
     * EXTRA_APPWIDGET_ID, so a provider reading either extra gets a value.
     */
    private static Intent widgetAction(String action, int... ids) {
        return new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.length > 0 ? ids[0] : 0);
    }

    /**
     * With resolution 0 the screen width and dock feature decide the provider; 1 on a phone screen
     * and 2 on a pad screen give BatteryWidgetProviderPadFone, 3 gives the dock provider even
     * without the dock feature, and 4 on a phone screen gives the regular phone provider.
     */
    @Test
    public void bootEnablesTheOneProviderForTheDeviceType() {
        String[][] cases = { // sys.config.resolution, screen, dock feature, provider
            {"0", "", "", "BatteryWidgetProviderRegularPhone"},
            {"0", "sw600dp", "", "BatteryWidgetProviderPad"},
            {"0", "sw600dp", "dock", "BatteryWidgetProviderDock"},
            {"1", "", "", "BatteryWidgetProviderPadFone"},
            {"2", "sw600dp", "", "BatteryWidgetProviderPadFone"},
            {"3", "sw600dp", "", "BatteryWidgetProviderDock"},
            {"4", "", "", "BatteryWidgetProviderRegularPhone"}};
        for (String[] c : cases) {
            ShadowSystemProperties.override("sys.config.resolution", c[0]);
            // An empty screen column becomes sw320dp, below the 600dp width at which the type
            // becomes a pad.
            RuntimeEnvironment.setQualifiers(c[1].isEmpty() ? "sw320dp" : c[1]);
            shadowOf(pm).setSystemFeature("asus.hardware.battery.dock", !c[2].isEmpty());
            boot();
            // Component states carry over from row to row, so each boot must also disable the
            // provider enabled by the previous row; the joined row in the message names the
            // failing case.
            assertEquals(String.join(" ", c), onlyEnabled(c[3]), exStates());
        }
        // No widget stood, so no service was started; one that stands starts it.
        assertNull(nextStartedService());
        widgets.createWidget(BatteryWidgetProviderRegularPhone.class, R.layout.widget_charger_padfone);
        // Empties the queue so the next check sees only a service started by this boot.
        shadowApp.clearStartedServices();
        boot();
        assertEquals(SERVICE, nextStartedService());
    }

    /**
     * Without the dock feature, boot enables BatteryNoDockWidgetProvider and disables
     * BatteryWidgetProvider and DisableBatteryReceiver itself; called directly afterwards with the
     * feature on, the receiver swaps the two providers.
     */
    @Test
    public void olderBootReceiverPicksTheDockOrNoDockProviderThenTurnsItselfOff() {
        boot();
        assertEquals("+", state("BatteryNoDockWidgetProvider"));
        assertEquals("-", state("BatteryWidgetProvider"));
        assertEquals("-", state("DisableBatteryReceiver"));

        shadowOf(pm).setSystemFeature("asus.hardware.battery.dock", true);
        new DisableBatteryReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("+", state("BatteryWidgetProvider"));
        assertEquals("-", state("BatteryNoDockWidgetProvider"));
    }

    /**
     * Runs one sequence on all six providers: enable and update start the service, the custom
     * APPWIDGET_ACTIVE action starts it only for BatteryWidgetProviderEX subclasses, delete drops
     * stored entries for the given ids only, and disable stops the service.
     */
    @Test
    public void widgetLifecycleStartsAndStopsTheServiceAndDropsStoredEntries() {
        AppWidgetProvider[] providers = {new BatteryWidgetProviderPad(), new BatteryWidgetProviderPadFone(),
            new BatteryWidgetProviderDock(), new BatteryWidgetProviderRegularPhone(), new BatteryWidgetProvider(),
            new BatteryNoDockWidgetProvider()};
        for (AppWidgetProvider provider : providers) {
            String name = provider.getClass().getSimpleName();
            boolean ex = provider instanceof BatteryWidgetProviderEX;
            provider.onReceive(app, widgetAction(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
            assertEquals(name, SERVICE, nextStartedService());
            provider.onReceive(app, widgetAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 1, 2));
            assertEquals(name, SERVICE, nextStartedService());
            provider.onReceive(app, widgetAction("com.teltario.intent.action.APPWIDGET_ACTIVE"));
            assertEquals(name, ex ? SERVICE : null, nextStartedService());

            // Stores values that differ from the defaults read below (layout 0 against 1, visible
            // false against true), so a removed entry reads back as the default.
            for (int id = 2; id <= 3; id++) {
                PreferenceUtility.setLayout(app, id, 0);
                PreferenceUtility.setVisible(app, id, false);
            }
            // Deleting id 2 must clear its visibility for every provider, and its layout for all
            // but the no-dock one, and leave id 3 as it was.
            provider.onReceive(app, widgetAction(AppWidgetManager.ACTION_APPWIDGET_DELETED, 2));
            // The no-dock provider stores no layout, so it leaves layouts alone.
            boolean dropsLayout = !(provider instanceof BatteryNoDockWidgetProvider);
            assertEquals(name, dropsLayout ? 1 : 0, PreferenceUtility.getLayout(app, 2, 1));
            assertTrue(name, PreferenceUtility.getVisible(app, 2, true));
            assertEquals(name, 0, PreferenceUtility.getLayout(app, 3, 1));
            assertFalse(name, PreferenceUtility.getVisible(app, 3, true));

            // Disable clears id 3's visibility too, and its layout wherever the provider stores
            // one.
            provider.onReceive(app, widgetAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertEquals(name, SERVICE, nextStoppedService());
            assertEquals(name, dropsLayout ? 1 : 0, PreferenceUtility.getLayout(app, 3, 1));
            assertTrue(name, PreferenceUtility.getVisible(app, 3, true));
            PreferenceUtility.clearLayout(app);
        }
    }

    /**
     * The thresholds come from the resize heights in resizeInfo: a minimum height below the lower
     * bound stores -1, from it up to below the upper bound stores 0, and at or above the upper
     * bound stores 1. The running service redraws with the stored index, and only index 1 keeps
     * the dock battery.
     */
    @Test
    @Config(qualifiers = "sw600dp-xhdpi")
    public void resizeStoresTheLayoutIndexAndTheServiceRedrawsWithIt() {
        ShadowSystemProperties.override("sys.config.resolution", "3");
        int id = widgets.createWidget(BatteryWidgetProviderDock.class, R.layout.widget_charger_down);
        // Registers the provider info, which carries the resize bounds used for the thresholds.
        widgets.addBoundWidget(id, resizeInfo(BatteryWidgetProviderDock.class));
        startService();
        send(battery(50, DISCHARGING, 0));
        // Before any resize no layout index is stored and the dock battery is shown.
        assertTrue(widgets.getViewFor(id).findViewById(R.id.dock_battery) != null);

        BatteryWidgetProviderEX provider = new BatteryWidgetProviderDock();
        // 181 px and 401 px at density 2 are 90 dp and 200 dp.
        int[][] cases = {{89, -1}, {90, 0}, {199, 0}, {200, 1}};
        for (int[] c : cases) {
            provider.onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, minHeight(c[0]));
            // Drains the looper so the service's redraw after the option change has run before the
            // view is checked.
            idle();
            assertEquals("height " + c[0], c[1], PreferenceUtility.getLayout(app, id, 1));
            assertEquals("height " + c[0], c[1] == 1, widgets.getViewFor(id).findViewById(R.id.dock_battery) != null);
        }
    }

    /**
     * The older provider must store the same indexes from the same bounds; no service runs here,
     * so only the stored value is checked.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void olderProviderStoresTheLayoutIndexOfTheNewHeight() {
        int id = widgets.createWidget(BatteryWidgetProvider.class, R.layout.widget_charger_down);
        widgets.addBoundWidget(id, resizeInfo(BatteryWidgetProvider.class));
        BatteryWidgetProvider provider = new BatteryWidgetProvider();
        int[][] cases = {{89, -1}, {90, 0}, {199, 0}, {200, 1}};
        for (int[] c : cases) {
            provider.onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, minHeight(c[0]));
            assertEquals("height " + c[0], c[1], PreferenceUtility.getLayout(app, id, 1));
        }
    }

    /**
     * Only the provider and the resize heights in px are set; every other field keeps its
     * AppWidgetProviderInfo default.
     */
    private AppWidgetProviderInfo resizeInfo(Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.minResizeHeight = 181;
        info.maxResizeHeight = 401;
        return info;
    }

    /**
     * Option bundle holding only the new minimum height in dp, the shape onAppWidgetOptionsChanged
     * receives.
     */
    private static Bundle minHeight(int dp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, dp);
        return options;
    }

    /**
     * With no widget placed, hiding id 5 stores visible false and stops the service, and showing
     * it again stores true and starts the service.
     */
    @Test
    public void hidingAnExWidgetStopsTheServiceAndShowingStartsIt() {
        BatteryWidgetProviderEX provider = new BatteryWidgetProviderPad();
        provider.onVisibilityChanged(app, 5, false);
        // The default passed is true, so only a stored false makes this pass; the default false
        // below likewise proves that true was written.
        assertFalse(PreferenceUtility.getVisible(app, 5, true));
        assertEquals(SERVICE, nextStoppedService());
        provider.onVisibilityChanged(app, 5, true);
        assertTrue(PreferenceUtility.getVisible(app, 5, false));
        assertEquals(SERVICE, nextStartedService());

        // With two placed, hiding one keeps the service for the other; hiding both stops it.
        int first = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        int second = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        provider.onVisibilityChanged(app, first, false);
        assertNull(nextStoppedService());
        provider.onVisibilityChanged(app, second, false);
        assertEquals(SERVICE, nextStoppedService());
    }

    /**
     * BatteryWidgetProvider's visibility changes go through the running service: hiding stops
     * redraws of that widget, and showing redraws it right away with the last level without
     * requesting a new start. With no service running, BatteryNoDockWidgetProvider starts one.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void olderProvidersRedrawThroughARunningServiceOrStartOne() {
        int id = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        startService();
        send(battery(40, DISCHARGING, 0));
        TextView level = widgets.getViewFor(id).findViewById(R.id.pad_level);

        new BatteryWidgetProvider().onVisibilityChanged(app, id, false);
        assertFalse(PreferenceUtility.getVisible(app, id, true));
        level.setText("stale");
        send(battery(60, DISCHARGING, 0));
        assertEquals("stale", level.getText().toString()); // a hidden widget is not redrawn

        shadowApp.clearStartedServices();
        new BatteryWidgetProvider().onVisibilityChanged(app, id, true);
        idle();
        // Shows 60, the level from the broadcast that arrived while the widget was hidden.
        assertEquals("60", level.getText().toString());
        assertNull(nextStartedService());

        // Destroying here and nulling the field keeps stopService from destroying the controller a
        // second time.
        service.destroy();
        service = null;
        new BatteryNoDockWidgetProvider().onVisibilityChanged(app, id, false);
        assertFalse(PreferenceUtility.getVisible(app, id, true));
        assertEquals(SERVICE, nextStartedService());
    }

    // The rules the setup rests on

    @Test
    public void providerTypeOfAnUnsetOrUnknownProperty() {
        RuntimeEnvironment.setQualifiers("sw599dp");
        assertEquals(Utils.ASUS_PHONE, Utils.getProviderType(app));
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(Utils.ASUS_PAD, Utils.getProviderType(app));

        boot();
        ShadowSystemProperties.override("sys.config.resolution", "7");
        assertEquals(7, Utils.getProviderType(app));
        boot();
        assertEquals(onlyEnabled("BatteryWidgetProviderPad"), exStates());
    }
}

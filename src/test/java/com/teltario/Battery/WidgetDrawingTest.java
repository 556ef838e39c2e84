/*
 * Drives the battery widget service end to end under Robolectric and checks what it draws. Each
 * test fakes the device type through the sys.config.resolution property and screen qualifiers,
 * places widgets with the shadow AppWidgetManager, then starts the service through the
 * WidgetHostTest base; every test places its widgets before calling startService. Sticky battery,
 * dock and configuration broadcasts then go through send, which drains the main looper, so each
 * assertion sees the finished drawing. The animation tests instead advance the looper clock step
 * by step with nextFrame, and the last group checks the level bands and charger rules at their
 * edges.
 */
package com.teltario.Battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Drawing tests: the device type, screen and dock feature are set the way a device reports
 * them, widgets are placed, the service runs, broadcasts arrive, and the widgets' views are read.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawingTest extends WidgetHostTest {
    private static final int DOCKED = 10; // the dock state the service treats as docked
    /**
     * Charger and dock label text colors the tests expect: WHITE while power is present or the
     * dock is attached, GREY when it is off or undocked.
     */
    private static final int WHITE = 0xffffffff;
    private static final int GREY = 0xff888888;

    /**
     * Moves the main looper's fake clock on by 120 ms and runs whatever became due; the animation
     * tests count one call as exactly one charging-icon frame, so their frame lists rely on this
     * step matching the service's frame timing.
     */
    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    }

    /**
     * Overrides the resolution property with 3, which bootEnablesTheOneProviderForTheDeviceType
     * maps to the dock provider on a sw600dp screen, then places a dock widget inflated from
     * widget_charger_down and returns its appwidget id.
     */
    private int dockWidget() {
        ShadowSystemProperties.override("sys.config.resolution", "3");
        return widgets.createWidget(BatteryWidgetProviderDock.class, R.layout.widget_charger_down);
    }

    /**
     * Casts straight to TextView, so an id that is absent or not a TextView fails the test with an
     * exception instead of an assertion message.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Current ARGB text color, compared against WHITE and GREY.
     */
    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Returns the drawable resource id Robolectric recorded when the ImageView's drawable was
     * created, so assertions compare R.drawable ids or entries of the Utils icon arrays rather
     * than pixels.
     */
    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The tests tell INVISIBLE, which keeps the view's slot in the layout, apart from GONE, which
     * removes it.
     */
    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Which of the three pad layouts the view was inflated from: top puts the charger row second. */
    private static int layoutOf(View root) {
        // Only the no-dock-battery layout lacks dock_battery, so its absence alone identifies it.
        if (root.findViewById(R.id.dock_battery) == null)
            return R.layout.widget_charger_no_dock_battery;
        // Otherwise top and down are told apart by where the row holding both_charger sits among
        // the root's direct children: index 1 means top, any other index down; the root must be a
        // ViewGroup or the cast fails.
        View chargerRow = (View) root.findViewById(R.id.both_charger).getParent();
        return ((ViewGroup) root).indexOfChild(chargerRow) == 1 ? R.layout.widget_charger_top
                : R.layout.widget_charger_down;
    }

    /**
     * Charging at 50 on plugged 1 must show the level, band 5, the first green frame and the lit
     * charger; discharging at 10 must drop to band 1, hide the charging icon with INVISIBLE rather
     * than GONE and grey the charger.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void padWidgetShowsLevelChargingAndCharger() {
        int id = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        startService();

        send(battery(50, CHARGING, 1));
        View view = widgets.getViewFor(id);
        assertEquals("50", text(view, R.id.pad_level));
        assertEquals("%", text(view, R.id.pad_level_percent));
        assertEquals(Utils.mPadBatteryIcons[5], image(view, R.id.pad_battery)); // band 49 < level <= 59
        assertEquals(View.VISIBLE, visibility(view, R.id.pad_charging));
        // Frame 0 is expected because no looper time has passed since the broadcast, so the
        // animation has not stepped yet.
        assertEquals(Utils.mChargingIconsGreen[0], image(view, R.id.pad_charging));
        assertEquals(R.drawable.asus_charger_down, image(view, R.id.both_charger));
        assertEquals(WHITE, color(view, R.id.both_charger_text));

        send(battery(10, DISCHARGING, 0));
        view = widgets.getViewFor(id);
        assertEquals("10", text(view, R.id.pad_level));
        // Level 10 lies in band 1, which padLevelBandsAndRedOrGreenAtTheirEdges shows runs from 6
        // to 15.
        assertEquals(Utils.mPadBatteryIcons[1], image(view, R.id.pad_battery));
        assertEquals(View.INVISIBLE, visibility(view, R.id.pad_charging));
        assertEquals(R.drawable.asus_charger_disable_down, image(view, R.id.both_charger));
        assertEquals(GREY, color(view, R.id.both_charger_text));

        // The click on the battery icon must start the power usage screen; the shadow application
        // records the started activity instead of launching it, and getNextStartedActivity takes
        // it off that queue.
        view.findViewById(R.id.pad_battery).performClick();
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Dock figures travel as dock_level and dock_status extras on the battery broadcast but appear
     * only once a dock event reports DOCKED. The charger lights from the charging dock even though
     * the pad discharges on plugged 0, and goes grey again once undocked, together with the dock
     * name.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void dockWidgetShowsTheDockWhenDockedAndGreysItOff() {
        int id = dockWidget();
        startService();

        // The sticky battery broadcast comes first, so the redraw that follows the DOCKED event
        // already has dock level 80 and charging status to show.
        send(battery(50, DISCHARGING, 0).putExtra("dock_level", 80).putExtra("dock_status", CHARGING));
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, DOCKED));
        View view = widgets.getViewFor(id);
        assertEquals(Utils.mDockBatteryIcons[8], image(view, R.id.dock_battery)); // band 79 < level <= 84
        assertEquals("80", text(view, R.id.dock_level));
        assertEquals("%", text(view, R.id.dock_level_percent));
        assertEquals(WHITE, color(view, R.id.dock_name));
        assertEquals(View.VISIBLE, visibility(view, R.id.dock_charging));
        assertEquals(Utils.mChargingIconsGreen[0], image(view, R.id.dock_charging));
        assertEquals(R.drawable.asus_charger_down, image(view, R.id.both_charger));

        // After undocking, the keyboard icon switches to its disabled image and the dock level and
        // charging views become INVISIBLE, keeping their place in the layout.
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        view = widgets.getViewFor(id);
        assertEquals(R.drawable.asus_keyboard_disable_up, image(view, R.id.dock_battery));
        assertEquals(View.INVISIBLE, visibility(view, R.id.dock_level));
        assertEquals(View.INVISIBLE, visibility(view, R.id.dock_charging));
        assertEquals(GREY, color(view, R.id.dock_name));
        assertEquals(R.drawable.asus_charger_disable_down, image(view, R.id.both_charger));
    }

    /**
     * Three inputs pick the layout: a stored layout index, the dock state and whether the pad is
     * charging.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void dockWidgetLayoutFollowsStoredChoiceDockAndPadCharging() {
        int id = dockWidget();
        // Second dock widget; storing layout index 0 for it before the service starts makes it
        // render with the no-dock-battery layout whatever the dock state.
        int noDock = widgets.createWidget(BatteryWidgetProviderDock.class, R.layout.widget_charger_down);
        PreferenceUtility.setLayout(app, noDock, 0);
        startService();

        send(battery(50, CHARGING, 1));
        // The first widget has no stored index; undocked while the pad charges, it must take the
        // top layout with the top charger image and the dock battery greyed.
        assertEquals(R.layout.widget_charger_top, layoutOf(widgets.getViewFor(id)));
        assertEquals(R.drawable.asus_charger_top, image(widgets.getViewFor(id), R.id.both_charger));
        assertEquals(R.drawable.asus_keyboard_disable_down, image(widgets.getViewFor(id), R.id.dock_battery));
        assertEquals(R.layout.widget_charger_no_dock_battery, layoutOf(widgets.getViewFor(noDock)));

        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, DOCKED));
        // Docking moves the charger row down even though the pad is still charging.
        assertEquals(R.layout.widget_charger_down, layoutOf(widgets.getViewFor(id)));

        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        send(battery(50, DISCHARGING, 0));
        // Undocked again but no longer charging, the layout stays down.
        assertEquals(R.layout.widget_charger_down, layoutOf(widgets.getViewFor(id)));
    }

    /**
     * Docked with both batteries charging, the pad icon must cycle the green frames and the dock
     * icon, at level 10, the red ones. One pass steps 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, which is ten
     * frames, and after three passes (30 frames) the icon must hold frame 0.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void chargingIconsStepBackAndForthForThreePassesThenStop() {
        int id = dockWidget();
        startService();
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, DOCKED));
        send(battery(50, CHARGING, 1).putExtra("dock_level", 10).putExtra("dock_status", CHARGING));

        List<Integer> pad = new ArrayList<>();
        List<Integer> dock = new ArrayList<>();
        // Takes 40 samples: three passes of ten, plus ten more to show the animation has stopped.
        // Each sample reads the views after one nextFrame step.
        for (int i = 0; i < 40; i++) {
            nextFrame();
            pad.add(image(widgets.getViewFor(id), R.id.pad_charging));
            dock.add(image(widgets.getViewFor(id), R.id.dock_charging));
        }
        List<Integer> greenPass = new ArrayList<>();
        List<Integer> redPass = new ArrayList<>();
        // A pass starts at 1, not 0, because the first sample is taken after one step away from
        // the initial frame 0.
        for (int frame : new int[] {1, 2, 3, 4, 5, 4, 3, 2, 1, 0}) {
            greenPass.add(Utils.mChargingIconsGreen[frame]);
            redPass.add(Utils.mChargingIconsRed[frame]);
        }
        for (int pass = 0; pass < 3; pass++) {
            assertEquals(greenPass, pad.subList(pass * 10, pass * 10 + 10));
            assertEquals(redPass, dock.subList(pass * 10, pass * 10 + 10));
        }
        // After three passes the last frame stays.
        for (int i = 30; i < 40; i++)
            assertEquals(Utils.mChargingIconsGreen[0], (int) pad.get(i));
    }

    /**
     * Checks that an appwidget delete stops the charging animation for that widget.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void deletingTheWidgetStopsItsAnimation() {
        int id = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        startService();
        send(battery(50, CHARGING, 1));
        nextFrame();
        assertEquals(Utils.mChargingIconsGreen[1], image(widgets.getViewFor(id), R.id.pad_charging));

        // The delete is handed directly to the provider instance registered for this id, not sent
        // as a broadcast.
        widgets.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        nextFrame();
        nextFrame();
        // Had the animation kept running, the two steps would have moved the icon from frame 1 to
        // frame 3.
        assertEquals(Utils.mChargingIconsGreen[1], image(widgets.getViewFor(id), R.id.pad_charging));
    }

    /**
     * The regular phone widget uses the PHONE_PHONE table and a fixed thunder icon rather than
     * animation frames; plugged 2 lights the charger and plugged 0 greys it.
     */
    @Test
    public void phoneWidgetShowsPhoneLevelThunderAndCharger() {
        int id = widgets.createWidget(BatteryWidgetProviderRegularPhone.class, R.layout.widget_charger_padfone);
        startService();

        send(battery(50, CHARGING, 2));
        View view = widgets.getViewFor(id);
        assertEquals(Utils.PHONE_PHONE[6], image(view, R.id.phone_battery)); // 44 < level <= 54
        // phone1_unknow must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, visibility(view, R.id.phone1_unknow));
        assertEquals("50", text(view, R.id.phone_level));
        assertEquals("%", text(view, R.id.phone_level_percent));
        assertEquals("Phone", text(view, R.id.phone_name));
        assertEquals(View.VISIBLE, visibility(view, R.id.phone_charging));
        assertEquals(R.drawable.thunder_ic, image(view, R.id.phone_charging));
        assertEquals(R.drawable.charger, image(view, R.id.both_charger));
        assertEquals(WHITE, color(view, R.id.both_charger_text));

        send(battery(5, DISCHARGING, 0));
        view = widgets.getViewFor(id);
        // Level 5 is the top of the lowest band, so it takes PHONE_PHONE[0].
        assertEquals(Utils.PHONE_PHONE[0], image(view, R.id.phone_battery));
        assertEquals(View.INVISIBLE, visibility(view, R.id.phone_charging));
        assertEquals(R.drawable.charger_disable, image(view, R.id.both_charger));
        assertEquals(GREY, color(view, R.id.both_charger_text));

        // An unknown status leaves the widget as it was.
        send(battery(70, BatteryManager.BATTERY_STATUS_UNKNOWN, 0));
        // The unknown-status broadcast carried 70, yet the text still shows 5 from the broadcast
        // before it.
        assertEquals("5", text(widgets.getViewFor(id), R.id.phone_level));
    }

    /**
     * Resolution 1 on a default-width screen selects BatteryWidgetProviderPadFone (see the boot
     * table in WidgetSetupTest), and the phone name then comes from R.string.padfone instead of
     * "Phone".
     */
    @Test
    public void padFonePhoneWidgetShowsThePadFoneName() {
        ShadowSystemProperties.override("sys.config.resolution", "1");
        int id = widgets.createWidget(BatteryWidgetProviderPadFone.class, R.layout.widget_charger_padfone);
        startService();

        send(battery(100, CHARGING, 1));
        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.padfone), text(view, R.id.phone_name));
        assertEquals(Utils.PHONE_PHONE[12], image(view, R.id.phone_battery));
        assertEquals("100", text(view, R.id.phone_level));
    }

    /**
     * Resolution 2 on a sw600dp screen shows two batteries: the phone from EXTRA_LEVEL with
     * PAD_PHONE icons, and the station from the pad_level and pad_status extras with PAD_PAD icons
     * under the R.string.padfonestation name.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void padFoneInItsStationShowsPhoneStationAndAcIndicator() {
        ShadowSystemProperties.override("sys.config.resolution", "2");
        int id = widgets.createWidget(BatteryWidgetProviderPadFone.class, R.layout.widget_charger_padfone);
        startService();

        // Plugged 0x11 here gives charger_on; the second broadcast's plugged 1 gives charger_off,
        // so plugged 1 alone does not light this widget's charger.
        send(battery(60, CHARGING, 0x11).putExtra("pad_level", 30).putExtra("pad_status", CHARGING));
        View view = widgets.getViewFor(id);
        assertEquals(View.GONE, visibility(view, R.id.phone_unknow));
        assertEquals(Utils.PAD_PHONE[7], image(view, R.id.pad_phone)); // 54 < level <= 64
        assertEquals("60", text(view, R.id.phone_level));
        assertEquals(View.VISIBLE, visibility(view, R.id.phone_charging));
        assertEquals(View.GONE, visibility(view, R.id.pad_unknow));
        assertEquals(Utils.PAD_PAD[4], image(view, R.id.pad_pad)); // 24 < level <= 34
        assertEquals(app.getString(R.string.padfonestation), text(view, R.id.pad_name));
        assertEquals("30", text(view, R.id.pad_level));
        assertEquals("%", text(view, R.id.pad_level_percent));
        assertEquals(View.VISIBLE, visibility(view, R.id.pad_charging));
        assertEquals(R.drawable.charger_on, image(view, R.id.both_charger));
        assertEquals(WHITE, color(view, R.id.both_charger_text));

        // AC on the phone alone (plugged 1) leaves the station's indicator off; a negative station
        // level leaves its text blank.
        send(battery(60, DISCHARGING, 1).putExtra("pad_level", -1).putExtra("pad_status", DISCHARGING));
        view = widgets.getViewFor(id);
        assertEquals(View.INVISIBLE, visibility(view, R.id.phone_charging));
        // A negative station level still selects PAD_PAD[0] for the icon.
        assertEquals(Utils.PAD_PAD[0], image(view, R.id.pad_pad));
        assertEquals("", text(view, R.id.pad_level));
        assertEquals("", text(view, R.id.pad_level_percent));
        assertEquals(View.INVISIBLE, visibility(view, R.id.pad_charging));
        assertEquals(R.drawable.charger_off, image(view, R.id.both_charger));
        assertEquals(GREY, color(view, R.id.both_charger_text));
    }

    /**
     * A redraw is detected by overwriting the level TextView with "stale" and checking whether the
     * service puts "50" back; dock and configuration broadcasts must redraw only when the dock
     * state or orientation actually changes.
     */
    @Test
    @Config(qualifiers = "sw600dp-port")
    public void dockAndOrientationChangesRedrawOnlyWhenTheStateChanges() {
        int id = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        startService();
        send(battery(50, DISCHARGING, 0));
        // The test relies on getViewFor returning the same inflated view across updates, so any
        // redraw shows up through this reference.
        TextView level = widgets.getViewFor(id).findViewById(R.id.pad_level);

        level.setText("stale");
        // The first DOCKED event is a change from the starting state and redraws; the repeat right
        // after it is not, so "stale" survives.
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, DOCKED));
        assertEquals("50", level.getText().toString());
        level.setText("stale");
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, DOCKED));
        assertEquals("stale", level.getText().toString());

        // The service starts out landscape, so the first portrait configuration is a change.
        send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals("50", level.getText().toString());
        level.setText("stale");
        send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals("stale", level.getText().toString());
        // Switching the qualifiers to landscape makes the next configuration broadcast a real
        // change again.
        RuntimeEnvironment.setQualifiers("+land");
        send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals("50", level.getText().toString());
    }

    // The rules the drawing rests on

    @Test
    @Config(qualifiers = "sw600dp")
    public void padLevelBandsAndRedOrGreenAtTheirEdges() {
        int id = widgets.createWidget(BatteryWidgetProviderPad.class, R.layout.widget_charger_no_dock_battery);
        startService();
        // Derived from the array so the test follows the length of the icon table.
        int last = Utils.mPadBatteryIcons.length - 1;
        int[][] cases = { // level, band, red
            {-5, 0, 1}, {5, 0, 1}, {6, 1, 1}, {15, 1, 1}, {16, 2, 0}, {95, 10, 0}, {96, last, 0},
            {100, last, 0}, {101, last, 0}};
        // One widget gets every case in turn; the level changes with each broadcast, so each one
        // redraws it.
        for (int[] c : cases) {
            send(battery(c[0], CHARGING, 1));
            View view = widgets.getViewFor(id);
            String level = "level " + c[0];
            assertEquals(level, Utils.mPadBatteryIcons[c[1]], image(view, R.id.pad_battery));
            int[] frames = c[2] == 1 ? Utils.mChargingIconsRed : Utils.mChargingIconsGreen;
            // Only frame 0 is checked because no looper time passes between broadcasts.
            assertEquals(level, frames[0], image(view, R.id.pad_charging));
        }
    }

    /**
     * Unlike the pad bands, -1 still maps to icon 0, but -100 lies in no interval and takes the
     * last icon.
     */
    @Test
    public void phoneLevelIndexAtItsEdgesAndOutOfRange() {
        int id = widgets.createWidget(BatteryWidgetProviderRegularPhone.class, R.layout.widget_charger_padfone);
        startService();
        int last = Utils.PHONE_PHONE.length - 1;
        // A level inside (batteryvaluetable[i], batteryvaluetable[i + 1]] takes icon i; one
        // in no interval takes the last icon.
        int[][] cases = {{-1, 0}, {5, 0}, {6, 1}, {19, 2}, {20, 3}, {95, 11}, {96, last}, {100, last},
            {101, last}, {-100, last}};
        for (int[] c : cases) {
            send(battery(c[0], DISCHARGING, 0));
            assertEquals("level " + c[0], Utils.PHONE_PHONE[c[1]], image(widgets.getViewFor(id), R.id.phone_battery));
        }
    }

    @Test
    public void phoneChargerIsOnOnlyForAcOrUsb() {
        int id = widgets.createWidget(BatteryWidgetProviderRegularPhone.class, R.layout.widget_charger_padfone);
        startService();
        // USB (2) and none (0) are in the phone widget's test.
        int[][] cases = {{1, R.drawable.charger}, {4, R.drawable.charger_disable}, {3, R.drawable.charger_disable}};
        for (int[] c : cases) {
            send(battery(50, CHARGING, c[0]));
            assertEquals("plugged " + c[0], c[1], image(widgets.getViewFor(id), R.id.both_charger));
        }
    }
}

/*
 * Robolectric tests that drive the advanced configuration, temperature limit and Bluetooth test
 * screens for a tracker activated before each test. Results are checked in up to three places: the
 * server's tracker record fetched by tracker(), the simulated tracker's configuration bytes kept
 * by BleManager, and the screens' own views, toasts and posted events. Every test shares the
 * logged-in user's bearer token, and logging that token out on the server is how the
 * refused-update branches are reached. Helpers build the intents these screens read and drive the
 * temperature picker dialog.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.se.cpodmini.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens the tracker's details open: advanced configuration, temperature limits and the
 * Bluetooth test, started with the extras they read.
 */
public class TrackerSettingsScreensTest extends AppTestBase {

    /**
     * Address of the simulated tracker. The intents and the simulated configuration lookups must
     * all use the same value, or the screens and the checks would look at different trackers.
     */
    private static final String MAC = "C4:7F:51:00:10:01";

    /**
     * Full Authorization header value for the logged-in user, used by tracker() and by the logout
     * calls that make the server refuse later requests.
     */
    private String token;

    /**
     * Runs before each test. The token can only be read after logIn, and activation needs that
     * session, so the steps stay in this order.
     */
    @Before
    public void ownTracker() throws Exception {
        logIn("anna@example.com", "secret12");
        token = "Bearer " + prefs().getColoocAccessToken();
        activate("MINI1001");
    }

    @Test
    public void automaticAlarmIsSavedAndSynced() throws Exception {
        // The category extra from advancedConfiguration() is expected to show as the launched use
        // case.
        AdvancedConfigurationActivity screen = start(AdvancedConfigurationActivity.class, advancedConfiguration());
        assertEquals(screen.getString(R.string.launched), ((TextView) screen.findViewById(R.id.tvUsecaseValue)).getText().toString());
        screen.findViewById(R.id.swAdvanceAlarm).performClick();
        // Each poll fetches the record again through tracker(), so this waits until the server has
        // both the new alarm flag and the synced status.
        waitFor(() -> "1".equals(tracker().optString("aao")) && "2".equals(tracker().optString("syncStatus")));
        // Index 5 of the simulated tracker's configuration must read 1, so the change also reached
        // the tracker over Bluetooth, not just the server.
        assertEquals(1, BleManager.getSimulatedTrackerConfig(MAC)[5]);

        // A toggle the server refuses says so.
        call("POST", "secure/logOutUser", "application/json", "{}", token);
        // With the token now refused, the second toggle has to fail, and the common error toast is
        // expected.
        screen.findViewById(R.id.swAdvanceAlarm).performClick();
        waitFor(() -> screen.getString(R.string.error_common).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renamingFromAdvancedConfigurationShowsTheNewNameThere() {
        // Built through a controller rather than start() so the same instance can be paused,
        // stopped and later brought back.
        ActivityController<AdvancedConfigurationActivity> controller =
                Robolectric.buildActivity(AdvancedConfigurationActivity.class, advancedConfiguration()).setup();
        AdvancedConfigurationActivity screen = controller.get();
        screen.findViewById(R.id.rlNameLayout).performClick();
        // The intent the name row starts is handed on unchanged to the setup screen.
        Intent update = shadowOf(screen).getNextStartedActivity();
        controller.pause().stop();

        UpdateColoocActivity setup = start(UpdateColoocActivity.class, update);
        assertTrue(setup.findViewById(R.id.btnAdd).isEnabled());
        ((EditText) setup.findViewById(R.id.etColoocName)).setText("Kite");
        setup.findViewById(R.id.spCategory).performClick();
        // Choosing this entry in the category dialog is what later shows as the landed use case.
        ShadowDialog.getLatestDialog().findViewById(R.id.srLanded).performClick();
        setup.findViewById(R.id.btnAdd).performClick();
        // The setup screen finishing is taken as the sign that the save went through.
        waitFor(setup::isFinishing);

        // Restarting and resuming the first screen must show the new name and use case instead of
        // the "Glider" name and category its intent still carries.
        controller.restart().resume();
        assertEquals("Kite", ((TextView) screen.findViewById(R.id.tvNameValue)).getText().toString());
        assertEquals(screen.getString(R.string.landed), ((TextView) screen.findViewById(R.id.tvUsecaseValue)).getText().toString());
    }

    @Test
    public void temperatureLimitsAreSavedAndSynced() throws Exception {
        // Only the tracker id, address and short address are passed; the screen reads nothing else
        // here.
        TemperatureActivity screen = start(TemperatureActivity.class, new Intent(context(), TemperatureActivity.class)
                .putExtra("coloocId", "101").putExtra("mac", MAC).putExtra("macAddressShort", "4097"));
        // pick() sets the picker's raw index, not the temperature itself.
        pick(screen, R.id.etMin, 36); // 5 °C
        pick(screen, R.id.etMax, 56); // 25 °C
        screen.findViewById(R.id.btnUpdate).performClick();

        waitFor(screen::isFinishing);
        // The screen posts this sticky event before finishing, so the latest sticky MessageEvent
        // carries the chosen limits.
        MessageEvent limits = EventBus.getDefault().getStickyEvent(MessageEvent.class);
        assertEquals(10010, limits.getRequestCode());
        assertEquals(5, limits.getMinimum());
        assertEquals(25, limits.getMaximum());
        // Wait for the sync before reading, or the temperatures could still be the old ones.
        waitFor(() -> "2".equals(tracker().optString("syncStatus")));
        JSONObject tracker = tracker();
        assertEquals(5, tracker.getInt("minTemperature"));
        assertEquals(25, tracker.getInt("maxTemperature"));
        byte[] config = BleManager.getSimulatedTrackerConfig(MAC);
        // Bytes 10 and 11 of the simulated configuration hold the minimum and the maximum.
        assertArrayEquals(new byte[] {5, 25}, new byte[] {config[10], config[11]});

        // An update the server refuses says so.
        call("POST", "secure/logOutUser", "application/json", "{}", token);
        // A fresh screen is started with the same extras, after the token was refused.
        TemperatureActivity refused = start(TemperatureActivity.class, screen.getIntent());
        refused.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> refused.getString(R.string.error_common).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackerTestShowsTheSignalAndStopsScanningWhenLeft() {
        // Registers a simulated tracker at this address with an RSSI of -35.
        BleManager.addSimulatedTracker(MAC, -35, "2", null);
        BleProximityActivity screen = start(BleProximityActivity.class, proximity(MAC));
        // The waiting text disappears once the scan has found the tracker.
        waitFor(() -> screen.findViewById(R.id.tvWaiting).getVisibility() == View.GONE);
        // An RSSI of -35 is expected to show as 85 on the gauge.
        assertEquals(screen.getString(R.string.gauge_value) + 85, ((TextView) screen.findViewById(R.id.tvgaugeValue)).getText().toString());
        assertEquals("RSSI : -35", ((TextView) screen.findViewById(R.id.tvRssi)).getText().toString());
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        // The robolectric Vibrator shadow records the last pattern, which must match this one.
        assertArrayEquals(new long[] {0, 200, 750}, shadowOf(vibrator).getPattern());

        // A tracker out of range: the scan runs until the user leaves.
        ActivityController<BleProximityActivity> controller =
                Robolectric.buildActivity(BleProximityActivity.class, proximity("C4:7F:51:00:10:99")).setup();
        // No simulated tracker was added at this address, so the scan finds nothing and keeps
        // running after the idle time.
        idleFor(500);
        assertTrue(BleManager.isSimulatedScanRunning());
        // Pausing must stop the scan.
        controller.pause();
        idleFor(100);
        assertFalse(BleManager.isSimulatedScanRunning());
        // Back on the screen, the scan goes on.
        controller.resume();
        // Resuming must start the scan again.
        idleFor(100);
        assertTrue(BleManager.isSimulatedScanRunning());
    }

    /** The extras the tracker's details send. */
    private static Intent advancedConfiguration() {
        // The auto-alarm extra starts at "0", so the first tap in automaticAlarmIsSavedAndSynced
        // turns the alarm on.
        return new Intent(context(), AdvancedConfigurationActivity.class).putExtra("coloocId", "101")
                .putExtra("coloocName", "Glider").putExtra("coloocCategory", "19").putExtra("caller", 2)
                .putExtra("imei", "359881030000101").putExtra("mac", MAC).putExtra("activationCode", "MINI1001")
                .putExtra("trackerType", "mini").putExtra("autoAlaram", "0").putExtra("macAddressShort", "4097");
    }

    /** The extras ShareColoocActivity's test button sends. */
    private static Intent proximity(String mac) {
        return new Intent(context(), BleProximityActivity.class).putExtra("name", "Glider").putExtra("mac", mac)
                .putExtra("macAddressShort", "4097").putExtra("coloocCategory", "19").putExtra("trackerType", "mini")
                .putExtra("userType", "OWNER").putExtra("permission", "W").putExtra("temperature", "17.6")
                .putExtra("trackerStatusId", 1);
    }

    /**
     * Opens the field's dialog, sets its NumberPicker and confirms. The dialog is fetched right
     * after the click so that it is the one this field opened.
     */
    private static void pick(TemperatureActivity screen, int field, int value) {
        screen.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npTemp)).setValue(value);
        dialog.findViewById(R.id.btnOkay).performClick();
    }

    /**
     * GETs the user's trackers and returns the first entry. Only one tracker is activated in
     * setup, so index 0 is that one. Checked exceptions are wrapped so it can be called inside
     * waitFor lambdas.
     */
    private JSONObject tracker() {
        try {
            return new JSONObject(call("GET", "secure/trackers", null, null, token)).getJSONArray("resultList").getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Drives activation by typed or scanned code, and checks that each refusal code the server sends
 * shows its own message. It then runs the setup screen, which saves the name and use case and
 * syncs the configuration to a simulated Bluetooth tracker, and follows on to the guard type
 * picker and the zone screen. Each test starts logged in, and the bearer token taken from the
 * stored session lets the call and tracker helpers read the server's state as that user. Screens
 * are started directly with the intents the previous screen produced, so each step is checked on
 * its own.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.clj.fastble.BleManager;
import com.se.cpodmini.eventbus.MessageEvent;
import com.se.cpodmini.utils.BleSyncStatusEvent;
import com.se.cpodmini.utils.HexUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Activation, the tracker's setup with its Bluetooth sync, and the guard type that follows. */
public class ActivationActivityTest extends AppTestBase {

    /**
     * The simulated tracker's address. Setup receives it, and the assertions use it to read back
     * what the simulated BleManager was sent.
     */
    private static final String MAC = "C4:7F:51:00:10:01";

    /**
     * Set before each test from the stored access token, so server queries run as the logged-in
     * user.
     */
    private String token;

    @Before
    public void logInUser() throws Exception {
        logIn("anna@example.com", "secret12");
        token = "Bearer " + prefs().getColoocAccessToken();
    }

    @Test
    public void typedCodeActivatesTrackerAndOpensSetupWithItsMac() {
        ActivationActivity activation = start(ActivationActivity.class, new Intent(context(), ActivationActivity.class));
        activate(activation, "MINI1001");
        // Waits past any permission request to the first screen that is started with a component.
        Intent setup = waitForStart(activation);
        assertEquals(UpdateColoocActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("101", setup.getStringExtra("coloocId"));
        assertEquals(MAC, setup.getStringExtra("mac"));
        // The extras are read from the server's activation answer: the tracker id and the short
        // address, both as text.
        assertEquals("4097", setup.getStringExtra("macAddressShort"));
        assertEquals("mini", setup.getStringExtra("trackerType"));
        // The activation screen closes itself once it hands over to setup.
        assertTrue(activation.isFinishing());
    }

    @Test
    public void scannedCodeActivatesTracker() {
        ActivityController<ActivationActivity> controller =
                Robolectric.buildActivity(ActivationActivity.class, new Intent(context(), ActivationActivity.class)).setup();
        ActivationActivity activation = controller.get();
        // The QR icon asks first; button1 is the dialog's positive button, which opens the
        // scanner.
        activation.findViewById(R.id.ivQr).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idleFor(10);
        assertEquals(QrCodeScannerActivity.class.getName(), nextScreen(activation).getComponent().getClassName());
        // The scanner lies over the activation screen, posts what it read and closes.
        controller.pause().stop();
        // Posted as sticky while the screen is stopped, so the read code is still there to deliver
        // when the screen restarts.
        EventBus.getDefault().postSticky(new MessageEvent(10012, "MINI1002"));
        controller.restart().resume();
        assertEquals("102", waitForStart(activation).getStringExtra("coloocId"));
    }

    @Test
    public void eachRefusalShowsItsMessage() throws Exception {
        // Activates this code first, so that later attempts with it hit the already-activated
        // refusals.
        activate("MINI1001");
        refused(" ", R.string.error_invalid_colooc_id);                // -3
        refused("ABC", R.string.error_invalid_activation_code);        // -18
        refused("ZZZZ9999", R.string.error_invalid_activation_code);   // -5
        refused("MINI1003", R.string.error_colooc_not_turn_on);        // -6
        refused("MINI1001", R.string.warning_tracker_exist);           // -32
        ActivationActivity activation = start(ActivationActivity.class, new Intent(context(), ActivationActivity.class));
        // This refusal shows an alert dialog rather than text in the window, so the wait looks for
        // a dialog instead.
        activate(activation, "GL500104"); // -33: a tracker of another app
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The first user's id is kept so it can be restored after a second login. With it
        // restored, the session token still belongs to the second user, which gives the -7
        // refusal.
        String owner = prefs().getUserId();
        logIn("bo@example.com", "secret12");
        refused("MINI1001", R.string.error_colooc_exist);              // -8
        prefs().setUserId(owner);
        refused("MINI1002", R.string.error_invalid_user_code);         // -7: the session is another user's
    }

    /**
     * Starts a fresh activation screen for each code, waits until the message text appears
     * anywhere in its window, and checks that no screen was started.
     */
    private static void refused(String code, int message) {
        ActivationActivity activation = start(ActivationActivity.class, new Intent(context(), ActivationActivity.class));
        activate(activation, code);
        waitFor(() -> shows(activation.getWindow().getDecorView(), activation.getString(message)));
        assertNull(nextScreen(activation));
    }

    @Test
    public void setupSavesNameAndUseCaseAndSyncsTheTracker() throws Exception {
        // The answer's object carries the tracker id and the short address that the setup intent
        // needs.
        JSONObject activated = activate("MINI1001").getJSONObject("object");
        UpdateColoocActivity setup = start(UpdateColoocActivity.class, new Intent(context(), UpdateColoocActivity.class)
                .putExtra("coloocId", "" + activated.getInt("id")).putExtra("caller", 1).putExtra("trackerType", "mini")
                .putExtra("macAddressShort", "" + activated.getInt("macAddressShortInt")).putExtra("mac", MAC));
        ((EditText) setup.findViewById(R.id.etColoocName)).setText("Glider");
        setup.findViewById(R.id.spCategory).performClick();
        // The launched row of the category dialog; the server then stores category 19.
        ShadowDialog.getLatestDialog().findViewById(R.id.srlLaunched).performClick();
        setup.findViewById(R.id.btnAdd).performClick();

        // Both conditions are needed: the name is saved before the sync finishes, and syncStatus 2
        // marks the end of the sync.
        waitFor(() -> "Glider".equals(tracker().optString("coloocName")) && "2".equals(tracker().optString("syncStatus")));
        JSONObject tracker = tracker();
        assertEquals("Glider", tracker.getString("coloocName"));
        assertEquals("19", tracker.getString("coloocCategory"));
        // The packet kept in preferences as hex must equal, byte for byte, what the simulated
        // tracker received.
        assertArrayEquals(HexUtils.hexStringToByteArray(prefs().getBleConfigs().get(0).getUpdatedPacket()),
                BleManager.getSimulatedTrackerConfig(MAC));
        assertNotNull(BleManager.getSimulatedTrackerAck(MAC));
        // The tracker's sync state is kept once, as its last step.
        waitFor(() -> prefs().getsyncState().stream().anyMatch(state -> state.getSyncState() == 2));
        // Exactly one entry proves that the sync state was not stored twice.
        assertEquals(1, prefs().getsyncState().size());

        Dialog success = ShadowDialog.getLatestDialog();
        // The success dialog's forward button leads on to the guard type picker.
        success.findViewById(R.id.btnFoward).performClick();
        Intent guardType = nextStarted(setup);
        assertEquals(SelectGuardTypeActivity.class.getName(), guardType.getComponent().getClassName());
        assertEquals("Glider", guardType.getStringExtra("name"));

        SelectGuardTypeActivity select = start(SelectGuardTypeActivity.class, guardType);
        select.findViewById(R.id.srlCircle).performClick();
        Intent geofence = nextStarted(select);
        assertEquals(AddGeofenceActivity.class.getName(), geofence.getComponent().getClassName());
        // The circle tile hands the zone screen shape "S" together with the same tracker id.
        assertEquals("S", geofence.getStringExtra("shape"));
        assertEquals("101", geofence.getStringExtra("coloocId"));
    }

    @Test
    public void setupRefusalsShowTheirMessage() throws Exception {
        activate("MINI1001");
        // Tracker 102 was never activated by this user.
        setupRefused("102", "Glider", R.string.error_invalid_colooc_id); // -3: not the user's tracker
        setupRefused("101", "  ", R.string.something_went_w);            // -4: a blank name
    }

    /**
     * Opens setup without a mac extra, picks the landed row, types the name, saves, and waits for
     * the message text in the window.
     */
    private static void setupRefused(String coloocId, String name, int message) {
        UpdateColoocActivity setup = start(UpdateColoocActivity.class, new Intent(context(), UpdateColoocActivity.class)
                .putExtra("coloocId", coloocId).putExtra("caller", 1).putExtra("trackerType", "mini"));
        setup.findViewById(R.id.spCategory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.srLanded).performClick();
        ((EditText) setup.findViewById(R.id.etColoocName)).setText(name);
        setup.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> shows(setup.getWindow().getDecorView(), setup.getString(message)));
    }

    /** A tracker that does not take the app as its owner: only its close-to-app status is sent. */
    @Test
    public void closeToAppStatusIsSentWithoutWritingTheConfiguration() throws Exception {
        // Registers the address as a simulated tracker before activation, so setup finds it
        // nearby.
        BleManager.addSimulatedTracker(MAC, -60, "1", null);
        JSONObject activated = activate("MINI1001").getJSONObject("object");
        UpdateColoocActivity setup = start(UpdateColoocActivity.class, new Intent(context(), UpdateColoocActivity.class)
                .putExtra("coloocId", "101").putExtra("caller", 1).putExtra("trackerType", "mini")
                .putExtra("macAddressShort", "" + activated.getInt("macAddressShortInt")).putExtra("mac", MAC));
        ((EditText) setup.findViewById(R.id.etColoocName)).setText("Glider");
        setup.findViewById(R.id.spCategory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.srlLaunched).performClick();
        setup.findViewById(R.id.btnAdd).performClick();

        // The tracker last reported over Bluetooth hours ago (bleStatus 2); the app saw it now.
        waitFor(() -> call("GET", "secure/trackers/101/connectivity").optJSONObject("object").optInt("bleStatus") == 1);
        // Gives any configuration write time to happen, so the empty result below means nothing
        // was written, not that the write had not run yet.
        idleFor(3000);
        assertEquals(0, BleManager.getSimulatedTrackerConfig(MAC).length);
        // The server's sync status stays at 1, because no configuration reached the tracker.
        assertEquals("1", tracker().getString("syncStatus"));
        // The app's sync ends as failed, not as still running.
        assertEquals(3, EventBus.getDefault().getStickyEvent(BleSyncStatusEvent.class).getSyncState());
        assertEquals(3, prefs().getsyncState().get(0).getSyncState());
    }

    private static void activate(Activity activation, String code) {
        EditText field = activation.findViewById(R.id.etCodepart1);
        // Focus is set on the code field before typing, as a tap on the field would set it.
        shadowOf(activation).setCurrentFocus(field);
        field.setText(code);
        activation.findViewById(R.id.btnActivate).performClick();
    }

    private static Intent waitForStart(Activity activity) {
        // A one-element array lets the lambda hand back the intent it found, because lambdas can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextScreen(activity)) != null);
        return started[0];
    }

    /** The next screen the activity started, passing over the system's permission request. */
    private static Intent nextScreen(Activity activity) {
        Intent next = nextStarted(activity);
        // Intents with no component, such as the system permission request, are skipped. The
        // result is null if no screen was started.
        while (next != null && next.getComponent() == null) {
            next = nextStarted(activity);
        }
        return next;
    }

    private JSONObject tracker() {
        try {
            // The user's first tracker. Checked exceptions are wrapped so the call fits inside
            // waitFor lambdas.
            return call("GET", "secure/trackers").getJSONArray("resultList").getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject call(String method, String path) {
        try {
            // Sends no content type or body, and parses the response text as a JSON object.
            return new JSONObject(call(method, path, null, null, token));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

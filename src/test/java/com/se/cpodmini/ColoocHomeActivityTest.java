/*
 * Exercises the home screen against StubServer. Each test signs users up and activates, renames or
 * shares trackers through direct HTTP calls, opens ColoocHomeActivity through a controller kept in
 * homes, and checks what the screen shows, which activity it starts and which requests Volley
 * finished. recordRequests hooks the shared Volley queue, so map polls and list loads can be
 * counted before and after an action. Pushes and refreshes are driven by posting to the default
 * EventBus. Because a subclass's @After runs before the base class's, closeHomes destroys the
 * screens before pending requests are cancelled and the bus is replaced.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.se.cpodmini.eventbus.MessageEvent;
import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.eventbus.SilentEvent;
import com.se.cpodmini.fragment.LatesColoocInfoRequest;
import com.se.cpodmini.fragment.MapFragment;
import com.se.cpodmini.model.ColoocShare;
import com.se.cpodmini.utils.ConfigURL;
import com.clj.fastble.BleManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ColoocHomeActivityTest extends AppTestBase {

    /**
     * Expected among the saved UUIDs once home has loaded the trackers of a user who activated
     * MINI1001.
     */
    private static final String UUID_101 = "6A1F0C3E-5B7D-4C2A-9E41-0D8B3F2A0101";

    /** The app's requests as Volley finishes them: "METHOD url", and the map's polling requests as "MAP url". */
    private static List<String> recordRequests() {
        // A synchronized list, which count also locks while reading, so adds from the listener and
        // reads inside waitFor don't interleave.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // Volley's method 0 is GET and any other method is recorded as POST.
        // LatesColoocInfoRequest is tested first, so the map's polls count apart from the list's
        // load of the same URL, e.g. "MAP " plus TRACKER_ROOT versus "GET " plus TRACKER_ROOT.
        MyVolley.getRequestQueue().addRequestFinishedListener(request -> sent.add(
                (((Object) request) instanceof LatesColoocInfoRequest ? "MAP" : request.getMethod() == 0 ? "GET" : "POST")
                        + " " + request.getUrl()));
        return sent;
    }

    /** Logs a new user in with the trackers activated, as LoginActivity saves colooc_count. */
    private static String logInWith(String email, String... activationCodes) throws Exception {
        String userId = logIn(email, "secret12");
        for (String code : activationCodes) {
            // Each activation must answer status "0"; otherwise the test fails here rather than
            // later on a screen.
            assertEquals("0", activate(code).getString("status"));
        }
        // The saved count is the number of codes passed, so a call with no codes saves zero, as
        // for bo in the share test.
        prefs().setColoocCount(activationCodes.length);
        return userId;
    }

    private static void rename(String trackerId, String name) throws Exception {
        // The name travels inside a configuration update of type UC; the list later shows it in
        // capitals, e.g. Bike as BIKE.
        call("PUT", "secure/trackers", "application/json", new JSONObject().put("coloocId", trackerId)
                .put("configurationType", "UC").put("value", "3").put("name", name).toString(),
                "Bearer " + prefs().getColoocAccessToken());
    }

    /**
     * Every controller openHome built during the test, so closeHomes can destroy those still
     * alive.
     */
    private final List<ActivityController<ColoocHomeActivity>> homes = new ArrayList<>();

    /** Opens the home screen as the login and splash screens do, with a plain intent. */
    private ColoocHomeActivity openHome() {
        return openHome(new Intent(context(), ColoocHomeActivity.class));
    }

    private ColoocHomeActivity openHome(Intent intent) {
        // Clears the current snackbar, so one left from an earlier screen can't delay this
        // screen's first snackbar.
        forgetShownSnackbar();
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // home is on screen with its fragments created when this returns.
        ActivityController<ColoocHomeActivity> home = Robolectric.buildActivity(ColoocHomeActivity.class, intent).setup();
        homes.add(home);
        return home.get();
    }

    /** Closes the home screens, so their fragments stop polling and leave the event bus. */
    @After
    public void closeHomes() {
        for (ActivityController<ColoocHomeActivity> home : homes) {
            // Some tests call closeHomes themselves before it runs again as @After, so a screen
            // already destroyed is skipped rather than torn down twice.
            if (!home.get().isDestroyed()) {
                home.pause().stop().destroy();
            }
        }
    }

    private static int count(List<String> sent, String request) {
        // Locks the same list the listener adds to, as counting over a synchronized list requires.
        synchronized (sent) {
            return Collections.frequency(sent, request);
        }
    }

    /** The list row that shows this tracker name. */
    private static View row(RecyclerView list, String name) {
        // Only rows currently attached to the RecyclerView are searched, so a row scrolled out of
        // view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static int statusColour(View row) {
        // The status colour is the fill of the icon's GradientDrawable background, read for its
        // default state.
        return ((GradientDrawable) row.findViewById(R.id.ivCatIcon).getBackground()).getColor().getDefaultColor();
    }

    private static int imageOf(View row, int id) {
        // Robolectric's shadow keeps the resource id a drawable was created from, so the battery
        // icon can be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Activates a tracker as the app of another tracker type would (x-app-type). */
    private static void activateForApp(String activationCode, String appType) throws Exception {
        // Built by hand rather than with call, which always sends x-app-type mini; here the header
        // carries the given app type.
        HttpURLConnection connection = (HttpURLConnection) new URL(context().getString(R.string.base_url) + "secure/trackers").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("x-app-type", appType);
        connection.setRequestProperty("Authorization", "Bearer " + prefs().getColoocAccessToken());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("userId", prefs().getUserId()).put("activationCode", activationCode)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a rejected activation fails here with an
        // IOException.
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("0", new JSONObject(answer).getString("status"));
    }

    /** The last shown dialog that shows this text, or null. */
    private static Dialog dialogShowing(String text) {
        // ShadowDialog lists every dialog ever shown, dismissed ones included, hence the isShowing
        // check.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks backwards so the most recently shown match is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && shows(dialogs.get(i).getWindow().getDecorView(), text)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first in child order; the first EditText found wins, and a view that is neither an
        // EditText nor a group gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String startedClass(Activity activity) {
        Intent next = nextStarted(activity);
        // Reading the next started intent consumes it, so another call returns a later start or
        // null.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void homeLoadsUserTrackersAndToken_toolbarOpensItsScreens() throws Exception {
        logInWith("anna@example.com", "MINI1001");
        List<String> sent = recordRequests();
        // Play core 1.9.0 keeps the first application it is handed; this test's is a new one.
        Field updateComponent = Class.forName("com.google.android.play.core.appupdate.w").getDeclaredField("a");
        updateComponent.setAccessible(true);
        updateComponent.set(null, null);
        ColoocHomeActivity home = openHome();

        // Loading is done once three things hold: the UUIDs saved from the trackers, getFiestName
        // returning Anna as signed up in logIn, and the FCM token request finished.
        waitFor(() -> prefs().getUUIDS() != null && prefs().getUUIDS().contains(UUID_101)
                && "Anna".equals(prefs().getFiestName()) && sent.contains("POST " + ConfigURL.FCM_TOKEN));
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());

        // The info button's target follows the selected tab: on the default tab it opens INFO_MAP,
        // after selecting tab 1 INFO_LIST.
        home.findViewById(R.id.ibInfo).performClick();
        Intent info = nextStarted(home);
        assertEquals(ColoocBrowsingAactivity.class.getName(), info.getComponent().getClassName());
        assertEquals(ConfigURL.INFO_MAP, info.getDataString());
        tabs.getTabAt(1).select();
        home.findViewById(R.id.ibInfo).performClick();
        assertEquals(ConfigURL.INFO_LIST, nextStarted(home).getDataString());

        home.findViewById(R.id.ibSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), startedClass(home));
        home.findViewById(R.id.ibLogs).performClick();
        assertEquals(LogActivity.class.getName(), startedClass(home));

        home.findViewById(R.id.ivForce).performClick();
        // The force button is checked only through the flag it sets in preferences.
        assertTrue(prefs().isForceDataFlag());

        // The Play Store reports an update downloaded in the background: home offers to install it.
        context().sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", context().getPackageName()).putExtra("install.status", 11));
        waitFor(() -> shows(home, home.getString(R.string.new_version)));
    }

    @Test
    public void pendingShareIsAskedAndAccepted_alreadyAddedShowsItsMessage() throws Exception {
        String annaId = logInWith("anna@example.com", "MINI1001");
        rename("101", "Bike");
        logInWith("bo@example.com");
        // Runs twice with the same share: the first accept adds the tracker, so the second meets a
        // tracker bo already has and must show the already-added message.
        for (int answer : new int[]{R.string.share_success, R.string.tracker_already_added}) {
            // as SplashActivity keeps the deep link's share
            prefs().setShareDetails(new Gson().toJson(new ColoocShare(annaId, "Anna", "101", "Bike")));
            prefs().setShareAvailable(true);
            ColoocHomeActivity home = openHome();
            AlertDialog ask = (AlertDialog) dialogShowing("Anna wants to share the tracker Bike with you.");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shows(home, context().getString(answer)));
            // Either answer clears the share flag, so reopening home doesn't ask again.
            assertFalse(prefs().isShareAvailable());
        }
        // bo activated no tracker of his own, so the first entry of his list is Anna's 101, marked
        // SHARED.
        JSONObject shared = new JSONObject(call("GET", "secure/trackers", null, null, "Bearer " + prefs().getColoocAccessToken()))
                .getJSONArray("resultList").getJSONObject(0);
        assertEquals(101, shared.getInt("coloocId"));
        assertEquals("SHARED", shared.getString("userType"));
    }

    @Test
    public void listShowsOwnAndSharedTrackers_miniOpensDetailsWithItsExtras_otherTypeAsks() throws Exception {
        String annaId = logInWith("anna@example.com", "MINI1001");
        rename("101", "Bike");
        logInWith("bo@example.com", "MINI1002");
        rename("102", "Pram");
        // Turns on the inside notification for Pram, later seen as the insideNotification extra
        // being true.
        call("PUT", "secure/trackers", "application/json", new JSONObject().put("coloocId", "102")
                .put("configurationType", "INSNOT").put("value", "1").toString(), "Bearer " + prefs().getColoocAccessToken());
        // Adds Anna's tracker 101 to bo's trackers, so Bike appears under Shared with me.
        call("POST", "secure/shareColooc", "application/json", new JSONObject().put("referrerId", annaId)
                .put("coloocId", "101").toString(), "Bearer " + prefs().getColoocAccessToken());
        // Activated as another app type, tracker 104 is one the list shows but doesn't open as a
        // mini tracker.
        activateForApp("GL500104", "gl500");
        rename("104", "Car");
        ColoocHomeActivity home = openHome();
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        RecyclerView list = home.findViewById(R.id.lvColoocList);
        waitFor(() -> shows(list, "BIKE"));
        assertTrue(shows(list, "My trackers") && shows(list, "Shared with me") && shows(list, "PRAM") && shows(list, "CAR"));
        // Own trackers come first: Pram's row sits above Bike's, matching the order of the My
        // trackers and Shared with me sections.
        assertTrue(list.indexOfChild(row(list, "PRAM")) < list.indexOfChild(row(list, "BIKE")));
        // Each row shows its tracker's status colour and battery level (86 % high, 14 % low).
        assertNotEquals(statusColour(row(list, "PRAM")), statusColour(row(list, "BIKE")));
        assertEquals(R.drawable.ic_battery_high_grey, imageOf(row(list, "BIKE"), R.id.ivLowBattery));
        assertEquals(R.drawable.ic_battery_low_grey, imageOf(row(list, "PRAM"), R.id.ivLowBattery));

        // Pram is bo's own tracker, so a click opens ShareColoocActivity with its state carried as
        // extras, checked one by one below.
        row(list, "PRAM").performClick();
        Intent details = nextStarted(home);
        assertEquals(ShareColoocActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Pram", details.getStringExtra("name"));
        assertEquals("102", details.getStringExtra("coloocId"));
        assertEquals("2", details.getStringExtra("screenCaller"));
        assertEquals(3, details.getIntExtra("trackerStatusId", 0)); // the new name waits for the Bluetooth sync
        assertEquals(3, details.getIntExtra("batteryStatus", 0)); // 14 %
        assertEquals(3, details.getIntExtra("connectionStatus", 0)); // last report 3 days ago
        assertTrue(details.getBooleanExtra("insideNotification", false));
        assertFalse(details.getBooleanExtra("outsideNotification", true));
        assertEquals(112, details.getIntExtra("firmwareVersion", 0));

        row(list, "CAR").performClick();
        // The other-type tracker starts no activity; it shows a dialog with the mini tracker title
        // instead.
        assertNull(nextStarted(home));
        assertTrue(dialogShowing(context().getString(R.string.title_cpod_moini_tracker)) != null);
    }

    @Test
    public void mapPollsTrackersAtTheConfiguredIntervalUntilItsViewGoes_newUserIsSentToAddATracker() throws Exception {
        logIn("anna@example.com", "secret12");
        List<String> sent = recordRequests();
        SplashActivity splash = start(SplashActivity.class, new Intent(context(), SplashActivity.class));
        // The splash screen saves the server's map refresh interval of 30000 ms; after 2100 ms
        // more it has started home, whose intent is reused below.
        waitFor(() -> prefs().getMapRefreshInterval() == 30000);
        idleFor(2100);
        ColoocHomeActivity home = openHome(nextStarted(splash));
        assertEquals(ActivationActivity.class.getName(), startedClass(home)); // no tracker yet

        String poll = "MAP " + ConfigURL.TRACKER_ROOT;
        waitFor(() -> count(sent, poll) == 2); // on creation and at the start of the loop
        // With the 30000 ms interval, 25000 ms after the loop's first poll no third poll is due;
        // 5000 ms more reaches 30000 and brings it.
        idleFor(25000);
        assertEquals(2, count(sent, poll));
        idleFor(5000);
        // A wait rather than an assertion, because the due poll must still finish through Volley
        // before the listener records it.
        waitFor(() -> count(sent, poll) == 3);

        home.findViewById(R.id.ivAddTracker).performClick();
        assertEquals(ActivationActivity.class.getName(), startedClass(home));
        home.findViewById(R.id.ivBuyTracker).performClick();
        Intent shop = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/products/tracker-mini", shop.getDataString());

        // Destroying home removes the map view, so 90000 ms of looper time, three intervals, must
        // add no poll.
        closeHomes();
        idleFor(90000);
        // The real sleep gives any request already handed to Volley's threads time to finish
        // before the final count.
        Thread.sleep(500);
        idleFor(100);
        assertEquals(3, count(sent, poll));
    }

    @Test
    public void pushShowsItsSnackbar_silentEventRefreshesListAndMap() throws Exception {
        logInWith("anna@example.com", "MINI1005", "MINI1001");
        rename("101", "Bike");
        List<String> sent = recordRequests();
        ColoocHomeActivity home = openHome();
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        RecyclerView list = home.findViewById(R.id.lvColoocList);
        waitFor(() -> shows(list, "BIKE"));

        forgetShownSnackbar();
        // Posted sticky, so a subscriber that registers after the post still receives it.
        EventBus.getDefault().postSticky(new PushEvent(PushEvent.NEW_PUSH_AVAILABLE, "Bike left Home", "OUTSIDE"));
        Object queuedSnackbar = holdQueuedSnackbar(); // the map and the list each show the push
        waitFor(() -> shows(home, "Bike left Home"));
        // Non-null shows a second snackbar really was queued behind the first, so both the map and
        // the list reacted to the push.
        assertNotNull(queuedSnackbar);

        // a tracker activated on another phone shows after the silent push
        assertEquals("0", activate("MINI1002").getString("status"));
        rename("102", "Pram");
        // FakeMap's map is handed to every MapFragment as if the map had loaded, so what they draw
        // can be read back through drawn.
        FakeMap map = new FakeMap();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).onMapReady(map.map);
            }
        }
        // Polls before the silent event; the wait below needs at least one more, showing the map
        // refreshed as well as the list.
        int polls = count(sent, "MAP " + ConfigURL.TRACKER_ROOT);
        forgetShownSnackbar();
        EventBus.getDefault().postSticky(new SilentEvent(SilentEvent.REFRESH_WITH_NEW_DATA, true));
        waitFor(() -> shows(list, "PRAM") && count(sent, "MAP " + ConfigURL.TRACKER_ROOT) > polls);
        // MINI1005 has no fix yet: its row and the map's message wait for a first location, with no 0,0 address.
        String waiting = context().getString(R.string.waiting_for_first_location);
        waitFor(() -> shows(list, waiting) && home.findViewById(R.id.snackbar_text) != null
                && shows(home.findViewById(R.id.snackbar_text), waiting));
        assertFalse(shows(list, "0.00000, 0.00000"));

        // Bike shown on the map from the list, before any marker was opened: the refresh circles its own accuracy (8 m).
        LatLng bike = new LatLng(59.3129, 18.10564);
        EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.SHOW_MAP, bike.latitude, bike.longitude, "Bike", "101", new MarkerOptions().position(bike)));
        waitFor(() -> !map.drawn(CircleOptions.class).isEmpty());
        assertEquals(8.0, map.drawn(CircleOptions.class).get(0).getRadius(), 0);

        // The home screen left while the list reloads: its late answer is dropped.
        int lists = count(sent, "GET " + ConfigURL.TRACKER_ROOT);
        EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.SECURITY_REFRESH_LIST));
        closeHomes();
        waitFor(() -> count(sent, "GET " + ConfigURL.TRACKER_ROOT) > lists);
    }

    private static void typeMac(ColoocHomeActivity home, String mac) {
        // Opens the MAC dialog from the add-BLE button; 100 ms of looper time lets the dialog show
        // before it is searched for by title.
        home.findViewById(R.id.ibAddBle).performClick();
        idleFor(100);
        AlertDialog macDialog = (AlertDialog) dialogShowing("BLE MAC ID");
        editText(macDialog.getWindow().getDecorView()).setText(mac);
        macDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void macTypedInTheDialogIsFoundAndOpensTheDeviceScreenOnceUntilRefresh() throws Exception {
        logInWith("anna@example.com", "MINI1001");
        ColoocHomeActivity home = openHome();
        // A wrong MAC first: its scan still runs when the right one is typed.
        typeMac(home, "C4:7F:51:00:99:99");
        // The first scan may still be running; only the second address is expected to be found and
        // open the device screen.
        typeMac(home, "C4:7F:51:00:10:01");
        idleFor(1000);
        // The found address is saved as the BLE device and handed to DeviceControlActivity as
        // DEVICE_ADDRESS.
        assertEquals("C4:7F:51:00:10:01", prefs().getBLEDevice());
        Intent device = nextStarted(home);
        assertEquals(DeviceControlActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("C4:7F:51:00:10:01", device.getStringExtra("DEVICE_ADDRESS"));
        // The device screen was started once; no second start follows for the same address until
        // refresh.
        assertNull(nextStarted(home));
        // Refresh lets the same address open the device screen again.
        home.findViewById(R.id.ibRefresh).performClick();
        idleFor(1000);
        assertEquals(DeviceControlActivity.class.getName(), startedClass(home));

        // Built from the very intent home started, so the screen connects to the typed address.
        ActivityController<DeviceControlActivity> screen = Robolectric.buildActivity(DeviceControlActivity.class, device).setup();
        waitFor(() -> shows(screen.get(), context().getString(R.string.connection_ok)));
        screen.pause().stop().destroy();
        // Once the screen is destroyed, BleManager no longer reports the address as connected.
        assertFalse(BleManager.getInstance().isConnected("C4:7F:51:00:10:01"));
        // Back while it still connects: the connection that completes afterwards is closed too.
        Robolectric.buildActivity(DeviceControlActivity.class, device).setup().pause().stop().destroy();
        // 1000 ms of looper time lets the late connection complete and be closed before the check.
        idleFor(1000);
        assertFalse(BleManager.getInstance().isConnected("C4:7F:51:00:10:01"));
    }
}

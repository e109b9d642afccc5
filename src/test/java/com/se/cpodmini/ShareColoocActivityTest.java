/*
 * Robolectric tests for the tracker details screen. Each test first sets server state through
 * authenticated calls and opens the details the way a user does, from the home list. It then
 * clicks views and checks either the shown text or what the server stored. The static helpers are
 * shared with the share-list tests. ownerWithTracker has to run before details, because details
 * expects a tracker row in the home list. server reads the access token from prefs on every call,
 * so each request acts as whoever logged in last.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.se.cpodmini.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShareColoocActivityTest extends AppTestBase {

    /** The owner's session and the tracker MINI1001 (id 101) named "Bike". */
    static void ownerWithTracker() throws Exception {
        // The token this login saves is the one server() sends next, so the activation and the PUT
        // below both run as this owner.
        logIn("anna@example.com", "secret12");
        activate("MINI1001");
        // Gives tracker 101 its name and a UC value; the first test later checks the label this
        // produces against the name and the value.
        server("PUT", "secure/trackers", new JSONObject().put("coloocId", "101").put("configurationType", "UC")
                .put("value", "19").put("name", "Bike"));
        // The stored tracker count is set by hand to the one tracker; the shared-user test sets it
        // again after switching login.
        prefs().setColoocCount(1);
    }

    /** Opens the home list, taps the only tracker and starts the details with the list's intent. */
    static ShareColoocActivity details() {
        ColoocHomeActivity home = start(ColoocHomeActivity.class, new Intent(context(), ColoocHomeActivity.class));
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The rows fill in after the list loads, so the click waits until a row exists.
        waitFor(() -> home.findViewById(R.id.rlTrackerRow) != null);
        home.findViewById(R.id.rlTrackerRow).performClick();
        Intent intent;
        // The home screen may start other screens before the details; this loop skips each started
        // intent until one targets ShareColoocActivity.
        do {
            intent = nextStarted(home);
        } while (!intent.getComponent().getClassName().equals(ShareColoocActivity.class.getName()));
        // The details start with the exact intent the list built, so its extras are the ones a
        // real tap passes.
        ShareColoocActivity details = start(ShareColoocActivity.class, intent);
        // The label shows the name upper-cased ("Bike" becomes "BIKE"), and both texts must be
        // filled before a test reads the screen.
        waitFor(() -> text(details, R.id.tvGuardNumber).length() > 0 && text(details, R.id.tvUsacaseName).equals("BIKE"));
        return details;
    }

    /**
     * A null body sends no body; any other body is sent as its JSON string. The bearer header is
     * read at call time, so a later logIn changes whose request this is.
     */
    static String server(String method, String path, JSONObject body) throws Exception {
        return call(method, path, "application/json", body == null ? null : body.toString(),
                "Bearer " + prefs().getColoocAccessToken());
    }

    /**
     * A missing view reads as "" rather than failing, so waitFor conditions can poll before the
     * view exists.
     */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /**
     * Reads tracker 101's record as the server now holds it: the first entry of resultList.
     */
    static JSONObject trackerOnServer() throws Exception {
        return new JSONObject(server("GET", "secure/trackers/info/101", null)).getJSONArray("resultList").getJSONObject(0);
    }

    /**
     * Takes the next started intent and asserts it targets the given screen; the tests then assume
     * the following call sees the intent after it.
     */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent = nextStarted(activity);
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void showsTrackerAndRefreshesOnEvent() throws Exception {
        // The friend's account id returned by this login is used below as the sharerId.
        String friend = logIn("bert@example.com", "secret12");
        ownerWithTracker();
        // One share with the friend is what makes the count read "1 users".
        server("POST", "secure/shareOwnColooc", new JSONObject().put("sharerId", friend).put("coloocId", "101"));
        // One geofence on the tracker is what makes the guard count read "1 guards".
        server("POST", "secure/trackers/101/geofences", new JSONObject().put("name", "Home").put("active", true)
                .put("geofenceType", "S").put("coordinates", new org.json.JSONArray().put(new JSONObject()
                        .put("latitude", 59.3129).put("longitude", 18.10564).put("radius", 200).put("orderNumber", 1))));
        // MOV set to "1" on the server is what the movement switch must show as checked.
        server("PUT", "secure/trackers", new JSONObject().put("coloocId", "101").put("configurationType", "MOV").put("value", "1"));
        ShareColoocActivity details = details();
        assertTrue(((Switch) details.findViewById(R.id.swMovement)).isChecked());
        assertEquals("Waiting for sync", text(details, R.id.statusTextView));
        assertEquals("Battery 86%, temperature 18°C", text(details, R.id.configurationTextView));
        assertEquals("59.31290, 18.10564", text(details, R.id.tvAddress));
        assertFalse(text(details, R.id.tvAddressUpdatedAt).isEmpty());
        waitFor(() -> text(details, R.id.tvGuardNumber).equals("1 guards"));
        waitFor(() -> text(details, R.id.shareCountTextView).equals("Sharing tracker with 1 users"));
        assertEquals("IMEI: MINI1001", text(details, R.id.tvActivationCode));
        assertEquals("Firmware version: 112", text(details, R.id.tvFirmwareVerison));
        assertEquals("18 ℃", text(details, R.id.tvTemperature));
        assertEquals("Bike is currently set as Launched", text(details, R.id.configuredAsLabel));

        // The server now holds a new name and UC value, and the open screen does not show them
        // until it reloads.
        server("PUT", "secure/trackers", new JSONObject().put("coloocId", "101").put("configurationType", "UC")
                .put("value", "20").put("name", "Boat"));
        // Sticky, so the event still reaches a subscriber that registers after the post; code
        // 10009 is what triggers the reload here.
        EventBus.getDefault().postSticky(new MessageEvent(10009, ""));
        waitFor(() -> text(details, R.id.configuredAsLabel).equals("Boat is currently set as Landed"));
        // A reload must replace the header content, not add a second child.
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.rlHeader)).getChildCount());
    }

    @Test
    public void notificationSwitchesSetTheTracker() throws Exception {
        // All four switches start off here, so one click each turns every flag on.
        ownerWithTracker();
        ShareColoocActivity details = details();
        details.findViewById(R.id.swMovement).performClick();
        details.findViewById(R.id.swInside).performClick();
        details.findViewById(R.id.swOutside).performClick();
        details.findViewById(R.id.swLocationNotish).performClick();
        // Each click sends its own update, and the replies can come in any order, so the server is
        // polled until all four flags are true.
        waitFor(() -> {
            try {
                JSONObject t = trackerOnServer();
                return t.getBoolean("movementNotification") && t.getBoolean("insideNotification") && t.getBoolean("outsideNotification")
                        && t.getBoolean("locationNotification");
            } catch (Exception e) {
                // JSON and network errors are checked exceptions, which the lambda cannot throw,
                // so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        // A second click on the same switch must turn only the inside flag back off.
        details.findViewById(R.id.swInside).performClick();
        waitFor(() -> {
            try {
                return !trackerOnServer().getBoolean("insideNotification");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void searchNeedsThreeLettersAndSharesWithAFoundUser() throws Exception {
        // Two accounts whose emails share "lind" give the second search exactly two matches.
        logIn("lind.a@example.com", "secret12");
        logIn("lind.b@example.com", "secret12");
        ownerWithTracker();
        ShareColoocActivity details = details();
        TextView query = details.findViewById(R.id.etFriendName);
        assertEquals(View.VISIBLE, query.getVisibility());
        // Two letters are too few: the search must show error_search and send nothing.
        query.setText("be");
        details.findViewById(R.id.ibFindFrnds).performClick();
        idleFor(100);
        assertTrue(shows(details, details.getString(R.string.error_search)));
        query.setText("lind");
        details.findViewById(R.id.ibFindFrnds).performClick();
        // "lind" matches the two accounts registered above, so the count reads "2 User".
        waitFor(() -> text(details, R.id.tvShareAdd).equals("2 User"));
        ListView found = details.findViewById(R.id.lvContact);
        idleFor(100);
        assertEquals(2, found.getChildCount());
        ImageView share = found.getChildAt(0).findViewById(R.id.ivShareFriend);
        // Before sharing, each found row shows the share icon; after its reply it shows the delete
        // icon.
        assertEquals(android.R.drawable.ic_menu_share, shadowOf(share.getDrawable()).getCreatedFromResId());
        share.performClick();
        // The second row is tapped before the first reply: each reply marks its own row.
        found.getChildAt(1).findViewById(R.id.ivShareFriend).performClick();
        waitFor(() -> shadowOf(((ImageView) found.getChildAt(0).findViewById(R.id.ivShareFriend)).getDrawable())
                .getCreatedFromResId() == android.R.drawable.ic_menu_delete
                && shadowOf(((ImageView) found.getChildAt(1).findViewById(R.id.ivShareFriend)).getDrawable())
                .getCreatedFromResId() == android.R.drawable.ic_menu_delete);
        // The server must list both users as shared with tracker 101 by this owner.
        JSONObject list = new JSONObject(server("POST", "secure/getSharedUserList",
                new JSONObject().put("stringParam", "101").put("longParam", prefs().getUserId())));
        assertEquals(2, list.getJSONArray("resultList").length());
        // Both stopped before the first reply: each reply takes its own row away.
        found.getChildAt(0).findViewById(R.id.ivShareFriend).performClick();
        found.getChildAt(1).findViewById(R.id.ivShareFriend).performClick();
        // Each confirmed removal drops its row, so both replies together empty the adapter.
        waitFor(() -> found.getAdapter().getCount() == 0);
    }

    @Test
    public void shareSheetsAddAnSmsReceiverAndBuildTheLink() throws Exception {
        ownerWithTracker();
        ShareColoocActivity details = details();
        // The contact sheet starts hidden; only its peek row is reachable.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, details.sheetBehaviorContact.getState());
        // The peek shows only "Share tracker": it opens the sheet and builds the link.
        details.findViewById(R.id.tvShareTracker).performClick();
        // The latest dialog is the progress spinner shown while the link is built.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The link cannot be built in this environment, so the spinner must close and error_common
        // must appear.
        waitFor(() -> !progress.isShowing());
        waitFor(() -> shows(details, details.getString(R.string.error_common)));
        // Each row that the open sheets show acts on the first tap.
        details.findViewById(R.id.tvSms).performClick();
        idleFor(1000);
        details.findViewById(R.id.tvEnterNumber).performClick();
        // The add screen is started with the intent the details built, so it carries the same
        // tracker.
        AddSmsRecieverActivity add = start(AddSmsRecieverActivity.class, started(details, AddSmsRecieverActivity.class));
        ((TextView) add.findViewById(R.id.etFirstNme)).setText("Carl");
        ((TextView) add.findViewById(R.id.etMobileNumber)).setText("+4670");
        // "+4670" is rejected as a phone number: the message shows and the screen stays.
        add.findViewById(R.id.btnAdd).performClick();
        idleFor(100);
        assertTrue(shows(add, add.getString(R.string.invalid_phone_number)));
        ((TextView) add.findViewById(R.id.etMobileNumber)).setText("+46701234599");
        add.findViewById(R.id.btnAdd).performClick();
        assertFalse(add.findViewById(R.id.btnAdd).isEnabled()); // a second tap adds nothing
        // A successful add finishes the add screen.
        waitFor(add::isFinishing);
        JSONObject list = new JSONObject(server("POST", "secure/getSharedUserList",
                new JSONObject().put("stringParam", "101").put("longParam", prefs().getUserId())));
        // The number that was accepted is the one the server stores as the SMS receiver.
        assertEquals("+46701234599", list.getJSONArray("resultSmsList").getJSONObject(0).getString("mobile"));
        // The details took the receiver's news: the share options open and stay.
        details.findViewById(R.id.btnShareOptions).performClick();
        assertFalse(start(ShareOptionsActivity.class, started(details, ShareOptionsActivity.class)).isFinishing());

        // A receiver the server refuses to add says so, and the screen stays.
        server("POST", "secure/logOutUser", new JSONObject());
        // Reuses the first add screen's intent, so the refused request is for the same tracker.
        AddSmsRecieverActivity refused = start(AddSmsRecieverActivity.class, add.getIntent());
        ((TextView) refused.findViewById(R.id.etFirstNme)).setText("Dora");
        ((TextView) refused.findViewById(R.id.etMobileNumber)).setText("+46701234598");
        refused.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> shows(refused, refused.getString(R.string.error_common)));
        assertFalse(refused.isFinishing());
    }

    @Test
    public void shareOptionsLeadToSmsAndLink() throws Exception {
        ownerWithTracker();
        ShareColoocActivity details = details();
        details.findViewById(R.id.btnShareOptions).performClick();
        ShareOptionsActivity options = start(ShareOptionsActivity.class, started(details, ShareOptionsActivity.class));
        // The SMS option opens a chooser, and its manual path must hand tracker "101" to the add
        // screen.
        options.findViewById(R.id.sqrSms).performClick();
        ShareOptionSmsActivity way = start(ShareOptionSmsActivity.class, started(options, ShareOptionSmsActivity.class));
        way.findViewById(R.id.btnManual).performClick();
        assertEquals("101", started(way, AddSmsRecieverActivity.class).getStringExtra("coloocId"));

        // The options screen is still alive after the SMS path, so its app-link option is tested
        // from the same instance.
        options.findViewById(R.id.sqrApp).performClick();
        ShareViaDynamicLinkActivity link = start(ShareViaDynamicLinkActivity.class, started(options, ShareViaDynamicLinkActivity.class));
        link.findViewById(R.id.btnSendLink).performClick();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Firebase's link service can't be reached here: the link fails, the spinner goes, a
        // message says so and the screen stays for another try.
        waitFor(() -> !progress.isShowing());
        waitFor(() -> shows(link, link.getString(R.string.error_common)));
        assertFalse(link.isFinishing());
    }

    @Test
    public void sharedUserUnfollows() throws Exception {
        // The owner shares the tracker with this friend, then the friend logs in, so the details
        // open in the shared user's view.
        String friend = logIn("bert@example.com", "secret12");
        ownerWithTracker();
        server("POST", "secure/shareOwnColooc", new JSONObject().put("sharerId", friend).put("coloocId", "101"));
        logIn("bert@example.com", "secret12");
        ShareColoocActivity details = details();
        // The shared-by label begins with a space before the name.
        assertEquals(" Anna Berg", text(details, R.id.tvSharedBy));
        details.findViewById(R.id.btUnfoloow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        // The friend's own tracker list is empty once the unfollow goes through.
        assertEquals(0, new JSONObject(server("GET", "secure/trackers", null)).getJSONArray("resultList").length());
    }

    @Test
    public void startsTheTrackerScreens() throws Exception {
        ownerWithTracker();
        // A minimum of 0 °C is set so the temperature screen can be checked for showing 0 rather
        // than an empty field.
        server("PUT", "secure/trackers", new JSONObject().put("coloocId", "101").put("minTemperature", "0").put("maxTemperature", "25"));
        ShareColoocActivity details = details();
        details.findViewById(R.id.btnEditTracker).performClick();
        // The edit screen gets caller 2 when it is opened from the details.
        assertEquals(2, started(details, UpdateColoocActivity.class).getIntExtra("caller", 0));
        details.findViewById(R.id.btnEditGuard).performClick();
        assertEquals("101", started(details, GeofenceListActivity.class).getStringExtra("coloocId"));
        details.findViewById(R.id.btnTestTracker).performClick();
        // The BLE test screen gets the tracker's mac, the same value the temperature screen gets
        // below.
        assertEquals("C4:7F:51:00:10:01", started(details, BleProximityActivity.class).getStringExtra("mac"));
        details.findViewById(R.id.ibInfo).performClick();
        // Only the target screen is checked for the info button.
        started(details, ColoocBrowsingAactivity.class);
        details.findViewById(R.id.btnHistory).performClick();
        assertEquals("101", started(details, TrackerHistoryActivity.class).getStringExtra("coloocId"));
        details.findViewById(R.id.btnTemperature).performClick();
        Intent temperature = started(details, TemperatureActivity.class);
        assertEquals("C4:7F:51:00:10:01", temperature.getStringExtra("mac"));
        // A limit of 0 °C is shown as it is.
        assertEquals("0", text(start(TemperatureActivity.class, temperature), R.id.etMin));
        details.findViewById(R.id.btnAdvancedConfiguration).performClick();
        assertEquals("Bike", started(details, AdvancedConfigurationActivity.class).getStringExtra("coloocName"));
        // Connectivity and statistics both get the same four extras; with no geofence set up here,
        // insideGeofence is false.
        for (int id : new int[] {R.id.btnConnectivity, R.id.btnStatistics}) {
            details.findViewById(id).performClick();
            Bundle extras = nextStarted(details).getExtras();
            assertEquals(Boolean.FALSE, extras.get("insideGeofence"));
            assertEquals(Boolean.FALSE, extras.get("isRecoveryMode"));
            assertTrue(extras.get("batteryStatus") instanceof Integer);
            assertTrue(extras.get("trackerStatusId") instanceof Integer);
        }
    }
}

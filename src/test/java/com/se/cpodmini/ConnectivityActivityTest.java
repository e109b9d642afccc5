/*
 * Tests the tracker connectivity and statistics screens. Each screen is started with the extras
 * the tracker details screen sends, against the test server that the inherited call, logIn and
 * activate helpers reach. Expected timestamps are read from the server's own connectivity report
 * and formatted with DateTimeFormattter, so they never depend on when the test runs. Screen texts
 * are found by walking the window's views and skipping the tracker header. Time is driven with
 * idleFor, and asynchronous results are awaited with waitFor.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.utils.DateTimeFormattter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectivityActivityTest extends AppTestBase {

    /** What the tracker details screen hands its connectivity and statistics screens, in the types they read. */
    private static Intent fromDetails(Class<? extends Activity> screen) {
        // Tracker 101 is the one activate("MINI1001") gives these users. A caller can override any
        // key with a later putExtra on the returned intent, because a later put replaces the
        // earlier value.
        return new Intent(context(), screen).putExtra("name", "Bike").putExtra("coloocId", "101")
                .putExtra("userType", "OWNER").putExtra("permission", "W").putExtra("address", "59.31290, 18.10564")
                .putExtra("coloocCategory", "19").putExtra("trackerType", "mini").putExtra("temperature", "17.6")
                .putExtra("insideGeofence", false).putExtra("isRecoveryMode", false).putExtra("hasGeofence", false)
                .putExtra("isLowBattery", false).putExtra("batteryStatus", 1).putExtra("trackerStatusId", 3);
    }

    /** The text of the view with this id outside the tracker header (which has ids of its own). */
    private static String text(View view, int id) {
        // Returning null here cuts off the whole header subtree, so its views never match an id
        // that also appears in the body.
        if (view.getId() == R.id.rlHeader) {
            return null;
        }
        if (view.getId() == id) {
            return ((TextView) view).getText().toString();
        }
        // Depth-first search in child order in which the first match wins. If two body views share
        // an id, the one earlier in the layout is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Not found yields null, so a waitFor predicate such as equals(text(...)) stays false and
        // keeps polling.
        return null;
    }

    private static String text(Activity screen, int id) {
        // Searching from the decor view covers the whole window, including views added after start
        // such as the Snackbar text.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static JSONObject serverConnectivity(String trackerId) throws Exception {
        // Only the "object" member of the reply is returned. The bearer token comes from prefs, so
        // this works only after logIn.
        return new JSONObject(call("GET", "secure/trackers/" + trackerId + "/connectivity", null, null,
                "Bearer " + prefs().getColoocAccessToken())).getJSONObject("object");
    }

    @Test
    public void showsChannelsPollsAndShowsPushes() throws Exception {
        logIn("connect@example.com", "Secret123");
        activate("MINI1001");
        // Read before the screen starts so that the expected dates come from the same server
        // report the screen fetches.
        JSONObject reported = serverConnectivity("101");
        ConnectivityActivity screen = start(ConnectivityActivity.class, fromDetails(ConnectivityActivity.class));
        // The header view may not exist until the screen has inflated its layout.
        waitFor(() -> screen.findViewById(R.id.tvUsacaseName) != null);

        // fromDetails passes the name "Bike", and the header shows it upper-cased.
        assertEquals("BIKE", ((TextView) screen.findViewById(R.id.tvUsacaseName)).getText().toString());
        // Cell id last reported more than a day ago, internet and GPS 20 minutes ago.
        assertEquals(context().getString(R.string.no_connection), text(screen, R.id.tvIntStatus));
        assertEquals(DateTimeFormattter.timestampToRequiredFormat(reported.getString("cellIdUpdatedAt")), text(screen, R.id.tvIntLastUpdate));
        assertEquals(context().getString(R.string.connection_ok), text(screen, R.id.tvRadioStatus));
        assertEquals(context().getString(R.string.connection_ok), text(screen, R.id.tvgpsStatus));
        assertEquals(DateTimeFormattter.timestampToRequiredFormat(reported.getString("bleUpdatedAt")), text(screen, R.id.tvBleLastUpdate));
        // The temperature extra "17.6" is shown rounded to a whole degree: 17.6 becomes 18.
        assertEquals("18 \u2103", text(screen, R.id.tvTemperature));
        // Follows from batteryStatus 1 and isLowBattery false in fromDetails.
        assertEquals(context().getString(R.string.battery_high), text(screen, R.id.tvBatteryStatus));
        assertEquals(context().getString(R.string.latest_position), text(screen, R.id.tvLatestData));
        assertEquals(DateTimeFormattter.timestampToRequiredFormat(reported.getString("latestPosition")), text(screen, R.id.tvLastestTime));
        idleFor(1000);
        // After one second the countdown reads hours, minutes and seconds with a trailing space,
        // such as "0h 29m 59s ". The first argument is the shown text, so a failure reports it.
        assertTrue(text(screen, R.id.tvNextUpdate), text(screen, R.id.tvNextUpdate).matches("0h \\d+m \\d+s "));

        // The phone meets the tracker over Bluetooth; the next poll, 30 s on, shows it.
        call("PUT", "secure/trackers", "application/json", new JSONObject().put("macAddressShort", "4097")
                .put("isCloseToAppStatus", "2").toString(), "Bearer " + prefs().getColoocAccessToken());
        // Read right after the PUT, so the expected value is the server's stamp for this Bluetooth
        // meeting.
        String bleSeen = DateTimeFormattter.timestampToRequiredFormat(serverConnectivity("101").getString("bleUpdatedAt"));
        idleFor(30000);
        // The poll's answer arrives asynchronously, so the test waits for the text instead of
        // asserting at once.
        waitFor(() -> bleSeen.equals(text(screen, R.id.tvBleLastUpdate)));

        // A sticky post stays stored after posting, so a subscriber that registers later still
        // receives it.
        EventBus.getDefault().postSticky(new PushEvent(PushEvent.NEW_PUSH_AVAILABLE, "Bike left its guard zone", "OUTSIDE"));
        idleFor(300);
        assertEquals("Bike left its guard zone", text(screen, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void countdownCountsDownSteadilyAcrossPolls() throws Exception {
        logIn("countdown@example.com", "Secret123");
        activate("MINI1001");
        AtomicInteger answers = new AtomicInteger();
        // Every finished request on the app's Volley queue counts as one poll answer. The
        // AtomicInteger gives the lambda a counter it can change.
        MyVolley.getRequestQueue().addRequestFinishedListener(request -> answers.incrementAndGet());
        ConnectivityActivity screen = start(ConnectivityActivity.class, fromDetails(ConnectivityActivity.class));
        // For polls 1 to 3, the test waits for that answer before letting the 30 s until the next
        // poll pass. The last idle therefore brings answer 4.
        for (int poll = 1; poll <= 3; poll++) {
            int answered = poll;
            waitFor(() -> answers.get() == answered);
            idleFor(30000);
        }
        waitFor(() -> answers.get() == 4);
        List<Integer> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.tvNextUpdate)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // "0h 39m 12s " in seconds.
                String[] time = s.toString().split("\\D+");
                // For the example, 0*3600 + 39*60 + 12 = 2352 seconds.
                shown.add(Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]));
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // After four answers one countdown runs: one second less each second.
        idleFor(5000);
        // The watcher is attached only after the fourth answer, so only ticks of the countdown
        // running from then on are recorded.
        int first = shown.get(0);
        // Five seconds must yield exactly five values, each one lower than the last. A second
        // countdown ticking alongside would add values out of this order.
        assertEquals(Arrays.asList(first, first - 1, first - 2, first - 3, first - 4), shown);
    }

    @Test
    public void otherStateShowsLatestMovementWithoutCountdown() throws Exception {
        logIn("moving@example.com", "Secret123");
        activate("MINI1002");
        String moved = DateTimeFormattter.timestampToRequiredFormat(serverConnectivity("102").getString("latestPositionGpsCellId"));
        // Tracker 102 comes from activating MINI1002. Overriding coloocId opens it with otherwise
        // identical extras.
        ConnectivityActivity screen = start(ConnectivityActivity.class, fromDetails(ConnectivityActivity.class).putExtra("coloocId", "102"));
        // For this tracker the label switches to latest_movement, and its time comes from
        // latestPositionGpsCellId instead of latestPosition.
        waitFor(() -> context().getString(R.string.latest_movement).equals(text(screen, R.id.tvLatestData)));
        assertEquals(moved, text(screen, R.id.tvLastestTime));
        assertEquals(View.GONE, screen.findViewById(R.id.tvNextUpdate).getVisibility());
    }

    @Test
    public void statisticsShowTrackerHeader() {
        // There is no logIn here, so the header is checked from the intent extras alone.
        StaticsActivity screen = start(StaticsActivity.class, fromDetails(StaticsActivity.class));
        assertEquals("BIKE", ((TextView) screen.findViewById(R.id.tvUsacaseName)).getText().toString());
        // Status 3: a configuration waits for the Bluetooth sync.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivSync).getVisibility());
        // The back button must finish the screen.
        screen.findViewById(R.id.ibBack).performClick();
        assertTrue(screen.isFinishing());
    }
}

package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.utils.DateTimeFormattter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

public class ConnectivityActivityTest extends AppTestBase {

    /** What the tracker details screen hands its connectivity and statistics screens, in the types they read. */
    private static Intent fromDetails(Class<? extends Activity> screen) {
        return new Intent(context(), screen).putExtra("name", "Bike").putExtra("coloocId", "101")
                .putExtra("userType", "OWNER").putExtra("permission", "W").putExtra("address", "59.31290, 18.10564")
                .putExtra("coloocCategory", "19").putExtra("trackerType", "mini").putExtra("temperature", "17.6")
                .putExtra("insideGeofence", false).putExtra("isRecoveryMode", false).putExtra("hasGeofence", false)
                .putExtra("isLowBattery", false).putExtra("batteryStatus", 1).putExtra("trackerStatusId", 3);
    }

    /** The text of the view with this id outside the tracker header (which has ids of its own). */
    private static String text(View view, int id) {
        if (view.getId() == R.id.rlHeader) {
            return null;
        }
        if (view.getId() == id) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static JSONObject serverConnectivity() throws Exception {
        return new JSONObject(call("GET", "secure/trackers/101/connectivity", null, null,
                "Bearer " + prefs().getColoocAccessToken())).getJSONObject("object");
    }

    @Test
    public void showsChannelsPollsAndShowsPushes() throws Exception {
        logIn("connect@example.com", "Secret123");
        activate("MINI1001");
        JSONObject reported = serverConnectivity();
        ConnectivityActivity screen = start(ConnectivityActivity.class, fromDetails(ConnectivityActivity.class));
        waitFor(() -> !text(screen, R.id.tvIntStatus).isEmpty());

        assertEquals("BIKE", ((TextView) screen.findViewById(R.id.tvUsacaseName)).getText().toString());
        // Cell id last reported more than a day ago, internet and GPS 20 minutes ago.
        assertEquals(context().getString(R.string.no_connection), text(screen, R.id.tvIntStatus));
        assertEquals(DateTimeFormattter.timestampToRequiredFormat(reported.getString("cellIdUpdatedAt")), text(screen, R.id.tvIntLastUpdate));
        assertEquals(context().getString(R.string.connection_ok), text(screen, R.id.tvRadioStatus));
        assertEquals(context().getString(R.string.connection_ok), text(screen, R.id.tvgpsStatus));
        assertEquals(DateTimeFormattter.timestampToRequiredFormat(reported.getString("bleUpdatedAt")), text(screen, R.id.tvBleLastUpdate));
        assertEquals("18 \u2103", text(screen, R.id.tvTemperature));
        assertEquals(context().getString(R.string.battery_high), text(screen, R.id.tvBatteryStatus));
        assertEquals(context().getString(R.string.latest_position), text(screen, R.id.tvLatestData));
        assertEquals(DateTimeFormattter.timestampToRequiredFormat(reported.getString("latestPosition")), text(screen, R.id.tvLastestTime));
        idleFor(1000);
        assertTrue(text(screen, R.id.tvNextUpdate), text(screen, R.id.tvNextUpdate).matches("0h \\d+m \\d+s "));

        // The phone meets the tracker over Bluetooth; the next poll, 30 s on, shows it.
        call("PUT", "secure/trackers", "application/json", new JSONObject().put("macAddressShort", "4097")
                .put("isCloseToAppStatus", "2").toString(), "Bearer " + prefs().getColoocAccessToken());
        String bleSeen = DateTimeFormattter.timestampToRequiredFormat(serverConnectivity().getString("bleUpdatedAt"));
        idleFor(30000);
        waitFor(() -> bleSeen.equals(text(screen, R.id.tvBleLastUpdate)));

        EventBus.getDefault().postSticky(new PushEvent(PushEvent.NEW_PUSH_AVAILABLE, "Bike left its guard zone", "OUTSIDE"));
        idleFor(300);
        assertEquals("Bike left its guard zone", text(screen, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void statisticsShowTrackerHeader() {
        StaticsActivity screen = start(StaticsActivity.class, fromDetails(StaticsActivity.class));
        assertEquals("BIKE", ((TextView) screen.findViewById(R.id.tvUsacaseName)).getText().toString());
        // Status 3: a configuration waits for the Bluetooth sync.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivSync).getVisibility());
        screen.findViewById(R.id.ibBack).performClick();
        assertTrue(screen.isFinishing());
    }
}

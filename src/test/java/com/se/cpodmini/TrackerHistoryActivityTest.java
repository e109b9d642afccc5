/*
 * Robolectric tests for the tracker history list and the single-point map, run against the
 * server's history for trackers 101 and 105. A FakeMap records the options the screens draw.
 * Expected counts come from the server's own answer for the same date range, so the tests do not
 * depend on fixed data beyond a minimum. A finished-request listener on the Volley queue counts
 * replies, so each date pick can be matched to its answer. The history screen sends a request when
 * the map becomes ready or when a date is picked, whichever comes first.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.se.cpodmini.model.HistoryResponse;
import com.se.cpodmini.model.HistoryResultList;
import com.se.cpodmini.utils.DateTimeFormattter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/** Native graphics, so drawables decode as on a phone. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackerHistoryActivityTest extends AppTestBase {

    /** What the tracker details screen hands the history screen. */
    private static Intent fromDetails() {
        // The same extras the details screen passes: the display name and tracker id "101".
        return new Intent(context(), TrackerHistoryActivity.class).putExtra("name", "Bike").putExtra("coloocId", "101");
    }

    private static Date daysAgo(int days) {
        // Days are counted back on the local calendar from now, and the time of day is kept.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return day.getTime();
    }

    /** The server's positions of tracker 101 from the start of one day to the end of another. */
    private static String serverHistory(int fromDaysAgo, int toDaysAgo) throws Exception {
        // Each range covers whole days, from 00:00:00 of the first to 23:59:59 of the last;
        // serverHistory(2, 0), for example, spans three days ending today.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return call("GET", "secure/trackers/history/101?from=" + day.format(daysAgo(fromDaysAgo)) + "T00:00:00&to="
                + day.format(daysAgo(toDaysAgo)) + "T23:59:59", null, null, "Bearer " + prefs().getColoocAccessToken());
    }

    private static RecyclerView rows(TrackerHistoryActivity screen) {
        RecyclerView rows = screen.findViewById(R.id.lvHistory);
        // Forces a 480×4000 layout before the rows are read, so every bound row is a child.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return rows;
    }

    /** The row bound at this place in the list, not one that a change animation is still taking away. */
    private static View row(TrackerHistoryActivity screen, int position) {
        return rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pick(View dateField, Date date) {
        // Clicking the field opens its date picker. Calendar's zero-based month is passed as-is to
        // updateDate, which takes the same numbering, and the positive button applies the date.
        dateField.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsPositionsOnMapAndInListForChosenDays() throws Exception {
        logIn("history@example.com", "Secret123");
        activate("MINI1001");
        TrackerHistoryActivity screen = start(TrackerHistoryActivity.class, fromDetails());
        assertEquals("Bike", ((TextView) screen.findViewById(R.id.tvUsecaseLabel)).getText().toString());
        // The from-date defaults to two days ago.
        assertEquals(DateTimeFormattter.INSTANCE.getHistoryDate(daysAgo(2)), ((TextView) screen.findViewById(R.id.tvFromDate)).getText().toString());

        // The first request goes out once the map is ready: the last three days' positions, marked and joined.
        int lastThreeDays = new JSONObject(serverHistory(2, 0)).getJSONArray("resultList").length();
        // The fixture must give at least four positions in these three days for the checks below
        // to mean anything.
        assertTrue(lastThreeDays >= 4);
        FakeMap map = new FakeMap();
        screen.onMapReady(map.map);
        // One marker is drawn per position, and a single polyline joins all of them.
        waitFor(() -> map.drawn(MarkerOptions.class).size() == lastThreeDays);
        assertEquals(lastThreeDays, map.drawn(PolylineOptions.class).get(0).getPoints().size());

        screen.findViewById(R.id.btnSwitcher).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlHistoryList).getVisibility());
        assertEquals(lastThreeDays, rows(screen).getChildCount());
        View newest = rows(screen).getChildAt(0);
        // With no guard state, the newest row shows guard_status_none in upper case.
        assertEquals(context().getString(R.string.guard_status_none).toUpperCase(),
                ((TextView) newest.findViewById(R.id.tvGuardStatus)).getText().toString());
        // Tapping a row opens it and reveals its map button; the wait uses a freshly bound row
        // because the change animation can still hold the old view.
        newest.findViewById(R.id.historyCell).performClick();
        waitFor(() -> row(screen, 0).findViewById(R.id.btnMapView).getVisibility() == View.VISIBLE);
        View mapView = row(screen, 0).findViewById(R.id.btnMapView);
        mapView.performClick();
        Intent point = nextStarted(screen);
        assertEquals(HistoryInstanceMapActivity.class.getName(), point.getComponent().getClassName());
        // The point screen receives the whole history entry as a parcelable, including its
        // accuracy of 8.
        assertEquals(8, (int) point.<HistoryResultList>getParcelableExtra("history").getAccuracy());

        // A week back to five days ago: tracker 101 reported nothing then.
        AtomicInteger answers = new AtomicInteger();
        // Counts every request that finishes from here on, so the first date pick is reply 1.
        MyVolley.getRequestQueue().addRequestFinishedListener(request -> answers.incrementAndGet());
        pick(screen.findViewById(R.id.llFrom), daysAgo(7));
        // Only the from-date moves, so the list now spans seven days back to today.
        waitFor(() -> answers.get() == 1 && rows(screen).getChildCount() == 5);
        // The third row open, then a range up to two days ago with fewer rows: its first row opens.
        row(screen, 2).findViewById(R.id.historyCell).performClick();
        waitFor(() -> row(screen, 2).findViewById(R.id.btnMapView).getVisibility() == View.VISIBLE);
        // The expected count for seven days ago to two days ago comes from the server itself.
        int upToTwoDaysAgo = new JSONObject(serverHistory(7, 2)).getJSONArray("resultList").length();
        pick(screen.findViewById(R.id.llTo), daysAgo(2));
        // The second reply replaces the list with fewer rows, and the row that was open at
        // position 2 must not break the rebinding.
        waitFor(() -> answers.get() == 2 && rows(screen).getChildCount() == upToTwoDaysAgo);
        row(screen, 0).findViewById(R.id.historyCell).performClick();
        waitFor(() -> row(screen, 0).findViewById(R.id.btnMapView).getVisibility() == View.VISIBLE);
        // From seven days ago to five days ago there are no positions, so the list empties and
        // tvNoData shows.
        pick(screen.findViewById(R.id.llTo), daysAgo(5));
        waitFor(() -> rows(screen).getChildCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void reportWithoutFixIsListedButNotMapped() throws Exception {
        logIn("history@example.com", "Secret123");
        // Tracker MINI1005 is the one with id 105 used below.
        activate("MINI1005");
        AtomicInteger answers = new AtomicInteger();
        MyVolley.getRequestQueue().addRequestFinishedListener(request -> answers.incrementAndGet());
        TrackerHistoryActivity screen = start(TrackerHistoryActivity.class,
                new Intent(context(), TrackerHistoryActivity.class).putExtra("name", "Pram").putExtra("coloocId", "105"));
        // A day picked before the map is ready: the list shows the report, the map waits.
        pick(screen.findViewById(R.id.llFrom), daysAgo(1));
        screen.findViewById(R.id.btnSwitcher).performClick();
        // The picked day's request is the first reply, and it lists the one report.
        waitFor(() -> answers.get() == 1);
        assertEquals(1, rows(screen).getChildCount());
        FakeMap map = new FakeMap();
        screen.onMapReady(map.map);
        // The map becoming ready sends a second request; the report has no fix, so nothing is
        // drawn.
        waitFor(() -> answers.get() == 2);
        assertTrue(map.drawn.isEmpty());
        // Its row opens, with no address to look up.
        row(screen, 0).findViewById(R.id.historyCell).performClick();
        waitFor(() -> row(screen, 0).findViewById(R.id.btnMapView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void showsOnePointWithItsAccuracy() throws Exception {
        logIn("history@example.com", "Secret123");
        activate("MINI1001");
        // Builds the newest entry with Gson from the server's own reply, just as the list would
        // pass it.
        HistoryResultList newest = new Gson().fromJson(serverHistory(2, 0), HistoryResponse.class).getResultList().get(0);
        HistoryInstanceMapActivity screen = start(HistoryInstanceMapActivity.class,
                new Intent(context(), HistoryInstanceMapActivity.class).putExtra("history", newest));
        FakeMap map = new FakeMap();
        screen.onMapReady(map.map);
        // The marker sits on the point, the accuracy of 8 becomes the circle's radius around the
        // same point, and the camera centres on it.
        assertEquals(59.3129, map.drawn(MarkerOptions.class).get(0).getPosition().latitude, 1e-9);
        CircleOptions accuracy = map.drawn(CircleOptions.class).get(0);
        assertEquals(8.0, accuracy.getRadius(), 0);
        assertEquals(18.10564, accuracy.getCenter().longitude, 1e-9);
        assertEquals(59.3129, map.camera.target.latitude, 1e-9);
    }
}

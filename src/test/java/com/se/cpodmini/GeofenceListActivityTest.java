/*
 * Tests the guard zone list of tracker 101. Circle zones are created through the server API, and
 * then the list is opened with the extras the details screen sends. The test checks the rows, then
 * confirms that tapping a row opens the zone editor with that zone. It checks that the remove
 * icons delete zones on the server until the empty-state row appears, and that the add button
 * opens the guard type picker. The static helpers build the intent, create and read zones, and lay
 * out the RecyclerView so that its rows exist as child views.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.se.cpodmini.model.Geofence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GeofenceListActivityTest extends AppTestBase {

    /**
     * Used in the extras and in every API path, so it must be the tracker that
     * activate("MINI1001") adds.
     */
    static final String TRACKER = "101";

    /** What the tracker details screen (ShareColoocActivity.rediretctToGeoList) hands the list. */
    static Intent fromDetails() {
        return new Intent(context(), GeofenceListActivity.class)
                .putExtra("name", "Bike").putExtra("coloocId", TRACKER).putExtra("userType", "OWNER")
                .putExtra("coloocCategory", "19")
                .putExtra("latitude", 59.3129).putExtra("longitude", 18.10564)
                .putExtra("mac", "C4:7F:51:00:10:01").putExtra("macAddressShort", "4097").putExtra("trackerType", "mini");
    }

    /** A new user with tracker 101, which gets the given circle zones (by name) on the server. */
    static void userWithZones(String... names) throws Exception {
        logIn("guard@example.com", "Secret123");
        activate("MINI1001");
        for (String name : names) {
            addZone(name, "150");
        }
    }

    static JSONObject addZone(String name, String radius) throws Exception {
        // Each zone is type "S" with a single coordinate and a radius. All zones share the same
        // point, and every value is sent as a string.
        JSONObject point = new JSONObject().put("latitude", "59.3129").put("longitude", "18.1056").put("radius", radius).put("orderNumber", "0");
        return new JSONObject(call("POST", "secure/trackers/" + TRACKER + "/geofences", "application/json",
                new JSONObject().put("coloocId", TRACKER).put("name", name).put("geofenceType", "S")
                        .put("coordinates", new JSONArray().put(point)).toString(),
                "Bearer " + prefs().getColoocAccessToken()));
    }

    static JSONArray serverZones() throws Exception {
        return new JSONObject(call("GET", "secure/trackers/" + TRACKER + "/geofences", null, null,
                "Bearer " + prefs().getColoocAccessToken())).getJSONArray("resultList");
    }

    /** The texts of the list's rows with the given view id, top to bottom. */
    static List<String> rowTexts(GeofenceListActivity list, int id) {
        RecyclerView rows = list.findViewById(R.id.rvGeofenceList);
        // A RecyclerView has no child rows until it is measured and laid out. An exact 480x800
        // size makes its rows exist in the test.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        // Only rows currently laid out are read. Rows without this id, such as the header, are
        // skipped, so names and header labels come back as separate lists.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static View row(GeofenceListActivity list, int index) {
        // Index + 1 skips the header at child 0: row(list, 1) is the second zone, "School". This
        // depends on rowTexts having laid out the list first.
        return ((ViewGroup) list.findViewById(R.id.rvGeofenceList)).getChildAt(index + 1);
    }

    @Test
    public void listsEditsRemovesAndAddsZones() throws Exception {
        userWithZones("Home", "School");
        GeofenceListActivity list = start(GeofenceListActivity.class, fromDetails());
        // The list fills after an asynchronous fetch, so the test waits for both rows.
        waitFor(() -> rowTexts(list, R.id.geofenceNameTextVIew).size() == 2);
        assertEquals(List.of("Home", "School"), rowTexts(list, R.id.geofenceNameTextVIew));
        assertEquals(List.of(context().getString(R.string.geofence)), rowTexts(list, R.id.headerLabel));

        row(list, 1).performClick();
        Intent edit = nextStarted(list);
        assertEquals(AddGeofenceActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives redirect code 3, the tapped zone as a Geofence parcelable, and the
        // tracker's MAC address from the extras.
        assertEquals(3, edit.getIntExtra("com.spara.activity.redirect", 0));
        assertEquals("School", edit.<Geofence>getParcelableExtra("geofence").getName());
        assertEquals("C4:7F:51:00:10:01", edit.getStringExtra("mac"));

        // Removing "Home" must update both the list and the server, leaving "School" alone.
        row(list, 0).findViewById(R.id.ivRemoveGeo).performClick();
        waitFor(() -> rowTexts(list, R.id.geofenceNameTextVIew).equals(List.of("School")));
        assertEquals("School", serverZones().getJSONObject(0).getString("name"));
        row(list, 0).findViewById(R.id.ivRemoveGeo).performClick();
        // After the last removal the list shows exactly one empty-state row, and the server holds
        // no zones.
        waitFor(() -> rowTexts(list, R.id.tvNoGeo).size() == 1);
        assertEquals(0, serverZones().length());

        list.findViewById(R.id.ibAddGeofence).performClick();
        Intent add = nextStarted(list);
        assertEquals(SelectGuardTypeActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(TRACKER, add.getStringExtra("coloocId"));
        // Only its presence is checked, not its value.
        assertNotNull(add.getStringExtra("macAddressShort"));
    }
}

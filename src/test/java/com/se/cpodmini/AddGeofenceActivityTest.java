package com.se.cpodmini;

import static com.se.cpodmini.GeofenceListActivityTest.TRACKER;
import static com.se.cpodmini.GeofenceListActivityTest.addZone;
import static com.se.cpodmini.GeofenceListActivityTest.fromDetails;
import static com.se.cpodmini.GeofenceListActivityTest.row;
import static com.se.cpodmini.GeofenceListActivityTest.rowTexts;
import static com.se.cpodmini.GeofenceListActivityTest.serverZones;
import static com.se.cpodmini.GeofenceListActivityTest.userWithZones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.se.cpodmini.model.BleConfig;
import com.se.cpodmini.model.BleSyncState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AddGeofenceActivityTest extends AppTestBase {

    /**
     * The point the map is panned to before saving, so the stored centre can be compared exactly.
     */
    private static final LatLng PARK = new LatLng(59.3151, 18.1012);

    /** The user has let the app use the location, as a phone asks on the first start. */
    @Before
    public void grantLocation() {
        // Granted before every test. The test that needs the permission missing denies it again
        // itself.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The guard type picker opened from the zone list, then its circle or polygon tile. */
    private static Intent pickShape(int tile) {
        // Reuses the intent the details screen gives, redirected to the picker. The tile click
        // yields the zone screen's intent.
        SelectGuardTypeActivity picker = start(SelectGuardTypeActivity.class, fromDetails().setClass(context(), SelectGuardTypeActivity.class));
        picker.findViewById(tile).performClick();
        return nextStarted(picker);
    }

    /** The screen with its map ready and a location fix, as the map and the fused provider would give them. */
    private static FakeMap mapOf(AddGeofenceActivity screen) throws Exception {
        FakeMap map = new FakeMap();
        // The map comes first, as when it loads; the location reading at 59.33, 18.07 follows.
        screen.onMapReady(map.map);
        Location fix = new Location("fused");
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        // No fused provider runs here, so the private callback is invoked directly. Renaming that
        // field breaks this helper.
        Field callback = AddGeofenceActivity.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(screen)).onLocationResult(LocationResult.create(List.of(fix)));
        return map;
    }

    /** The next activity the screen starts, once the server has answered. */
    private static Intent started(AddGeofenceActivity screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(screen)) != null);
        // Each successful save must lead to the zone list, except for quick guards.
        assertEquals(GeofenceListActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void save(AddGeofenceActivity screen, String name) {
        forgetShownSnackbar(); // the message of an earlier save is no longer looked at
        ((EditText) screen.findViewById(R.id.etName)).setText(name);
        screen.findViewById(R.id.btnAddGeofence).performClick();
    }

    /** The text of the snackbar shown last, or null. */
    private static String snackbar(AddGeofenceActivity screen) {
        // Lets the snackbar be posted and laid out. The last match wins, so the newest snackbar is
        // the one read.
        idleFor(300);
        TextView last = null;
        for (View view : all(screen.getWindow().getDecorView())) {
            if (view.getId() == com.google.android.material.R.id.snackbar_text) {
                last = (TextView) view;
            }
        }
        return last == null ? null : last.getText().toString();
    }

    private static List<View> all(View view) {
        // Depth-first flattening of the view tree, with each view listed before its children.
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    @Test
    public void addsCircleZoneThenConfiguresTrackerAndShowsList() throws Exception {
        // A user with no zones yet, so the new zone is the only one stored on the server.
        userWithZones();
        // An earlier setting change, so the tracker's configuration has a version of its own.
        call("PUT", "secure/trackers", "application/json", new JSONObject().put("coloocId", TRACKER)
                .put("configurationType", "MOV").put("value", "1").toString(), "Bearer " + prefs().getColoocAccessToken());
        Intent intent = pickShape(R.id.srlCircle);
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, intent);
        FakeMap map = mapOf(screen);
        // A new circle starts at a 150 m radius.
        assertEquals(150.0, map.drawn(CircleOptions.class).get(0).getRadius(), 0);
        map.pan(PARK);
        ((SeekBar) screen.findViewById(R.id.radiusSeekBar)).setProgress(4);
        assertEquals("200m", ((TextView) screen.findViewById(R.id.radiusTextView)).getText().toString());

        save(screen, "Park");
        // The list comes back with what a further zone's Bluetooth sync needs.
        assertEquals("C4:7F:51:00:10:01", started(screen).getStringExtra("mac"));
        JSONObject zone = serverZones().getJSONObject(0);
        assertEquals("Park", zone.getString("name"));
        JSONObject centre = zone.getJSONArray("coordinates").getJSONObject(0);
        assertEquals(200, centre.getInt("radius"));
        assertEquals(PARK.latitude, centre.getDouble("latitude"), 1e-9);
        assertEquals(PARK.longitude, centre.getDouble("longitude"), 1e-9);
        // The editor closes after opening the list.
        assertTrue(screen.isFinishing());

        // The GEO configuration comes back with the tracker's packet, which the app keeps and syncs.
        waitFor(() -> prefs().getBleConfigs() != null && !prefs().getBleConfigs().isEmpty());
        BleConfig config = prefs().getBleConfigs().get(0);
        assertEquals("4097", config.getTrackerId());
        assertEquals(1, config.getConfigVersion());
        // contains compares by equals, so an entry with tracker id 4097 and version 1 must be
        // present.
        waitFor(() -> prefs().getsyncState() != null && prefs().getsyncState().contains(new BleSyncState("4097", 1)));
    }

    @Test
    public void refusesNamelessZoneAndShowsServerRefusals() throws Exception {
        userWithZones();
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, pickShape(R.id.srlCircle));
        mapOf(screen);
        save(screen, "");
        // A missing name is caught on the screen itself, with no server round trip.
        assertEquals(context().getString(R.string.warning_geofence_name), snackbar(screen));

        // A radius of 0 m is no zone: the server answers "-4".
        ((SeekBar) screen.findViewById(R.id.radiusSeekBar)).setProgress(0);
        save(screen, "Nothing");
        // Waits because the server's refusal arrives asynchronously.
        waitFor(() -> context().getString(R.string.something_went_w).equals(snackbar(screen)));

        for (int i = 1; i <= 8; i++) {
            // Fills the user's zones to eight directly on the server, behind the open screen.
            addZone("Zone " + i, "100");
        }
        ((SeekBar) screen.findViewById(R.id.radiusSeekBar)).setProgress(3);
        save(screen, "Ninth");
        waitFor(() -> context().getString(R.string.maximum_geofence_8).equals(snackbar(screen)));
        // The refused ninth zone was not stored.
        assertEquals(8, serverZones().length());
    }

    @Test
    public void addsPolygonZoneFromCornersTapped() throws Exception {
        userWithZones();
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, pickShape(R.id.srlPloy));
        FakeMap map = mapOf(screen);
        map.tap(new LatLng(59.31, 18.10));
        map.tap(new LatLng(59.32, 18.10));
        save(screen, "Yard");
        // Two corners are too few for a polygon.
        assertEquals(context().getString(R.string.warning_poly_geo), snackbar(screen));

        screen.findViewById(R.id.fabDelete).performClick();
        // Delete clears every drawn corner and outline.
        assertTrue(map.drawn(PolygonOptions.class).isEmpty());
        map.tap(new LatLng(59.30, 18.10));
        map.tap(new LatLng(59.30, 18.12));
        map.tap(new LatLng(59.31, 18.11));
        List<PolygonOptions> polygons = map.drawn(PolygonOptions.class);
        // Drawn shapes pile up across taps, so the last polygon is the current one.
        assertEquals(3, polygons.get(polygons.size() - 1).getPoints().size());
        save(screen, "Yard");
        started(screen);
        assertTrue(screen.isFinishing());
        JSONObject zone = serverZones().getJSONObject(0);
        assertEquals("P", zone.getString("geofenceType"));
        JSONArray corners = zone.getJSONArray("coordinates");
        assertEquals(3, corners.length());
        // Corners are stored in the order they were tapped.
        assertEquals(18.12, corners.getJSONObject(1).getDouble("longitude"), 1e-9);
    }

    @Test
    public void editsZoneFromList() throws Exception {
        userWithZones("Home");
        GeofenceListActivity list = start(GeofenceListActivity.class, fromDetails());
        // Waits for the one stored zone to load into the list before tapping its row.
        waitFor(() -> rowTexts(list, R.id.geofenceNameTextVIew).size() == 1);
        row(list, 0).performClick();
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, nextStarted(list));
        assertEquals("Home", ((EditText) screen.findViewById(R.id.etName)).getText().toString());
        // The stored radius of 150 m opens as step 3.
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.radiusSeekBar)).getProgress());
        assertEquals("150m", ((TextView) screen.findViewById(R.id.radiusTextView)).getText().toString());
        FakeMap map = mapOf(screen);
        // The location reading at 59.33 has already been delivered, yet the camera target still
        // has another latitude, so the reading does not move an edited zone.
        assertEquals(59.3129, map.camera.target.latitude, 1e-9);

        ((SeekBar) screen.findViewById(R.id.radiusSeekBar)).setProgress(6);
        save(screen, "Home and garden");
        assertEquals("4097", started(screen).getStringExtra("macAddressShort"));
        JSONObject zone = serverZones().getJSONObject(0);
        assertEquals("Home and garden", zone.getString("name"));
        assertEquals(300, zone.getJSONArray("coordinates").getJSONObject(0).getInt("radius"));
        // The edit replaced the zone instead of adding a second one.
        assertEquals(1, serverZones().length());
    }

    /** A first start: the map is ready while the user is still asked for the location. */
    @Test
    public void mapBeforeLocationIsAllowedShowsWithoutMyLocation() throws Exception {
        userWithZones();
        // Denied before start, and no location reading is delivered afterwards.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, pickShape(R.id.srlCircle));
        FakeMap map = new FakeMap();
        screen.onMapReady(map.map);
        // The default circle is still drawn without location access.
        assertEquals(150.0, map.drawn(CircleOptions.class).get(0).getRadius(), 0);
    }

    /** No location reading has come yet: zones are still saved and edited with their centre and radius. */
    @Test
    public void savesAndEditsZoneBeforeAnyLocationReading() throws Exception {
        userWithZones();
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, pickShape(R.id.srlCircle));
        FakeMap map = new FakeMap();
        screen.onMapReady(map.map);
        // Without a location reading, the centre comes only from where the map was panned.
        map.pan(PARK);
        save(screen, "Park");
        started(screen);
        JSONObject centre = serverZones().getJSONObject(0).getJSONArray("coordinates").getJSONObject(0);
        assertEquals(PARK.latitude, centre.getDouble("latitude"), 1e-9);

        GeofenceListActivity list = start(GeofenceListActivity.class, fromDetails());
        waitFor(() -> rowTexts(list, R.id.geofenceNameTextVIew).size() == 1);
        row(list, 0).performClick();
        AddGeofenceActivity edit = start(AddGeofenceActivity.class, nextStarted(list));
        edit.onMapReady(new FakeMap().map);
        ((SeekBar) edit.findViewById(R.id.radiusSeekBar)).setProgress(6);
        save(edit, "Park");
        started(edit);
        assertEquals(300, serverZones().getJSONObject(0).getJSONArray("coordinates").getJSONObject(0).getInt("radius"));
    }

    @Test
    public void quickGuardIsNamedSavedAndCloses() throws Exception {
        userWithZones();
        Intent intent = pickShape(R.id.srlCircle).putExtra("quickGuard", true);
        AddGeofenceActivity screen = start(AddGeofenceActivity.class, intent);
        String name = ((EditText) screen.findViewById(R.id.etName)).getText().toString();
        // A quick guard is named in advance, so the save below types nothing.
        assertTrue(name, name.startsWith("Quick guard "));
        mapOf(screen);
        screen.findViewById(R.id.btnAddGeofence).performClick();
        // Waits for the screen to finish once the server has answered.
        waitFor(screen::isFinishing);
        JSONObject zone = serverZones().getJSONObject(0);
        assertEquals(name, zone.getString("name"));
        assertTrue(zone.getBoolean("quickGuard"));
        // A quick guard closes without opening the zone list.
        assertEquals(null, nextStarted(screen));
    }
}

// Stand-in for the app's REST server, which can't be had: guard zones (geofences) per tracker.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.Store.Geofence;
import stubserver.Store.Position;
import stubserver.Store.Tracker;
import stubserver.Store.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Geofences {

    /** The app's message for "-16" says at most 8 guard zones. */
    private static final int MAXIMUM = 8;

    private Geofences() {
    }

    /** GET secure/trackers/{id}/geofences: {status:"0", resultList:[geofence]}, or "-3". */
    static Reply list(Request r) {
        User user = r.user();
        Tracker t = Store.visible(r.path[2], user);
        JsonArray list = new JsonArray();
        if (t == null) {
            return Reply.json(Json.obj("status", "-3", "resultList", list));
        }
        for (Geofence g : t.geofences) {
            list.add(json(t, g));
        }
        return Reply.json(Json.obj("status", "0", "resultList", list));
    }

    /**
     * POST secure/trackers/{id}/geofences with the zone. {status:"0", object:geofence}; "-16" the
     * tracker has the maximum, "-4" the zone is incomplete or invalid, "-3" unknown tracker, "-7" no
     * write permission.
     */
    static Reply add(Request r) {
        User user = r.user();
        Tracker t = Store.writable(r.path[2], user);
        if (t.geofences.size() >= MAXIMUM) {
            return Reply.status("-16");
        }
        Geofence g = new Geofence();
        if (!apply(t, g, r.json())) {
            return Reply.status("-4");
        }
        g.id = String.valueOf(Store.nextGeofenceId++);
        g.createdDate = Instant.now();
        g.modifiedDate = g.createdDate;
        t.geofences.add(g);
        return Reply.json(Json.obj("status", "0", "object", json(t, g)));
    }

    /** PUT secure/trackers/{id}/geofences/{gid}: changes the keys sent. {status:"0", object:geofence}. */
    static Reply update(Request r) {
        User user = r.user();
        Tracker t = Store.writable(r.path[2], user);
        Geofence g = find(t, r.path[4]);
        if (g == null || !apply(t, g, r.json())) {
            return Reply.status("-4");
        }
        g.modifiedDate = Instant.now();
        return Reply.json(Json.obj("status", "0", "object", json(t, g)));
    }

    /** DELETE secure/trackers/{id}/geofences/{gid}: {status:"0"}. */
    static Reply delete(Request r) {
        User user = r.user();
        Tracker t = Store.writable(r.path[2], user);
        Geofence g = find(t, r.path[4]);
        if (g == null) {
            return Reply.status("-4");
        }
        t.geofences.remove(g);
        return Reply.status("0");
    }

    private static Geofence find(Tracker t, String id) {
        for (Geofence g : t.geofences) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Takes the keys the app sends (the add and update screens send "notification" for
     * pushNotification; numbers may come as text) and checks the result: a name, "S" with one
     * point and a radius, or "P" with 3 to 6 points. One zone per tracker is active at a time.
     */
    private static boolean apply(Tracker t, Geofence g, JsonObject body) {
        String name = body.has("name") ? Json.str(body, "name") : g.name;
        String type = body.has("geofenceType") ? Json.str(body, "geofenceType") : g.geofenceType;
        List<double[]> coordinates = g.coordinates;
        JsonElement sent = body.get("coordinates");
        if (sent != null && sent.isJsonArray()) {
            coordinates = new ArrayList<>();
            for (JsonElement element : sent.getAsJsonArray()) {
                JsonObject point = element.getAsJsonObject();
                Double latitude = Json.number(Json.str(point, "latitude"));
                Double longitude = Json.number(Json.str(point, "longitude"));
                Double radius = Json.number(Json.str(point, "radius"));
                Double order = Json.number(Json.str(point, "orderNumber"));
                if (latitude == null || longitude == null) {
                    return false;
                }
                coordinates.add(new double[]{latitude, longitude, radius == null ? 0 : radius,
                        order == null ? coordinates.size() : order});
            }
            coordinates.sort(Comparator.comparingDouble(point -> point[3]));
        }
        boolean valid = name != null && !name.isBlank()
                && ("S".equals(type) && coordinates.size() == 1 && coordinates.get(0)[2] > 0
                || "P".equals(type) && coordinates.size() >= 3 && coordinates.size() <= 6);
        if (!valid) {
            return false;
        }
        g.name = name;
        g.geofenceType = type;
        g.coordinates = coordinates;
        Boolean value = Json.bool(body, "active");
        if (value != null) g.active = value;
        value = Json.bool(body, "notification");
        if (value != null) g.pushNotification = value;
        value = Json.bool(body, "pushNotification");
        if (value != null) g.pushNotification = value;
        value = Json.bool(body, "smsNotification");
        if (value != null) g.smsNotification = value;
        value = Json.bool(body, "quickGuard");
        if (value != null) g.quickGuard = value;
        Double zoom = Json.number(Json.str(body, "zoomLevel"));
        if (zoom != null) g.zoomLevel = zoom.floatValue();
        if (g.active) {
            for (Geofence other : t.geofences) {
                if (other != g) {
                    other.active = false;
                }
            }
        }
        return true;
    }

    /** A guard zone as the app's Geofence reads it. */
    static JsonObject json(Tracker t, Geofence g) {
        JsonArray coordinates = new JsonArray();
        for (double[] point : g.coordinates) {
            coordinates.add(Json.obj("latitude", point[0], "longitude", point[1],
                    "radius", (int) point[2], "orderNumber", (int) point[3]));
        }
        Position last = t.last();
        return Json.obj(
                "id", g.id,
                "coloocId", String.valueOf(t.id),
                "name", g.name,
                "active", g.active,
                "pushNotification", g.pushNotification,
                "smsNotification", g.smsNotification,
                "createdDate", Store.format(g.createdDate),
                "modifiedDate", Store.format(g.modifiedDate),
                "zoomLevel", g.zoomLevel,
                "insideGeoFence", last != null && contains(g, last.lat, last.lng),
                "colooc", Json.obj("id", t.id),
                "coordinates", coordinates,
                "geofenceType", g.geofenceType,
                "quickGuard", g.quickGuard);
    }

    /** Inside the circle ("S") or the polygon ("P", by ray casting). */
    static boolean contains(Geofence g, double lat, double lng) {
        List<double[]> points = g.coordinates;
        if ("S".equals(g.geofenceType)) {
            return distance(points.get(0)[0], points.get(0)[1], lat, lng) <= points.get(0)[2];
        }
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double[] a = points.get(i);
            double[] b = points.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

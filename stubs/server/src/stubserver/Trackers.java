// Stand-in for the app's REST server, which can't be had: trackers (activation, list, details,
// configuration, Bluetooth read-back, history, connectivity), answered from what trackers.json
// says the devices reported and from what the app set.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.Store.Geofence;
import stubserver.Store.Position;
import stubserver.Store.Tracker;
import stubserver.Store.User;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class Trackers {

    /** How often a tracker reports its position. */
    private static final Duration REPORT_INTERVAL = Duration.ofHours(1);
    private static final List<String> SETTINGS = List.of("AAO", "MOV", "INSNOT", "OUTNOT", "GEO");
    private static final int LOW_BATTERY = 20;

    private Trackers() {
    }

    /** GET secure/getUuidList: the Bluetooth UUIDs of the caller's trackers, as an array of strings. */
    static Reply uuids(Request r) {
        User user = r.user();
        JsonArray uuids = new JsonArray();
        for (Tracker t : Store.trackers.values()) {
            if (Store.visible(String.valueOf(t.id), user) != null) {
                uuids.add(t.uuid);
            }
        }
        return Reply.json(uuids);
    }

    /** GET secure/trackers: {status:"0", resultList:[tracker]} with the caller's own and shared trackers. */
    static Reply list(Request r) {
        User user = r.user();
        JsonArray list = new JsonArray();
        for (Tracker t : Store.trackers.values()) {
            if (Store.visible(String.valueOf(t.id), user) != null) {
                list.add(view(t, user, list.size() + 1));
            }
        }
        return Reply.json(Json.obj("status", "0", "resultList", list));
    }

    /** GET secure/trackers/info/{id}: {status:"0", resultList:[tracker]}, or status "-3". */
    static Reply info(Request r) {
        User user = r.user();
        Tracker t = Store.visible(r.path[3], user);
        JsonArray list = new JsonArray();
        if (t == null) {
            return Reply.json(Json.obj("status", "-3", "resultList", list));
        }
        list.add(view(t, user, 1));
        return Reply.json(Json.obj("status", "0", "resultList", list));
    }

    /**
     * POST secure/updateUserNotificationStatus {userId, coloocId, locationNotification,
     * moveNotification}: the caller's location notices of a tracker it sees. {status:"0"}, or "-3".
     */
    static Reply notificationStatus(Request r) {
        User user = r.user();
        Tracker t = Store.visible(Json.str(r.json(), "coloocId"), user);
        if (t == null) {
            return Reply.status("-3");
        }
        t.locationNotifications.put(user.id, Boolean.TRUE.equals(Json.bool(r.json(), "locationNotification")));
        return Reply.status("0");
    }

    /**
     * POST secure/trackers {userId, activationCode}. status "0" with object {id, macAddressShortInt};
     * "-7" userId is not the caller, "-3" no code, "-18" the code is not 8 letters or digits, "-5" no
     * tracker has the code, "-33" the tracker is not of the app's type (x-app-type), "-32" the caller
     * has it already, "-8" another user has it, "-6" it has never reported (not switched on).
     */
    static Reply activate(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        if (!String.valueOf(user.id).equals(Json.str(body, "userId"))) {
            return Reply.status("-7");
        }
        String code = Json.str(body, "activationCode");
        if (code == null || code.isBlank()) {
            return Reply.status("-3");
        }
        if (!code.trim().matches("[A-Za-z0-9]{8}")) {
            return Reply.status("-18");
        }
        Tracker t = null;
        for (Tracker candidate : Store.trackers.values()) {
            if (candidate.activationCode.equalsIgnoreCase(code.trim())) {
                t = candidate;
            }
        }
        if (t == null) {
            return Reply.status("-5");
        }
        if (!t.type.equals(r.appType != null ? r.appType : "mini")) {
            return Reply.status("-33");
        }
        if (t.ownerId != null) {
            return Reply.status(t.ownerId == user.id ? "-32" : "-8");
        }
        if (t.positions.isEmpty()) {
            return Reply.status("-6");
        }
        t.ownerId = user.id;
        return Reply.json(Json.obj("status", "0", "object", Json.obj("id", t.id, "macAddressShortInt", t.macAddressShort())));
    }

    /**
     * PUT secure/trackers, told apart by the keys sent:
     * {macAddressShort, isCloseToAppStatus} records what the tracker told the app over Bluetooth;
     * {coloocId, minTemperature, maxTemperature} sets the temperature alarm limits;
     * {coloocId, configurationType, value[, name]} sets UC (value = use case, name = tracker name)
     * or AAO/MOV/INSNOT/OUTNOT/GEO ("1"/"0").
     * A configuration answer is {status, object:{trackerStatusResponse, trackerLastAlarmAt,
     * byteArray, configVersion, bleSync}}; status "-3" unknown tracker, "-7" no write permission,
     * "-4" invalid values. A change raises configVersion and waits for the Bluetooth sync.
     */
    static Reply update(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        if (body.has("macAddressShort")) {
            Integer macAddressShort = Json.integer(Json.str(body, "macAddressShort"));
            for (Tracker t : Store.trackers.values()) {
                if (macAddressShort != null && t.macAddressShort() == macAddressShort) {
                    t.closeToAppStatus = Json.str(body, "isCloseToAppStatus");
                    t.bleSeenAt = Instant.now();
                    return Reply.status("0");
                }
            }
            return Reply.status("-3");
        }
        Tracker t = Store.visible(Json.str(body, "coloocId"), user);
        if (t == null) {
            return Reply.status("-3");
        }
        if (!Store.canWrite(t, user)) {
            return configReply("-7", t, false);
        }
        boolean changed;
        if (body.has("minTemperature") || body.has("maxTemperature")) {
            Integer min = Json.integer(Json.str(body, "minTemperature"));
            Integer max = Json.integer(Json.str(body, "maxTemperature"));
            if (min == null || max == null || min >= max) {
                return configReply("-4", t, false);
            }
            changed = !min.equals(t.minTemperature) || !max.equals(t.maxTemperature);
            t.minTemperature = min;
            t.maxTemperature = max;
        } else {
            String type = Json.str(body, "configurationType");
            String value = Json.str(body, "value");
            if ("UC".equals(type)) {
                Integer category = Json.integer(value);
                String name = Json.str(body, "name");
                if (category == null || name == null || name.isBlank()) {
                    return configReply("-4", t, false);
                }
                changed = !String.valueOf(category).equals(t.category) || !name.equals(t.name);
                t.category = String.valueOf(category);
                t.name = name;
            } else if (SETTINGS.contains(type) && ("0".equals(value) || "1".equals(value))) {
                changed = !value.equals(t.settings.getOrDefault(type, "0"));
                t.settings.put(type, value);
            } else {
                return configReply("-4", t, false);
            }
        }
        if (changed) {
            t.configVersion++;
            t.syncPending = true;
        }
        return configReply("0", t, changed);
    }

    private static Reply configReply(String status, Tracker t, boolean changed) {
        Alarms alarms = alarms(t);
        JsonObject trackerStatus = Json.obj(
                "trackerStatusId", statusId(t, alarms),
                "trackerStatusName", statusName(t, alarms),
                "trackerStatusSeverity", severity(t, alarms),
                "trackerLastAlarmAt", lastAlarmAt(t, alarms));
        return Reply.json(Json.obj("status", status, "object", Json.obj(
                "trackerStatusResponse", trackerStatus,
                "trackerLastAlarmAt", lastAlarmAt(t, alarms),
                "byteArray", packet(t),
                "configVersion", t.configVersion,
                "bleSync", changed)));
    }

    /**
     * The configuration as the tracker stores it, in hex: MAC short (2 bytes), configVersion (2),
     * use case, AAO, MOV, INSNOT, OUTNOT, GEO, minimum and maximum temperature (-128 when unset).
     */
    static String packet(Tracker t) {
        int macAddressShort = t.macAddressShort();
        Integer category = Json.integer(t.category);
        int[] values = {macAddressShort >> 8, macAddressShort, t.configVersion >> 8, t.configVersion,
                category == null ? 0 : category,
                t.setting("AAO") ? 1 : 0, t.setting("MOV") ? 1 : 0, t.setting("INSNOT") ? 1 : 0,
                t.setting("OUTNOT") ? 1 : 0, t.setting("GEO") ? 1 : 0,
                t.minTemperature == null ? -128 : t.minTemperature, t.maxTemperature == null ? -128 : t.maxTemperature};
        StringBuilder hex = new StringBuilder();
        for (int value : values) {
            hex.append(String.format("%02X", value & 0xFF));
        }
        return hex.toString();
    }

    /**
     * POST secure/trackers/bluetooth {payload: Base64 of what the app read back from the tracker}.
     * When it equals a tracker's current configuration, that tracker is synced: status "0";
     * "-3" when no tracker holds it, "-4" when it is no Base64.
     */
    static Reply bluetooth(Request r) {
        r.user();
        String payload = Json.str(r.json(), "payload");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(payload == null ? "" : payload);
        } catch (IllegalArgumentException e) {
            return Reply.status("-4");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        for (Tracker t : Store.trackers.values()) {
            if (t.ownerId != null && packet(t).contentEquals(hex)) {
                t.syncPending = false;
                t.bleSeenAt = Instant.now();
                return Reply.status("0");
            }
        }
        return Reply.status("-3");
    }

    /**
     * GET secure/trackers/history/{id}?from=&to= (yyyy-MM-ddTHH:mm:ss, GMT, both optional):
     * {status:"0", resultList:[position]}, newest first; "-3" unknown tracker, "-4" unreadable time.
     */
    static Reply history(Request r) {
        User user = r.user();
        Tracker t = Store.visible(r.path[3], user);
        JsonArray list = new JsonArray();
        if (t == null) {
            return Reply.json(Json.obj("status", "-3", "resultList", list));
        }
        Instant from;
        Instant to;
        try {
            from = queryTime(r.query.get("from"));
            to = queryTime(r.query.get("to"));
        } catch (DateTimeParseException e) {
            return Reply.json(Json.obj("status", "-4", "resultList", list));
        }
        for (int i = t.positions.size() - 1; i >= 0; i--) {
            Position p = t.positions.get(i);
            if ((from != null && p.time.isBefore(from)) || (to != null && p.time.isAfter(to))) {
                continue;
            }
            Position previous = i > 0 ? t.positions.get(i - 1) : null;
            // A report with no fix sends no position, as in the tracker list.
            list.add(Json.obj(
                    "latitude", p.hasFix() ? p.lat : null,
                    "longitude", p.hasFix() ? p.lng : null,
                    "detectedTime", Store.format(p.time),
                    "source", source(p),
                    "newPosition", previous == null || previous.lat != p.lat || previous.lng != p.lng,
                    "triggeredBy", p.triggeredBy,
                    "colorStatus", p.colorStatus,
                    "useCase", p.useCase,
                    "createdAt", Store.format(p.time),
                    "accuracy", p.accuracy));
        }
        return Reply.json(Json.obj("status", "0", "resultList", list));
    }

    private static Instant queryTime(String text) {
        return text == null || text.isEmpty() ? null : LocalDateTime.parse(text, Store.TIME).toInstant(ZoneOffset.UTC);
    }

    /**
     * GET secure/trackers/{id}/connectivity: {status:"0", object:{...}} with the times of the last
     * report per channel and a status per channel (0 never, 1 within two report intervals, 2 within
     * a day, 3 older), battery status (1 high, 2 medium, 3 low), the tracker's state and, when the
     * tracker reported one, the temperature as a whole number.
     */
    static Reply connectivity(Request r) {
        User user = r.user();
        Tracker t = Store.visible(r.path[2], user);
        if (t == null) {
            return Reply.status("-3");
        }
        Position last = t.last();
        Instant now = Instant.now();
        Instant internet = latest(t, "NB");
        Instant cellId = latest(t, "CID");
        Instant ble = latest(t, "BL");
        if (t.bleSeenAt != null && (ble == null || t.bleSeenAt.isAfter(ble))) {
            ble = t.bleSeenAt;
        }
        Instant gps = null;
        for (Position p : t.positions) {
            if (source(p).equals("GPS") && !p.triggeredBy.equals("BL") && p.hasFix()) {
                gps = p.time;
            }
        }
        Instant gpsCellId = internet == null || (cellId != null && cellId.isAfter(internet)) ? cellId : internet;
        Instant reportedAt = last == null ? null : last.time;
        boolean temperatureOutside = t.temperature != null && t.minTemperature != null && t.maxTemperature != null
                && (t.temperature < t.minTemperature || t.temperature > t.maxTemperature);
        return Reply.json(Json.obj("status", "0", "object", Json.obj(
                "coloocId", t.id,
                "latestPosition", Store.format(reportedAt),
                "internetUpdatedAt", Store.format(internet),
                "gpsUpdatedAt", Store.format(gps),
                "bleUpdatedAt", Store.format(ble),
                "cellIdUpdatedAt", Store.format(cellId),
                "nextUpdateAt", Store.format(nextUpdate(t, now)),
                "internetStatus", ageStatus(internet, now),
                "gpsStatus", ageStatus(gps, now),
                "bleStatus", ageStatus(ble, now),
                "cellIdStatus", ageStatus(cellId, now),
                "batteryStatus", batteryStatus(t),
                "batteryAt", Store.format(reportedAt),
                "currentState", t.currentState,
                "temperature", t.temperature == null ? null : Math.round(t.temperature),
                "temperatureStatus", reportedAt == null ? 0 : temperatureOutside ? 3 : 1,
                "temperatureAt", Store.format(reportedAt),
                "sourceType", last == null ? null : source(last),
                "latestPositionGpsCellId", Store.format(gpsCellId))));
    }

    /** A tracker as the app's ResultList reads it, seen by the given user. */
    static JsonObject view(Tracker t, User viewer, int rownum) {
        Position last = t.last();
        User owner = Store.users.get(t.ownerId);
        boolean own = t.ownerId == viewer.id;
        Alarms alarms = alarms(t);
        Instant now = Instant.now();
        JsonArray alarmList = new JsonArray();
        alarmList.add(alarm("GEO", alarms.geo, alarms.geoTriggered));
        alarmList.add(alarm("TEMP", alarms.temp, alarms.tempTriggered));
        alarmList.add(alarm("MOV", alarms.mov, alarms.movTriggered));
        long battery = Math.round(t.batteryLevel);
        JsonObject o = Json.obj(
                "rownum", rownum,
                "coloocId", t.id,
                "coloocName", t.name,
                "coloocCategory", t.category != null ? t.category : last == null ? null : String.valueOf(last.useCase),
                "userId", t.ownerId,
                "userType", own ? "OWNER" : "SHARED",
                "userPermission", own ? "W" : t.shares.get(viewer.id),
                "ownerFirstName", owner.firstName,
                "ownerLastName", owner.lastName,
                "imei", t.imei,
                "macAddress", t.macAddress,
                "macAddressShort", t.macAddressShort(),
                "activationCode", t.activationCode,
                "trackerType", t.type,
                "firmwareVersion", t.firmwareVersion,
                "requestUpdate", t.requestUpdate,
                "currentState", t.currentState,
                "connectionStatus", ageStatus(last == null ? null : last.time, now),
                "nextUpdateAt", Store.format(nextUpdate(t, now)),
                "batteryLevel", t.batteryLevel,
                "batteryStatus", batteryStatus(t),
                "batteryLevelMsg", String.valueOf(battery),
                "batteryLevelSeverity", battery < LOW_BATTERY ? "alarm" : "ok",
                "lowBattery", battery < LOW_BATTERY,
                "temperature", t.temperature,
                "minTemperature", t.minTemperature,
                "maxTemperature", t.maxTemperature,
                "temperatureAlarm", alarms.tempTriggered,
                "alarms", alarmList,
                "hasGeofence", alarms.geo,
                "geoFence", alarms.inside == null ? null : Geofences.json(t, alarms.inside),
                "geofenceAlarm", alarms.geoTriggered,
                "movementAlarm", alarms.movTriggered,
                "recovery", last != null && last.colorStatus == 4,
                "aao", t.settings.getOrDefault("AAO", "0"),
                "locationNotification", t.locationNotifications.getOrDefault(viewer.id, false),
                "moveNotification", t.setting("MOV"),
                "movementNotification", t.setting("MOV"),
                "insideNotification", t.setting("INSNOT"),
                "outsideNotification", t.setting("OUTNOT"),
                "trackerStatusId", statusId(t, alarms),
                "trackerStatusName", statusName(t, alarms),
                "trackerStatusSeverity", severity(t, alarms),
                "trackerLastAlarmAt", lastAlarmAt(t, alarms),
                "syncStatus", t.syncPending ? "1" : "2",
                "lastSeenVisible", t.lastSeenVisible);
        if (last != null) {
            o.addProperty("accuracy", last.accuracy);
            o.addProperty("detectedTime", Store.format(last.time));
            o.addProperty("sourceType", source(last));
        }
        if (last != null && last.hasFix()) {
            o.addProperty("latitude", last.lat);
            o.addProperty("longitude", last.lng);
            // No geocoding here: the address is the position itself.
            o.addProperty("address", String.format(Locale.ROOT, "%.5f, %.5f", last.lat, last.lng));
        }
        return o;
    }

    private static JsonObject alarm(String type, boolean enabled, boolean triggered) {
        return Json.obj("type", type, "enabled", enabled, "triggered", triggered, "inactive", !enabled, "visible", true);
    }

    /**
     * GEO is on while a guard zone is active and goes off when the last position is outside it;
     * TEMP is on when both limits are set and goes off outside them; MOV is on with the MOV setting
     * and goes off when the last two positions lie more than 100 m apart.
     */
    record Alarms(Geofence inside, boolean geo, boolean geoTriggered, boolean temp, boolean tempTriggered,
                  boolean mov, boolean movTriggered) {
        boolean any() {
            return geoTriggered || tempTriggered || movTriggered;
        }
    }

    static Alarms alarms(Tracker t) {
        Position last = t.last();
        boolean geo = t.geofences.stream().anyMatch(g -> g.active);
        Geofence inside = null;
        for (Geofence g : t.geofences) {
            if (g.active && last != null && Geofences.contains(g, last.lat, last.lng)) {
                inside = g;
            }
        }
        boolean temp = t.minTemperature != null && t.maxTemperature != null;
        boolean mov = t.setting("MOV");
        int n = t.positions.size();
        boolean moved = n >= 2 && Geofences.distance(t.positions.get(n - 2).lat, t.positions.get(n - 2).lng,
                last.lat, last.lng) > 100;
        return new Alarms(inside, geo, geo && last != null && inside == null,
                temp, temp && t.temperature != null && (t.temperature < t.minTemperature || t.temperature > t.maxTemperature),
                mov, mov && moved);
    }

    /** 3 a configuration waits for the Bluetooth sync, 2 an alarm is on, 1 all is well. */
    private static int statusId(Tracker t, Alarms alarms) {
        return t.syncPending ? 3 : alarms.any() ? 2 : 1;
    }

    private static String statusName(Tracker t, Alarms alarms) {
        return t.syncPending ? "Waiting for sync" : alarms.any() ? "Alarm" : "OK";
    }

    private static String severity(Tracker t, Alarms alarms) {
        return t.syncPending ? "pending" : alarms.any() ? "alarm" : "ok";
    }

    private static String lastAlarmAt(Tracker t, Alarms alarms) {
        return alarms.any() && t.last() != null ? Store.format(t.last().time) : null;
    }

    /** A cell-id report is a cell-id fix; every other report is shown as a GPS fix. */
    static String source(Position p) {
        return "CID".equals(p.triggeredBy) ? "CID" : "GPS";
    }

    private static Instant latest(Tracker t, String triggeredBy) {
        Instant latest = null;
        for (Position p : t.positions) {
            if (p.triggeredBy.equals(triggeredBy)) {
                latest = p.time;
            }
        }
        return latest;
    }

    /** The first report slot after now, counted in report intervals from the last report. */
    private static Instant nextUpdate(Tracker t, Instant now) {
        Position last = t.last();
        if (last == null) {
            return null;
        }
        long intervals = Duration.between(last.time, now).toMillis() / REPORT_INTERVAL.toMillis() + 1;
        return last.time.plus(REPORT_INTERVAL.multipliedBy(Math.max(intervals, 1)));
    }

    private static int ageStatus(Instant time, Instant now) {
        if (time == null) {
            return 0;
        }
        Duration age = Duration.between(time, now);
        if (age.compareTo(REPORT_INTERVAL.multipliedBy(2)) <= 0) {
            return 1;
        }
        return age.compareTo(Duration.ofDays(1)) <= 0 ? 2 : 3;
    }

    private static int batteryStatus(Tracker t) {
        return t.batteryLevel >= 60 ? 1 : t.batteryLevel >= LOW_BATTERY ? 2 : 3;
    }
}

// Stand-in for the app's REST server, which can't be had: the in-memory state (users, tokens,
// trackers with what the app set on them) and its loading from config.json and trackers.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    /** The app's timestamp format; every time it reads is GMT. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Integer> accessTokens = new HashMap<>();
    static final Map<String, Integer> refreshTokens = new HashMap<>();
    static final Map<Integer, Tracker> trackers = new LinkedHashMap<>();
    static JsonArray config = new JsonArray();
    static boolean loaded;
    static int nextUserId;
    static int nextGeofenceId;
    static int nextSmsId;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Store() {
    }

    static final class User {
        int id;
        String username;
        String password;
        String email;
        String firstName;
        String lastName;
        String phoneNumber;
        String signUpPhone;
        /** null for an account made at signup, else "google" or "facebook". */
        String authProvider;
        String socialSubject;
        boolean pushNotification = true;
        boolean smsNotification;
        String notificationToken;
        Instant backgroundServiceAt;
    }

    static final class Position {
        double lat;
        double lng;
        int accuracy;
        Instant time;
        String triggeredBy;
        int colorStatus;
        int useCase;

        /** A report that got no fix has lat and lng 0. */
        boolean hasFix() {
            return lat != 0 || lng != 0;
        }
    }

    static final class Geofence {
        String id;
        String name;
        boolean active;
        boolean pushNotification;
        boolean smsNotification;
        String geofenceType;
        float zoomLevel;
        boolean quickGuard;
        /** Each point is {latitude, longitude, radius, orderNumber}. */
        List<double[]> coordinates = new ArrayList<>();
        Instant createdDate;
        Instant modifiedDate;
    }

    static final class SmsReceiver {
        int id;
        String name;
        String mobile;
    }

    static final class Tracker {
        // From trackers.json: what the device is and what it reported.
        int id;
        String imei;
        String activationCode;
        String macAddress;
        String type;
        String uuid;
        Integer firmwareVersion;
        double batteryLevel;
        /** null when the tracker never reported one. */
        Double temperature;
        int currentState;
        int requestUpdate;
        boolean lastSeenVisible;
        List<Position> positions = new ArrayList<>();

        // Set through the app.
        Integer ownerId;
        /** Shared user id to "R" or "W". */
        Map<Integer, String> shares = new LinkedHashMap<>();
        /** User id to whether that user asked for location notices of the tracker. */
        Map<Integer, Boolean> locationNotifications = new HashMap<>();
        String name;
        String category;
        /** AAO, MOV, INSNOT, OUTNOT and GEO, each "0" or "1". */
        Map<String, String> settings = new HashMap<>();
        Integer minTemperature;
        Integer maxTemperature;
        int configVersion;
        /** A new configuration waits to be written to the tracker over Bluetooth. */
        boolean syncPending;
        String closeToAppStatus;
        Instant bleSeenAt;
        List<Geofence> geofences = new ArrayList<>();
        List<SmsReceiver> smsReceivers = new ArrayList<>();

        Position last() {
            return positions.isEmpty() ? null : positions.get(positions.size() - 1);
        }

        /** The last two bytes of the MAC address as a number. */
        int macAddressShort() {
            String hex = macAddress.replaceAll("[^0-9A-Fa-f]", "");
            return Integer.parseInt(hex.substring(hex.length() - 4), 16);
        }

        boolean setting(String key) {
            return "1".equals(settings.get(key));
        }

        /** Forgets everything the app set, as when the owner removes the tracker. */
        void release() {
            ownerId = null;
            shares.clear();
            locationNotifications.clear();
            name = null;
            category = null;
            settings.clear();
            minTemperature = null;
            maxTemperature = null;
            configVersion = 0;
            syncPending = false;
            closeToAppStatus = null;
            geofences.clear();
            smsReceivers.clear();
        }
    }

    /** Drops users and tokens and reloads the data files from the folder in stub.dir. */
    static synchronized void reset() {
        Path dir = Path.of(System.getProperty("stub.dir", "stubs/server"));
        Instant loadedAt = Instant.now();
        users.clear();
        accessTokens.clear();
        refreshTokens.clear();
        trackers.clear();
        nextUserId = 1;
        nextGeofenceId = 1;
        nextSmsId = 1;
        config = read(dir.resolve("config.json")).getAsJsonArray();
        for (JsonElement element : read(dir.resolve("trackers.json")).getAsJsonArray()) {
            JsonObject o = element.getAsJsonObject();
            Tracker t = new Tracker();
            t.id = o.get("id").getAsInt();
            t.imei = o.get("imei").getAsString();
            t.activationCode = o.get("activationCode").getAsString();
            t.macAddress = o.get("macAddress").getAsString();
            t.type = o.get("type").getAsString();
            t.uuid = o.get("uuid").getAsString();
            t.firmwareVersion = o.has("firmwareVersion") ? o.get("firmwareVersion").getAsInt() : null;
            t.batteryLevel = o.get("batteryLevel").getAsDouble();
            t.temperature = o.has("temperature") ? o.get("temperature").getAsDouble() : null;
            t.currentState = o.get("currentState").getAsInt();
            t.requestUpdate = o.get("requestUpdate").getAsInt();
            t.lastSeenVisible = o.get("lastSeenVisible").getAsBoolean();
            for (JsonElement p : o.getAsJsonArray("positions")) {
                JsonObject po = p.getAsJsonObject();
                Position position = new Position();
                position.lat = po.get("lat").getAsDouble();
                position.lng = po.get("lng").getAsDouble();
                position.accuracy = po.get("accuracy").getAsInt();
                position.time = time(po.get("time").getAsString(), loadedAt);
                position.triggeredBy = po.get("triggeredBy").getAsString();
                position.colorStatus = po.get("colorStatus").getAsInt();
                position.useCase = po.get("useCase").getAsInt();
                t.positions.add(position);
            }
            t.positions.sort(Comparator.comparing(position -> position.time));
            trackers.put(t.id, t);
        }
        loaded = true;
    }

    private static JsonElement read(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // parseReader reads leniently, which lets the files start with // comments.
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Instant time(String text, Instant loadedAt) {
        if (text.startsWith("P") || text.startsWith("-P")) {
            return loadedAt.plus(Duration.parse(text));
        }
        return LocalDateTime.parse(text, TIME).toInstant(ZoneOffset.UTC);
    }

    static String format(Instant instant) {
        return instant == null ? null : TIME.format(instant);
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    static User userByLogin(String login) {
        for (User user : users.values()) {
            if (login != null && (login.equalsIgnoreCase(user.username) || login.equalsIgnoreCase(user.email))) {
                return user;
            }
        }
        return null;
    }

    static int ownedCount(int userId) {
        int count = 0;
        for (Tracker t : trackers.values()) {
            if (t.ownerId != null && t.ownerId == userId) {
                count++;
            }
        }
        return count;
    }

    /** The tracker with this id if the user owns it or it is shared with the user, else null. */
    static Tracker visible(String trackerId, User user) {
        Tracker t = trackerById(trackerId);
        if (t == null || t.ownerId == null) {
            return null;
        }
        return t.ownerId == user.id || t.shares.containsKey(user.id) ? t : null;
    }

    static Tracker trackerById(String trackerId) {
        Integer id = Json.integer(trackerId);
        return id == null ? null : trackers.get(id);
    }

    /** The owner, and shared users with "W", may change a tracker. */
    static boolean canWrite(Tracker t, User user) {
        return t.ownerId == user.id || "W".equals(t.shares.get(user.id));
    }

    /** The tracker the user may change; else the request ends with status "-3" (unknown) or "-7". */
    static Tracker writable(String trackerId, User user) {
        Tracker t = visible(trackerId, user);
        if (t == null) {
            throw new StubServer.HttpError(StubServer.Reply.status("-3"));
        }
        if (!canWrite(t, user)) {
            throw new StubServer.HttpError(StubServer.Reply.status("-7"));
        }
        return t;
    }
}

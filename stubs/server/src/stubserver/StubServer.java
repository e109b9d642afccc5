// Stand-in for the app's REST server, which can't be had. It answers the endpoints of
// ConfigURL.kt that the app calls, in the shapes the app sends and parses, from state kept in
// memory (users sign up; trackers come from trackers.json, settings from config.json).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

    private static final Gson GSON = new Gson();

    private final HttpServer http;

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on 127.0.0.1:port; the data files are read on the first start. */
    public static StubServer start(int port) throws IOException {
        synchronized (Store.class) {
            if (!Store.loaded) {
                Store.reset();
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", StubServer::handle);
        http.start();
        return new StubServer(http);
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets all users, tokens and changes, and reloads the data files. */
    public static void reset() {
        Store.reset();
    }

    /** When the user's app last reported its background service, or null. */
    public static java.time.Instant backgroundServiceAt(String userId) {
        synchronized (Store.class) {
            Store.User user = Store.users.get(Integer.valueOf(userId));
            return user == null ? null : user.backgroundServiceAt;
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("stub.port", 8080));
        Thread.currentThread().join();
    }

    /** An HTTP error status the handlers raise, such as 401 for a missing or unknown token. */
    static final class HttpError extends RuntimeException {
        final Reply reply;

        HttpError(Reply reply) {
            this.reply = reply;
        }
    }

    record Reply(int code, String contentType, String body) {
        static Reply json(JsonElement element) {
            return json(200, element);
        }

        static Reply json(int code, JsonElement element) {
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(element));
        }

        /** Raw text, for the callers that compare the whole body, e.g. "0". */
        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text);
        }

        /** {"status": status}. */
        static Reply status(String status) {
            return json(Json.obj("status", status));
        }
    }

    static final class Request {
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final String authorization;
        final String appType;
        final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            // "/secure/trackers/5" becomes ["secure", "trackers", "5"].
            path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                query.putAll(decodeForm(rawQuery));
            }
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            appType = exchange.getRequestHeaders().getFirst("x-app-type");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** The JSON body, or an empty object when there is none. */
        JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(body);
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        Map<String, String> form() {
            return decodeForm(body);
        }

        /** The user whose bearer token came with the request; otherwise the request fails with 401. */
        Store.User user() {
            Integer userId = null;
            if (authorization != null && authorization.startsWith("Bearer ")) {
                userId = Store.accessTokens.get(authorization.substring("Bearer ".length()).trim());
            }
            Store.User user = userId == null ? null : Store.users.get(userId);
            if (user == null) {
                throw new HttpError(Reply.json(401, Json.obj("error", "invalid_token",
                        "error_description", "Missing or unknown access token")));
            }
            return user;
        }

        String bearerToken() {
            return authorization.substring("Bearer ".length()).trim();
        }

        boolean is(String verb, String... segments) {
            if (!method.equals(verb) || path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Map<String, String> decodeForm(String text) {
            Map<String, String> values = new HashMap<>();
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (Store.class) {
                reply = route(request);
            }
        } catch (HttpError e) {
            reply = e.reply;
        } catch (RuntimeException e) {
            reply = Reply.json(500, Json.obj("error", e.toString()));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.code(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply route(Request r) {
        // accounts
        if (r.is("POST", "signup")) return Accounts.signup(r);
        if (r.is("POST", "oauth", "token")) return Accounts.token(r);
        if (r.is("POST", "social")) return Accounts.social(r);
        if (r.is("POST", "recoverPassword")) return Accounts.recoverPassword(r);
        if (r.is("GET", "getMobileConfigParams")) return Reply.json(Store.config);
        if (r.is("POST", "secure", "getUser")) return Accounts.getUser(r);
        if (r.is("POST", "secure", "updateUser")) return Accounts.updateUser(r);
        if (r.is("POST", "secure", "logOutUser")) return Accounts.logOut(r);
        if (r.is("DELETE", "secure", "users", "*")) return Accounts.deleteAccount(r);
        if (r.is("POST", "secure", "updateNotifToken")) return Accounts.notificationToken(r);
        if (r.is("POST", "user", "backgroundService")) return Accounts.backgroundService(r);
        // trackers
        if (r.is("GET", "secure", "getUuidList")) return Trackers.uuids(r);
        if (r.is("GET", "secure", "trackers")) return Trackers.list(r);
        if (r.is("POST", "secure", "trackers")) return Trackers.activate(r);
        if (r.is("PUT", "secure", "trackers")) return Trackers.update(r);
        if (r.is("GET", "secure", "trackers", "info", "*")) return Trackers.info(r);
        if (r.is("POST", "secure", "trackers", "bluetooth")) return Trackers.bluetooth(r);
        if (r.is("GET", "secure", "trackers", "history", "*")) return Trackers.history(r);
        if (r.is("GET", "secure", "trackers", "*", "connectivity")) return Trackers.connectivity(r);
        if (r.is("POST", "secure", "updateUserNotificationStatus")) return Trackers.notificationStatus(r);
        // guard zones
        if (r.is("GET", "secure", "trackers", "*", "geofences")) return Geofences.list(r);
        if (r.is("POST", "secure", "trackers", "*", "geofences")) return Geofences.add(r);
        if (r.is("PUT", "secure", "trackers", "*", "geofences", "*")) return Geofences.update(r);
        if (r.is("DELETE", "secure", "trackers", "*", "geofences", "*")) return Geofences.delete(r);
        // sharing
        if (r.is("POST", "secure", "getSharedUserList")) return Sharing.sharedUsers(r);
        if (r.is("POST", "secure", "getUserList")) return Sharing.searchUsers(r);
        if (r.is("POST", "secure", "shareColooc")) return Sharing.shareColooc(r);
        if (r.is("POST", "secure", "shareOwnColooc")) return Sharing.shareOwnColooc(r);
        if (r.is("POST", "secure", "deleteColooc")) return Sharing.deleteColooc(r);
        if (r.is("PUT", "secure", "share", "permission")) return Sharing.permission(r);
        if (r.is("POST", "secure", "sms", "*")) return Sharing.addSmsReceivers(r);
        if (r.is("DELETE", "secure", "sms", "*")) return Sharing.removeSmsReceiver(r);
        return Reply.json(404, Json.obj("error", "not_found"));
    }
}

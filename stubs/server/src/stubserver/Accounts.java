// Stand-in for the app's REST server, which can't be had: accounts, OAuth tokens, the user's
// profile and notification settings.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.Store.Tracker;
import stubserver.Store.User;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

final class Accounts {

    /** The app sends "Basic " + R.string.client_secret exactly as the string stands. */
    private static final String CLIENT_HEADER = "Basic Y3BvZG1pbmk6c2VjcmV0";

    private Accounts() {
    }

    /** Answers {id, statusCode, username}: "0" created, "-2" the email is taken, "-1" a field is missing. */
    static Reply signup(Request r) {
        JsonObject body = r.json();
        String username = Json.str(body, "username");
        String password = Json.str(body, "password");
        String email = Json.str(body, "email");
        if (username == null || username.isBlank() || password == null || password.isEmpty()) {
            return Reply.json(Json.obj("id", "", "statusCode", "-1", "username", username));
        }
        if (Store.userByLogin(username) != null || Store.userByLogin(email) != null) {
            return Reply.json(Json.obj("id", "", "statusCode", "-2", "username", username));
        }
        User user = new User();
        user.id = Store.nextUserId++;
        user.username = username;
        user.password = password;
        user.email = email != null ? email : username;
        user.firstName = Json.str(body, "firstName");
        user.lastName = Json.str(body, "lastName");
        user.phoneNumber = Json.str(body, "phoneNumber");
        user.signUpPhone = user.phoneNumber;
        Store.users.put(user.id, user);
        return Reply.json(Json.obj("id", user.id, "statusCode", "0", "username", user.username));
    }

    /** OAuth token endpoint: form-encoded password and refresh_token grants with the client's Basic header. */
    static Reply token(Request r) {
        if (!CLIENT_HEADER.equals(r.authorization)) {
            return Reply.json(401, Json.obj("error", "unauthorized", "error_description", "Bad client credentials"));
        }
        Map<String, String> form = r.form();
        String grantType = form.get("grant_type");
        if ("password".equals(grantType)) {
            User user = Store.userByLogin(form.get("username"));
            if (user == null || user.password == null || !user.password.equals(form.get("password"))) {
                return invalidGrant("Bad credentials");
            }
            String refreshToken = Store.newToken();
            Store.refreshTokens.put(refreshToken, user.id);
            return tokens(user, refreshToken);
        }
        if ("refresh_token".equals(grantType)) {
            String refreshToken = form.get("refresh_token");
            Integer userId = refreshToken == null ? null : Store.refreshTokens.get(refreshToken);
            if (userId == null || !Store.users.containsKey(userId)) {
                return invalidGrant("Invalid refresh token");
            }
            return tokens(Store.users.get(userId), refreshToken);
        }
        return Reply.json(400, Json.obj("error", "unsupported_grant_type", "error_description", "Unsupported grant type"));
    }

    private static Reply invalidGrant(String description) {
        return Reply.json(400, Json.obj("error", "invalid_grant", "error_description", description));
    }

    private static JsonObject tokenObject(User user, String refreshToken) {
        String accessToken = Store.newToken();
        Store.accessTokens.put(accessToken, user.id);
        return Json.obj("access_token", accessToken, "token_type", "bearer", "refresh_token", refreshToken,
                "user_id", user.id, "colooc_count", Store.ownedCount(user.id));
    }

    private static Reply tokens(User user, String refreshToken) {
        return Reply.json(tokenObject(user, refreshToken));
    }

    /**
     * Social login with {code, authProvider}. The code is the provider's ID token; its claims (sub,
     * email, given_name, family_name) name the account, which cannot be checked with the provider
     * here. A code that is no JWT names the account by itself. statusCode 201 means a new account.
     */
    static Reply social(Request r) {
        JsonObject body = r.json();
        String code = Json.str(body, "code");
        String provider = Json.str(body, "authProvider");
        if (code == null || code.isBlank() || provider == null) {
            return invalidGrant("Missing code");
        }
        String subject = code;
        String email = null;
        String firstName = null;
        String lastName = null;
        String[] parts = code.split("\\.");
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                subject = Json.str(claims, "sub") != null ? Json.str(claims, "sub") : code;
                email = Json.str(claims, "email");
                firstName = Json.str(claims, "given_name");
                lastName = Json.str(claims, "family_name");
            } catch (RuntimeException e) {
                return invalidGrant("Unreadable code");
            }
        }
        User user = null;
        for (User candidate : Store.users.values()) {
            if (provider.equals(candidate.authProvider) && subject.equals(candidate.socialSubject)) {
                user = candidate;
            }
        }
        if (user == null && email != null) {
            user = Store.userByLogin(email);
        }
        int statusCode = 200;
        if (user == null) {
            user = new User();
            user.id = Store.nextUserId++;
            user.authProvider = provider;
            user.socialSubject = subject;
            user.email = email;
            user.username = email;
            user.firstName = firstName;
            user.lastName = lastName;
            Store.users.put(user.id, user);
            statusCode = 201;
        }
        String refreshToken = Store.newToken();
        Store.refreshTokens.put(refreshToken, user.id);
        JsonObject answer = tokenObject(user, refreshToken);
        answer.addProperty("statusCode", statusCode);
        answer.addProperty("email", user.email);
        answer.addProperty("firstName", user.firstName);
        answer.addProperty("lastName", user.lastName);
        return Reply.json(answer);
    }

    /**
     * Raw text: "0" a reset mail would go out, "-10" no account has this email, "-31" the account
     * signs in with Facebook, "-38" with Google.
     */
    static Reply recoverPassword(Request r) {
        User user = Store.userByLogin(Json.str(r.json(), "email"));
        if (user == null) {
            return Reply.text("-10");
        }
        if ("facebook".equals(user.authProvider)) {
            return Reply.text("-31");
        }
        if ("google".equals(user.authProvider)) {
            return Reply.text("-38");
        }
        return Reply.text("0");
    }

    /** {status:"0", object:{profile}} for the user of the token. */
    static Reply getUser(Request r) {
        User user = r.user();
        return Reply.json(Json.obj("status", "0", "object", Json.obj(
                "firstName", user.firstName,
                "lastName", user.lastName,
                "username", user.username,
                "phoneNumber", user.phoneNumber,
                "pushNotification", user.pushNotification,
                "smsNotification", user.smsNotification,
                "coloocCount", Store.ownedCount(user.id),
                "signUpEmail", user.email,
                "signUpPhone", user.signUpPhone)));
    }

    /** Updates the fields sent. Raw text: "0", "-7" the id is not the caller's, "-2" the email is taken. */
    static Reply updateUser(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        if (!String.valueOf(user.id).equals(Json.str(body, "id"))) {
            return Reply.text("-7");
        }
        String email = Json.str(body, "email");
        if (email != null) {
            User other = Store.userByLogin(email);
            if (other != null && other != user) {
                return Reply.text("-2");
            }
            user.email = email;
            if (user.authProvider != null) {
                user.username = email;
            }
        }
        if (body.has("firstName")) user.firstName = Json.str(body, "firstName");
        if (body.has("lastName")) user.lastName = Json.str(body, "lastName");
        if (body.has("phoneNumber")) user.phoneNumber = Json.str(body, "phoneNumber");
        if (user.signUpPhone == null) user.signUpPhone = user.phoneNumber;
        Boolean push = Json.bool(body, "pushNotification");
        if (push != null) user.pushNotification = push;
        Boolean sms = Json.bool(body, "smsNotification");
        if (sms != null) user.smsNotification = sms;
        return Reply.text("0");
    }

    /** Ends the token the request came with and forgets the notification token. Raw text "0". */
    static Reply logOut(Request r) {
        User user = r.user();
        Store.accessTokens.remove(r.bearerToken());
        user.notificationToken = null;
        return Reply.text("0");
    }

    /** DELETE secure/users/{id}: removes the account, its tokens, its shares; its trackers become free. */
    static Reply deleteAccount(Request r) {
        User user = r.user();
        if (!String.valueOf(user.id).equals(r.path[2])) {
            return Reply.status("-7");
        }
        for (Tracker t : Store.trackers.values()) {
            if (t.ownerId != null && t.ownerId == user.id) {
                t.release();
            }
            t.shares.remove(user.id);
        }
        Store.accessTokens.values().removeIf(id -> id == user.id);
        Store.refreshTokens.values().removeIf(id -> id == user.id);
        Store.users.remove(user.id);
        return Reply.status("0");
    }

    /**
     * {longParam: user id, stringParam: push token (absent when the app has none)}. Raw text "0", "-7"
     * the id is not the caller's.
     */
    static Reply notificationToken(Request r) {
        User user = r.user();
        if (!String.valueOf(user.id).equals(Json.str(r.json(), "longParam"))) {
            return Reply.text("-7");
        }
        user.notificationToken = Json.str(r.json(), "stringParam");
        return Reply.text("0");
    }

    /** The app's background service reports that it runs. */
    static Reply backgroundService(Request r) {
        r.user().backgroundServiceAt = Instant.now();
        return Reply.status("0");
    }
}

// Stand-in for the app's REST server, which can't be had: sharing trackers with other users and
// the SMS receivers of a tracker.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.Store.SmsReceiver;
import stubserver.Store.Tracker;
import stubserver.Store.User;

import java.util.Locale;

final class Sharing {

    private Sharing() {
    }

    /**
     * POST secure/getSharedUserList {stringParam: tracker id, longParam: user id}:
     * {status, resultList:[{id, firstName, lastName, userPermission, shared:1}], resultSmsList:[{id, name, mobile}]}.
     */
    static Reply sharedUsers(Request r) {
        User user = r.user();
        Tracker t = Store.visible(Json.str(r.json(), "stringParam"), user);
        JsonArray users = new JsonArray();
        JsonArray receivers = new JsonArray();
        if (t == null) {
            return Reply.json(Json.obj("status", "-3", "resultList", users, "resultSmsList", receivers));
        }
        t.shares.forEach((id, permission) -> users.add(friend(Store.users.get(id), permission)));
        for (SmsReceiver receiver : t.smsReceivers) {
            receivers.add(Json.obj("id", receiver.id, "name", receiver.name, "mobile", receiver.mobile));
        }
        return Reply.json(Json.obj("status", "0", "resultList", users, "resultSmsList", receivers));
    }

    private static JsonObject friend(User user, String permission) {
        return Json.obj("id", user.id, "firstName", user.firstName, "lastName", user.lastName,
                "userPermission", permission, "shared", permission == null ? 0 : 1);
    }

    /**
     * POST secure/getUserList {stringParam1: search text, stringParam2: tracker id, longParam}:
     * {status:"0", resultList:[user]} with the other users whose name or username contains the
     * text; shared is 1 for those the tracker is shared with.
     */
    static Reply searchUsers(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        String text = Json.str(body, "stringParam1");
        Tracker t = Store.visible(Json.str(body, "stringParam2"), user);
        JsonArray found = new JsonArray();
        if (text != null && !text.isBlank()) {
            String needle = text.trim().toLowerCase(Locale.ROOT);
            for (User other : Store.users.values()) {
                if (other == user || (t != null && t.ownerId == other.id)) {
                    continue;
                }
                String haystack = (other.firstName + " " + other.lastName + " " + other.username).toLowerCase(Locale.ROOT);
                if (haystack.contains(needle)) {
                    found.add(friend(other, t == null ? null : t.shares.get(other.id)));
                }
            }
        }
        return Reply.json(Json.obj("status", "0", "resultList", found));
    }

    /**
     * POST secure/shareColooc {referrerId, coloocId}: the caller takes a tracker that the referrer
     * shared by link, read-only. Raw text "0", "-14" the caller has it already, "-3" the referrer
     * has no such tracker.
     */
    static Reply shareColooc(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        Tracker t = Store.trackerById(Json.str(body, "coloocId"));
        Integer referrer = Json.integer(Json.str(body, "referrerId"));
        if (t == null || t.ownerId == null || referrer == null
                || (t.ownerId != referrer.intValue() && !t.shares.containsKey(referrer))) {
            return Reply.text("-3");
        }
        if (t.ownerId == user.id || t.shares.containsKey(user.id)) {
            return Reply.text("-14");
        }
        t.shares.put(user.id, "R");
        return Reply.text("0");
    }

    /**
     * POST secure/shareOwnColooc {sharerId: the other user, coloocId}: shares read-only. Raw text
     * "0", "-14" already shared, "-3" unknown tracker, "-7" no write permission or unknown user.
     */
    static Reply shareOwnColooc(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        Tracker t = Store.visible(Json.str(body, "coloocId"), user);
        if (t == null) {
            return Reply.text("-3");
        }
        Integer friendId = Json.integer(Json.str(body, "sharerId"));
        if (!Store.canWrite(t, user) || friendId == null || !Store.users.containsKey(friendId)) {
            return Reply.text("-7");
        }
        if (t.ownerId == friendId.intValue() || t.shares.containsKey(friendId)) {
            return Reply.text("-14");
        }
        t.shares.put(friendId, "R");
        return Reply.text("0");
    }

    /**
     * POST secure/deleteColooc {longParam: user id, stringParam: tracker id}. With the caller's own
     * id the owner removes the tracker (it becomes free to activate again) or a shared user stops
     * following it; with another user's id the owner or a "W" user stops sharing with that user.
     * Raw text "0", "-3" unknown tracker, "-7" not allowed or not shared with that user.
     */
    static Reply deleteColooc(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        Tracker t = Store.visible(Json.str(body, "stringParam"), user);
        Integer target = Json.integer(Json.str(body, "longParam"));
        if (t == null) {
            return Reply.text("-3");
        }
        if (target != null && target == user.id) {
            if (t.ownerId == user.id) {
                t.release();
            } else {
                t.shares.remove(user.id);
            }
            return Reply.text("0");
        }
        if (!Store.canWrite(t, user) || target == null || t.shares.remove(target) == null) {
            return Reply.text("-7");
        }
        return Reply.text("0");
    }

    /** PUT secure/share/permission {coloocId, id: shared user, userPermission: "W"/"R"}: owner only. */
    static Reply permission(Request r) {
        User user = r.user();
        JsonObject body = r.json();
        Tracker t = Store.visible(Json.str(body, "coloocId"), user);
        if (t == null) {
            return Reply.status("-3");
        }
        Integer friendId = Json.integer(Json.str(body, "id"));
        String permission = Json.str(body, "userPermission");
        if (t.ownerId != user.id || friendId == null || !t.shares.containsKey(friendId)) {
            return Reply.status("-7");
        }
        if (!"W".equals(permission) && !"R".equals(permission)) {
            return Reply.status("-4");
        }
        t.shares.put(friendId, permission);
        return Reply.status("0");
    }

    /** POST secure/sms/{tracker id} {subscribers:[{name, mobile}]}: {status:"SUCCESS"}, or "-3"/"-7"/"-4". */
    static Reply addSmsReceivers(Request r) {
        User user = r.user();
        Tracker t = Store.writable(r.path[2], user);
        JsonElement subscribers = r.json().get("subscribers");
        if (subscribers == null || !subscribers.isJsonArray() || subscribers.getAsJsonArray().size() == 0) {
            return Reply.status("-4");
        }
        for (JsonElement element : subscribers.getAsJsonArray()) {
            if (!element.isJsonObject() || Json.str(element.getAsJsonObject(), "mobile") == null) {
                return Reply.status("-4");
            }
        }
        for (JsonElement element : subscribers.getAsJsonArray()) {
            SmsReceiver receiver = new SmsReceiver();
            receiver.id = Store.nextSmsId++;
            receiver.name = Json.str(element.getAsJsonObject(), "name");
            receiver.mobile = Json.str(element.getAsJsonObject(), "mobile");
            t.smsReceivers.add(receiver);
        }
        return Reply.status("SUCCESS");
    }

    /** DELETE secure/sms/{receiver id}: {status:"0"}, or "-3" no such receiver on a tracker the caller may change. */
    static Reply removeSmsReceiver(Request r) {
        User user = r.user();
        Integer id = Json.integer(r.path[2]);
        for (Tracker t : Store.trackers.values()) {
            if (Store.visible(String.valueOf(t.id), user) != null && Store.canWrite(t, user)
                    && t.smsReceivers.removeIf(receiver -> id != null && receiver.id == id)) {
                return Reply.status("0");
            }
        }
        return Reply.status("-3");
    }
}

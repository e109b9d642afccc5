/*
 * Robolectric tests for the share list opened from the details screen's share button. They reuse
 * the details tests' helpers, so the same owner, tracker 101 and last-login token rules apply.
 * Rows are found by their displayed name after forcing a layout of the RecyclerView. The first
 * test changes a permission, removes an SMS receiver and a shared user, and checks each change on
 * the server. The second checks that a shared user sees the permission but cannot change it.
 */
package com.se.cpodmini;

import static com.se.cpodmini.ShareColoocActivityTest.details;
import static com.se.cpodmini.ShareColoocActivityTest.ownerWithTracker;
import static com.se.cpodmini.ShareColoocActivityTest.server;
import static com.se.cpodmini.ShareColoocActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShareListActivityTest extends AppTestBase {

    /** The row whose name reads as given, or null. */
    private static View find(ShareListActivity list, String name) {
        // The RecyclerView is measured and laid out at a fixed 480×2000 before its children are
        // read, so rows bound since the last pass are present; 2000 is tall enough for every row
        // these tests create.
        RecyclerView rows = list.findViewById(R.id.rvShare);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        // Compares tvFnameSh exactly; the first matching row wins, and rows without that label are
        // skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.tvFnameSh);
            if (label != null && label.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static View row(ShareListActivity list, String name) {
        // Waits until the row exists, then looks it up again, because a layout pass can rebind
        // rows and replace the view found earlier.
        waitFor(() -> find(list, name) != null);
        return find(list, name);
    }

    /**
     * The share lists of tracker 101 for the current user id: resultList holds users and
     * resultSmsList holds SMS receivers.
     */
    private static JSONObject shared() throws Exception {
        return new JSONObject(server("POST", "secure/getSharedUserList",
                new JSONObject().put("stringParam", "101").put("longParam", prefs().getUserId())));
    }

    /** Checks the removal prompt explains itself, then confirms it. */
    private static void confirm(String message) {
        // The latest dialog is the androidx AlertDialog; its message is asserted before the
        // confirm button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsUsersAndReceiversAndChangesThem() throws Exception {
        String friend = logIn("bert@example.com", "secret12");
        ownerWithTracker();
        // One shared user and one SMS receiver, so the list shows one row of each kind.
        server("POST", "secure/shareOwnColooc", new JSONObject().put("sharerId", friend).put("coloocId", "101"));
        server("POST", "secure/sms/101", new JSONObject().put("subscribers",
                new JSONArray().put(new JSONObject().put("name", "Carl").put("mobile", "+46701234599"))));
        ShareColoocActivity details = details();
        // The count only fills in after the details load the shares, and the share button is used
        // after that.
        waitFor(() -> ShareColoocActivityTest.text(details, R.id.shareCountTextView).endsWith(" 1 users"));
        details.findViewById(R.id.btnDialogShare).performClick();
        ShareListActivity list = start(ShareListActivity.class, started(details, ShareListActivity.class));

        View user = row(list, "Anna Berg");
        Switch permission = user.findViewById(R.id.swAdminPrivilages);
        // A change the server refuses goes back to the saved permission.
        server("POST", "secure/logOutUser", new JSONObject());
        permission.performClick();
        waitFor(() -> !permission.isChecked());
        // After logging back in, the same click must be stored on the server as "W".
        logIn("anna@example.com", "secret12");
        permission.performClick();
        waitFor(() -> {
            try {
                return "W".equals(shared().getJSONArray("resultList").getJSONObject(0).getString("userPermission"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        View receiver = row(list, "Carl");
        assertEquals("+46701234599", ((TextView) receiver.findViewById(R.id.tvMobile)).getText().toString());
        // Removing a receiver asks first, with message_remove_receiver; only the confirm sends the
        // removal.
        receiver.findViewById(R.id.ivShareFriend).performClick();
        confirm(list.getString(R.string.message_remove_receiver));
        waitFor(() -> find(list, "Carl") == null);
        // The removal is checked on the server as well as in the list.
        assertEquals(0, shared().getJSONArray("resultSmsList").length());

        row(list, "Anna Berg").findViewById(R.id.ivShareFriend).performClick();
        confirm(list.getString(R.string.message_remove_shared));
        waitFor(() -> {
            try {
                return shared().getJSONArray("resultList").length() == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // The sheet's peek shows "Share tracker", which opens it and builds the link (which fails
        // here, with a message); its SMS row then acts on one tap.
        list.findViewById(R.id.tvShareTracker).performClick();
        waitFor(() -> shows(list, list.getString(R.string.error_common)));
        idleFor(1000);
        // The 1000 ms idles before and after this tap space out the sheet steps before the next
        // tap.
        list.findViewById(R.id.tvSms).performClick();
        idleFor(1000);
        list.findViewById(R.id.tvEnterNumber).performClick();
        assertEquals("101", started(list, AddSmsRecieverActivity.class).getStringExtra("coloocId"));
    }

    @Test
    public void sharedUserSeesPermissionsButCannotChangeThem() throws Exception {
        String friend = logIn("bert@example.com", "secret12");
        ownerWithTracker();
        server("POST", "secure/shareOwnColooc", new JSONObject().put("sharerId", friend).put("coloocId", "101"));
        // The permission is set to "W" by the owner before the login switches to the friend, so
        // the friend's switch starts checked.
        server("PUT", "secure/share/permission", new JSONObject().put("coloocId", "101").put("id", friend).put("userPermission", "W"));
        logIn("bert@example.com", "secret12");
        prefs().setColoocCount(1);
        ShareColoocActivity details = details();
        details.findViewById(R.id.btnDialogShare).performClick();
        ShareListActivity list = start(ShareListActivity.class, started(details, ShareListActivity.class));
        Switch permission = row(list, "Anna Berg").findViewById(R.id.swAdminPrivilages);
        assertTrue(permission.isChecked());
        // The friend sees the stored permission, but the switch is disabled.
        assertFalse(permission.isEnabled());
    }
}

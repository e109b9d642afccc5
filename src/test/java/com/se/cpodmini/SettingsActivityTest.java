/*
 * Tests the screens of the signed-in user against the test server. Settings shows the user's name
 * and the app version, and each list row opens either a screen (checked by class name) or a web
 * page (checked by data). The last row logs out, both locally and on the server. My account loads
 * the profile, saves edits, reports a refused save, and deletes the account after confirmation.
 * The log screen shows, refreshes and clears the log stored in prefs.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.se.cpodmini.utils.ConfigURL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's screens: settings, my account and the log. */
public class SettingsActivityTest extends AppTestBase {

    @Test
    public void settingsShowsUserAndVersionAndOpensEachRow() throws Exception {
        // logIn returns the user id, which the updateUser call below needs.
        String userId = logIn("anna@example.com", "secret1");
        SettingsActivity settings = start(SettingsActivity.class, new Intent(context(), SettingsActivity.class));
        TextView name = settings.findViewById(R.id.tvName);
        // The name loads asynchronously and is shown as first and last name.
        waitFor(() -> name.getText().toString().equals("Anna Berg"));
        // A user without a last name is shown by the first name alone.
        call("POST", "secure/updateUser", "application/json", new JSONObject().put("id", userId).put("lastName", JSONObject.NULL).toString(),
                "Bearer " + prefs().getColoocAccessToken());
        // A second screen is started to see the cleared last name, because the first one has
        // already shown its name.
        SettingsActivity again = start(SettingsActivity.class, new Intent(context(), SettingsActivity.class));
        waitFor(() -> ((TextView) again.findViewById(R.id.tvName)).getText().length() > 0);
        assertEquals("Anna", ((TextView) again.findViewById(R.id.tvName)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.tvVersion)).getText().toString().contains("1.0 - build 1"));

        ListView rows = settings.findViewById(R.id.lvSetting);
        // The expected target for each row, top to bottom: two screens, then five web pages.
        String[] opened = {
                MyAccountActivity.class.getName(), ActivationActivity.class.getName(),
                "https://vendor.example/collections/gps-tracker-for-bat/products/tracker-mini", ConfigURL.MANUAL_URL,
                "https://kundo.se/org/example-org/", "https://vendor.example/pages/allmanna-villkor",
                "https://vendor.example/pages/integritetspolicy"};
        for (int row = 0; row < opened.length; row++) {
            // Clicks the row with position and id both equal to its index.
            rows.performItemClick(rows.getChildAt(row), row, row);
            Intent next = nextStarted(settings);
            // Intents with data are compared by their data string, and all others by target class.
            assertEquals(opened[row], next.getData() != null ? next.getDataString() : next.getComponent().getClassName());
        }
    }

    @Test
    public void logOutEndsSessionAndReturnsToWelcome() throws Exception {
        logIn("anna@example.com", "secret1");
        String token = prefs().getColoocAccessToken();
        SettingsActivity settings = start(SettingsActivity.class, new Intent(context(), SettingsActivity.class));
        ListView rows = settings.findViewById(R.id.lvSetting);
        // Row 7, the one after the seven rows above, logs out.
        rows.performItemClick(rows.getChildAt(7), 7, 7);
        // The token is cleared by the click itself, before the screen finishes.
        assertNull(prefs().getColoocAccessToken());
        waitFor(settings::isFinishing);
        Intent welcome = nextStarted(settings);
        assertEquals(WellcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("EXIT", false));
        // The old token must now be refused by the server, so the session ended there too.
        assertTrue(call("POST", "secure/getUser", "application/json", "{}", "Bearer " + token).contains("invalid_token"));
    }

    @Test
    public void myAccountLoadsSavesAndDeletesTheAccount() throws Exception {
        logIn("anna@example.com", "secret1");
        MyAccountActivity account = start(MyAccountActivity.class, new Intent(context(), MyAccountActivity.class));
        EditText first = account.findViewById(R.id.etFirst);
        // The profile arrives asynchronously.
        waitFor(() -> first.getText().toString().equals("Anna"));
        assertEquals("anna@example.com", ((EditText) account.findViewById(R.id.etUserName)).getText().toString());
        // The stored mobile number is split into the picker's country code "+46" and the national
        // number "701234567".
        assertEquals("+46", ((CountryCodePicker) account.findViewById(R.id.ccpMobile)).getSelectedCountryCodeWithPlus());
        assertEquals("701234567", ((EditText) account.findViewById(R.id.etMobileNumber)).getText().toString());

        first.setText("Annika");
        ((Switch) account.findViewById(R.id.swSms)).setChecked(true);
        account.findViewById(R.id.btnSaveUser).performClick();
        waitFor(() -> WellcomeActivityTest.snackbars(account).contains(account.getString(R.string.success_update)));
        // The saved values are read back from the server, not from the screen.
        JSONObject user = new JSONObject(call("POST", "secure/getUser", "application/json", "{}",
                "Bearer " + prefs().getColoocAccessToken())).getJSONObject("object");
        assertEquals("Annika", user.getString("firstName"));
        assertTrue(user.getBoolean("smsNotification"));
        // A save the server refuses says so.
        call("POST", "secure/logOutUser", "application/json", "{}", "Bearer " + prefs().getColoocAccessToken());
        // After the server-side logout the stored token is invalid, so this save must fail with
        // error_common.
        account.findViewById(R.id.btnSaveUser).performClick();
        waitFor(() -> WellcomeActivityTest.snackbars(account).contains(account.getString(R.string.error_common)));
        // A fresh login gives the delete below a valid token.
        logIn("anna@example.com", "secret1");

        account.findViewById(R.id.btnDeleteAccount).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion completes asynchronously before the welcome screen starts.
        waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(WellcomeActivity.class.getName(), nextStarted(account).getComponent().getClassName());
        assertNull(prefs().getColoocAccessToken());
        assertTrue(call("POST", "oauth/token", "application/x-www-form-urlencoded", "grant_type=password&username=anna@example.com&password=secret1",
                "Basic " + context().getString(R.string.client_secret)).contains("invalid_grant"));
    }

    @Test
    public void logShowsRefreshesAndClears() {
        // Logs live in prefs, and the screen reads them when it starts.
        prefs().setSparaLogs("scan started\n");
        LogActivity log = start(LogActivity.class, new Intent(context(), LogActivity.class));
        TextView text = log.findViewById(R.id.logTextView);
        assertEquals("scan started\n", text.getText().toString());
        prefs().setSparaLogs("scan started\nsent 3\n");
        // Refresh re-reads prefs, so the added line appears.
        log.findViewById(R.id.ibRefresh).performClick();
        assertEquals("scan started\nsent 3\n", text.getText().toString());
        // Delete empties both the shown text and the stored log.
        log.findViewById(R.id.ibDelete).performClick();
        assertEquals("", text.getText().toString());
        assertEquals("", prefs().getSparaLogs());
    }
}

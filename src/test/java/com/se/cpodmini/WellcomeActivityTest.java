/*
 * Robolectric tests that walk the start and account screens against the server reached through
 * call(): welcome, Google sign-in with a hand-built account, profile completion, the intro pager,
 * log in, sign up, silent re-login and password reset. Setup turns on BLE, Bluetooth, GPS and fine
 * location so that log in's checks pass. Most tests first create accounts with direct calls to the
 * signup or social endpoints, then drive a screen and check which activity it started next and
 * what the server or prefs hold. Snackbar texts are found by walking the view tree, and idToken()
 * builds the token used both in the sign-in parcel and in direct social calls, so the server sees
 * the same account either way.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The start and account screens: welcome, Google sign-in, profile completion, intro, log in, sign up, reset password. */
public class WellcomeActivityTest extends AppTestBase {

    /**
     * Runs before each test.
     */
    @Before
    public void phoneReady() {
        // Log in asks for Bluetooth and location to be on, as on the user's phone.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The default adapter's shadow is set to enabled so the Bluetooth check passes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // GPS is reported on for the location check.
        shadowOf((LocationManager) context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Fine location is granted up front so no permission prompt stops the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void welcomeOpensSignUpAndLogIn() {
        WellcomeActivity welcome = start(WellcomeActivity.class, new Intent(context(), WellcomeActivity.class));
        welcome.findViewById(R.id.btnSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        welcome.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void newGoogleUserCompletesProfileThenSeesIntro() throws Exception {
        WellcomeActivity welcome = start(WellcomeActivity.class, new Intent(context(), WellcomeActivity.class));
        // The sign-in result is handled asynchronously, so the next line waits until the welcome
        // screen has started something.
        googleSignIn(welcome, "eva@example.com", "Eva", "Lind");
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent profile = nextStarted(welcome);
        // An address the server does not know yet leads to profile completion, not home.
        assertEquals(SocialUpdateActivity.class.getName(), profile.getComponent().getClassName());

        SocialUpdateActivity update = start(SocialUpdateActivity.class, profile);
        assertEquals("eva@example.com", text(update, R.id.etEmail));
        // An email that came from the provider is shown locked.
        assertFalse(update.findViewById(R.id.etEmail).isEnabled());
        assertEquals("Lind", text(update, R.id.etSurname));
        ((CountryCodePicker) update.findViewById(R.id.ccpMobile)).setCountryForPhoneCode(46);
        type(update, R.id.etMobileNumber, "701234567");
        update.findViewById(R.id.btnSign).performClick();
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        assertEquals(WalkThroughActivity.class.getName(), nextStarted(update).getComponent().getClassName());
        // Reads the stored user back with the session token the sign-in saved.
        JSONObject user = new JSONObject(call("POST", "secure/getUser", "application/json", "{}",
                "Bearer " + prefs().getColoocAccessToken())).getJSONObject("object");
        assertEquals("+46701234567", user.getString("phoneNumber"));
        assertEquals("Eva", user.getString("firstName"));
    }

    @Test
    public void refusedProfileUpdateShowsServerError() {
        // A user id and a refused token are put in prefs directly, so the profile update is
        // refused by the server.
        prefs().setUserId("1");
        prefs().setColoocAccessToken("expired");
        SocialUpdateActivity update = start(SocialUpdateActivity.class, new Intent(context(), SocialUpdateActivity.class)
                .putExtra("com.spara.firstname", "Eva").putExtra("com.spara.lastname", "Lind"));
        // Without an address from the provider it is typed; Next moves on to the mobile number.
        type(update, R.id.etEmail, "eva@example.com");
        ((EditText) update.findViewById(R.id.etEmail)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The Next action on the email field must move focus to the mobile number.
        assertTrue(update.findViewById(R.id.etMobileNumber).hasFocus());
        ((CountryCodePicker) update.findViewById(R.id.ccpMobile)).setCountryForPhoneCode(46);
        type(update, R.id.etMobileNumber, "701234567");
        update.findViewById(R.id.btnSign).performClick();
        // The refusal shows as the server-side error snackbar.
        waitFor(() -> snackbars(update).contains(update.getString(R.string.error_server_side)));
    }

    @Test
    public void knownGoogleUserSeesIntroOnceThenHome() throws Exception {
        // Creates the Google account on the server first, so the later sign-in finds a known user.
        call("POST", "social", "application/json", new JSONObject().put("code", idToken("eva@example.com", "Eva", "Lind"))
                .put("authProvider", "google").toString(), null);
        WellcomeActivity welcome = start(WellcomeActivity.class, new Intent(context(), WellcomeActivity.class));
        googleSignIn(welcome, "eva@example.com", "Eva", "Lind");
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(WalkThroughActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

        // With the intro marked seen, the same sign-in must go straight home.
        prefs().setIntroShowed(true);
        WellcomeActivity again = start(WellcomeActivity.class, new Intent(context(), WellcomeActivity.class));
        googleSignIn(again, "eva@example.com", "Eva", "Lind");
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(ColoocHomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void introMarksItselfSeenAndStartLeadsHome() {
        WalkThroughActivity intro = start(WalkThroughActivity.class, new Intent(context(), WalkThroughActivity.class));
        // Just opening the intro already marks it as seen.
        assertTrue(prefs().isIntroShowed());
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Jumps to the last of the six pages without animation; the idle lets the layout settle.
        pager.setCurrentItem(5, false);
        idleFor(100);
        // The pager keeps more than one page's views, so the button is looked up among the visible
        // ones only.
        View start = visibleWithId(pager, R.id.tvSkip);
        start.performClick();
        assertEquals(ColoocHomeActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // Leaving the intro this way records the login type as "default".
        assertEquals("default", prefs().getLoginType());
    }

    @Test
    public void logInSavesSessionUploadsPushTokenAndLeadsHome() throws Exception {
        // Creates the account directly so the screen only has to log in.
        call("POST", "signup", "application/json", new JSONObject().put("username", "anna@example.com")
                .put("password", "secret1").put("email", "anna@example.com").toString(), null);
        LoginActivity login = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
        type(login, R.id.etSignInEmail, "anna@example.com");
        type(login, R.id.etSignPword, "secret1");
        login.findViewById(R.id.btnSignTo).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ColoocHomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        JSONObject user = new JSONObject(call("POST", "secure/getUser", "application/json", "{}",
                "Bearer " + prefs().getColoocAccessToken()));
        assertEquals("anna@example.com", user.getJSONObject("object").getString("username"));
        assertEquals("anna@example.com", prefs().getUserName());
        // FCMService only logs the server's answer to the token upload for this user.
        waitFor(() -> ShadowLog.getLogsForTag("fcm success").stream().anyMatch(l -> l.msg.equals("0")));
    }

    @Test
    public void logInRefusesWrongPasswordAndEmptyFieldsAndOffersReset() throws Exception {
        call("POST", "signup", "application/json", new JSONObject().put("username", "anna@example.com")
                .put("password", "secret1").put("email", "anna@example.com").toString(), null);
        LoginActivity login = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
        // The log in button stays disabled until both email and password are filled.
        assertFalse(login.findViewById(R.id.btnSignTo).isEnabled());
        type(login, R.id.etSignInEmail, "anna@example.com");
        assertFalse(login.findViewById(R.id.btnSignTo).isEnabled());
        type(login, R.id.etSignPword, "wrong");
        login.findViewById(R.id.btnSignTo).performClick();
        waitFor(() -> snackbars(login).contains(login.getString(R.string.error_wrong_credintial)));
        // A refused log in must not store any token.
        assertEquals(null, prefs().getColoocAccessToken());

        login.findViewById(R.id.tvForgorPword).performClick();
        assertEquals(RequestPasswordActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void signUpLogsInOpensIntroAndRefusesTakenEmail() throws Exception {
        // Sign-up logs in as well and opens the intro.
        SignUpActivity signUp = signUp("anna@example.com", "secret1");
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(WalkThroughActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        JSONObject user = new JSONObject(call("POST", "secure/getUser", "application/json", "{}",
                "Bearer " + prefs().getColoocAccessToken())).getJSONObject("object");
        assertEquals("Berg", user.getString("lastName"));
        assertEquals("+46701234567", user.getString("phoneNumber"));

        // Neither a refresh token nor the current access token may appear in the logs.
        assertNoTokenLogged();

        // A second sign-up with the same email must be refused and start nothing.
        SignUpActivity again = signUp("anna@example.com", "other12");
        waitFor(() -> snackbars(again).contains(again.getString(R.string.error_email_exist)));
        assertEquals(null, shadowOf(again).peekNextStartedActivity());
    }

    @Test
    public void silentReLoginAfterSignUpReplacesARefusedToken() throws Exception {
        SignUpActivity signUp = signUp("anna@example.com", "secret1");
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        // The token is logged out on the server so the next secured request is refused.
        String refused = prefs().getColoocAccessToken();
        call("POST", "secure/logOutUser", "application/json", "{}", "Bearer " + refused);

        // Home's map asks for the trackers; the refusal makes LoginController log in again.
        start(ColoocHomeActivity.class, new Intent(context(), ColoocHomeActivity.class));
        // Waits for a new token, different from the refused one.
        waitFor(() -> prefs().getColoocAccessToken() != null && !prefs().getColoocAccessToken().equals(refused));
        JSONObject user = new JSONObject(call("POST", "secure/getUser", "application/json", "{}",
                "Bearer " + prefs().getColoocAccessToken()));
        // A status of "0" shows that the new token is accepted.
        assertEquals("0", user.getString("status"));
        assertNoTokenLogged();
    }

    /**
     * Checks every captured log message and fails with that message if it contains a refresh_token
     * JSON key or the token currently in prefs.
     */
    private static void assertNoTokenLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("\"refresh_token\":\"") || item.msg.contains(prefs().getColoocAccessToken()));
        }
    }

    @Test
    public void resetPasswordShowsEachAnswer() throws Exception {
        call("POST", "signup", "application/json", new JSONObject().put("username", "anna@example.com")
                .put("password", "secret1").put("email", "anna@example.com").toString(), null);
        call("POST", "social", "application/json", new JSONObject().put("code", idToken("eva@example.com", "Eva", "Lind"))
                .put("authProvider", "google").toString(), null);
        call("POST", "social", "application/json", new JSONObject().put("code", idToken("olle@example.com", "Olle", "Ek"))
                .put("authProvider", "facebook").toString(), null);
        RequestPasswordActivity reset = start(RequestPasswordActivity.class, new Intent(context(), RequestPasswordActivity.class));
        // The keyboard's Done sends only what the button would: nothing for an invalid address,
        // and one request for a valid one however often it is pressed.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // Records the URL of each request the Volley queue finishes, so the number of requests
        // sent can be counted.
        MyVolley.getRequestQueue().addRequestFinishedListener(request -> sent.add(request.getUrl()));
        EditText address = reset.findViewById(R.id.etPasswordMail);
        type(reset, R.id.etPasswordMail, "nobody");
        // "nobody" is not a valid address, so Done must send nothing.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        type(reset, R.id.etPasswordMail, "anna@example.com");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A second Done for the same address must not send a second request.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> snackbars(reset).contains(reset.getString(R.string.reset_password_success)));
        // Gives any extra request time to finish before counting.
        idleFor(500);
        assertEquals(1, sent.size());
        // Each address is paired with the snackbar it should produce: the signed-up account, an
        // unknown address, the Facebook account and the Google account created above.
        String[][] cases = {
                {"anna@example.com", reset.getString(R.string.reset_password_success)},
                {"nobody@example.com", reset.getString(R.string.error_invalid_email)},
                {"olle@example.com", reset.getString(R.string.warning_signin_via_fb)},
                {"eva@example.com", reset.getString(R.string.warning_singedin_via_google)},
        };
        for (String[] c : cases) {
            forgetShownSnackbar(); // the answer before is no longer looked at
            type(reset, R.id.etPasswordMail, c[0]);
            reset.findViewById(R.id.btnSendRequest).performClick();
            waitFor(() -> snackbars(reset).contains(c[1]));
        }
    }

    /** Taps "sign in with Google" and hands back what Google's sign-in activity returns for the account. */
    private static void googleSignIn(Activity screen, String email, String givenName, String familyName) throws Exception {
        // Taps the button and takes the intent it started, which must target Google's sign-in hub
        // activity.
        screen.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = nextStarted(screen);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        // The account arrives parcelled, as it crosses from the sign-in activity.
        Parcel parcel = Parcel.obtain();
        // The fields are written under the numbers GoogleSignInAccount's CREATOR reads back,
        // inside one object header.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        // The id mirrors the token's sub claim, "g-" plus the email.
        SafeParcelWriter.writeString(parcel, 2, "g-" + email, false);
        SafeParcelWriter.writeString(parcel, 3, idToken(email, givenName, familyName), false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        // Expiry in seconds, one hour from now.
        SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.writeString(parcel, 11, givenName, false);
        SafeParcelWriter.writeString(parcel, 12, familyName, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds the parcel so CREATOR reads from the start.
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The account goes back to the screen as an OK result under the "googleSignInAccount"
        // extra.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** An unsigned ID token with Google's claims for the account. */
    private static String idToken(String email, String givenName, String familyName) throws Exception {
        // Claims use the standard subject, email and name keys; sub matches the id written into
        // the sign-in parcel.
        String claims = new JSONObject().put("sub", "g-" + email).put("email", email).put("given_name", givenName)
                .put("family_name", familyName).toString();
        // URL-safe Base64 without padding or line breaks, the form used for the parts of a JWT.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // Header, claims and a fixed third part, joined with dots into the three-part token shape.
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }

    /**
     * Fills every sign-up field with fixed values except email and password, and taps sign up
     * without waiting; callers wait for the result.
     */
    private static SignUpActivity signUp(String email, String password) {
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(context(), SignUpActivity.class));
        type(signUp, R.id.etFirstNme, "Anna");
        type(signUp, R.id.etSurname, "Berg");
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPword, password);
        ((CountryCodePicker) signUp.findViewById(R.id.ccpMobile)).setCountryForPhoneCode(46);
        type(signUp, R.id.etMobileNumber, "701234567");
        signUp.findViewById(R.id.btnSign).performClick();
        return signUp;
    }

    /**
     * Sets the text of the EditText with this id.
     */
    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Reads the current text of the TextView with this id.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of the snackbars now on the screen. */
    static List<String> snackbars(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first walk that adds the text of every snackbar text view, at any depth.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns the first view in depth-first order that has the id, is VISIBLE itself and is shown
     * with all its ancestors, or null if none is.
     */
    private static View visibleWithId(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visibleWithId(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

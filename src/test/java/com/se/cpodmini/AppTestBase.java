package com.se.cpodmini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.clj.fastble.BleManager;
import com.se.cpodmini.utils.SharedPrefernceManager;

import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app against the stand-in server, on the port that base_url points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by every test of the class: started by the first test, reset by the rest, stopped
     * when the class ends.
     */
    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // base_url must name its port: Uri.getPort() returns -1 when it has none.
            server = StubServer.start(Uri.parse(context().getString(R.string.base_url)).getPort());
        }
        // The server outlives a single test, so each test starts from its initial data.
        StubServer.reset();
        // The Bluetooth trackers in range are the devices of the server's device file.
        BleManager.resetSimulation();
        BleManager.addSimulatedTrackers(new File(System.getProperty("stub.dir", "stubs/server"), "trackers.json"));
        // A phone creates the manifest's content providers (Firebase, WorkManager) as the app
        // starts; Robolectric only when one is first asked for.
        PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS);
        // Expects the manifest to declare providers: PackageInfo.providers is null when there are
        // none.
        for (ProviderInfo provider : info.providers) {
            // Acquiring a client creates the provider; only that creation is wanted, so the client
            // is closed at once.
            context().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** A test class in another Robolectric sandbox (another graphics mode) starts its own server. */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            // Cleared so that the next class in this sandbox starts a server again.
            server = null;
        }
    }

    @After
    public void dropLateAnswersAndEvents() throws Exception {
        // Answers still on their way when a test ends must not reach the next test's screens.
        MyVolley.getRequestQueue().cancelAll(request -> true);
        // A fresh event bus: the screens of a test, never closed, stay registered on the old one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // The static field set to null; EventBus.getDefault() builds a new bus on its next call.
        bus.set(null, null);
        // Also done after the test, so a later test's first snackbar is not queued behind one of
        // this test's.
        forgetShownSnackbar();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPrefernceManager prefs() {
        return new SharedPrefernceManager(context());
    }

    /** Runs the main looper until the condition holds, while Volley's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time, not looper time, before the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Moves the looper clock 50 ms so that delayed messages run; the sleep gives Volley's
            // network threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        forgetShownSnackbar();
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * A snackbar still current from an earlier screen or test makes the next one wait while it
     * hides, and the material library holds that next one only weakly: a garbage collection in
     * between loses it. A new screen starts with no current snackbar.
     */
    protected static void forgetShownSnackbar() {
        try {
            // A private static field of the material library. Once it is set to null, the library
            // makes a new manager with no current snackbar. A renamed field surfaces as
            // IllegalStateException.
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two snackbars shown at once: the second waits while the first hides, and the material
     * library holds it only weakly. The caller keeps the returned one until it has shown.
     */
    protected static Object holdQueuedSnackbar() {
        try {
            Class<?> managerClass = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            Field instance = managerClass.getDeclaredField("snackbarManager");
            instance.setAccessible(true);
            Field next = managerClass.getDeclaredField("nextSnackbar");
            next.setAccessible(true);
            // Call only while a second snackbar waits: nextSnackbar is null otherwise, and this
            // line throws.
            Object record = next.get(instance.get(null));
            Field callback = record.getClass().getDeclaredField("callback");
            callback.setAccessible(true);
            // The strong reference returned keeps the waiting snackbar from collection for as long
            // as the caller holds it.
            return ((WeakReference<?>) callback.get(record)).get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a new user up and logs in on the stand-in server, then keeps the session in the app's
     * preferences as LoginActivity does. Returns the user's id.
     */
    protected static String logIn(String email, String password) throws Exception {
        // The first name Anna is what the home test later expects to find in the preferences.
        call("POST", "signup", "application/json", new JSONObject().put("username", email).put("password", password)
                .put("email", email).put("firstName", "Anna").put("lastName", "Berg").put("phoneNumber", "+46701234567")
                .toString(), null);
        // The form body is not URL-encoded, so email and password must hold no '&', '=', '+' or
        // '%'.
        JSONObject token = new JSONObject(call("POST", "oauth/token", "application/x-www-form-urlencoded",
                "grant_type=password&username=" + email + "&password=" + password,
                "Basic " + context().getString(R.string.client_secret)));
        SharedPrefernceManager prefs = prefs();
        prefs.setUserId(token.getString("user_id"));
        prefs.setUserName(email);
        prefs.setPassword(password);
        prefs.setColoocAccessToken(token.getString("access_token"));
        return token.getString("user_id");
    }

    /** Activates a tracker of the device file for the logged-in user; returns the server's answer. */
    protected static JSONObject activate(String activationCode) throws Exception {
        return new JSONObject(call("POST", "secure/trackers", "application/json", new JSONObject()
                .put("userId", prefs().getUserId()).put("activationCode", activationCode).toString(),
                "Bearer " + prefs().getColoocAccessToken()));
    }

    /** A request straight to the stand-in server, as a test's own setup. */
    protected static String call(String method, String path, String contentType, String body, String authorization) throws Exception {
        // Paths are appended as they are, so base_url must end with '/'.
        HttpURLConnection connection = (HttpURLConnection) new URL(context().getString(R.string.base_url) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("x-app-type", "mini");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // A null body sends no content, and contentType is then unused.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Answers of 400 and above are read from the error stream, so they come back as text
        // instead of throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Whether a shown view of the activity (a snackbar included) has exactly this text. */
    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    protected static boolean shows(View view, String text) {
        // isShown() needs the view and all its ancestors visible. contentEquals matches the
        // characters exactly, case included, and ignores spans.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so each started activity is reported once; a
        // second call gives the next one or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}

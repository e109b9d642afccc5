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

import org.robolectric.RuntimeEnvironment;

import com.se.cpodmini.utils.SharedPrefernceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app against the stand-in server, on the port that base_url points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(Uri.parse(context().getString(R.string.base_url)).getPort());
        }
        StubServer.reset();
        // A phone creates the manifest's content providers (Firebase, WorkManager) as the app
        // starts; Robolectric only when one is first asked for.
        PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            context().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPrefernceManager prefs() {
        return new SharedPrefernceManager(context());
    }

    /** Runs the main looper until the condition holds, while Volley's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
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
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The activity the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

/*
 * Robolectric tests for the splash screen. After idling 2100 ms, each test checks which screen
 * starts: welcome without a stored token, home with one. The launch intent can carry a PUSH extra
 * and Firebase Dynamic Links data; the splash stores both in prefs, along with settings it
 * fetches. Pressing back during the splash stops it from opening a screen, but the share link is
 * still stored.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void withoutTokenLeadsToWelcome() {
        SplashActivity splash = start(SplashActivity.class, new Intent(context(), SplashActivity.class));
        // 2100 ms is how long the tests idle before the splash must have started its next screen.
        idleFor(2100);
        assertEquals(WellcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withTokenLeadsHome() {
        // Only a stored token differs from the previous test, and it sends the splash home
        // instead.
        prefs().setColoocAccessToken("token");
        SplashActivity splash = start(SplashActivity.class, new Intent(context(), SplashActivity.class));
        idleFor(2100);
        assertEquals(ColoocHomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void keepsServerConfigPushAndShareLink() throws Exception {
        // The PUSH extra "12" must come back as the stored push tracker id.
        Intent launch = new Intent(context(), SplashActivity.class).putExtra("PUSH", "12");
        // A share link reaches the app as Play services hands it over: the link's data in the launch intent.
        String link = context().getString(R.string.main_url) + "?userID=5&firstname=Anna&colooc=12&trackerName=Bag";
        // The link data is serialized under the extra key Firebase Dynamic Links reads, as Play
        // services would deliver it.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(context().getString(R.string.domain_prefix) + "/s1",
                link, 0, System.currentTimeMillis(), null, null), launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        SplashActivity splash = start(SplashActivity.class, launch);
        // The factory key and the map refresh interval come from the server's settings, so the
        // test waits until the key is stored.
        waitFor(() -> prefs().getFactoryKey().equals("5A3C9E17"));
        assertEquals(30000, prefs().getMapRefreshInterval());
        assertTrue(prefs().hasPushColooc());
        assertEquals("12", prefs().getPushColoocId());
        assertTrue(prefs().isShareAvailable());
        JSONObject share = new JSONObject(prefs().getShareDetails());
        assertEquals("5", share.getString("userId"));
        assertEquals("Anna", share.getString("firstName"));
        assertEquals("12", share.getString("colooc"));
        assertEquals("Bag", share.getString("trackerName"));
        // Without a token the splash still leads to welcome, even with a share link stored.
        idleFor(2100);
        assertEquals(WellcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void backDuringSplashOpensNothingButKeepsTheShareLink() {
        Intent launch = new Intent(context(), SplashActivity.class);
        String link = context().getString(R.string.main_url) + "?userID=5&firstname=Anna&colooc=12&trackerName=Bag";
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(context().getString(R.string.domain_prefix) + "/s1",
                link, 0, System.currentTimeMillis(), null, null), launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        // setup runs create, start and resume, so the splash is fully showing before back is
        // pressed.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        controller.get().onBackPressed();
        // The activity is torn down before the 2100 ms run out, so any delayed start would fire
        // after destroy.
        controller.pause().stop().destroy();
        idleFor(2100);
        assertNull(nextStarted(controller.get()));
        // The share link is stored anyway, even though no screen opens.
        waitFor(() -> prefs().isShareAvailable());
    }
}

package com.se.cpodmini;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void withoutTokenLeadsToWelcome() {
        SplashActivity splash = start(SplashActivity.class, new Intent(context(), SplashActivity.class));
        idleFor(2100);
        assertEquals(WellcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withTokenLeadsHome() {
        prefs().setColoocAccessToken("token");
        SplashActivity splash = start(SplashActivity.class, new Intent(context(), SplashActivity.class));
        idleFor(2100);
        assertEquals(ColoocHomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}

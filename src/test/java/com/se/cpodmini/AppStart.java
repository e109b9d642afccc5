/*
 * Drives a cold start through Robolectric: the launch intent's activity is built and resumed, the
 * main looper is advanced, and if that screen started another activity, that one is built from its
 * intent as well; the last screen reached is then drawn into a bitmap.
 */
package com.se.cpodmini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (see README): opens the manifest's launcher activity as a phone would, lets the
 * splash route on, then prints the screen reached and saves its picture to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The class comes from the launch intent's component, so the test follows whichever
        // activity the manifest declares as launcher.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Work posted for up to 2100 ms of looper time runs now; an activity start scheduled later
        // than that would leave next null.
        idleFor(2100);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idleFor(500);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}

package com.se.cpodmini;

import android.app.Application;

/**
 * The app's Application: keeps its instance for code that has no Context at hand (ConfigURL reads
 * its resources, the BLE library is initialised with it) and sets up the app's one request queue.
 */
public class ColoocApplication extends Application {

    private static ColoocApplication instance;

    /**
     * Null until onCreate has run, so code that runs before the Application is created must not
     * rely on it.
     */
    public static ColoocApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MyVolley.init(this);
    }
}

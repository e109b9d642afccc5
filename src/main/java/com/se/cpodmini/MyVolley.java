/*
 * Keeps one process-wide Volley RequestQueue, built and started once at application start and
 * handed to every caller afterwards.
 */
package com.se.cpodmini;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the app's one Volley RequestQueue, made by ColoocApplication at start.
 */
public class MyVolley {

    private static RequestQueue mRequestQueue;

    private MyVolley() {
    }

    static void init(Context context) {
        // Responses are cached on disk in a "volley" folder under the app's cache directory and
        // sent over HttpURLConnection.
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * Throws IllegalStateException if called before init has run, that is, before
     * ColoocApplication.onCreate.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }
}

/*
 * Answers, on each call, whether the system reports an active network that is connected.
 */
package com.se.cpodmini.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells on demand whether the device has a network connection.
 */
public class ConnectivityChecker {

    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing connectivity service and no active network both count as offline. Being
        // connected does not prove the internet is reachable.
        return networkInfo != null && networkInfo.isConnected();
    }
}

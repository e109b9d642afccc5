/*
 * Maps tracker status values, given as strings, flags or int codes, to colors for the UI. Each
 * method except getColorByPushType returns a resolved color int from ContextCompat.getColor, using
 * the context that get stored statically; getColorByPushType returns an R.color resource id, which
 * callers must still resolve. get must therefore run at least once before any color method, since
 * they all read that static context.
 */
package com.se.cpodmini.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.se.cpodmini.R;

/**
 * Shared instance; each get call replaces the static context used by every method with the
 * caller's application context, so no activity is kept.
 */
public class ColorProvider {
    private static ColorProvider instance;
    private static Context context;

    public static ColorProvider get(Context context){
        ColorProvider.context = context.getApplicationContext();
        if(instance == null){
            instance = new ColorProvider();
        }
        return instance;
    }


    public int getIconColorByStatus(String alarmStatus) {
        // Null and unrecognized statuses keep this default; matching is case-sensitive, so "OK"
        // also gets petrolium, while "update" and "pending" share one color.
        int trackerColor = ContextCompat.getColor(context, R.color.petrolium);
        if (alarmStatus == null) {
            // keep the default color
        } else if (alarmStatus != null && (alarmStatus.equals("update") || alarmStatus.equals("pending"))) {
            trackerColor = ContextCompat.getColor(context, R.color.tracker_status_pending_update);
        } else if (alarmStatus != null && alarmStatus.equals("alarm")) {
            trackerColor = ContextCompat.getColor(context, R.color.tracker_status_alaram);
        } else if (alarmStatus.equals("ok")) {
            trackerColor = ContextCompat.getColor(context, R.color.tracker_status_ok);
        } else if (alarmStatus.equals("disabled")) {
            trackerColor = ContextCompat.getColor(context, R.color.tracker_status_alaram_off);
        } else {
            // keep the default color
        }
        return trackerColor;
    }

    public int getColorByModeAndGeofence(boolean isOutside, boolean isTracked, boolean isGeofenceEnabled, String mode) {
        // Starts as a resource id, but every branch below overwrites it with a resolved color, so
        // a resolved color is returned in all cases.
        int colorBackGround = R.color.status_no_guard;
        if (mode != null && mode.equals("mini")) {
            // Tracked takes precedence over the geofence state, and the geofence state is checked
            // only when the mode is exactly "mini".
            if (isTracked) {
                colorBackGround = ContextCompat.getColor(context, R.color.status_recovery);
            } else {
                if (isGeofenceEnabled) {
                    if (isOutside == false) {
                        colorBackGround = ContextCompat.getColor(context, R.color.status_outside_guard);
                    } else {
                        colorBackGround = ContextCompat.getColor(context, R.color.status_inside_guard);
                    }
                } else {
                    colorBackGround = ContextCompat.getColor(context, R.color.status_no_guard);
                }

            }
        } else {
            // any other mode uses the no-guard color
            colorBackGround = ContextCompat.getColor(context, R.color.status_no_guard);
        }
        return colorBackGround;
    }

    public int getColorByConnectivityStatus(int connectivityStatus) {
        // Codes: 1 green, 2 orange, 3 red; 0 and every other value gray.
        int colorBackGround = R.color.connectivity_status_gray;
        if (connectivityStatus == 1) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_green);
        } else if (connectivityStatus == 2) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_orange);
        } else if (connectivityStatus == 3) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_red);
        } else if (connectivityStatus == 0) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_gray);
        } else {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_gray);
        }
        return colorBackGround;
    }

    /**
     * Unlike getColorByConnectivityStatus, code 3 maps to blue and code 4 to green like code 1;
     * all others give gray.
     */
    public int getColorByStatus(int connectivityStatus) {
        int colorBackGround = R.color.connectivity_status_gray;
        if (connectivityStatus == 1) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_green);
        } else if (connectivityStatus == 2) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_orange);
        } else if (connectivityStatus == 3) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_blue);
        } else if (connectivityStatus == 4) {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_green);
        } else {
            colorBackGround = ContextCompat.getColor(context, R.color.connectivity_status_gray);
        }
        return colorBackGround;
    }

    public int getColorByPushType(String pushType) {
        int colorBackGround = R.color.status_no_guard;
        // A null push type is treated like "INSIDE"; anything other than "INSIDE" or "OUTSIDE"
        // gives status_no_guard.
        if (pushType == null || pushType.equals("INSIDE")) {
            colorBackGround = R.color.status_inside_guard;
        } else if (pushType.equals("OUTSIDE")) {
            colorBackGround = R.color.status_outside_guard;
        } else {
            colorBackGround = R.color.status_no_guard;
        }
        return colorBackGround;
    }




    /**
     * Checks in order: null or non-"mini" mode gives no-guard; wifiConnection 3 gives no-guard;
     * tracked gives recovery; not enabled gives no-guard; then the geofence flags decide, e.g.
     * "mini", wifi 1, untracked, enabled, geofence off yields status_inside_guard.
     */
    public int getTrackerStatusColor(boolean isOutside, boolean isTracked, boolean isGeofenceEnabled, String mode, boolean isEnable, int wifiConnection) {
        int colorBackGround;
        if (mode != null) {
            if (mode.equals("mini")) {
                if (wifiConnection == 3) {
                    colorBackGround = ContextCompat.getColor(context, R.color.status_no_guard);

                } else {
                    if (isTracked) {
                        colorBackGround = ContextCompat.getColor(context, R.color.status_recovery);
                    } else {
                        if (!isEnable) {
                            colorBackGround = ContextCompat.getColor(context, R.color.status_no_guard);
                        } else {
                            if (isGeofenceEnabled) {
                                if (!isOutside) {
                                    colorBackGround = ContextCompat.getColor(context, R.color.status_outside_guard);
                                } else {
                                    colorBackGround = ContextCompat.getColor(context, R.color.status_inside_guard);
                                }
                            } else {
                                // if geofence is not set
                                colorBackGround = ContextCompat.getColor(context, R.color.status_inside_guard);
                            }
                        }
                    }
                }

            } else {
                colorBackGround = ContextCompat.getColor(context, R.color.status_no_guard);
            }
        } else {
            colorBackGround = ContextCompat.getColor(context, R.color.status_no_guard);
        }
        return colorBackGround;
    }



}

/*
 * Stateless helpers that build a Basic authorization header value and report whether device
 * location services are switched on.
 */
package com.se.cpodmini.utils

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object AppHelper {


    @JvmStatic
    fun getBasicOAuthHeader(clientSecret: String): String {
        return "Basic " + clientSecret
    }

    fun checkLocationEnabled(context: Context?): Boolean {
        // Stays false when no context is given, so a null context reads as location off.
        var isLocationEnabled = false
        if (context != null) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            isLocationEnabled = LocationManagerCompat.isLocationEnabled(lm)
        }
        return isLocationEnabled
    }

}

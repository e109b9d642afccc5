/*
 * Accepts a result only when both its coordinates are present and exactly equal the given latitude
 * and longitude.
 */
package com.se.cpodmini.fragment

import com.se.cpodmini.model.ResultList
import java.util.function.Predicate

internal class ColoocMarkerFilter(val lat: Double, val lng: Double) : Predicate<ResultList> {
    override fun test(t: ResultList): Boolean {
        return if (t.latitude == null || t.longitude == null) {
            false
        } else {
            t.latitude == lat && t.longitude == lng
        }
    }
}

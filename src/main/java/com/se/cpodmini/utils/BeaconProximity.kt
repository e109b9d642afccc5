/*
 * Three proximity levels, each of which prints its display text through toString.
 */
package com.se.cpodmini.utils

enum class BeaconProximity(private val text: String) {
    PROXIMITY_FAR("Far"), PROXIMITY_NEAR("Near"), PROXIMITY_PROXIMITY_IMMEDIATE(
        "Immediate"
    );


    override fun toString(): String {
        return text
    }

}

/*
 * Carries one EventBus message. Subscribers match requestCode against the companion constants to
 * learn what happened, and the other fields hold the payload that kind of message needs. Each
 * constructor sets requestCode plus one payload group: message text, marker, a minimum and
 * maximum, a name with category, or a full map location. Fields a constructor does not set keep 0,
 * 0.0, false or null.
 */
package com.se.cpodmini.eventbus

import com.google.android.gms.maps.model.MarkerOptions

/**
 * Message Event for EventBus
 *
 */

class MessageEvent {

    /**
     * The empty constructor leaves this at 0, which matches none of the companion constants.
     */
    var requestCode = 0
    var isNewDataAvailable: Boolean = false
    var lat: Double = 0.0
    var longt: Double = 0.0
    var trackerName: String? = null
    var trackerId: String? = null
    var marker: MarkerOptions? = null

    var minimum = 0
    var maximum =0
    var message: String? = null

    var name: String? = null
    var category = 0




    constructor() {}

    constructor(requestCode: Int) {
        this.requestCode = requestCode
    }
    constructor(requestCode: Int, message: String?) {
        this.requestCode = requestCode
        this.message = message
    }
    /**
     * A bare null as the second argument is ambiguous between this and the String? constructor, so
     * callers must give the null a type.
     */
    constructor(requestCode: Int, marker:MarkerOptions?) {
        this.requestCode = requestCode
        this.marker = marker
    }

    /**
     * Sets only minimum and maximum; nothing here checks that minimum is at most maximum.
     */
    constructor(requestCode : Int, minimum: Int, maximum: Int){
        this.requestCode = requestCode
        this.minimum = minimum
        this.maximum = maximum
    }

    constructor(requestCode: Int, name : String?, category : Int){
        this.requestCode = requestCode
        this.name = name
        this.category = category
    }

    constructor(requestCode: Int, lat: Double, longt: Double, trackerName: String?, trackerId: String?, marker: MarkerOptions?) {
        this.requestCode = requestCode
        this.lat = lat
        this.longt = longt
        this.trackerName = trackerName
        this.trackerId = trackerId
        this.marker = marker

    }

    /**
     * Takes a whole number and widens it to Double, so 18L stores 18.0.
     */
    fun setLongt(longt: Long) {
        this.longt = longt.toDouble()
    }

    /**
     * These codes are distinct only within this class, and SilentEvent also uses 10012 and 10013,
     * so subscribers must check the event class before the code.
     */
    companion object {
        const val LOGOUT_REQUEST = 1991812

        const val BLE_DEVICE_FOUND = 10001
        const val UPDATE_GEOFENCE = 10002
        const val UPDATE_GEOFENCE_SHARE = 10003

        const val SECURITY_REFRESH = 10004


        const val SECURITY_REFRESH_LIST = 10005
        const val REFRESH_MAP = 10007
        const val SEND_MARKER = 10008
        const val SHOW_MAP = 10006
        const val REFRESH_SHARE_DATA = 10009

        const val RETURN_TEMP_DATA = 10010
        const val REDIRECT_SHARE = 10011
        const val REDIRECT_FROM_QR = 10012

        const val REFRESH_ADVANCED_CONFIG = 10013

    }
}

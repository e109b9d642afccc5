/*
 * Holds the app's endpoint and web page addresses, built once when the object is first accessed.
 * Most endpoints append a relative path to a base URL read from string resources. The help pages
 * append a page resource to a language-specific root. Because every value is a val set at
 * initialization, later resource or locale changes are not picked up. Reading any field needs
 * ColoocApplication.get() to return a live application whose resources are ready at that moment.
 */
package com.se.cpodmini.utils

import com.se.cpodmini.ColoocApplication
import com.se.cpodmini.R

object ConfigURL {

    /**
     * Must stay first because properties initialize in declaration order and every endpoint below
     * concatenates onto it. Paths are appended with no separator, so the base resource has to end
     * with a slash: a base of "X/" gives SIGNUP "X/signup".
     */
    val BASE_URL = ColoocApplication.get().resources.getString(R.string.base_url)

    @JvmField
    val SIGNUP = BASE_URL + "signup"

    @JvmField
    val CREDINTIAL = BASE_URL + "oauth/token"

    @JvmField
    val SOCIAL_LOGIN = BASE_URL + "social"

    @JvmField
    val COLOOC_SAVE = BASE_URL + "secure/saveColoocIdentifires"

    /**
     * ACTIVATION, UPDATE_COLOOC_STATUS, TRACKER_ROOT and ACTIVATE_TRACKER all resolve to the same
     * path, so only their names tell them apart here.
     */
    @JvmField
    val ACTIVATION = BASE_URL + "secure/trackers"

    val UPDATE_COLOOC = BASE_URL + "secure/updateColooc"

    @JvmField
    val UPDATE_COLOOC_STATUS = BASE_URL + "secure/trackers"

    @JvmField
    val TRACKER_ROOT = BASE_URL + "secure/trackers"

    @JvmField
    val GET_USER = BASE_URL + "secure/getUser"

    @JvmField
    val UPDATE_USER = BASE_URL + "secure/updateUser"

    @JvmField
    val SEND_PWORD_EMAIL = BASE_URL + "recoverPassword"

    @JvmField
    val LOCATION_AND_MOVE_NOTIFY = BASE_URL + "secure/updateUserNotificationStatus"

    @JvmField
    val LOG_OUT = BASE_URL + "secure/logOutUser"

    @JvmField
    val FRIEND_LIST = BASE_URL + "secure/getUserList"

    @JvmField
    val SHARE_COLOOC = BASE_URL + "secure/shareColooc"

    @JvmField
    val SHARE_OWN_COLOOC = BASE_URL + "secure/shareOwnColooc"

    @JvmField
    val DELETE_COLOOC = BASE_URL + "secure/deleteColooc"

    @JvmField
    val FCM_TOKEN = BASE_URL + "secure/updateNotifToken"

    @JvmField
    val UUID = BASE_URL + "secure/getUuidList"

    @JvmField
    val CONFIG_PARAMS = BASE_URL + "getMobileConfigParams"

    @JvmField
    val SHARED_FRIEND = BASE_URL + "secure/getSharedUserList"

    /**
     * Placeholders such as {:id}, {:gid}, {imei} and {id} stay literal in these strings, and
     * nothing in this object fills them in. Note the two spellings, with and without a colon.
     */
    @JvmField
    val GEOFENCE_LIST = BASE_URL + "secure/trackers/{:id}/geofences"

    @JvmField
    val GEOFENCE_ADD = BASE_URL + "secure/trackers/{:id}/geofences"

    @JvmField
    val GEOFENCE_UPDATE = BASE_URL + "secure/trackers/{:id}/geofences/{:gid}"

    @JvmField
    val GEOFENCE_DELETE = BASE_URL + "secure/trackers/{:id}/geofences/{:gid}"

    @JvmField
    val TRACKER_IMEI = BASE_URL + "secure/trackers/imei/{imei}"

    @JvmField
    val ACTIVATE_TRACKER = BASE_URL + "secure/trackers"

    @JvmField
    val GET_TRACKER = BASE_URL + "secure/trackers/info/{:id}"

    @JvmField
    val GRANT_ADMIN_PRIVILEDGE = BASE_URL + "secure/share/permission"

    @JvmField
    val SEND_CONFIG_DATA = BASE_URL + "secure/trackers/bluetooth"

    @JvmField
    val GET_CONNECTIVITY_DATA = BASE_URL + "secure/trackers/{:id}/connectivity"

    /**
     * The query string is part of the template too, so {from} and {to} also stay unreplaced here.
     */
    @JvmField
    val GET_HISTORY = BASE_URL + "secure/trackers/history/{trackerId}?from={from}&to={to}"

    @JvmField
    val SMSRECEIVER = BASE_URL + "secure/sms/{id}"

    @JvmField
    val SERVICE_STATUS = BASE_URL + "user/backgroundService"

    @JvmField
    val DELETE_ACCOUNT = BASE_URL + "secure/users/{id}"

    @JvmField
    val MANUAL_URL = ColoocApplication.get().resources.getString(R.string.manual_url)


    /**
     * Private root for the help pages, a fixed web root followed by a language segment from
     * resources. It is declared before the INFO_* values so that it is initialized when they read
     * it.
     */
    private val INFO_BASE_PART = "https://vendor.example/app/" + ColoocApplication.get().resources.getString(R.string.info_language)
    @JvmField
    val INFO_MAP = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_map_view)
    @JvmField
    val INFO_LIST = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_list_view)
    @JvmField
    val INFO_TRACKER_INFO = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_settings)
    @JvmField
    val INFO_SHARE_LIST = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_share)
    @JvmField
    val INFO_MENU = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_menu_view)
    /**
     * INFO_GEO_POLYGON, INFO_GEO_CIRCLE, INFO_GEO and INFO_GEO_UPDATE all read the same resource,
     * so they resolve to the same page.
     */
    @JvmField
    val INFO_GEO_POLYGON = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_guard_zones)
    @JvmField
    val INFO_GEO_CIRCLE = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_guard_zones)
    @JvmField
    val INFO_GEO = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_guard_zones)
    @JvmField
    val INFO_GEO_UPDATE = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_guard_zones)
    @JvmField
    val INFO_ADVANCED_SETTINGS = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_settings)
    @JvmField
    val INFO_SETTINGS = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_menu_view)
    @JvmField
    val INFO_SHARE_VIA_DYNAMIC = INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_share)
    @JvmField
    val INFO_TRACKER_DETAILS =
        INFO_BASE_PART + ColoocApplication.get().resources.getString(R.string.info_tracker_details)
    /**
     * These const vals are compile-time constants with no resource lookup, so they are inlined
     * where they are used. All three point at the same page.
     */
    const val INFO_CONNECTIVITY = "https://vendor.example/app/mini-app-tracker"
    const val INFO_POWER_SAVER = "https://vendor.example/app/mini-app-tracker"
    const val INFO_TEMPERATURE = "https://vendor.example/app/mini-app-tracker"


    const val WEB_VIEW_BASE_URL = "https://vendor.example/app/"
    const val TERMS_URL = "https://store.example/pages/allmanna-villkor"
    const val PRIVACY_URL = "https://store.example/pages/integritetspolicy"
    const val BUY_URL = "https://store.example/collections/gps-tracker-for-bat/products/tracker-mini"
    const val FORUM_URL = "https://kundo.se/org/example-org/"


}

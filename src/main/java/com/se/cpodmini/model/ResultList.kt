/*
 * One tracker entry from a server response, filled in by Gson and also handed to the Android Maps
 * clustering library as a ClusterItem. Gson writes every field that carries @SerializedName and
 * @Expose under its JSON key. The map fields samePositionCount, position, title and snippet have
 * no annotations, so calling code must fill them after parsing. The clustering library then reads
 * position, title and snippet back through the ClusterItem getters.
 */
package com.se.cpodmini.model

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.maps.android.clustering.ClusterItem

/**
 * Cloneable lets callers copy an entry, and ClusterItem lets a list of entries be fed to a cluster
 * manager.
 */
class ResultList : Cloneable, ClusterItem {
    /**
     * The JSON key and the property name differ here and in several places below. For example, the
     * key "trackerLastAlarmAt" is read into trackerLatestAlertTriggeredAt, so search by key when
     * matching payloads.
     */
    @SerializedName("aao")
    @Expose
    var autoAlaram: String? = null

    @SerializedName("rownum")
    @Expose
    var rownum: Int? = null

    @SerializedName("imei")
    @Expose
    var imei: String? = null

    @SerializedName("macAddress")
    @Expose
    var macAddress: String? = null

    @SerializedName("macAddressShort")
    @Expose
    var macAddressShort: Int? = null

    @SerializedName("userId")
    @Expose
    var userId: Int? = null

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null

    /**
     * Non-null Int and Boolean fields start at 0 or false. Gson leaves them at that value when the
     * key is missing, while the nullable fields stay null.
     */
    @SerializedName("connectionStatus")
    @Expose
    var connectionStatus: Int = 0

    @SerializedName("batteryLevel")
    @Expose
    var batteryLevel: Double? = null

    @SerializedName("firmwareVersion")
    @Expose
    var firmwareVersion: Int? = null

    @SerializedName("requestUpdate")
    @Expose
    var requestUpdate: Int? = null

    @SerializedName("currentState")
    @Expose
    var currentState: Int = 0

    /**
     * Typed Any, so Gson picks the runtime type from the JSON. A number such as 3 arrives as
     * Double 3.0, and an object arrives as a map, so callers must check the type before casting.
     */
    @SerializedName("status")
    @Expose
    var status: Any? = null

    @SerializedName("detectedTime")
    @Expose
    var detectedTime: String? = null

    @SerializedName("nextUpdateAt")
    @Expose
    var nextUpdateAt: String? = null

    @SerializedName("parentId")
    @Expose
    var parentId: Int? = null

    @SerializedName("address")
    @Expose
    var address: String? = null

    /**
     * The alarm flags from here on are plain Booleans, so an absent key reads the same as an
     * explicit false.
     */
    @SerializedName("lowBattery")
    @Expose
    var isLowBattery: Boolean = false

    @SerializedName("movementAlarm")
    @Expose
    var isMovementAlarm: Boolean = false

    @SerializedName("geofenceAlarm")
    @Expose
    var isGeofenceAlarm: Boolean = false

    @SerializedName("hasGeofence")
    @Expose
    var isHasGeofence: Boolean = false

    @SerializedName("recovery")
    @Expose
    var isRecoveryMode: Boolean = false

    @SerializedName("syncStatus")
    @Expose
    var syncStatus: String? = null

    /**
     * Stays null when the key is missing, unlike userIdNameUsers, which defaults to an empty list.
     */
    @SerializedName("alarms")
    @Expose
    var alarms: ArrayList<Alarm>? = null

    @SerializedName("sourceType")
    @Expose
    var sourceType: String? = null

    @SerializedName("geoFence")
    @Expose
    var geofence: Geofence? = null

    @SerializedName("locationNotification")
    @Expose
    var locationNotification: Boolean? = null

    @SerializedName("moveNotification")
    @Expose
    var moveNotification: Boolean? = null

    @SerializedName("insideNotification")
    @Expose
    var isInsideNotification: Boolean = false

    @SerializedName("outsideNotification")
    @Expose
    var isOutsideNotification: Boolean = false

    @SerializedName("trackerLastAlarmAt")
    @Expose
    var trackerLatestAlertTriggeredAt: String? = null

    @SerializedName("trackerStatusSeverity")
    @Expose
    var trackerStatusSeverity: String? = null

    @SerializedName("trackerStatusId")
    @Expose
    var trackerStatusId: Int? = null

    @SerializedName("trackerStatusName")
    @Expose
    var trackerStatusName: String? = null

    @SerializedName("inactiveMsg")
    @Expose
    var inactiveMsg: String? = null

    @SerializedName("inactiveMsgTitle")
    @Expose
    var inactiveMsgTitle: String? = null

    @SerializedName("batteryLevelSeverity")
    @Expose
    var batteryLevelSeverity: String? = null

    @SerializedName("batteryLevelMsg")
    @Expose
    var batteryLevelMsg: String? = null

    @SerializedName("batteryStatus")
    @Expose
    var batteryStatus: Int? = null

    @SerializedName("activeMsg")
    @Expose
    var activeMsg: String? = null

    @SerializedName("activeMsgTitle")
    @Expose
    var activeMsgTitle: String? = null

    @SerializedName("trackerStatus")
    @Expose
    var trackerStatus: String? = null

    @SerializedName("temperature")
    @Expose
    var temperature: Double? = null

    @SerializedName("accuracy")
    @Expose
    var accuracy: Int? = null

    @SerializedName("altitude")
    @Expose
    var altitude: Double? = null

    @SerializedName("temperatureAlarm")
    @Expose
    var isTemperatureAlarm: Boolean = false

    @SerializedName("userPermission")
    @Expose
    var userPermission: String? = null

    @SerializedName("ownerFirstName")
    @Expose
    var ownerFirstName: String? = null

    @SerializedName("ownerLastName")
    @Expose
    var ownerLastName: String? = null

    @SerializedName("coloocId")
    @Expose
    var coloocId: Int? = null

    @SerializedName("coloocUserId")
    @Expose
    var coloocUserId: Int? = null

    @SerializedName("coloocName")
    @Expose
    var coloocName: String? = null

    @SerializedName("coloocCategory")
    @Expose
    var coloocCategory: String? = null

    @SerializedName("coloocColor")
    @Expose
    var coloocColor: String? = null

    @SerializedName("trackerType")
    @Expose
    var trackerType: String? = null

    @SerializedName("maxTemperature")
    @Expose
    var maxTemperature: Int? = null

    @SerializedName("minTemperature")
    @Expose
    var minTemperature: Int? = null

    @SerializedName("lastSeenVisible")
    @Expose
    var isLastSeenVisible: Boolean = false

    var samePositionCount: Int? = null
    /**
     * Backing value for getPosition. The clustering library reads it, so it must be set before the
     * item is added.
     */
    private var position: LatLng? = null
    private var title: String? = null
    private var snippet: String? = null

    @SerializedName("factory_key")
    @Expose
    var factoryKey: String? = null

    @SerializedName("activationCode")
    @Expose
    var activationCode: String? = null

    @SerializedName("userType")
    @Expose
    var userType: String? = null

    @SerializedName("movementNotification")
    @Expose
    var movementNotification: Boolean? = null

    /**
     * Defaults to an empty list, but an explicit JSON null can still overwrite it with null.
     */
    @SerializedName("userIdNameUsers")
    @Expose
    var userIdNameUsers: List<UserIdNameUser> = ArrayList()


    /**
     * Takes a nullable LatLng, but a null stored here makes getPosition throw.
     */
    fun setPosition(position: LatLng?) {
        this.position = position
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setSnippet(snippet: String?) {
        this.snippet = snippet
    }

    /**
     * Object.clone makes a shallow copy. The lists, the geofence and the position are shared
     * between the original and the copy, so changing one changes both. Because the class
     * implements Cloneable, the declared exception is not raised by super.clone.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Asserts non-null with !!, so it throws NullPointerException when setPosition was never
     * called or was called with null.
     */
    override fun getPosition(): LatLng {
        return position!!
    }

    override fun getTitle(): String? {
        return title
    }

    override fun getSnippet(): String? {
        return snippet
    }
}

/*
 * Shows one tracker's detail and sharing screen. It copies the tracker's state from the launching
 * Intent into fields and binds it to a header, a battery and configuration text, notification
 * switches and share controls, and its buttons copy the same fields into Intents for other
 * screens. onCreate runs initializeValues before setupUI, which ends in bindDataToViews, because
 * the views read fields that are parsed first. Each onResume, and some sticky EventBus events,
 * fire Volley requests for the tracker, its shared users and its geofences; their listeners
 * overwrite the fields, and the tracker response rebuilds the views. Switch changes post settings
 * to the server, and sharing builds a Firebase dynamic link.
 */
package com.se.cpodmini

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.se.cpodmini.adapter.FriendListAdapter
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.eventbus.SilentEvent
import com.se.cpodmini.model.Alarm
import com.se.cpodmini.model.ColoocInfo
import com.se.cpodmini.model.Friend
import com.se.cpodmini.model.FriendList
import com.se.cpodmini.model.Geofence
import com.se.cpodmini.model.GeofenceWrap
import com.se.cpodmini.model.ResultList
import com.se.cpodmini.model.UpdateResponse
import com.se.cpodmini.network.SparaJsonRequest
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.DateTimeFormattter
import com.se.cpodmini.utils.IdProvider
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.view.SparaLoaderDialog
import com.se.cpodmini.view.HeaderViewProvider

import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click listener only for ibFindFrnds, which is routed through onClick. It
 * is also the connectivity listener that ConnectivityReceiver calls with the current network
 * state.
 */
class ShareColoocActivity : AppCompatActivity(), View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        @JvmField
        var SPLASH_TIME_OUT = 2000
    }

    private var coloocName: String? = null
    private var coloocCategory: String? = null
    private var address: String? = null
    private var seen: String? = null
    private lateinit var tvPickContact: TextView
    private lateinit var tvEnterNumber: TextView
    lateinit var sheetBehavior: BottomSheetBehavior<*>
    lateinit var sheetBehaviorContact: BottomSheetBehavior<*>
    private lateinit var bottomSheet: RelativeLayout
    private lateinit var bottomSheetContact: RelativeLayout
    private lateinit var shareToolbar: Toolbar
    private lateinit var tvSms: TextView
    private lateinit var tvShareTracker: TextView
    private lateinit var ibBack: ImageButton
    private lateinit var tvShareAdd: TextView
    private lateinit var etFriendName: EditText
    private lateinit var tvShareMsg1: TextView
    private lateinit var btnDialogShare: Button
    private lateinit var ibFindFrnds: ImageButton
    lateinit var snackRoot: CoordinatorLayout
    private lateinit var shareCountTextView: TextView
    private var coloocId: String? = null
    /**
     * Starts as an empty string, but initializeValues replaces it with the "userID" extra, which
     * is null when the caller did not set it.
     */
    private var retrivedId: String? = ""
    var imm: InputMethodManager? = null
    private var userType: String? = ""
    private var lvContacts: ListView? = null
    private var friendLists: List<FriendList>? = null
    private var smsLists: List<FriendList>? = null
    private var friendListAdapter: FriendListAdapter? = null
    private lateinit var swLocation: Switch
    private lateinit var swMove: Switch
    private lateinit var tvSharedBy: TextView
    private var fName: String? = null
    private var lName: String? = null
    private var btnUnfollow: Button? = null
    private lateinit var rlSharedBy: RelativeLayout
    private lateinit var rlShare: RelativeLayout
    private var isSearch: Boolean = false
    private var coloocColor: String? = null
    private var trackerStatus: String? = null
    /**
     * Both coordinates stay 0.0 when the launching Intent has no latitude or longitude extra. They
     * are only passed on to other screens.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var alertProfile: String? = null
    private lateinit var configurationLabel: TextView
    private lateinit var configurationTextView: TextView
    private lateinit var configurationButton: Button
    private var statuName: String? = null
    private lateinit var configuredAsLabel: TextView
    private lateinit var ibInfo: ImageView
    private var severity: String? = null
    private var alarmArrayList: ArrayList<Alarm>? = null
    private var alarmTriggeredAt: String? = null
    private var isRecoveryMode: Boolean = false
    private var screenCaller: String? = null
    private lateinit var countLayout: RelativeLayout
    internal var mPrefernceManager: SharedPrefernceManager? = null
    private var geofenceList: MutableList<Geofence>? = null
    private lateinit var tvGuardNumber: TextView
    /**
     * Index in geofenceList of the active geofence, or -1 when no row is active.
     * geofenceListSuccessListener recomputes it on each successful load.
     */
    private var activePosition: Int = 0
    /**
     * The active geofence from the latest list load, or null. deactivateGeofence dereferences it
     * with !!, so it may only be called after a load found an active row.
     */
    private var activeGeo: Geofence? = null
    private var imei: String? = null

    private var batteryLevel: String? = null

    private var countString: String? = null

    private var permission: String? = null
    private lateinit var monitoringTextView: TextView
    private lateinit var monitoringTextView2: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var passiveTitle: TextView
    private lateinit var passiveTextMessage: TextView
    private var activeMessage: String? = null
    private var passiveMessage: String? = null
    private lateinit var rlGuard: RelativeLayout

    /**
     * minTemperature and maxTemperature can come from the Intent, from a tracker fetch or from a
     * RETURN_TEMP_DATA event. trackerIntent forwards them as ints to the temperature and other
     * screens.
     */
    private var minTemperature: Int = 55
    private var maxTemperature: Int = 55
    private lateinit var progress: SparaLoaderDialog
    private lateinit var rlHeader: RelativeLayout
    private var activeMessageTitle: String? = null
    private var passiveMessageTitle: String? = null
    private var mac: String? = null
    private var macAddressShort: String? = null
    private var temperature: String? = null
    private var hasGeofences: Boolean = false
    private lateinit var swInside: Switch
    private lateinit var swOutside: Switch
    private var insideNotification: Boolean = false
    private var outsideNotification: Boolean = false
    private var insideGeofence: Boolean = false
    /**
     * Computed once in initializeValues from Intent values. A later tracker fetch does not
     * recompute it, so the rebuilt header keeps the color the screen opened with.
     */
    private var guardModeColor: Int = 0
    private var isLowBattery: Boolean = false
    private var trackerStatusId: Int = 0
    private lateinit var configurationLayout: LinearLayout
    private lateinit var separator4: View
    private lateinit var btnEditGuard: Button
    private lateinit var rlTrackerInfo: RelativeLayout
    private var altitude: String? = null
    private lateinit var tvFirmwareVerison: TextView
    private var firmwareVersion: Int? = null
    private lateinit var swMovement: Switch
    private lateinit var movementLabel: TextView
    private var movementNotification: Boolean = false
    private lateinit var btnTestTracker: Button
    private var batteryStatus: Int = 0

    private lateinit var tvActivationCode: TextView
    /**
     * Filled in setupUI from the category_id array resource.
     */
    private lateinit var categoryArray: TypedArray
    private var accuracy: Int = 0
    private var trackerType: String? = null
    private var autoAlaram: String? = null
    private var hasAddress: Boolean = false
    private var connectionStatus: Int = 0
    private var lastUpdatedAt: String? = null


    private var activationCode: String? = null

    /**
     * Shared parser for the "alarms" extra. The network listeners create their own Gson instances.
     */
    private val gson = Gson()

    private var isAlarmDismiss: Boolean = false

    /**
     * Set only from a tracker fetch, from the response's last-seen visibility flag.
     */
    private var isLastSeen: Boolean = false
    private var location: Boolean = false
    private var move: Boolean = false

    /**
     * setContentView must come before setupUI, because findViewById needs the layout.
     * initializeValues must also come before setupUI, because the header, the switch states and
     * the visibility rules read the fields it fills.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colors only exist from Lollipop on, so older devices keep the default
            // bar.
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }
        setContentView(R.layout.activity_share_colooc)
        initializeValues()
        setupUI()
        // Keeps the keyboard closed on entry even though etFriendName is an editable field on the
        // screen.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Copies every value the screen needs from the launching Intent into fields. String extras
     * come back null when absent, so later code checks for null and, where callers build extras
     * with "" + value, also for the text "null".
     */
    private fun initializeValues() {
        // The receiver is created here, registered in onResume and unregistered in onPause. Its
        // callbacks arrive in onNetworkConnectionChanged.
        mReceiver = ConnectivityReceiver()
        mReceiver!!.setListener(this)
        alarmArrayList = java.util.ArrayList()
        // With no extra, the status id defaults to 1.
        trackerStatusId = intent.getIntExtra("trackerStatusId", 1)
        progress = SparaLoaderDialog(this@ShareColoocActivity)
        coloocName = intent.getStringExtra("name")
        address = intent.getStringExtra("address")
        seen = intent.getStringExtra("seen")
        location = intent.getBooleanExtra("location", false)
        move = intent.getBooleanExtra("move", false)
        coloocId = intent.getStringExtra("coloocId")
        retrivedId = intent.getStringExtra("userID")
        userType = intent.getStringExtra("userType")
        coloocColor = intent.getStringExtra("coloocColor")
        trackerStatus = intent.getStringExtra("trackerStatus")
        coloocCategory = intent.getStringExtra("coloocCategory")
        latitude = intent.getDoubleExtra("latitude", 0.0)
        longitude = intent.getDoubleExtra("longitude", 0.0)
        alertProfile = intent.getStringExtra("alertProfile")
        fName = intent.getStringExtra("fName")
        lName = intent.getStringExtra("lName")
        statuName = intent.getStringExtra("statuName")
        severity = intent.getStringExtra("severity")
        screenCaller = intent.getStringExtra("screenCaller")
        alarmTriggeredAt = intent.getStringExtra("alarmTriggeredAt")
        temperature = intent.getStringExtra("temperature")
        batteryLevel = intent.getStringExtra("batteryLevel")
        imei = intent.getStringExtra("imei")
        permission = intent.getStringExtra("permission")
        activeMessage = intent.getStringExtra("activeMessage")
        passiveMessage = intent.getStringExtra("passiveMessage")
        val maxTemperatureText = intent.getStringExtra("maxTemperature")
        val minTemperatureText = intent.getStringExtra("minTemperature")
        activeMessageTitle = intent.getStringExtra("activeMessageTitle")
        passiveMessageTitle = intent.getStringExtra("passiveMessageTitle")
        batteryLevelMsg = intent.getStringExtra("batteryLevelMsg")
        batteryLevelSeverity = intent.getStringExtra("batteryLevelSeverity")
        mac = intent.getStringExtra("mac")

        activationCode = intent.getStringExtra("activationCode")

        trackerType = intent.getStringExtra("trackerType")
        autoAlaram = intent.getStringExtra("autoAlaram")
        macAddressShort = intent.getStringExtra("macAddressShort")
        hasGeofences = intent.getBooleanExtra("hasGeofence", false)
        altitude = intent.getStringExtra("altitude")
        movementNotification = intent.getBooleanExtra("movementNotification", false)
        if (mac != null) {
            // Replaces every dot with a colon, for example "AA.BB.CC" becomes "AA:BB:CC". A null
            // mac stays null.
            mac = mac!!.replace(".", ":")

        }
        // listType is a property, so it is already initialized when onCreate reaches here. Without
        // an "alarms" extra, Gson gets null JSON and returns null, which leaves alarmArrayList
        // null and replaces the empty list created above.
        alarmArrayList = gson.fromJson(intent.getStringExtra("alarms"), listType)
        // Limits may arrive as the literal text "null", so that text counts as absent. An absent
        // limit keeps the field at 55, the value the temperature screen starts from. A non-numeric
        // value would throw NumberFormatException from toInt.
        if (maxTemperatureText != null && !maxTemperatureText.isEmpty() && maxTemperatureText != "null") {
            maxTemperature = maxTemperatureText!!.toInt()
        }
        if (minTemperatureText != null && !minTemperatureText.isEmpty() && minTemperatureText != "null") {
            minTemperature = minTemperatureText!!.toInt()
        }
        mPrefernceManager = SharedPrefernceManager(this)
        imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // -1 means no active geofence is known until the geofence list response arrives.
        activePosition = -1
        // java.lang.Boolean.valueOf(String) is true only for the text "true" in any case. A
        // missing extra (null) or any other text gives false, and so does an extra stored as a
        // boolean rather than a string, since getStringExtra returns null for it.
        insideGeofence = java.lang.Boolean.valueOf(intent.getStringExtra("insideGeofence"))
        isRecoveryMode = java.lang.Boolean.valueOf(intent.getStringExtra("isRecoveryMode"))
        connectionStatus = intent.getIntExtra("connectionStatus", 0)
        // With no extra, the tracker counts as having an address.
        hasAddress = intent.getBooleanExtra("hasAddress", true)
        // The color depends on these six values only. They are read just above, so this call must
        // stay after them.
        guardModeColor = ColorProvider.get(this).getTrackerStatusColor(
                insideGeofence,
                isRecoveryMode,
                hasGeofences,
                trackerType,
                hasAddress,
                connectionStatus
        )
        insideNotification = intent.getBooleanExtra("insideNotification", false)
        outsideNotification = intent.getBooleanExtra("outsideNotification", false)
        isLowBattery = intent.getBooleanExtra("isLowBattery", false)
        isSearch = false
        // Starts empty so that rediretctToGeoList can copy it before the first geofence response
        // has arrived.
        geofenceList = ArrayList()
        accuracy = intent.getIntExtra("accuracy", 0)
        firmwareVersion = intent.getIntExtra("firmwareVersion", 0)
        // When the Intent has no battery status, 2 is the default.
        batteryStatus = intent.getIntExtra("batteryStatus", 2)
        lastUpdatedAt = intent.getStringExtra("lastUpdatedAt")
    }


    /**
     * Every geofence load failure shows the same generic red snackbar, and geofenceList keeps its
     * previous contents.
     */
    private fun geofenceListErrorListener(): Response.ErrorListener? {

        return Response.ErrorListener { volleyError -> SnackMessageCreator.createSnackBar(resources.getString(R.string.error_common), snackRoot, this@ShareColoocActivity, R.color.red) }
    }


    /**
     * Parses the response into GeofenceWrap and acts only when status is "0". It then replaces
     * geofenceList, writes the count into the {numGuards} placeholder and picks the active
     * geofence. Any other status leaves the list, activeGeo and activePosition unchanged.
     */
    private fun geofenceListSuccessListener(): Response.Listener<JSONObject>? {
        return Response.Listener { response ->
            val geofenceWrap = Gson().fromJson(response.toString(), GeofenceWrap::class.java)
            if (geofenceWrap != null && geofenceWrap.status == "0") {
                // Resetting before the scan makes a list with no active row end with
                // activePosition -1 and activeGeo null, instead of keeping the old selection.
                activePosition = -1
                this.geofenceList!!.clear()
                Log.i("Geofence list -->", "" + geofenceWrap.resultList.size)
                this.geofenceList!!.addAll(geofenceWrap.resultList)
                tvGuardNumber!!.setText(getString(R.string.numguards_guards).replace("{numGuards}", "" + this.geofenceList!!.size))
                activeGeo = null
                // Later matches overwrite earlier ones, so the last active row wins. For rows
                // [inactive, active, active], activePosition ends as 2.
                for ((index, row) in geofenceWrap.resultList.withIndex()) {
                    if (row.isActive()) {
                        this.activeGeo = row
                        this.activePosition = index
                    }
                }
            }
        }
    }

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus.
     */
    fun hideSoftKeyboard() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow((currentFocus!!.windowToken), 0)
        }
    }

    /**
     * Both buttons only close the dialog. Neither button changes any setting.
     */
    private fun showSilenceAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.warning))
        builder.setMessage(getString(R.string.you_will_not_receive_any_alerts))
        builder.setPositiveButton("Ja", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        })
        builder.setNegativeButton("Nej", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        })
        builder.show()
    }

    /**
     * Binds every view, applies the initial switch states, attaches all listeners and finally
     * calls bindDataToViews. The order matters: the three notification switches get their states
     * before their listeners are attached, so those assignments send no request.
     */
    private fun setupUI() {
        btnTestTracker = findViewById(R.id.btnTestTracker)
        swMovement = findViewById(R.id.swMovement)
        movementLabel = findViewById(R.id.movementLabel)
        monitoringTextView2 = findViewById(R.id.monitoringTextView2)
        tvFirmwareVerison = findViewById(R.id.tvFirmwareVerison)
        rlTrackerInfo = findViewById(R.id.rlTrackerInfo)
        tvActivationCode = findViewById(R.id.tvActivationCode)
        swOutside = findViewById(R.id.swOutside)
        swInside = findViewById(R.id.swInside)
        rlGuard = findViewById(R.id.rlGuard)
        // Starts empty and is replaced by the shared-users response.
        smsLists = java.util.ArrayList()
        bottomSheet = findViewById(R.id.bottom_sheet)
        bottomSheetContact = findViewById(R.id.bottom_sheet_contact)
        // BottomSheetBehavior.from throws IllegalArgumentException unless the sheet's parent is a
        // CoordinatorLayout, so both sheets must stay direct children of one in the layout.
        sheetBehavior = BottomSheetBehavior.from<RelativeLayout>(bottomSheet)
        sheetBehaviorContact = BottomSheetBehavior.from<RelativeLayout>(bottomSheetContact)
        monitoringTextView = this.findViewById(R.id.monitoringTextView)
        // passiveTitle is looked up with the same id as monitoringTextView2, so both fields refer
        // to one view.
        passiveTitle = this.findViewById(R.id.monitoringTextView2)
        descriptionTextView = this.findViewById(R.id.descriptionTextView)
        passiveTextMessage = this.findViewById(R.id.descriptionTextView2)
        shareToolbar = findViewById(R.id.shareToolbar)
        // The share sheet starts collapsed, its peek showing only "Share tracker"; the contact
        // sheet starts hidden until "Share via SMS" opens it. The click handlers below step
        // through collapsed or hidden, then expanded, then the next action.
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        sheetBehaviorContact.state = BottomSheetBehavior.STATE_HIDDEN
        tvShareTracker = bottomSheet.findViewById(R.id.tvShareTracker)
        tvSms = bottomSheet.findViewById(R.id.tvSms)
        tvEnterNumber = bottomSheetContact.findViewById(R.id.tvEnterNumber)
        tvPickContact = bottomSheetContact.findViewById(R.id.tvPickContact)
        ibBack = shareToolbar.findViewById(R.id.ibBack)
        btnDialogShare = findViewById(R.id.btnDialogShare)
        configurationTextView = this.findViewById(R.id.configurationTextView)
        statusTextView = this.findViewById(R.id.statusTextView)
        configuredAsLabel = this.findViewById(R.id.configuredAsLabel)
        tvShareAdd = findViewById(R.id.tvShareAdd)
        tvShareMsg1 = findViewById(R.id.tvShareMsg1)
        shareCountTextView = findViewById(R.id.shareCountTextView)
        swLocation = findViewById(R.id.swLocationNotish)
        swMove = findViewById(R.id.swMovesh)
        ibFindFrnds = findViewById(R.id.ibFindFrnds)
        configurationButton = this.findViewById(R.id.btnEditTracker)
        etFriendName = findViewById(R.id.etFriendName)
        // Clicks on ibFindFrnds go to this activity's onClick, which runs the same friend search
        // as the keyboard's search action.
        ibFindFrnds.setOnClickListener(this)
        snackRoot = this.findViewById(R.id.snackShareColooc)
        countLayout = findViewById(R.id.countLayout)
        rlSharedBy = findViewById(R.id.rlSharedBy)


        lvContacts = findViewById(R.id.lvContact)
        tvSharedBy = findViewById(R.id.tvSharedBy)
        btnUnfollow = findViewById<Button>(R.id.btUnfoloow)
        rlShare = findViewById(R.id.rlShare)
        configurationLabel = this.findViewById(R.id.configurationLabel)
        configurationLayout = this.findViewById(R.id.configurationLayout)
        separator4 = this.findViewById(R.id.separator4)
        ibInfo = findViewById(R.id.ibInfo)
        categoryArray = resources.obtainTypedArray(R.array.category_id)
        rlHeader = findViewById(R.id.rlHeader)

        // Builds the tracker header from the fields that initializeValues set, in the parameter
        // order that HeaderViewProvider expects.
        var trackerhead = HeaderViewProvider.get(this@ShareColoocActivity).inflateHeaderView(
                this.guardModeColor,
                coloocName,
                address,
                coloocCategory,
                false,
                trackerStatusId,
                userType,
                permission,
                isLowBattery,
                temperature,
                altitude,
                batteryStatus,
                lastUpdatedAt
        )
        // bindDataToViews later replaces it with a header inflated from the same fields.
        rlHeader!!.addView(trackerhead)
        tvGuardNumber = findViewById(R.id.tvGuardNumber)
        btnEditGuard = findViewById(R.id.btnEditGuard)
        // These switch assignments come before their listeners are attached further down, so they
        // do not post status updates.
        swInside.isChecked = insideNotification
        swOutside.isChecked = outsideNotification
        swMovement.isChecked = movementNotification

        // Opens BleProximityActivity with a copy of the tracker fields. Values written as "" +
        // value turn a null field into the text "null". For example, a null coloocId arrives as
        // "null".
        btnTestTracker.setOnClickListener {
            val proximityIntent = Intent(this@ShareColoocActivity, BleProximityActivity::class.java)
            proximityIntent.putExtra("name", coloocName)
            proximityIntent.putExtra("seen", seen)
            proximityIntent.putExtra("address", address)
            proximityIntent.putExtra("location", location)
            proximityIntent.putExtra("move", move)
            proximityIntent.putExtra("coloocId", "" + coloocId)
            proximityIntent.putExtra("userID", "" + retrivedId)
            proximityIntent.putExtra("userType", "" + userType)
            proximityIntent.putExtra("coloocColor", coloocColor)
            proximityIntent.putExtra("trackerStatus", trackerStatus)
            proximityIntent.putExtra("coloocCategory", coloocCategory)
            proximityIntent.putExtra("latitude", latitude)
            proximityIntent.putExtra("longitude", longitude)
            proximityIntent.putExtra("alertProfile", "" + alertProfile)
            proximityIntent.putExtra("fName", "" + fName)
            proximityIntent.putExtra("lName", "" + lName)
            proximityIntent.putExtra("statuName", "" + statuName)
            proximityIntent.putExtra("severity", "" + severity)

            proximityIntent.putExtra("mac", mac)
            proximityIntent.putExtra("macAddressShort", macAddressShort)
            proximityIntent.putExtra("insideGeofence", insideGeofence)
            proximityIntent.putExtra("isRecoveryMode", isRecoveryMode)
            proximityIntent.putExtra("permission", permission)
            proximityIntent.putExtra("trackerStatusId", trackerStatusId)
            proximityIntent.putExtra("isLowBattery", isLowBattery)
            proximityIntent.putExtra("hasGeofence", hasGeofences)
            proximityIntent.putExtra("temperature", "" + temperature)
            proximityIntent.putExtra("trackerType", "" + trackerType)
            proximityIntent.putExtra("altitude", altitude)
            proximityIntent.putExtra("batteryStatus", batteryStatus)
            proximityIntent.putExtra("lastUpdatedAt", lastUpdatedAt)
            proximityIntent.putExtra("hasAddress", hasAddress)
            proximityIntent.putExtra("connectionStatus", connectionStatus)
            startActivity(proximityIntent)
        }
        // Sends the current geofenceList, which is still empty if the geofence request has not
        // answered yet.
        btnEditGuard.setOnClickListener { rediretctToGeoList() }
        // Each of these screens gets this screen's tracker state through trackerIntent.
        mapOf(R.id.btnHistory to TrackerHistoryActivity::class.java, R.id.btnConnectivity to ConnectivityActivity::class.java,
                R.id.btnStatistics to StaticsActivity::class.java, R.id.btnTemperature to TemperatureActivity::class.java,
                R.id.btnAdvancedConfiguration to AdvancedConfigurationActivity::class.java,
                R.id.btnShareOptions to ShareOptionsActivity::class.java).forEach { (id, screen) ->
            findViewById<View>(id).setOnClickListener { startActivity(trackerIntent(screen)) }
        }
        // Uses the device's system locale (Resources.getSystem()), not the app's resources, and
        // fills its language code into the {lang} placeholder. For example, a Swedish device gets
        // "sv". The result opens in the app's own browsing activity as the Intent's data.
        ibInfo.setOnClickListener {
            val locale = ConfigurationCompat.getLocales(Resources.getSystem()
                    .getConfiguration()
            ).get(0)
            val infoUrl = ConfigURL.INFO_TRACKER_INFO.replace("{lang}", locale.getLanguage())
            val browserIntent = Intent(this@ShareColoocActivity, ColoocBrowsingAactivity::class.java)
            browserIntent.data = Uri.parse(infoUrl)
            startActivity(browserIntent)
        }
        // Toggles the share sheet between expanded and collapsed. generateDeepLink runs on every
        // tap, whether the sheet is opening or closing.
        tvShareTracker.setOnClickListener {
            if (sheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            generateDeepLink()

        }
        // The first tap only expands the share sheet. A tap while it is expanded collapses it and
        // opens the contact-choice sheet.
        tvSms.setOnClickListener {
            if (sheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                sheetBehaviorContact.state = BottomSheetBehavior.STATE_EXPANDED
            }

        }
        // Uses the same two-step pattern as the sheets above. The first tap only expands the
        // contact sheet, and a tap while it is expanded hides it and opens the SMS screen with an
        // empty name and number.
        tvEnterNumber.setOnClickListener {
            if (sheetBehaviorContact.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehaviorContact.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                sheetBehaviorContact.state = BottomSheetBehavior.STATE_HIDDEN
                openSmsDialog("", "")
            }
        }
        // When the contact sheet is expanded, a tap hides it and starts the system contact picker,
        // limited to entries with phone numbers. The picked row comes back through
        // onActivityResult under SELECT_PHONE_NUMBER.
        tvPickContact.setOnClickListener {
            if (sheetBehaviorContact.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehaviorContact.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                sheetBehaviorContact.state = BottomSheetBehavior.STATE_HIDDEN
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE  // Show user only contacts w/ phone numbers
                startActivityForResult(intent, SELECT_PHONE_NUMBER)
            }
        }



        // The toolbar back button just finishes the activity.
        ibBack.setOnClickListener(View.OnClickListener { finish() })
        swMove.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                buttonView: CompoundButton,
                isChecked: Boolean
            ) {
                // location and move are forwarded as extras and sent to the server by
                // createLocationAndMoveRequest.
                move = isChecked
                createLocationAndMoveRequest()
            }
        })
        swLocation.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                buttonView: CompoundButton,
                isChecked: Boolean
            ) {
                location = isChecked
                createLocationAndMoveRequest()
            }
        })


        // Only the keyboard's search action is consumed and returns true. Other actions return
        // false and get the default handling. The minimum length is three characters: "ab" shows
        // the error snackbar, and "abc" starts a search.
        etFriendName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // toggleSoftInput flips the keyboard's state; after a search action it is
                    // normally open, so this closes it.
                    imm!!.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
                    isSearch = true
                    if (etFriendName.text.toString().length < 3) {
                        var message = resources.getString(R.string.error_search)
                        SnackMessageCreator.createSnackBar(message, snackRoot, this@ShareColoocActivity, R.color.red)
                    } else {
                        tvShareAdd.text = resources.getString(R.string.searching)
                        searchFriendRequest(etFriendName.text.toString())
                    }
                    return true
                }
                return false
            }
        })
        // Both controls open the share list. redirectToShareList does nothing until the
        // shared-users response has set friendLists.
        btnDialogShare.setOnClickListener { redirectToShareList() }
        countLayout!!.setOnClickListener { redirectToShareList() }
        configurationButton!!.setOnClickListener { redirectToUpdate() }

        // Both sheet callbacks are empty, so the sheets change state only through the click
        // handlers above.
        sheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        sheetBehaviorContact.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        // The movement, inside and outside switches each send "1" or "0" with their own key
        // ("MOV", "INSNOT", "OUTNOT") for this coloocId. The server's answer only goes to
        // updateTrackerSuccessListener or to a logged error, and the switch keeps its new position
        // either way.
        swMovement.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                ApiManager.getInstance(this@ShareColoocActivity).updateTrackerDefaultStatus(
                    if (isChecked) {
                        1.toString()
                    } else {
                        0.toString()
                    }, "MOV", coloocId, updateTrackerSuccessListener(),
                    updateTrackerErrorListener(), this@ShareColoocActivity
                )
            }
        })
        swInside.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                ApiManager.getInstance(this@ShareColoocActivity).updateTrackerDefaultStatus(
                    if (isChecked) {
                        1.toString()
                    } else {
                        0.toString()
                    }, "INSNOT", coloocId, updateTrackerSuccessListener(),
                    updateTrackerErrorListener(), this@ShareColoocActivity
                )
            }
        })

        swOutside.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                ApiManager.getInstance(this@ShareColoocActivity).updateTrackerDefaultStatus(
                    if (isChecked) {
                        1.toString()
                    } else {
                        0.toString()
                    }, "OUTNOT", coloocId, updateTrackerSuccessListener(),
                    updateTrackerErrorListener(), this@ShareColoocActivity
                )
            }
        })
        // Shows 0 users until sharedFriendsSuccessListener fills in the real count.
        countString = getString(R.string.sharing_tracker_with_2_d_users, 0)
        shareCountTextView.text = countString
        // Must run last, because it reads views bound throughout this method.
        bindDataToViews()

    }

    /**
     * Opens the edit screen with the tracker's identity and hardware fields. trackerType uses "" +
     * value, so a null type arrives as "null".
     */
    private fun redirectToUpdate() {
        val updateIntent = Intent(this, UpdateColoocActivity::class.java)
        updateIntent.putExtra("coloocId", coloocId)
        updateIntent.putExtra("coloocName", coloocName)
        updateIntent.putExtra("coloocCategory", coloocCategory)
        updateIntent.putExtra("caller", 2)
        updateIntent.putExtra("imei", imei)
        updateIntent.putExtra("mac", mac)
        updateIntent.putExtra("activationCode", activationCode)
        updateIntent.putExtra("macAddressShort", macAddressShort)
        updateIntent.putExtra("trackerType", "" + trackerType)
        startActivity(updateIntent)

    }

    /**
     * Does nothing while friendLists is null, that is, before the first shared-users response. The
     * list is copied into an ArrayList so it can travel as a Serializable extra.
     */
    private fun redirectToShareList() {
        if (friendLists != null) {
            val shareListIntent = Intent(this, ShareListActivity::class.java)
            shareListIntent.putExtra("name", coloocName)
            shareListIntent.putExtra("seen", seen)
            shareListIntent.putExtra("address", address)
            shareListIntent.putExtra("location", location)
            shareListIntent.putExtra("move", move)
            shareListIntent.putExtra("coloocId", "" + coloocId)
            shareListIntent.putExtra("userID", "" + retrivedId)
            shareListIntent.putExtra("userType", "" + userType)
            // The key "friedList" is what ShareListActivity and AddSmsRecieverActivity receive the
            // shared users under.
            shareListIntent.putExtra("friedList", ArrayList(friendLists!!))
            shareListIntent.putExtra("coloocColor", coloocColor)
            shareListIntent.putExtra("trackerStatus", trackerStatus)
            shareListIntent.putExtra("coloocCategory", coloocCategory)
            shareListIntent.putExtra("latitude", latitude)
            shareListIntent.putExtra("longitude", longitude)
            shareListIntent.putExtra("alertProfile", "" + alertProfile)
            shareListIntent.putExtra("fName", "" + fName)
            shareListIntent.putExtra("lName", "" + lName)
            shareListIntent.putExtra("statuName", "" + statuName)
            shareListIntent.putExtra("severity", "" + severity)
            shareListIntent.putExtra("alarmTriggeredAt", alarmTriggeredAt)
            shareListIntent.putExtra("temperature", "" + temperature)
            shareListIntent.putExtra("batteryLevel", "" + batteryLevel)
            shareListIntent.putExtra("trackerType", "" + trackerType)
            shareListIntent.putExtra("mac", mac)
            shareListIntent.putExtra("macAddressShort", macAddressShort)
            shareListIntent.putExtra("insideGeofence", insideGeofence)
            shareListIntent.putExtra("isRecoveryMode", isRecoveryMode)
            shareListIntent.putExtra("permission", permission)
            shareListIntent.putExtra("trackerStatusId", trackerStatusId)
            shareListIntent.putExtra("isRecoveryMode", isRecoveryMode)
            shareListIntent.putExtra("isRecoveryMode", isRecoveryMode)
            shareListIntent.putExtra("hasGeofence", hasGeofences)
            shareListIntent.putExtra("trackerType", trackerType)
            shareListIntent.putExtra("altitude", altitude)
            shareListIntent.putExtra("batteryStatus", batteryStatus)
            shareListIntent.putExtra("lastUpdatedAt", lastUpdatedAt)
            shareListIntent.putExtra("connectionStatus", connectionStatus)
            shareListIntent.putExtra("hasAddress", hasAddress)
            shareListIntent.putExtra("isLowBattery", isLowBattery)
            startActivity(shareListIntent)
        }
    }

    /**
     * Opens the geofence list with the current geofences and the tracker fields. A tap before the
     * geofence response arrives sends an empty list.
     */
    private fun rediretctToGeoList() {
        val guard = Intent(this, GeofenceListActivity::class.java)
        guard.putExtra("name", coloocName)
        guard.putExtra("seen", seen)
        guard.putExtra("address", address)
        guard.putExtra("location", location)
        guard.putExtra("move", move)
        guard.putExtra("coloocId", "" + coloocId)
        guard.putExtra("userID", "" + retrivedId)
        guard.putExtra("userType", "" + userType)
        // putParcelableArrayListExtra needs an ArrayList of Parcelable items, so the MutableList
        // is copied into one.
        guard.putParcelableArrayListExtra("geofenceList", ArrayList(geofenceList!!))
        guard.putExtra("coloocColor", coloocColor)
        guard.putExtra("trackerStatus", trackerStatus)
        guard.putExtra("coloocCategory", coloocCategory)
        guard.putExtra("latitude", latitude)
        guard.putExtra("longitude", longitude)
        guard.putExtra("alertProfile", "" + alertProfile)
        guard.putExtra("fName", "" + fName)
        guard.putExtra("lName", "" + lName)
        guard.putExtra("statuName", "" + statuName)
        guard.putExtra("severity", "" + severity)

        guard.putExtra("mac", mac)
        guard.putExtra("macAddressShort", macAddressShort)
        guard.putExtra("insideGeofence", insideGeofence)
        guard.putExtra("isRecoveryMode", isRecoveryMode)
        guard.putExtra("temperature", "" + temperature)
        guard.putExtra("trackerType", "" + trackerType)
        guard.putExtra("altitude", altitude)
        guard.putExtra("accuracy", accuracy)

        startActivity(guard)
    }

    /**
     * The extras that history, connectivity, statistics, temperature, advanced settings and share
     * options read, each in the type its reader expects (flags as booleans, ids and statuses as
     * ints, limits as ints).
     */
    private fun trackerIntent(screen: Class<*>): Intent {
        val intent = Intent(this, screen)
        intent.putExtra("name", coloocName)
        intent.putExtra("coloocName", coloocName)
        intent.putExtra("coloocId", coloocId)
        intent.putExtra("userID", retrivedId)
        intent.putExtra("userType", userType)
        intent.putExtra("permission", permission)
        intent.putExtra("trackerStatusId", trackerStatusId)
        intent.putExtra("severity", severity)
        intent.putExtra("address", address)
        intent.putExtra("seen", seen)
        intent.putExtra("location", location)
        intent.putExtra("move", move)
        intent.putExtra("coloocCategory", coloocCategory)
        intent.putExtra("coloocColor", coloocColor)
        intent.putExtra("trackerStatus", trackerStatus)
        intent.putExtra("latitude", latitude)
        intent.putExtra("longitude", longitude)
        intent.putExtra("insideGeofence", insideGeofence)
        intent.putExtra("isRecoveryMode", isRecoveryMode)
        intent.putExtra("isLowBattery", isLowBattery)
        intent.putExtra("hasGeofence", hasGeofences)
        intent.putExtra("temperature", temperature)
        intent.putExtra("minTemperature", minTemperature)
        intent.putExtra("maxTemperature", maxTemperature)
        intent.putExtra("trackerType", trackerType)
        intent.putExtra("altitude", altitude)
        intent.putExtra("batteryStatus", batteryStatus)
        intent.putExtra("lastUpdatedAt", lastUpdatedAt)
        intent.putExtra("imei", imei)
        intent.putExtra("mac", mac)
        intent.putExtra("macAddressShort", macAddressShort)
        intent.putExtra("activationCode", activationCode)
        intent.putExtra("autoAlaram", autoAlaram)
        return intent
    }

    /**
     * Rebuilds everything shown from the current fields. It runs at the end of setupUI and after
     * each successful tracker fetch, so it must work when called many times.
     */
    private fun bindDataToViews() {
        // Rebinds the header container and inflates a new header, so a tracker fetch that changed
        // name, address, temperature or battery is reflected.
        rlHeader = findViewById(R.id.rlHeader)
        val headerview = HeaderViewProvider.get(this@ShareColoocActivity).inflateHeaderView(
                this.guardModeColor,
                coloocName,
                address,
                coloocCategory,
                false,
                trackerStatusId,
                userType,
                permission,
                isLowBattery,
                temperature,
                altitude,
                batteryStatus,
                lastUpdatedAt
        )
        // Clearing first keeps repeated calls from stacking one header per call.
        rlHeader!!.removeAllViews()
        rlHeader!!.addView(headerview)
        // Fills {battery} and {temp}, rounding the temperature to whole degrees with the default
        // locale. For example, "21.6" becomes "22". Either value missing, or present as the text
        // "null", gives "-" for both.
        val battery = if (batteryLevelMsg != null && temperature != null && batteryLevelMsg != "null" && temperature != "null") {
            getString(R.string.battery_45_temperature_37).replace("{battery}", batteryLevelMsg.toString()).replace("{temp}", String.format("%.0f", temperature!!.toDouble()))
        } else {
            getString(R.string.battery_45_temperature_37).replace("{battery}", "-").replace("{temp}", "-")

        }

        // The color span runs from the fixed offset 7 up to the first comma in the built text,
        // which separates battery from temperature.
        val start = battery.indexOf(",")
        val batterySpan = SpannableString(battery)

        // An "alarm" battery severity colors that range with tracker_status_alaram; any other
        // value, including null, uses text_grey_new.
        if (batteryLevelSeverity == "alarm")
            batterySpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@ShareColoocActivity, R.color.tracker_status_alaram)), 7, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        else
            batterySpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@ShareColoocActivity, R.color.text_grey_new)), 7, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        configurationTextView.setText(batterySpan, TextView.BufferType.SPANNABLE)
        try {
            this.coloocCategory!!.toInt()
        } catch (e: NumberFormatException) {


        }
        // An empty or null name becomes "", so the bold ranges below start at offset 0.
        var tracker = ""
        if (coloocName.isNullOrEmpty()) {
            tracker = ""
        } else {
            tracker = coloocName!!
        }


        // The category is parsed as an int use-case id, and IdProvider maps it to a string
        // resource for {as}. A null or non-numeric category throws here.
        var configureString = getString(R.string.tracker_is_configured_as).replace("{useCase}", tracker).replace("{as}", getString(IdProvider.get(this@ShareColoocActivity).getUseCaseNameByUsecase(coloocCategory!!.toInt())))
        var configuredAsSpan = SpannableString(configureString)
        // As in the info button, the language comes from the system configuration, not from the
        // app's resources.
        var locale = ConfigurationCompat.getLocales(Resources.getSystem()
                .getConfiguration()
        ).get(0)
        // These three label texts get no spans and are set as they are.
        var outsideText = getString(R.string.outside_all_guards_notification)
        var outsideSpan = SpannableString(outsideText)
        var insideText = getString(R.string.inside_new_guard_notification)
        var insideSpan = SpannableString(insideText)
        var movementText = getString(R.string.movement_notification)
        var movementSpan = SpannableString(movementText)
        // The bold range after the name skips the fixed, language-specific text between name and use case
        if (locale.language == "en") {
            configuredAsSpan.setSpan(StyleSpan(Typeface.BOLD), 0, tracker.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            configuredAsSpan.setSpan(StyleSpan(Typeface.BOLD), tracker.length + 21, configureString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (locale.language == "sv") {
            configuredAsSpan.setSpan(StyleSpan(Typeface.BOLD), 0, tracker.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            configuredAsSpan.setSpan(StyleSpan(Typeface.BOLD), tracker.length + 17, configureString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (locale.language == "fr") {
            configuredAsSpan.setSpan(StyleSpan(Typeface.BOLD), 0, tracker.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            configuredAsSpan.setSpan(StyleSpan(Typeface.BOLD), tracker.length + 28, configureString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        configuredAsLabel.setText(configuredAsSpan, TextView.BufferType.SPANNABLE)
        monitoringTextView!!.setText(outsideSpan, TextView.BufferType.SPANNABLE)
        monitoringTextView2!!.setText(insideSpan, TextView.BufferType.SPANNABLE)
        movementLabel!!.setText(movementSpan, TextView.BufferType.SPANNABLE)
        // Any exception thrown here is logged and skips changeAlramButton.
        try {
            if (statuName != null && statuName != "null")
                statusTextView!!.setText(statuName)
            else
                statusTextView!!.setText("-")
            changeAlramButton()
        } catch (exception: Exception) {
            Log.e("error-->", exception.toString())
        }
        // These run after setupUI attached the location and move listeners. A value that differs
        // from the switch's current state therefore fires onCheckedChanged, which posts
        // createLocationAndMoveRequest with the same values.
        swLocation.isChecked = location
        swMove.isChecked = move

        // Shared users don't get the search field, the search button, the labels and the
        // contact list; the owner searches users with them.
        if (userType == "SHARED") {
            etFriendName.visibility = View.INVISIBLE
            ibFindFrnds.visibility = View.INVISIBLE
            tvShareMsg1.visibility = View.INVISIBLE
            tvShareAdd.visibility = View.INVISIBLE
            lvContacts!!.visibility = View.INVISIBLE
        }




        // Only shared users see who shared the tracker, formatted as " first last" with a leading
        // space. Only shared users get the unfollow action attached.
        if (userType == "SHARED") {
            rlSharedBy.visibility = View.VISIBLE
            tvSharedBy.text = " " + fName + " " + lName
            btnUnfollow!!.setOnClickListener { showUnfollowDialog() }
        } else {
            rlSharedBy.visibility = View.GONE
            tvSharedBy.text = ""
        }



        // A shared user with permission "R" gets no tracker info or configuration, and the
        // switches are disabled, and the share and guard rows are hidden. Every other user gets
        // the share and guard rows, tracker info and enabled switches.
        if (userType == "SHARED" && permission == "R") {
            rlShare.visibility = View.GONE
            rlTrackerInfo.visibility = View.GONE
            rlGuard.visibility = View.GONE
            configurationLabel.visibility = View.GONE
            configurationLayout!!.visibility = View.GONE
            configurationButton!!.visibility = View.GONE
            separator4!!.visibility = View.GONE

            swOutside.isEnabled = false
            swInside.isEnabled = false
            swMovement.isEnabled = false
        } else {
            rlShare.visibility = View.VISIBLE
            rlGuard.visibility = View.VISIBLE
            rlTrackerInfo.visibility = View.VISIBLE
            // Fills the {imei} placeholder with the activation code, not the imei field. The !!
            // needs the "activationCode" extra for every user who reaches this branch.
            tvActivationCode.text = getString(R.string.imei_no).replace("{imei}", activationCode!!)
            // A missing firmware version shows as "0", the Intent default.
            tvFirmwareVerison.text = getString(R.string.firmware_version_version).replace("{version}", "" + firmwareVersion)
            configurationLabel.visibility = View.VISIBLE
            configurationLayout!!.visibility = View.VISIBLE
            configurationButton!!.visibility = View.VISIBLE
            separator4!!.visibility = View.VISIBLE
            swOutside.isEnabled = true
            swInside.isEnabled = true
            swMovement.isEnabled = true
        }

    }

    /**
     * Asks before removing this tracker for the current user. The dialog closes right after the
     * request is queued. On success the screen finishes, and on failure a red snackbar appears and
     * the screen stays open.
     */
    private fun showUnfollowDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.unfollow_spara))
        builder.setMessage(getString(R.string.unfollow_message))
        builder.setPositiveButton(R.string.remove, DialogInterface.OnClickListener { dialogInterface, i ->

            ApiManager.getInstance(this@ShareColoocActivity).deleteTracker(this@ShareColoocActivity, coloocId, mPrefernceManager!!.userId, deleteColoocRequestSuccessListener(), deleteColoocRequestErrorListener())
            dialogInterface.dismiss()
        })
        builder.setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        })
        builder.show()
    }


    private fun changeAlramButton() {
        if (severity == "alarm" && (userType != "SHARED" || permission != "R")) {
            if (alarmTriggeredAt != null && alarmTriggeredAt!!.length > 0) {
            }
        }
    }

    /**
     * Resets all titles, subtitles and arrows to black. Only for severity "alarm" does it then
     * color one row per triggered alarm type. A triggered GEO alarm colors the tempTitle set, TEMP
     * the humTitle set, and MOV the motion titles without changing an arrow.
     */
    private fun alarmsStatusColor(tempTitle: TextView, tempSubTitle: TextView, humTitle: TextView, humSubTitle: TextView, tempArrow: ImageView, humArrow: ImageView, motionTitle: TextView, motionSubTitle: TextView) {
        // This runs for every severity, so even an unknown severity leaves the first arrow black.
        tempArrow.setImageResource(R.drawable.black_right_arrow)
        if (severity == "disabled") {
            tempTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            tempSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            tempArrow.setImageResource(R.drawable.black_right_arrow)
            humTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            humSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            humArrow.setImageResource(R.drawable.black_right_arrow)
            motionTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            motionSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

        } else if (severity == "update" || severity == "pending") {
            tempTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            tempSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            tempArrow.setImageResource(R.drawable.black_right_arrow)
            humTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            humSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            humArrow.setImageResource(R.drawable.black_right_arrow)
            motionTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            motionSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

        } else if (severity == "alarm") {
            tempTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            tempSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            tempArrow.setImageResource(R.drawable.black_right_arrow)
            humTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            humSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            humArrow.setImageResource(R.drawable.black_right_arrow)
            motionTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
            motionSubTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))

            // Alarms whose triggered flag is false, and alarm types other than GEO, TEMP and MOV,
            // change nothing.
            for (alarm in alarmArrayList!!) {
                when (alarm.type) {
                    "GEO" -> if (alarm.triggered) {
                        tempTitle.setTextColor(ContextCompat.getColor(this, R.color.tracker_status_alaram))

                        tempSubTitle.setTextColor(ContextCompat.getColor(this, R.color.tracker_status_alaram))
                        tempArrow.setImageResource(R.drawable.red_right_arrow)
                    }
                    "TEMP" -> if (alarm.triggered) {
                        humTitle.setTextColor(ContextCompat.getColor(this, R.color.tracker_status_alaram))

                        humSubTitle.setTextColor(ContextCompat.getColor(this, R.color.tracker_status_alaram))
                        humArrow.setImageResource(R.drawable.red_right_arrow)
                    }
                    "MOV" -> if (alarm.triggered) {
                        motionTitle.setTextColor(ContextCompat.getColor(this, R.color.tracker_status_alaram))

                        motionSubTitle.setTextColor(ContextCompat.getColor(this, R.color.tracker_status_alaram))
                    }
                }
            }
        } else if (severity == "ok") {
            // For "ok", only tempTitle is reset to black.
            tempTitle.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        }

    }


    /**
     * Only prints the stack trace. The user gets no message, and the switch keeps the position it
     * was moved to.
     */
    private fun updateTrackerErrorListener(): Response.ErrorListener? {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Starts true and turns false after the first settings update that returns status "0".
     */
    private var isFirstTime: Boolean = true

    /**
     * Reads status, object and trackerStatusResponse from the JSON reply. If the reply is not
     * JSON, or lacks object or trackerStatusResponse, JSONException is caught and isFirstTime
     * stays unchanged, even when the status was "0".
     */
    private fun updateTrackerSuccessListener(): Response.Listener<String>? {
        return Response.Listener { response ->

            Log.i("trrr-->", response)
            try {
                val json = JSONObject(response)
                val updateResponse = Gson().fromJson(response, UpdateResponse::class.java)
                val status = json.getString("status")
                val obj = json.getJSONObject("object")
                val trackerStatus = obj.getJSONObject("trackerStatusResponse")
                if (status == "0") {
                    isFirstTime = false
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }


        }
    }

    /**
     * On status "0", copies the new severity and last alarm time when the response carries a
     * severity. It then shows the updated snackbar and posts a sticky SECURITY_REFRESH event.
     */
    private fun configRequestSuccessListener(): Response.Listener<String>? {
        return Response.Listener { response ->
            Log.i("config success -->", response)
            var trackerStatus: JSONObject? = null
            try {
                val mainObj = JSONObject(response)
                val status = mainObj.getString("status")
                val obj = mainObj.getJSONObject("object")
                trackerStatus = obj.getJSONObject("trackerStatusResponse")

                if (status == "0") {
                    // If trackerStatusSeverity is present but trackerLastAlarmAt is missing,
                    // getString throws JSONException. That skips the snackbar and the refresh
                    // event, while severity has already been updated.
                    if (trackerStatus!!.has("trackerStatusSeverity")) {
                        severity = trackerStatus!!.getString("trackerStatusSeverity")
                        alarmTriggeredAt = obj.getString("trackerLastAlarmAt")


                        changeAlramButton()

                    }
                    SnackMessageCreator.createSnackBar(getString(R.string.alarm_settings_updated), snackRoot, this@ShareColoocActivity, R.color.tracker_snackbar_color)
                    // Sticky posting keeps the event in EventBus, so subscribers that register
                    // later still receive it.
                    EventBus.getDefault().postSticky(MessageEvent(MessageEvent.SECURITY_REFRESH, "SECURITY REFRESH"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun configRequestErrorListener(): Response.ErrorListener? {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Logs the Volley error and shows a red snackbar. The activity stays open.
     */
    private fun deleteColoocRequestErrorListener(): Response.ErrorListener? {
        return Response.ErrorListener { volleyError ->
            Log.e("delete colooc error", volleyError.toString())
            SnackMessageCreator.createSnackBar(resources.getString(R.string.error_delete_colooc), snackRoot, this@ShareColoocActivity, R.color.red)
        }
    }

    /**
     * A successful unfollow closes this screen, whatever the response body says.
     */
    private fun deleteColoocRequestSuccessListener(): Response.Listener<String>? {
        return Response.Listener<String> { finish() }
    }


    /**
     * POSTs both the location and the move flag together, so toggling one switch also resends the
     * current value of the other. Success is only logged, and failure shows the generic snackbar.
     */
    private fun createLocationAndMoveRequest() {
        val requestQueue = MyVolley.getRequestQueue()
        val jsonObject = JSONObject()

        // If a put throws, the exception is printed and the request still goes out with whichever
        // keys were added before it.
        try {
            jsonObject.put("userId", mPrefernceManager!!.userId)
            jsonObject.put("coloocId", coloocId)
            jsonObject.put("locationNotification", location)
            jsonObject.put("moveNotification", move)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val requestBody = jsonObject.toString()
        // A StringRequest with an overridden body and content type is used so a JSON body can be
        // sent while the reply is read as plain text.
        val locationMoveRequest = object : StringRequest(Request.Method.POST, ConfigURL.LOCATION_AND_MOVE_NOTIFY, locationMoveUpdateSuccessListener(), locationMoveUpdateErrorListener()) {
            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            override fun getBody(): ByteArray {
                return requestBody.toByteArray(Charsets.UTF_8)
            }

            // Volley asks for headers when it sends the request, so the access token is read from
            // preferences at that time.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + mPrefernceManager!!.coloocAccessToken
                return headers
            }
        }

        requestQueue.add(locationMoveRequest)
    }

    private fun locationMoveUpdateErrorListener(): Response.ErrorListener? {
        return Response.ErrorListener { volleyError ->
            SnackMessageCreator.createSnackBar(resources.getString(R.string.error_common), snackRoot, this@ShareColoocActivity, R.color.red)
        }
    }

    private fun locationMoveUpdateSuccessListener(): Response.Listener<String>? {
        return object : Response.Listener<String> {
            override fun onResponse(response: String) {
                Log.i("location move -->", response)
            }
        }
    }


    /**
     * Same flow as the keyboard search action: it marks search mode, toggles the keyboard and
     * either warns about a query shorter than three characters or starts the search.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.ibFindFrnds) {
            isSearch = true
            imm!!.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
            if (etFriendName.text.toString().length < 3) {
                var message = resources.getString(R.string.error_search)
                SnackMessageCreator.createSnackBar(message, snackRoot, this@ShareColoocActivity, R.color.red)
            } else {
                tvShareAdd.text = resources.getString(R.string.searching)
                searchFriendRequest(etFriendName.text.toString())
            }
        }
    }


    /**
     * Sends the query, the tracker id and the user id to the friend search endpoint with a bearer
     * token. The reply goes to findFriendsSuccessListener.
     */
    private fun searchFriendRequest(text: String) {
        val requestQueue = MyVolley.getRequestQueue()
        val jsonObject = JSONObject()
        try {
            // trim { it <= ' ' } removes leading and trailing spaces and control characters. For
            // example, "  abc " becomes "abc".
            jsonObject.put("stringParam1", text.trim { it <= ' ' })
            jsonObject.put("stringParam2", coloocId)
            jsonObject.put("longParam", mPrefernceManager!!.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The JSON object is passed to the constructor and also serialized again in getBody as
        // UTF-8.
        val friendSearchRequest = object : JsonObjectRequest(Request.Method.POST, ConfigURL.FRIEND_LIST, jsonObject, findFriendsSuccessListener(), findFriendErrorListener()) {
            override fun getBody(): ByteArray {
                return jsonObject.toString().toByteArray(Charsets.UTF_8)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + mPrefernceManager!!.coloocAccessToken
                return headers
            }
        }
        requestQueue.add(friendSearchRequest)
    }

    private fun findFriendsSuccessListener(): Response.Listener<JSONObject>? {
        return Response.Listener { response ->
            val friendListWrap = Gson().fromJson(response.toString(), Friend::class.java)
            Log.i("friends list -->", friendListWrap.resultList.toString())
            val sFriendList: MutableList<FriendList> = ArrayList()
            val resultList = friendListWrap.resultList
            // sFriendList is never shown. Outside search mode only the label changes
            // to the share title; a search shows its result count and lists the found users,
            // marked as app users, in lvContacts.
            if (!isSearch) {
                resultList.forEach {
                    if (it.shared != null && it.shared == 1) {
                        sFriendList.add(it)
                    }
                }
                tvShareAdd.text = resources.getString(R.string.share_with)
            } else {
                tvShareAdd.text = resultList.size.toString() + " " + resources.getString(R.string.user)
                resultList.forEach { it.receiverType = 2 }
                friendListAdapter = FriendListAdapter(this@ShareColoocActivity, R.layout.friend_list_item, resultList, coloocId, userType)
                lvContacts!!.adapter = friendListAdapter
            }
        }
    }

    private fun findFriendErrorListener(): Response.ErrorListener? {
        return Response.ErrorListener { volleyError ->

            SnackMessageCreator.createSnackBar(resources.getString(R.string.error_common), snackRoot, this@ShareColoocActivity, R.color.red)

        }
    }


    /**
     * Replaces friendLists and smsLists with the server's lists and updates the label and the
     * shared count. Setting friendLists non-null is what lets redirectToShareList and
     * openSmsDialog run.
     */
    private fun sharedFriendsSuccessListener(): Response.Listener<JSONObject>? {
        return Response.Listener { response ->
            val friendListWrap = Gson().fromJson(response.toString(), Friend::class.java)
            Log.i("friends list -->", friendListWrap.resultList.toString())
            friendLists = java.util.ArrayList()
            // Outside search mode, every user in this list gets receiverType 2 before the list is
            // handed to the share and SMS screens.
            friendLists = friendListWrap.resultList
            smsLists = friendListWrap.resultSmsList
            if (!isSearch) {
                friendLists!!.forEach {
                    it.receiverType = 2
                }
                tvShareAdd.text = resources.getString(R.string.share_with)
            } else {
                tvShareAdd.text = friendLists!!.size.toString() + " " + resources.getString(R.string.user)
            }

            // The count uses only app users. For example, 3 users in resultList and 2 in
            // resultSmsList show 3.
            countString = getString(R.string.sharing_tracker_with_2_d_users, friendLists!!.size)
            shareCountTextView.text = countString
        }
    }

    private fun sharedFriendErrorListener(): Response.ErrorListener? {
        return Response.ErrorListener { volleyError ->

            SnackMessageCreator.createSnackBar(resources.getString(R.string.error_common), snackRoot, this@ShareColoocActivity, R.color.red)

        }
    }


    /**
     * Shows the progress dialog and asks Firebase Dynamic Links for a short link wrapping a URL
     * that carries the user id, first name, tracker id and tracker name. The completion listener
     * closes the dialog and either opens the share chooser or shows the error snackbar.
     */
    private fun generateDeepLink() {
        progress!!.show()

        // The query values are appended as they are, without URL encoding.
        var link =
                getString(R.string.main_url) + "?" +
                        "userID=" + mPrefernceManager!!.userId +
                        "&firstname=" + mPrefernceManager!!.fiestName +
                        "&colooc=" + coloocId +
                        "&trackerName=" + coloocName
        // Passing the activity to addOnCompleteListener scopes the listener to this activity, so
        // Play Services removes it when the activity stops.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix(getString(R.string.domain_prefix))
                .setAndroidParameters(
                        DynamicLink.AndroidParameters.Builder()
                                .build())
                .setIosParameters(
                        DynamicLink.IosParameters.Builder(getString(R.string.ios_package))
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(this, OnCompleteListener { task ->
                    progress!!.dismiss()

                    // On failure the dialog closes and nothing is shared; a message says so.
                    if (task.isSuccessful) {
                        // Short link created
                        val shortLink = task.getResult()!!.getShortLink()
                        Log.d("dynamicLinkUri", "" + shortLink)
                        shareIntent(shortLink)
                    } else {
                        SnackMessageCreator.createSnackBar(resources.getString(R.string.error_common), snackRoot, this@ShareColoocActivity, R.color.red)
                    }
                })
    }

    /**
     * The link is appended right after the share_body text, and the chooser lets the user pick any
     * app that accepts plain text.
     */
    private fun shareIntent(dynamicLinkUri: Uri?) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.deeplink_subject))
        // A null Uri would append the text "null".
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body) + dynamicLinkUri)
        startActivity(Intent.createChooser(sendIntent, "Share link!"))
    }

    /**
     * Registering here delivers any pending sticky events right away to onSilentEvent and onEvent
     * on the main thread.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * Paired with onStart, so events posted while the screen is stopped are delivered only if they
     * are sticky and still present on the next start.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Shows the unable-to-connect snackbar only for a timeout while the device is reported as
     * connected. Every other error, and any error while offline, is silent.
     */
    private fun getTrackerErrorListener(): Response.ErrorListener? {
        return Response.ErrorListener {
            // isConnected starts false and changes only in onNetworkConnectionChanged.
            if (isConnected) {
                if (it is TimeoutError) {
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, this@ShareColoocActivity, R.color.red)

                }
            }
        }
    }

    private lateinit var statusTextView: TextView

    private var batteryLevelMsg: String? = null
    private var batteryLevelSeverity: String? = null
    /**
     * On status "0", takes the first tracker in resultList, overwrites the screen's fields with it
     * and rebuilds the views. Any exception, such as an empty resultList or a null latitude
     * hitting !!, is caught and logged, and the fields already copied before it keep their new
     * values.
     */
    private fun getTrackerSuccessListener(): Response.Listener<JSONObject>? {
        return Response.Listener { response ->
            Log.i("tx-->", response.toString())
            if (response != null) {
                try {
                    val trackerInfo = Gson().fromJson(response.toString(), ColoocInfo::class.java)
                    // A null response or any status other than "0" leaves every field unchanged.
                    if (trackerInfo != null && trackerInfo.status == "0") {
                        val resultList = trackerInfo.resultList
                        // resultList.get(0) throws on an empty list, which lands in the catch
                        // below.
                        val tracker: ResultList? = resultList.get(0)
                        if (tracker != null) {
                            coloocName = tracker.coloocName
                            address = tracker.address
                            seen = tracker.detectedTime
                            coloocId = tracker.coloocId.toString()
                            retrivedId = tracker.userId.toString()
                            userType = tracker.userType
                            coloocColor = tracker.coloocColor
                            trackerStatus = tracker.trackerStatus
                            coloocCategory = tracker.coloocCategory
                            // A null latitude or longitude throws here, before bindDataToViews, so
                            // the views keep their previous state.
                            latitude = tracker.latitude!!
                            longitude = tracker.longitude!!
                            fName = tracker.ownerFirstName
                            lName = tracker.ownerLastName
                            statuName = tracker.trackerStatusName
                            severity = tracker.trackerStatusSeverity
                            alarmTriggeredAt = tracker.trackerLatestAlertTriggeredAt
                            // A null temperature or battery level becomes the text "null", which
                            // bindDataToViews treats as missing and shows as "-".
                            temperature = tracker.temperature.toString()
                            batteryLevel = tracker.batteryLevel.toString()
                            imei = tracker.imei
                            permission = tracker.userPermission
                            activeMessage = tracker.activeMsg
                            passiveMessage = tracker.inactiveMsg
                            // A null limit becomes the text "null" and is skipped below, so the
                            // current limit stays, for example one set by a RETURN_TEMP_DATA
                            // event.
                            val maxTemperatureText = tracker.maxTemperature.toString()
                            val minTemperatureText = tracker.minTemperature.toString()
                            activeMessageTitle = tracker.activeMsgTitle
                            passiveMessageTitle = tracker.inactiveMsgTitle
                            trackerType = tracker.trackerType
                            alarmArrayList = tracker.alarms
                            isLastSeen = tracker.isLastSeenVisible
                            autoAlaram = tracker.autoAlaram

                            if (maxTemperatureText != null && maxTemperatureText != "null" && !maxTemperatureText.isEmpty()) {
                                maxTemperature = maxTemperatureText!!.toInt()
                            }
                            if (minTemperatureText != null && minTemperatureText != "null" && !minTemperatureText.isEmpty()) {
                                minTemperature = minTemperatureText!!.toInt()

                            }
                            // guardModeColor, insideGeofence, hasGeofences and the notification
                            // switches are not updated from this response.
                            bindDataToViews()
                        }
                    }
                } catch (exception: java.lang.Exception) {
                    Log.e("tee-->", exception.toString())
                }
            }
        }
    }


    /**
     * Turns the active geofence off on the server: it sends active false with push and SMS
     * notifications off, as a PUT to the URL with {:id} and {:gid} filled from activeGeo. On
     * success, geofenceUpdateSuccessListener reloads the list.
     */
    private fun deactivateGeofence(status: String) {
        val requestQueue = MyVolley.getRequestQueue()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("coloocId", activeGeo!!.colooc.id.toString())
            jsonObject.put("id", activeGeo!!.id)
            jsonObject.put("active", false)
            jsonObject.put("pushNotification", false)
            jsonObject.put("smsNotification", false)
        } catch (e: Exception) {

        }


        // activeGeo!! throws if no active geofence is known, so a caller must check activeGeo
        // first.
        val finalUrl = ConfigURL.GEOFENCE_UPDATE.replace("{:id}", activeGeo!!.colooc.id.toString()).replace("{:gid}", activeGeo!!.id)
        val request = SparaJsonRequest(Request.Method.PUT, finalUrl, jsonObject, geofenceUpdateSuccessListener(status), geofenceUpdateErrorListener(), applicationContext)
        request.setAuthorization("Bearer " + mPrefernceManager!!.coloocAccessToken)

        requestQueue.add(request)
        // The progress dialog is shown after the request is queued. Both geofence update listeners
        // dismiss it.
        progress!!.show()
    }

    private fun geofenceUpdateErrorListener(): Response.ErrorListener? {
        return Response.ErrorListener { volleyError ->
            SnackMessageCreator.createSnackBar(resources.getString(R.string.error_common), snackRoot, this@ShareColoocActivity, R.color.red)
            progress!!.dismiss()
        }
    }

    /**
     * Dismisses the progress dialog first and, on status "0", reloads the geofence list, which
     * recomputes activeGeo and activePosition. A missing "object" throws JSONException, which is
     * ignored, and then no reload happens.
     */
    private fun geofenceUpdateSuccessListener(status: String): Response.Listener<JSONObject>? {
        return Response.Listener { result ->
            progress!!.dismiss()

            if (result != null) {
                try {
                    val statusResponse = result.getString("status")

                    // Any other status leaves the list as it was, with no message.
                    if (statusResponse == "0") {
                        val objectResponse = result.getJSONObject("object")
                        ApiManager.getInstance(this).getSparaFence(this, coloocId, geofenceListSuccessListener(), geofenceListErrorListener())
                    }
                } catch (e: JSONException) {
                }
            }

        }
    }


    /**
     * Created in initializeValues and registered only between onResume and onPause.
     */
    private var mReceiver: ConnectivityReceiver? = null
    /**
     * Read only by getTrackerErrorListener, to decide whether a timeout deserves a message.
     */
    private var isConnected: Boolean = false


    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Runs on every return to this screen, so coming back from the share, geofence or settings
     * screens reloads shared users, tracker and geofences. The three requests run independently,
     * and their listeners can finish in any order.
     */
    override fun onResume() {
        super.onResume()

        // Registered here and removed in onPause, so connectivity callbacks arrive only while the
        // screen is in the foreground.
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        ApiManager.getInstance(this@ShareColoocActivity).sharedUserListRequest(coloocId, mPrefernceManager!!.userId, sharedFriendsSuccessListener(), sharedFriendErrorListener(), this@ShareColoocActivity)
        ApiManager.getInstance(this@ShareColoocActivity).getTracker(coloocId, getTrackerSuccessListener(), getTrackerErrorListener(), this@ShareColoocActivity)
        ApiManager.getInstance(this@ShareColoocActivity).getSparaFence(this, coloocId, geofenceListSuccessListener(), geofenceListErrorListener())
    }


    private var contactName: String? = null

    private var contactNumber: String? = null


    /**
     * Opens the SMS recipient screen with the tracker fields, the current shared users and a
     * contact. friendLists!! requires the shared-users response to have arrived before this is
     * called.
     */
    private fun openSmsDialog(name: String?, number: String?) {
        val smsIntent = Intent(this, AddSmsRecieverActivity::class.java)
        smsIntent.putExtra("name", coloocName)
        smsIntent.putExtra("seen", seen)
        smsIntent.putExtra("address", address)
        smsIntent.putExtra("location", location)
        smsIntent.putExtra("move", move)
        smsIntent.putExtra("coloocId", "" + coloocId)
        smsIntent.putExtra("userID", "" + retrivedId)
        smsIntent.putExtra("userType", "" + userType)
        smsIntent.putExtra("friedList", ArrayList(friendLists!!))
        smsIntent.putExtra("coloocColor", coloocColor)
        smsIntent.putExtra("trackerStatus", trackerStatus)
        smsIntent.putExtra("coloocCategory", coloocCategory)
        smsIntent.putExtra("latitude", latitude)
        smsIntent.putExtra("longitude", longitude)
        smsIntent.putExtra("alertProfile", "" + alertProfile)
        smsIntent.putExtra("fName", "" + fName)
        smsIntent.putExtra("lName", "" + lName)
        smsIntent.putExtra("statuName", "" + statuName)
        smsIntent.putExtra("severity", "" + severity)
        smsIntent.putExtra("alarmTriggeredAt", alarmTriggeredAt)
        smsIntent.putExtra("temperature", "" + temperature)
        smsIntent.putExtra("batteryLevel", "" + batteryLevel)
        // "" + value turns null into "null". From tvEnterNumber both values are "", so the screen
        // receives empty strings.
        smsIntent.putExtra("contactName", "" + name)
        smsIntent.putExtra("contactNUmber", "" + number)
        startActivity(smsIntent)
    }

    /**
     * Request code for the contact picker started from tvPickContact, matched in onActivityResult.
     */
    private val SELECT_PHONE_NUMBER = 101

    /**
     * Handles only a successful contact pick. It reads the number and display name from the first
     * row of the picked contact and opens the SMS screen with them. A cancelled pick does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        if (requestCode == SELECT_PHONE_NUMBER) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                val contactUri = data!!.data
                // The array is created with filler strings that the next two lines replace with
                // the two column names.
                var projection: kotlin.Array<kotlin.String> = kotlin.Array(2) { "i = $it" }
                projection[0] = ContactsContract.CommonDataKinds.Phone.NUMBER
                projection[1] = ContactsContract.Contacts.DISPLAY_NAME

                val cursor = contentResolver.query(contactUri!!, projection, null, null, null)
                // When the query returns no row, the SMS screen is not opened.
                if (cursor != null && cursor.moveToFirst()) {
                    val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)

                    contactNumber = cursor.getString(numberIndex)
                    contactName = cursor.getString(nameIndex)
                    openSmsDialog(contactName, contactNumber)
                }
                // cursor!! throws when the provider returned null for the query.
                cursor!!.close()
            }
        }
    }


    /**
     * The anonymous TypeToken subclass keeps the generic list type at runtime, so Gson builds a
     * List of Alarm in initializeValues.
     */
    var listType: Type = object : TypeToken<List<Alarm?>?>() {

    }.type

    /**
     * Reacts only to REFRESH_WITH_NEW_DATA with new data: it logs the time, reloads tracker,
     * shared users and geofences, and removes the sticky event. If isNewDataAvailable is false,
     * the event stays sticky and comes back on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onSilentEvent(event: SilentEvent) {
        if (event.requestCode == SilentEvent.REFRESH_WITH_NEW_DATA) {
            if (event.isNewDataAvailable) {
                Log.i("called-->", "Sahre")
                // Adds one timestamped line to the stored log text for each handled event.
                mPrefernceManager!!.sparaLogs = mPrefernceManager!!.sparaLogs + "\n" + DateTimeFormattter.convertDateToTime(Date()) + " Silent Push catched by tracker detail"
                ApiManager.getInstance(this@ShareColoocActivity).getTracker(coloocId, getTrackerSuccessListener(), getTrackerErrorListener(), this@ShareColoocActivity)
                ApiManager.getInstance(this@ShareColoocActivity).sharedUserListRequest(coloocId, mPrefernceManager!!.userId, sharedFriendsSuccessListener(), sharedFriendErrorListener(), this@ShareColoocActivity)
                ApiManager.getInstance(this@ShareColoocActivity).getSparaFence(this, coloocId, geofenceListSuccessListener(), geofenceListErrorListener())
                // Removing the event after handling keeps the next onStart from repeating the same
                // three requests.
                EventBus.getDefault().removeStickyEvent(event)
            }

        }
    }


    /**
     * 10003 reloads the geofences and the tracker, and 10011 the shared users, then each removes
     * the sticky event (a 10011 left behind would close the next share options screen at once).
     * 10009 reloads without removing the event, so it is redelivered on each new registration.
     * 10010 only stores new temperature limits.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        if (event.requestCode == MessageEvent.UPDATE_GEOFENCE_SHARE) {
            ApiManager.getInstance(this).getSparaFence(this, coloocId, geofenceListSuccessListener(), geofenceListErrorListener())
            ApiManager.getInstance(this@ShareColoocActivity).getTracker(coloocId, getTrackerSuccessListener(), getTrackerErrorListener(), this@ShareColoocActivity)
            EventBus.getDefault().removeStickyEvent(event)
        }
        if (event.requestCode == MessageEvent.REFRESH_SHARE_DATA) {
            ApiManager.getInstance(this@ShareColoocActivity).getTracker(coloocId, getTrackerSuccessListener(), getTrackerErrorListener(), this@ShareColoocActivity)

        }
        if (event.requestCode == MessageEvent.RETURN_TEMP_DATA) {
            // These values go out with the next trackerIntent. A later tracker fetch that carries
            // limits replaces them.
            minTemperature = event.minimum
            maxTemperature = event.maximum
        }
        if (event.requestCode == MessageEvent.REDIRECT_SHARE) {
            ApiManager.getInstance(this@ShareColoocActivity).sharedUserListRequest(coloocId, mPrefernceManager!!.userId, sharedFriendsSuccessListener(), sharedFriendErrorListener(), this@ShareColoocActivity)
            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    /**
     * Paired with registerReceiver in onResume. Unregistering a receiver that is not registered
     * throws, and the lifecycle's fixed resume-before-pause order keeps the two calls matched.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Stores the state for getTrackerErrorListener and shows a red no-internet snackbar each time
     * the connection is lost. Regaining the connection shows nothing and starts no reload.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        if (!isConnected) {
            var message: String = getString(R.string.no_internet)
            SnackMessageCreator.createSnackBar(message, snackRoot, this, R.color.red)
        }
    }

}

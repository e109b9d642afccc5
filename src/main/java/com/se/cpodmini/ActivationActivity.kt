/*
 * Activates a tracker from a code that the user types or scans, by posting the code and the user
 * id to the activation endpoint through Volley. Typed codes come from the activate button or the
 * keyboard's Done action, and scanned codes come from a sticky EventBus event; every path ends in
 * createActivateRequest. Its success listener either opens the update screen with the new
 * tracker's ids or turns the returned status into a red snackbar or a dialog. Alongside this, a
 * GoogleApiClient, connected in onStart and disconnected in onStop, supplies a recent location fix
 * that is kept in mBestReading. A connectivity receiver, registered from onResume to onPause,
 * keeps isConnected current for the request error listener.
 */
package com.se.cpodmini

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.pnikosis.materialishprogress.ProgressWheel
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.model.Beacon
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.AppHelper
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityChecker
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.DateTimeFormattter
import com.se.cpodmini.utils.DecimalUtils
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.view.SparaLoaderDialog
import com.se.cpodmini.utils.StringHelper

import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the click, key, Play services connection, location and connectivity listener
 * interfaces itself, so each of those callbacks is delivered to this same instance.
 */
class ActivationActivity : Activity(), View.OnClickListener, View.OnKeyListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    private lateinit var activationToolbar: Toolbar
    private lateinit var ibCancel: ImageButton
    private lateinit var ivQr: ImageView
    private lateinit var etCodepart1: EditText
    private lateinit var btnActivate: Button
    private lateinit var connectivityChecker: ConnectivityChecker

    /**
     * Starts true, so a timeout that comes before any connectivity broadcast still shows its
     * message; after that it only changes in onNetworkConnectionChanged.
     */
    private var isConnected: Boolean = true
    private lateinit var tvFooterMsg: TextView
    private lateinit var tvLook: TextView
    private lateinit var tvBuy: TextView
    private lateinit var loaderDialog: SparaLoaderDialog
    private lateinit var progressWheel: ProgressWheel

    /**
     * Created in onCreate, but only registered between onResume and onPause.
     */
    private var mReceiver: ConnectivityReceiver? = null
    private lateinit var snackRoot: CoordinatorLayout
    internal lateinit var mPrefManager: SharedPrefernceManager
    /**
     * Holds the fix accepted by bestLastKnownLocation in onConnected and stays null when no
     * recent, accurate fix exists; onLocationChanged ignores updates, so this is the only place a
     * fix is stored.
     */
    private var mBestReading: Location? = null
    private lateinit var mLocationRequest: LocationRequest
    /**
     * Built once in onCreate; the null checks below guard its later use.
     */
    private var mGoogleApiClient: GoogleApiClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features have to be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_activation)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The listener is attached here, before onResume registers the receiver, so no broadcast
        // can arrive without a listener.
        mReceiver = ConnectivityReceiver()
        mReceiver!!.setListener(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }

        // On API 23 and later, fine location is requested as soon as the screen is created; if it
        // is still not granted, onConnected and bestLastKnownLocation ask again through a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSION_REQUEST_FINE_LOCATION
            )
        }

        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }
        // High accuracy, an update every 30 s but none faster than every 5 s, and only after the
        // device has moved 5 m; these settings are used when onConnected starts updates.
        mLocationRequest = LocationRequest.create()
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        mLocationRequest.setInterval(POLLING_FREQ)
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_FREQ)
        mLocationRequest.setSmallestDisplacement(MIN_DISTANCE.toFloat())

        // mPrefManager is assigned after setupUI; the listeners that read it only run once the
        // user submits a code.
        setupUI()
        mPrefManager = SharedPrefernceManager(this)
    }

    /**
     * Finds the views and wires the cancel, activate, shop-link, QR and keyboard listeners; it has
     * to run after setContentView.
     */
    private fun setupUI() {
        activationToolbar = findViewById(R.id.activationToolbar)
        ibCancel = activationToolbar.findViewById(R.id.ibCancelActivation)
        ivQr = findViewById(R.id.ivQr)
        connectivityChecker = ConnectivityChecker(this)
        snackRoot = findViewById(R.id.snackActivation)

        ibCancel.setOnClickListener(this)
        etCodepart1 = findViewById(R.id.etCodepart1)
        btnActivate = findViewById(R.id.btnActivate)
        btnActivate.setOnClickListener(this)
        // The button starts disabled while the field is empty, and CodeTextWatcher re-checks it
        // after every edit.
        enableDisableBtnActivation()
        etCodepart1.addTextChangedListener(CodeTextWatcher(etCodepart1))
        etCodepart1.setOnKeyListener(this)

        tvFooterMsg = findViewById(R.id.tvFooterMsg)
        tvLook = findViewById(R.id.tvLook)
        tvBuy = findViewById(R.id.tvBuy)
        loaderDialog = SparaLoaderDialog(this)
        // The buy text and the footer text both open the same product page in the browser.
        tvBuy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW,  Uri.parse("https://shop.example/products/mini-tracker"))
            startActivity(intent)
        }
        tvFooterMsg.setOnClickListener { val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/mini-tracker"))
            startActivity(intent)
        }
        progressWheel = findViewById(R.id.progress_wheel_activation)
        // The QR icon first shows an explanation dialog; only its Ok button opens the scanner, and
        // a code sent back as a REDIRECT_FROM_QR event is submitted by onEvent.
        ivQr.setOnClickListener {
            val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this).create()
            alertDialog.setTitle(getString(R.string.scan_qrc))
            alertDialog.setMessage(getString(R.string.qr_msg))
            alertDialog.setButton(
                androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, "Ok"
            ) { _, _ ->
                startActivity(Intent(this, QrCodeScannerActivity::class.java))
            }
            alertDialog.show()
        }
        // Kotlin binds && tighter than ||, so this fires on an Enter key event or on the Done
        // action even when event is null. It runs the same steps as the activate button, and
        // returning false leaves the event unconsumed.
        etCodepart1.setOnEditorActionListener(TextView.OnEditorActionListener { _, id, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || id == EditorInfo.IME_ACTION_DONE) {
                if (connectivityChecker.isInternetAvailable()) {
                    val activationCode = etCodepart1.text.toString()
                    Log.i("code -->", activationCode)
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                    createActivateRequest(activationCode)
                } else {
                    createSnackBar(resources.getString(R.string.no_internet))
                }

                return@OnEditorActionListener false
            }
            false
        })
    }

    /**
     * Any non-empty text, including spaces, enables the button; there is no length or format check
     * here.
     */
    private fun enableDisableBtnActivation() {
        if (etCodepart1.text.toString().isNotEmpty()) {
            btnActivate.isEnabled = true
        } else {
            btnActivate.isEnabled = false
        }
    }

    /**
     * Cancel closes the screen. Activate submits the field's text only when the connectivity
     * checker reports internet, and otherwise shows the no-internet snackbar.
     */
    override fun onClick(v: View) {
        when {
            v.id == R.id.ibCancelActivation -> finish()
        }
        when {
            v.id == R.id.btnActivate -> if (connectivityChecker.isInternetAvailable()) {
                val activationCode = etCodepart1.text.toString()
                Log.i("code -->", activationCode)
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                createActivateRequest(activationCode)
            } else {
                createSnackBar(resources.getString(R.string.no_internet))
            }
        }
    }

    /**
     * The loader is shown only if it is not already showing, and both response listeners dismiss
     * it. The POST body carries userId from preferences and the given activation code.
     */
    private fun createActivateRequest(activationCode: String) {
        if (!loaderDialog.isShowing)
            loaderDialog.show()
        Log.i("USER -->", mPrefManager.userId)

        val volleyRequest = MyVolley.getRequestQueue()

        val jsonBody = JSONObject()
        // If put throws, the request is still sent with whatever fields were added before the
        // failure.
        try {
            jsonBody.put("userId", mPrefManager.userId)
            jsonBody.put("activationCode", activationCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val jsonObjReq = object : JsonObjectRequest(
            Request.Method.POST, ConfigURL.ACTIVATION, jsonBody,
            activationRequestSuccessListener(), activationRequestErrorListener()
        ) {

            // The headers are built each time Volley asks for them: a bearer token from
            // preferences, the language of the first system locale rather than the app's, the user
            // agent and the fixed app type "mini".
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
                headers["Authorization"] = "Bearer " + mPrefManager.coloocAccessToken
                headers["Accept-Language"] = locale!!.language
                headers["User-Agent"] = StringHelper.getUserAgent(applicationContext)
                headers["x-app-type"] = "mini"
                return headers
            }
        }
        volleyRequest.add(jsonObjReq)
    }

    /**
     * Every error dismisses the loader, but only a TimeoutError while isConnected is true shows a
     * message; other errors, and timeouts while offline, leave only the no-internet snackbar that
     * onNetworkConnectionChanged may already have shown.
     */
    private fun activationRequestErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (loaderDialog.isShowing)
                loaderDialog.dismiss()
            if (isConnected) {
                if (error is TimeoutError) {
                    SnackMessageCreator.createSnackBar(
                        getString(R.string.unable_to_connect),
                        snackRoot, this, R.color.red
                    )
                }
            }
        }
    }

    /**
     * Status "0" takes the activation path; each of the other listed statuses shows its own
     * message or dialog, and an unlisted status only dismisses the loader.
     */
    private fun activationRequestSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject? ->

            if (loaderDialog.isShowing)
                loaderDialog.dismiss()
            try {
                Log.i("activation success -->", response.toString())
                // A null response throws here and a missing "status" makes getString throw; both
                // end in the catch blocks at the bottom, which only log.
                val status = response!!.getString("status")
                var obj = JSONObject()

                if (status == "0") {
                    obj = if (response.getJSONObject("object") != null) response.getJSONObject("object") else {
                        return@Listener
                    }
                    // Both id and macAddressShortInt are read as ints; if either is missing or not
                    // numeric, a JSONException ends the handler before anything is counted or
                    // opened.
                    val coloocId = obj.getInt("id")
                    val deviceUID = obj.getInt("macAddressShortInt")
                    // The stored tracker count is raised and saved before any navigation, so it
                    // counts the activation even if the tracker lookup below fails.
                    var tempCount = mPrefManager.coloocCount
                    tempCount++
                    mPrefManager.coloocCount = tempCount
                    // The update screen receives coloocId as a string, caller 1 and the tracker
                    // type "mini".
                    val intent = Intent(this, UpdateColoocActivity::class.java)
                    intent.putExtra("coloocId", "" + coloocId)
                    intent.putExtra("caller", 1)
                    intent.putExtra("trackerType", "mini")
                    // The Bluetooth sync that follows needs the tracker id (the short MAC of this
                    // answer) and the MAC, which the tracker's record holds.
                    intent.putExtra("macAddressShort", "" + deviceUID)
                    // On success, the first entry of resultList supplies the "mac" extra, which is
                    // null when any level is missing; on failure the screen opens without it. Both
                    // callbacks finish this activity, so it stays open until the lookup answers.
                    ApiManager.getInstance(this).getTracker("" + coloocId, { record ->
                        intent.putExtra("mac", record.optJSONArray("resultList")?.optJSONObject(0)?.optString("macAddress"))
                        startActivity(intent)
                        finish()
                    }, { startActivity(intent); finish() }, this)
                    val beacon = Beacon()
                    // Coordinates are rounded to 8 decimal places and taken from the fix collected
                    // in onConnected; without a fix (location off or not allowed) they stay unset.
                    mBestReading?.let {
                        beacon.lat = DecimalUtils.round(it.latitude, 8)
                        beacon.lang = DecimalUtils.round(it.longitude, 8)
                        beacon.accuracy = it.accuracy
                    }
                    // The beacon timestamp is the current time in the format that
                    // DateTimeFormattter produces.
                    beacon.settimestamp(DateTimeFormattter.convertDateToDesireFormat(Date()))
                    beacon.proximityString = "Unknown"
                    beacon.coloocId = deviceUID.toString()
                    Log.i("detect", beacon.coloocId)
                    beacon.status = "23"
                } else if (status == "-3") {
                    val message = resources.getString(R.string.error_invalid_colooc_id)
                    createSnackBar(message)

                } else if (status == "-5") {
                    val message = resources.getString(R.string.error_invalid_activation_code)
                    createSnackBar(message)
                } else if (status == "-7") {
                    val message = resources.getString(R.string.error_invalid_user_code)
                    createSnackBar(message)
                } else if (status == "-8") {
                    val message = resources.getString(R.string.error_colooc_exist)
                    createSnackBar(message)
                } else if (status == "-6") {
                    val message = resources.getString(R.string.error_colooc_not_turn_on)
                    createSnackBar(message)
                } else if (status == "-18") {
                    val message = resources.getString(R.string.error_invalid_activation_code)
                    createSnackBar(message)
                } else if (status == "-32") {
                    val message = getString(R.string.warning_tracker_exist)
                    createSnackBar(message)
                } else if (status == "-33") {
                    // This status shows a dialog with a link instead of a snackbar.
                    createMiniDialog()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (ex: Exception) {
                Log.e("ERROR -->", ex.toString())
            }
        }
    }

    /**
     * Builds a non-cancelable platform dialog whose Yes button opens the mini link in a browser;
     * Cancel only closes it, and back or an outside tap cannot dismiss it.
     */
    private fun createMiniDialog() {
        val alertDialog = AlertDialog.Builder(this)

        alertDialog.setTitle(R.string.title_cpod_moini_tracker)

        // Setting Dialog Message
        alertDialog.setMessage(R.string.subtitle_cpod_moini_tracker)

        alertDialog.setCancelable(false)

        // On pressing yes button
        alertDialog.setPositiveButton(R.string.yes) { dialog, _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://link.example/mini")
            startActivity(intent)
            dialog.dismiss()
        }

        // on pressing cancel button
        alertDialog.setNegativeButton(this.resources.getString(R.string.cancel), null)

        // Showing Alert Message
        alertDialog.show()
    }


    /**
     * Returns false for every key, so each key event, delete included, still reaches the field's
     * own handling.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        when {
            keyCode == KeyEvent.KEYCODE_DEL -> when {
                v.id == R.id.etCodepart1 -> {
                }
            }
        }
        return false
    }

    /**
     * Of the three callbacks only afterTextChanged acts: it re-runs the button check after every
     * change, whether typed or set in code.
     */
    private inner class CodeTextWatcher(internal var editText: EditText) : TextWatcher {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            when {
                editText.id == R.id.etCodepart1 -> {
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            enableDisableBtnActivation()
        }
    }

    /**
     * Shows a long snackbar with white text on the red color resource; the other messages use
     * SnackMessageCreator with the same color.
     */
    private fun createSnackBar(msg: String) {
        val snackbar = Snackbar.make(snackRoot, msg, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(resources.getColor(R.color.red))
        snackbar.show()
    }

    /**
     * Runs once the client connects after onStart. A missing fine-location permission brings up a
     * dialog whose dismissal requests it, but the method carries on regardless. With Play services
     * available and coarse location granted, it reads the best last-known fix and starts live
     * updates when that fix is missing or stale. The coarse request reuses the same request code
     * as the fine one.
     */
    override fun onConnected(bundle: Bundle?) {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            builder.setTitle("App needs location access")
            builder.setMessage("Please grant location access so this app can detect beacons")
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_FINE_LOCATION
                )
            }
            builder.show()
        }

        if (servicesAvailable()) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                builder.setTitle("App needs location access")
                builder.setMessage("Please grant location access so this app can detect beacons")
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        PERMISSION_REQUEST_FINE_LOCATION
                    )
                }
                builder.show()
            } else {

                mBestReading = bestLastKnownLocation(
                    MIN_LAST_READ_ACCURACY,
                    FIVE_MIN
                )
                // bestLastKnownLocation already rejects fixes above 500 m or older than five
                // minutes, so the extra bound here is the two-minute age: a fix of 120 m taken
                // three minutes ago is stored, but 180000 ms exceeds TWO_MIN (120000), so updates
                // are still requested.
                if (mBestReading == null || mBestReading!!.accuracy > MIN_LAST_READ_ACCURACY || mBestReading!!.time < System.currentTimeMillis() - TWO_MIN) {
                    if (AppHelper.checkLocationEnabled(this)) {
                        if (mGoogleApiClient != null) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient!!,
                                mLocationRequest,
                                this
                            )
                        }

                        // Stop the location updates again after one minute; the pool ends its
                        // thread once that task has run.
                        val scheduler = Executors.newScheduledThreadPool(1)
                        scheduler.schedule(
                            Runnable {
                                if (mGoogleApiClient != null) {
                                    LocationServices.FusedLocationApi.removeLocationUpdates(
                                        mGoogleApiClient!!,
                                        this@ActivationActivity
                                    )
                                }
                            },
                            ONE_MIN,
                            TimeUnit.MILLISECONDS
                        )
                        scheduler.shutdown()
                    }
                }
            }
        }

    }

    /**
     * Returns the fused provider's last location, or null when location is off, the client is
     * missing, no fix exists, or the fix fails the accuracy and time checks. minTime is the
     * greatest age accepted, in ms.
     */
    private fun bestLastKnownLocation(minAccuracy: Float, minTime: Long): Location? {

        // When fine location is missing, a dialog asks for it, but the method still goes on to
        // read the last location.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            builder.setTitle("App needs location access")
            builder.setMessage("Please grant location access so this app can detect beacons")
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_FINE_LOCATION
                )
            }
            builder.show()
        }
        // Starting from Float.MAX_VALUE, any non-null fix wins the accuracy test; with no fix,
        // bestAccuracy stays MAX_VALUE, which exceeds minAccuracy, so null is returned.
        var bestResult: Location? = null
        var bestAccuracy = Float.MAX_VALUE
        var bestTime = Long.MIN_VALUE


        if (AppHelper.checkLocationEnabled(this)) {
            val lastLocation = if (mGoogleApiClient != null)
                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient!!)
            else
                null
            if (lastLocation != null) {
                val accuracy = lastLocation.accuracy
                val time = lastLocation.time

                if (accuracy < bestAccuracy) {
                    bestResult = lastLocation
                    bestAccuracy = accuracy
                    bestTime = time
                }
            }
        }// If the best result is beyond the allowed time limit, or the accuracy of the
        // best result is wider than the acceptable maximum, return null.

        // Return best reading or null
        return if (bestAccuracy > minAccuracy || bestTime < System.currentTimeMillis() - minTime) {
            null
        } else {
            bestResult
        }
    }

    override fun onConnectionSuspended(i: Int) {
    }

    /**
     * If Play services are not usable, shows their error dialog with request code 0 and returns
     * false, so onConnected reads no location.
     */
    private fun servicesAvailable(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)

        return if (ConnectionResult.SUCCESS == resultCode) {
            true
        } else {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show()
            false
        }
    }

    override fun onLocationChanged(location: Location) {
        //NOP
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        //NOP
    }

    /**
     * Connecting here triggers onConnected. Registering with EventBus delivers any pending sticky
     * QR event straight to onEvent.
     */
    public override fun onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * Disconnects the client and unregisters from EventBus, matching onStart so that each start
     * registers only once.
     */
    public override fun onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.disconnect()
        }
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    /**
     * Delivered on the main thread; only REDIRECT_FROM_QR events act, and a null message submits
     * nothing.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when {
            event.requestCode == MessageEvent.REDIRECT_FROM_QR -> {
                val strCode = event.message
                if (strCode != null) {
                    createActivateRequest(strCode)
                }

                // Removing the sticky event stops the next onStart registration from submitting
                // the same code again.
                EventBus.getDefault().removeStickyEvent(event)
            }
        }
    }

    /**
     * Registration is paired with onPause, because unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Method which handles network connectivity changes
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Stores the state for the error listener; losing the connection shows a red snackbar,
        // while getting it back shows nothing.
        this.isConnected = isConnected
        if (!isConnected) {
            SnackMessageCreator.createSnackBar(
                getString(R.string.no_internet),
                snackRoot, this, R.color.red
            )
        }
    }

    companion object {
        /**
         * The request code shared by every location permission request in this class.
         */
        private const val PERMISSION_REQUEST_FINE_LOCATION = 456
        /**
         * Meters, passed to setSmallestDisplacement as a float.
         */
        private const val MIN_DISTANCE = 5
        private const val POLLING_FREQ: Long = 1000 * 30
        private const val FASTEST_UPDATE_FREQ: Long = 1000 * 5
        /**
         * Meters; a fix whose accuracy radius is larger than this is not used.
         */
        private const val MIN_LAST_READ_ACCURACY = 500f
        private const val FIVE_MIN: Long = 5 * 60 * 1000
        /**
         * 60 * 2000 = 120000 ms, the same two minutes as 2 * 60 * 1000.
         */
        private const val TWO_MIN = 60 * 2000.toLong()
        /**
         * The delay in milliseconds before the scheduled task removes the location updates.
         */
        private const val ONE_MIN: Long = 60 * 1000
        private const val MIN_ACCURACY = 25.0f
    }
}

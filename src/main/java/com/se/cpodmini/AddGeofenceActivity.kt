/*
 * Lets the user draw a new geofence for a tracker on a Google map, or edit an existing one. A
 * geofence is either a circle ("S") centred on the camera target, with a radius taken from a seek
 * bar in 50 m steps, or a polygon ("P") of three to six tapped corners that can be dragged.
 * onCreate reads the tracker context from intent extras and starts fused location updates into
 * mBestReading; onMapReady then draws the starting shape and wires the map listeners. The save
 * button validates the form and either sends a create request through ApiManager or a PUT update
 * through Volley. After a successful save it posts a sticky UPDATE_GEOFENCE event and sends a GEO
 * configuration status to the server; a configuration packet in that answer is handed to
 * DataConfigBleService and stored in preferences, while onResume fetches the tracker's other
 * geofences and draws them for context.
 */
package com.se.cpodmini

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.model.BleConfig
import com.se.cpodmini.model.Geofence
import com.se.cpodmini.model.GeofenceCoordinate
import com.se.cpodmini.model.GeofenceWrap
import com.se.cpodmini.model.PolygonPoints
import com.se.cpodmini.network.SparaJsonRequest
import com.se.cpodmini.services.DataConfigBleService
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.BleSyncStatusEvent
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.DateTimeFormattter
import com.se.cpodmini.utils.GeofenceUtil
import com.se.cpodmini.utils.IconProvider
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.view.SparaLoaderDialog

import java.util.ArrayList
import java.util.Collections
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so map setup waits for getMapAsync, and ConnectivityReceiver's
 * listener so connection changes reach onNetworkConnectionChanged while the receiver is registered
 * between onResume and onPause.
 */
class AddGeofenceActivity : AppCompatActivity(),OnMapReadyCallback, ConnectivityReceiver.ConnectivityReceiverListener {
    private var packageNames = ""
    private var geofenceUtil: GeofenceUtil? = null
    /**
     * seen, address, location and move are read from the intent only to be passed on unchanged to
     * GeofenceListActivity after a successful save.
     */
    private var seen: String? = null
    private var address: String? = null
    private var location: Boolean = false
    private var move: Boolean = false
    /**
     * Tracker id from the intent, used in the create body, the configuration status request and
     * the geofence list fetch; updateGeofence takes the tracker id from geofence.colooc instead.
     */
    private var coloocId: String? = null
    /**
     * arrayMarkers and arrayPoints are filled together in the same order: each corner marker and
     * its position. The order of arrayPoints becomes the orderNumber sent to the server.
     */
    private var arrayMarkers: ArrayList<Marker>? = null
    private var arrayPoints: ArrayList<LatLng>? = null
    /**
     * The single preview polygon built from arrayPoints; drawPolygon removes it before adding its
     * replacement.
     */
    private var polygon: Polygon? = null


    private var btnAddGeofence: Button? = null
    private lateinit var categoryArray: TypedArray
    /**
     * "S" for a circle, "P" for a polygon. In edit mode it comes from the geofence being edited,
     * otherwise from the "shape" extra; any other value matches neither shape branch.
     */
    private var geoShape: String? = null
    /**
     * 3 means an existing geofence, passed as the "geofence" extra, is being edited; any other
     * value means a new one is being created.
     */
    private var redirect: Int = 0
    /**
     * The geofence being edited; it is dereferenced with !! throughout edit mode, so it must be
     * present whenever redirect is 3.
     */
    private var geofence: Geofence? = null
    /**
     * Its progress is a step count; the radius in metres is progress * 50, so progress 3 gives 150
     * m.
     */
    private var radiusSeekBar: SeekBar? = null
    private lateinit var etName: EditText
    private var mapFragment: SupportMapFragment? = null
    /**
     * Preview circle for shape "S". Its centre follows the camera when the camera stops, and its
     * radius follows the seek bar.
     */
    private var circle: Circle? = null
    /**
     * Passed on as the "userID" extra after a save.
     */
    private var retrivedId: String? = null
    private var coloocColor: String? = null
    private var trackerStatus: String? = null
    lateinit var mPrefernceManager: SharedPrefernceManager
    private lateinit var progress: SparaLoaderDialog
    private lateinit var snackRoot: CoordinatorLayout
    /**
     * Selects the tracker marker icon in addMarker and is passed on after a save.
     */
    private var coloocCategory: String? = null
    /**
     * Tracker position from the intent. A value of 0.0 in either coordinate counts as no position:
     * addMarker draws nothing and onMapReady falls back to another centre.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var severity: String? = null
    private var radiusTextView: TextView? = null
    /**
     * When set, the name is prefilled with a dated label, the flag is sent in the request body,
     * and a successful create closes the screen instead of opening the list.
     */
    private var quickGuard: Boolean = false
    /**
     * Shown only for polygons; clears all corners.
     */
    private var fabDelete: FloatingActionButton? = null
    private lateinit var mGoogleApiClient: GoogleApiClient
    private var checkClick: Boolean = false

    /**
     * Latest fix from the fused provider, or from getLastLocation after a grant; it stays null
     * until one arrives. It supplies appLatitude/appLongitude and serves as the fallback map
     * centre.
     */
    private var mBestReading: Location? = null

    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private lateinit var mProviderClient: FusedLocationProviderClient
    /**
     * Other geofences of the tracker, refilled from the server on each onResume and drawn by
     * showActiveFence.
     */
    private var geofenceList : MutableList<Geofence> = mutableListOf()


    /**
     * Request code shared by the permission requests in onCreate and onMapReady and matched in
     * onRequestPermissionsResult.
     */
    private val locationRequestCode = 1000

    private var mgoogleMap: GoogleMap? = null
    private var ibInfo: ImageView? = null
    /**
     * Kept current by the connectivity receiver; a timeout from the status update shows a snackbar
     * only while this is true.
     */
    private var isConnected : Boolean = true
    private var ibBack: ImageButton? = null
    /**
     * circleList and polygonList hold the overlays drawn by showActiveFence so the next redraw can
     * remove them first.
     */
    private lateinit var circleList: ArrayList<Circle>
    private lateinit var polygonList: ArrayList<PolygonPoints>
    private var userType: String? = null
    private var trackerType: String? = null

    private lateinit var radiusLayout: RelativeLayout
    private lateinit var ivPin: ImageView

    /**
     * These flags, together with hasAddress and connectionStatus, decide guardModeColor for the
     * tracker marker and are passed on after a save.
     */
    private var insideGeofence: Boolean = false
    private var isRecoveryMode: Boolean = false
    private var hasGeofences: Boolean = false
    private var guardModeColor: Int = 0
    /**
     * Device address given to DataConfigBleService; macAddressShort becomes the trackerId of the
     * BleConfig.
     */
    private var mac: String? = null
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired.
     */
    private var mReceiver: ConnectivityReceiver? = null
    private var macAddressShort: String? = null
    /**
     * Radius handed to GeofenceUtil to draw the accuracy circle around the tracker position.
     */
    private var accuracy: Int = 0
    private var accuracyCircle: Circle? = null
    /**
     * When 1, the configuration packet returned by the status update is neither sent to the
     * tracker nor stored.
     */
    private var caller: Int = 0

    private var coloocName: String? = null
    private var connectionStatus: Int = 0
    /**
     * Defaults to true when the extra is missing; it feeds the marker colour.
     */
    private var hasAddress : Boolean = true
    private var permission: String? = null



    /**
     * Removes the overlays of the previous draw, then draws each entry of geofenceList through
     * GeofenceUtil: type "S" as a circle and "P" as a polygon; any other type is skipped. Since it
     * runs after every successful list fetch, removing first keeps repeated onResume calls from
     * stacking copies of the same geofence.
     */
    private fun showActiveFence() {
        if(circleList.size>0) {
            for(circle in circleList) {
                circle.remove()
            }
        }
        if(polygonList.size>0) {
            for(polygon in polygonList) {
                geofenceUtil!!.removePolygon(polygon)
            }
        }
        // Emptying both lists after removal means a later call never removes the same overlay
        // twice.
        circleList.clear()
        polygonList.clear()
        for(geofence in geofenceList)
        {
            if(geofence!=null) {
                if(geofence.geofenceType=="S")
                {
                    val circle  = geofenceUtil!!.addCircleGeofence(mgoogleMap, geofence)
                    // addCircleGeofence may return null; only circles that were drawn are kept for
                    // later removal.
                    if(circle!=null) {
                        circleList.add(circle)
                    }
                }else if(geofence.geofenceType=="P")
                {
                    val points = geofenceUtil!!.addPolygonGeofence(mgoogleMap, geofence)
                    polygonList.add(points)
                }
            }
        }
    }

    /**
     * Reads all tracker context from the intent and starts location updates before setUpView,
     * because setUpView and later onMapReady branch on redirect, geoShape and quickGuard.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The collections are created here, before the map or any listener can add to them.
        arrayMarkers = ArrayList()
        arrayPoints = ArrayList()
        geofenceList = ArrayList()
        geofenceUtil = GeofenceUtil(this)
        circleList = ArrayList()
        polygonList = ArrayList()
        redirect = intent.getIntExtra("com.spara.activity.redirect", 0)
        packageNames = packageName
        categoryArray = resources.obtainTypedArray(R.array.category_id)
        // The as? cast yields null when the extra is missing or of another type; geoShape below
        // then requires it to be present when redirect is 3.
        geofence  = intent.getParcelableExtra<Parcelable>("geofence") as? Geofence
        mac  = intent.getStringExtra("mac")
        macAddressShort  = intent.getStringExtra("macAddressShort")

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        mProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // Check permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
        }
        // High accuracy with a 20000 ms interval; readings feed mBestReading only.
        locationRequest = LocationRequest.create().apply {
            priority= LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 20000
        }
        // Start listening for location updates.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val looper = Looper.myLooper()
        // Every location in a batch overwrites mBestReading in turn, so the last one wins; no
        // accuracy filtering is done.
        locationCallback =  object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    location?.let {
                        mBestReading = it
                    }
                }
            }
        }

        // Updates are delivered on the looper of the thread running onCreate, the main thread, and
        // are removed in onStop.
        mProviderClient.requestLocationUpdates(locationRequest,locationCallback, looper)

        // statusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }

        // Must come before setUpView, whose findViewById calls need this layout.
        setContentView(R.layout.activity_add_geofence)


        mPrefernceManager = SharedPrefernceManager(this)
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

        severity = intent.getStringExtra("severity")
        permission = intent.getStringExtra("permission")
        // In edit mode the shape comes from the stored geofence, so a mismatching "shape" extra is
        // ignored.
        geoShape = if(redirect==3) geofence!!.geofenceType else intent.getStringExtra("shape")
        quickGuard = intent.getBooleanExtra("quickGuard", false)
        insideGeofence = intent.getBooleanExtra("insideGeofence", false)
        isRecoveryMode = intent.getBooleanExtra("isRecoveryMode", false)
        hasGeofences = intent.getBooleanExtra("hasGeofence", false)
        trackerType = intent.getStringExtra("trackerType")

        // The receiver is created here, but it only delivers changes between registerReceiver in
        // onResume and unregisterReceiver in onPause.
        mReceiver = ConnectivityReceiver()
        mReceiver!!.setListener(this)

        connectionStatus = intent.getIntExtra("connectionStatus",0)
        hasAddress = intent.getBooleanExtra("hasAddress", true)

        // Computed once from the intent flags; addMarker uses it to tint the tracker marker.
        guardModeColor = ColorProvider.get(this).getTrackerStatusColor(insideGeofence, isRecoveryMode, hasGeofences, trackerType, hasAddress, connectionStatus)

        accuracy = intent.getIntExtra("accuracy", 0)
        caller = intent.getIntExtra("caller", 0)


        setUpView()

    }

    /**
     * Binds the views, presets the name and the seek bar, wires the buttons and starts the
     * asynchronous map load whose result arrives in onMapReady.
     */
    private fun setUpView() {
        ibBack = findViewById(R.id.ibBack)
        ibBack!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })


        snackRoot = findViewById(R.id.snackShareColooc)
        fabDelete = findViewById(R.id.fabDelete)
        radiusSeekBar = findViewById(R.id.radiusSeekBar)
        progress = SparaLoaderDialog(this)
        btnAddGeofence = findViewById(R.id.btnAddGeofence)
        radiusTextView = findViewById(R.id.radiusTextView)
        etName = findViewById(R.id.etName)
        radiusLayout = findViewById(R.id.radiusLayout)
        ivPin = findViewById(R.id.ivPin)
        ibInfo = findViewById(R.id.ibInfo)

        if (quickGuard)
            etName.setText("Quick guard " + DateTimeFormattter.getQuickGuardDate(Date()))

        // Edit mode maps the stored radius onto seek bar steps. A radius of 50 or less shows step
        // 2 and "100m". Anything larger uses integer division: 275 gives step 5, the label shows
        // "275m", and saving sends 250 m unless the bar is moved.
        if (redirect == 3) {
            etName.setText(geofence!!.name)
            if(geoShape=="S"){
                if (geofence!!.coordinates.size > 0) {
                    val coordinate = geofence!!.coordinates[0]
                    if(coordinate.radius<=50){
                        radiusSeekBar!!.progress = 2
                        radiusTextView!!.setText("100m")
                        btnAddGeofence!!.setText(getString(R.string.add_geofence))
                    }else{
                        radiusSeekBar!!.progress = coordinate.radius/50
                        radiusTextView!!.setText(coordinate.radius.toString() + "m")
                        btnAddGeofence!!.setText(getString(R.string.add_geofence))
                    }
                }
            }else{
                // A polygon has no radius; the bar is hidden below, and its value is only set for
                // completeness.
                radiusSeekBar!!.progress = 2
                btnAddGeofence!!.setText(getString(R.string.add_geofence))
            }
        } else {
            // New geofences start at step 3, which is 150 m.
            radiusSeekBar!!.progress = 3
            btnAddGeofence!!.setText(getString(R.string.add_geofence))
        }






        // Hides the keyboard before validating so the snackbar is not covered, then updates when
        // editing (redirect 3) or creates otherwise.
        btnAddGeofence!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideSoftKeyboard()
                if (validForm()) {
                    if (redirect == 3)
                        updateGeofence()
                    else
                        addGeofence()
                }
            }
        })


        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later on the main thread; listeners that touch mgoogleMap must not
        // run before then.
        mapFragment!!.getMapAsync(this)

        // A circle shows the radius controls and the fixed centre pin, since its centre is the
        // camera target. A polygon instead shows the delete button used to restart the corners.
        if (geoShape=="S") {
            fabDelete!!.visibility = View.GONE
            radiusLayout.visibility = View.VISIBLE
            ivPin.visibility = View.VISIBLE
        }
        else if(geoShape=="P")
        {
            fabDelete!!.visibility = View.VISIBLE
            radiusLayout.visibility = View.GONE
            ivPin.visibility = View.GONE
        }

        // GoogleMap.clear removes every overlay: the preview polygon, corner markers, drawn
        // existing geofences, the preview circle and the accuracy circle. Only the tracker marker
        // is put back by addMarker. Emptying both lists lets the next tap start a new polygon.
        fabDelete!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mgoogleMap!!.clear()
                arrayMarkers!!.clear()
                arrayPoints!!.clear()
                addMarker()
            }
        })

        // Opens the help page for the current shape in the in-app browsing activity, with the URL
        // passed as intent data.
        ibInfo!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var infoUrl = ConfigURL.INFO_GEO_CIRCLE
                if(geoShape=="P") {
                    infoUrl = ConfigURL.INFO_GEO_POLYGON
                }
                val urlIntent = Intent(this@AddGeofenceActivity, ColoocBrowsingAactivity::class.java)
                urlIntent.setData(Uri.parse(infoUrl))
                startActivity(urlIntent)
            }
        })






    }

    /**
     * Shows a snackbar for the first failing rule only and returns false: an empty name, then a
     * polygon with fewer than three corners, then more than six points. For a circle arrayPoints
     * stays empty, so only the name is checked. Example: a polygon named "Home" with two corners
     * fails with warning_poly_geo.
     */
    private fun validForm(): Boolean {
        var isValid = false
        if (etName.text.toString().length == 0) {
            var msg = this@AddGeofenceActivity.getString(R.string.warning_geofence_name)
            createSnackBar(R.color.red, msg)
        }  else if (geoShape == "P" && arrayPoints!!.size < 3) {
            var msg = this@AddGeofenceActivity.getString(R.string.warning_poly_geo)
            createSnackBar(R.color.red, msg)
        }
        else if(arrayPoints!!.size > 6)
        {
            var msg = this@AddGeofenceActivity.getString(R.string.warning_poly_geo)
            createSnackBar(R.color.red, msg)
        }
        else {
            isValid = true
        }
        return isValid
    }


    /**
     * Keeps the map, enables the my-location layer when allowed, wires shape-specific listeners,
     * draws the starting shape and camera, then attaches the seek bar listener once the preview
     * circle exists.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mgoogleMap = googleMap
        // Without permission the layer is left off here and enabled by onRequestPermissionsResult
        // after a grant.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
        } else {
            mgoogleMap!!.setMyLocationEnabled(true)
        }

        // In polygon mode each map tap adds a draggable corner until there are six; a seventh tap
        // shows an error dialog and adds nothing.
        if (geoShape == "P") {
            mgoogleMap!!.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    if(arrayPoints!!.size < 6) {
                        val markerOption = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.profile_unfilled)).draggable(true)
                        val marker = mgoogleMap!!.addMarker(markerOption)
                        // The tag holds the position the corner had when last recorded, which
                        // updateMarkerLocation uses to find it in arrayPoints.
                        marker!!.tag = latLng
                        arrayMarkers!!.add(marker)
                        arrayPoints!!.add(latLng)
                        // The polygon is redrawn after every tap, so the preview is visible even
                        // with one or two corners.
                        drawPolygon(arrayPoints)
                    }
                    else
                    {
                        val builder: AlertDialog.Builder =  AlertDialog.Builder(this@AddGeofenceActivity)
                        builder.setTitle(R.string.geofence)
                        builder.setMessage(R.string.geofence_error_msg)
                        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.cancel()
                        })
                        builder.show()
                    }

                }
            })

            // The polygon is reshaped continuously during a drag and once more at its end.
            mgoogleMap!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
                override fun onMarkerDragStart(marker: Marker) {

                }
                override fun onMarkerDrag(marker: Marker) {
                    updateMarkerLocation(marker, false)
                }
                override fun onMarkerDragEnd(marker: Marker) {
                    updateMarkerLocation(marker, true)
                }
            })
        }

        // When the camera stops, the circle's centre moves to the camera target, so the user pans
        // the map under the fixed pin. Saving reads the same camera target.
        googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                val cameraTarget = googleMap.cameraPosition.target
                if (geoShape == "S") {
                    if(circle!=null)
                    circle!!.center = cameraTarget
                }
            }
        })


        // The circle's starting centre is the stored coordinate when editing (zoom 14). When
        // creating, it is the tracker position if both coordinates are non-zero, else
        // mBestReading, else a fixed fallback coordinate (all zoom 15).
        if (geoShape == "S") {
            if (redirect == 3) {
                  if (geofence!!.coordinates.size > 0) {
                    val coordinate = geofence!!.coordinates[0]
                    if(coordinate!=null) {
                        circle = googleMap.addCircle(
                                CircleOptions()
                                        .center(LatLng(coordinate.latitude, coordinate.longitude))
                                        .fillColor(ContextCompat.getColor(this, R.color.map_circle_fill))
                                        .strokeColor(ContextCompat.getColor(this, R.color.map_circle_stoke))
                                        .strokeWidth(2f)
                                        .radius(coordinate.radius.toDouble())
                        )
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(coordinate.latitude, coordinate.longitude), 14f))
                    }
                }
                // Draws the tracker marker when the intent gave a non-zero position.
                addMarker()
            } else {
                // Radius from the step set in setUpView, for example step 3 gives 150 m.
                val radius = radiusSeekBar!!.progress * 50
                radiusTextView!!.text = radius.toString() + "m"
                if (latitude!=0.0 && longitude!=0.0) {
                    circle = googleMap.addCircle(
                            CircleOptions()
                                    .center(LatLng(latitude, longitude))
                                    .fillColor(ContextCompat.getColor(this, R.color.map_circle_fill))
                                    .strokeColor(ContextCompat.getColor(this, R.color.map_circle_stoke))
                                    .strokeWidth(2f)
                                    .radius(radius.toDouble())
                    )
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f))
                    addMarker()
                } else if( mBestReading != null) {
                    circle = googleMap.addCircle(
                            CircleOptions()
                                    .center(LatLng(mBestReading!!.latitude, mBestReading!!.longitude))
                                    .fillColor(ContextCompat.getColor(this, R.color.map_circle_fill))
                                    .strokeColor(ContextCompat.getColor(this, R.color.map_circle_stoke))
                                    .strokeWidth(2f)
                                    .radius(radius.toDouble())
                    )
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mBestReading!!.latitude, mBestReading!!.longitude), 15f))
                }else {
                    circle = googleMap.addCircle(
                            CircleOptions()
                                    .center(LatLng(59.329432, 18.068542))
                                    .fillColor(ContextCompat.getColor(this, R.color.map_circle_fill))
                                    .strokeColor(ContextCompat.getColor(this, R.color.map_circle_stoke))
                                    .strokeWidth(2f)
                                    .radius(radius.toDouble())
                    )
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.329432, 18.068542), 15f))

                }
            }
        }else if (geoShape == "P") {
            // Editing a polygon sorts the stored corners in place by orderNumber and rebuilds the
            // parallel marker and point lists from them, so dragging and saving work on the stored
            // shape.
            if (redirect == 3) {
                addMarker()
                val coordinates = geofence!!.coordinates
                // Polygon corners are drawn in their stored order
                Collections.sort(coordinates, Comparator<GeofenceCoordinate> { first, second ->
                    compareValues(first.orderNumber, second.orderNumber)
                })
                for (coordinate in coordinates) {
                    val latLng = LatLng(coordinate.latitude, coordinate.longitude)
                    val markerOption = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.profile_unfilled)).draggable(true)
                    val marker = mgoogleMap!!.addMarker(markerOption)
                    marker!!.tag = latLng
                    arrayMarkers!!.add(marker)
                    arrayPoints!!.add(latLng)
                }
                drawPolygon(arrayPoints)

                // The camera goes to the first sorted corner when both its coordinates are
                // non-zero, otherwise to mBestReading, otherwise to the fixed fallback coordinate.
                if( coordinates[0]!=null && coordinates[0].longitude!=0.0 && coordinates[0].latitude!=0.0) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(coordinates[0].latitude, coordinates[0].longitude), 15f))
                }else if(mBestReading!=null ) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mBestReading!!.latitude, mBestReading!!.longitude), 15f))
                }else
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.329432, 18.068542), 15f))

                addMarker()
            } else {
                // For a new polygon the camera centres on the tracker position, mBestReading or
                // the fallback. Markers added here are not in arrayMarkers, so they are never
                // corners.
                if (latitude!=0.0 && longitude!=0.0) {
                    addMarker()
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f))
                } else  if(mBestReading!=null) {
                    val markerPosition = LatLng(mBestReading!!.latitude, mBestReading!!.longitude)
                    mgoogleMap!!.addMarker(MarkerOptions().position(markerPosition))
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mBestReading!!.latitude, mBestReading!!.longitude), 15f))
                }else
                {
                    val markerPosition = LatLng(59.329432, 18.068542)
                    mgoogleMap!!.addMarker(MarkerOptions().position(markerPosition))
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.329432, 18.068542), 15f))
                }
            }
        }


        // Each step is 50 m, so step 4 shows "200m" and resizes the preview circle; only the label
        // changes for a polygon.
        radiusSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, step: Int, fromUser: Boolean) {
                val radius = step * 50
                if (geoShape == "S") {
                    circle!!.radius = radius.toDouble()
                }

                radiusTextView!!.text = radius.toString() + "m"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // Any previous accuracy circle is removed before GeofenceUtil draws one around the intent
        // position with the intent accuracy.
        accuracyCircle?.remove()
        accuracyCircle = geofenceUtil!!.setAccuracyCircleOfCellId(mgoogleMap, latitude, longitude, accuracy)

    }

    /**
     * Adds the tracker's marker, with an icon chosen by category and tinted by guardModeColor, at
     * the intent position. It is skipped when either coordinate is 0.0. The marker is not kept, so
     * only GoogleMap.clear removes it.
     */
    private fun addMarker() {
        val latLng = LatLng(latitude, longitude)
        val icon = IconProvider.get(this).provideMapMarker(coloocCategory, guardModeColor)
        val markerOptions = MarkerOptions()
                .position(latLng)
                .icon(icon)
        if(latitude!=0.0 && longitude!=0.0) {
            mgoogleMap!!.addMarker(markerOptions)
        }
    }

    /**
     * Finds the dragged corner in arrayPoints by its tag, writes the new position there, then
     * updates the tag so the next drag event finds the new value. indexOf compares LatLng values,
     * so if two corners share a position the first one is updated.
     */
    private fun updateMarkerLocation(marker: Marker, calculate: Boolean) {
        val position = marker.tag as LatLng?
        val index = arrayPoints!!.indexOf(position)
        arrayPoints!![index] = marker.position
        marker.tag = marker.position
        drawPolygon(arrayPoints)
    }



    /**
     * Replaces the single preview polygon with one built from the given points, so each tap or
     * drag leaves exactly one preview on the map.
     */
    private fun drawPolygon(positions: List<LatLng>?) {
        if (polygon != null)
            polygon!!.remove()
        val polygonOptions = PolygonOptions()
        polygonOptions.fillColor(ContextCompat.getColor(this, R.color.map_circle_fill))
        polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.map_circle_stoke))
        polygonOptions.strokeWidth(2f)
        if (positions != null)
            polygonOptions.addAll(positions)

        polygon = mgoogleMap!!.addPolygon(polygonOptions)
    }

    /**
     * The create request leaves "active" and "notification" false. The centre is the camera target
     * and not the pin view. appLatitude and appLongitude come from the fused reading and are left
     * out while there is none. Any exception while building the JSON is swallowed, and the
     * possibly partial body is still sent.
     */
    private fun addGeofence() {
        // Each coordinate value is sent as a string, for example radius "150" for step 3. For
        // polygons orderNumber is each point's index in arrayPoints, so corners A, B, C become
        // "0", "1", "2".
        val reqJson = JSONObject()
        val coordinatesJson = JSONArray()
        try {
            if (geoShape == "S") {
                reqJson.put("coloocId",  coloocId)
                reqJson.put("name", etName.getText().toString())
                reqJson.put("active", false)
                reqJson.put("notification", false)
                reqJson.put("geofenceType", "S")
                reqJson.put("zoomLevel", mgoogleMap!!.cameraPosition.zoom)
                reqJson.put("appLongitude", mBestReading?.longitude?.toString())
                reqJson.put("appLatitude", mBestReading?.latitude?.toString())
                val coordinateJson = JSONObject()
                val radius = radiusSeekBar!!.progress * 50
                coordinateJson.put("radius", radius.toString())
                val target = mgoogleMap!!.cameraPosition.target
                coordinateJson.put("latitude", target.latitude.toString())
                coordinateJson.put("longitude", target.longitude.toString())
                coordinateJson.put("orderNumber", 0.toString())
                coordinatesJson.put(coordinateJson)
                reqJson.put("coordinates", coordinatesJson)
                reqJson.put("quickGuard", quickGuard)

            } else if (geoShape == "P") {
                reqJson.put("coloocId",  coloocId)
                reqJson.put("name", etName.text.toString())
                reqJson.put("active", false)
                reqJson.put("notification", false)
                reqJson.put("geofenceType", "P")
                reqJson.put("zoomLevel", mgoogleMap!!.cameraPosition.zoom)
                reqJson.put("appLongitude", mBestReading?.longitude?.toString())
                reqJson.put("appLatitude", mBestReading?.latitude?.toString())

                for (coordinate in arrayPoints!!) {
                    val coordinateJson = JSONObject()
                    val index = arrayPoints!!.indexOf(coordinate)
                    coordinateJson.put("latitude", coordinate.latitude.toString())
                    coordinateJson.put("longitude", coordinate.longitude.toString())
                    coordinateJson.put("orderNumber", index.toString())
                    coordinatesJson.put(coordinateJson)
                }
                reqJson.put("coordinates", coordinatesJson)
                reqJson.put("quickGuard", quickGuard)
            }


        } catch (e: Exception) {
        }



        // The request goes through ApiManager; its success and error callbacks route to the two
        // listeners below, which both dismiss the loader shown next.
        ApiManager.getInstance(this).addGeofence(this, coloocId, reqJson,  Response.Listener<JSONObject>()
        { response -> geofenceAddSuccessListener(response)}, Response.ErrorListener(){error -> geofenceAddErrorListener(error)})
        progress.show()

    }




    /**
     * Any transport or HTTP error shows the generic message and hides the loader; the form stays
     * as it was so the user can retry.
     */
    private fun geofenceAddErrorListener(error: VolleyError) {
        val errorMsg = resources.getString(R.string.error_common)
        createSnackBar(R.color.red, errorMsg)
        progress.dismiss()
    }

    /**
     * Reads the server status: "0" is success, "-16" means the geofence limit was reached, "-4"
     * shows a general failure, and any other value, or a missing status, shows the generic error.
     * A null response only hides the loader.
     */
    private fun geofenceAddSuccessListener(response: JSONObject?) {
        progress.dismiss()
        Log.i("e-->", response.toString())
        if (response!=null) {
            try {
                val status = response.getString("status")
                if (status == "0") {
                    hideSoftKeyboard()
                    EventBus.getDefault().postSticky(MessageEvent(MessageEvent.UPDATE_GEOFENCE, "UPDATE_GEOFENCE"))
                    // Sends GEO with value "0", matching the active flag of false that the create
                    // request sets.
                    updateTrackerDefaultStatus("0", "GEO")
                    // A quick guard create closes the screen and returns to the caller instead of
                    // opening the list.
                    if(quickGuard) {
                        finish()
                    }else {

                        val intent = Intent(this@AddGeofenceActivity, GeofenceListActivity::class.java)
                        intent.putExtra("name", coloocName)
                        intent.putExtra("seen", seen)
                        intent.putExtra("address", address)
                        intent.putExtra("location", location)
                        intent.putExtra("move", move)
                        intent.putExtra("coloocId", "" + coloocId)
                        intent.putExtra("userID", "" + retrivedId)
                        intent.putExtra("userType", "" + userType)
                        intent.putExtra("coloocColor", coloocColor)
                        intent.putExtra("trackerStatus", trackerStatus)
                        intent.putExtra("severity", severity)

                        intent.putExtra("coloocCategory", coloocCategory)
                        intent.putExtra("latitude", latitude)
                        intent.putExtra("longitude", longitude)
                        intent.putExtra("insideGeofence", insideGeofence)
                        intent.putExtra("isRecoveryMode", isRecoveryMode)
                        intent.putExtra("isRecoveryMode", isRecoveryMode)
                        intent.putExtra("hasGeofence", hasGeofences)
                        intent.putExtra("mac", mac)
                        intent.putExtra("macAddressShort", macAddressShort)
                        intent.putExtra("accuracy", accuracy)

                        // With CLEAR_TOP, an existing GeofenceListActivity in the back stack is
                        // brought forward and the activities above it are cleared.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("trackerType", "" + trackerType)
                        intent.putExtra("permission", permission)

                        this@AddGeofenceActivity.startActivity(intent)
                        finish()
                    }

                } else if (status == "-16") {
                    val msg = this@AddGeofenceActivity.getString(R.string.maximum_geofence_8)
                    createSnackBar(R.color.red, msg)
                } else if (status == "-4") {
                    val msg = getString(R.string.something_went_w)
                    createSnackBar(R.color.error_red, msg)
                } else {
                    val errorMsg = resources.getString(R.string.error_common)
                    createSnackBar(R.color.red, errorMsg)
                }

            } catch (e: JSONException) {
                val errorMsg = resources.getString(R.string.error_common)
                createSnackBar(R.color.red, errorMsg)
            }

        }
    }


    /**
     * Builds the same body as addGeofence, adding the geofence id and keeping the edited
     * geofence's active and notification flags. It then sends a PUT to GEOFENCE_UPDATE with a
     * bearer token. As in addGeofence, a failure while building the JSON is swallowed and the body
     * is sent anyway.
     */
    private fun updateGeofence() {
        val requestQueue = MyVolley.getRequestQueue()
        val reqJson = JSONObject()
        val coordinatesJson = JSONArray()
        try {
            if (geoShape == "S") {
                // The tracker id comes from the stored geofence here, not from the coloocId extra.
                reqJson.put("coloocId", geofence!!.colooc.id.toInt())
                reqJson.put("id", geofence!!.id)
                reqJson.put("name", etName.text.toString())
                reqJson.put("geofenceType", "S")
                reqJson.put("active", geofence!!.isActive)
                reqJson.put("notification", geofence!!.isPushNotification)
                reqJson.put("zoomLevel", mgoogleMap!!.cameraPosition.zoom)
                reqJson.put("appLongitude", mBestReading?.longitude?.toString())
                reqJson.put("appLatitude", mBestReading?.latitude?.toString())

                val coordinateJson = JSONObject()
                val radius = radiusSeekBar!!.progress * 50
                coordinateJson.put("radius", radius.toString())
                val target = mgoogleMap!!.cameraPosition.target
                coordinateJson.put("latitude", target.latitude.toString())
                coordinateJson.put("longitude", target.longitude.toString())
                coordinateJson.put("orderNumber", 0.toString())
                coordinatesJson.put(coordinateJson)
                reqJson.put("coordinates", coordinatesJson)
                reqJson.put("quickGuard", quickGuard)


            } else if (geoShape == "P") {
                reqJson.put("coloocId", geofence!!.colooc.id.toInt())
                reqJson.put("id", geofence!!.id)
                reqJson.put("name", etName.text.toString())
                reqJson.put("geofenceType", "P")
                reqJson.put("active", geofence!!.isActive)
                reqJson.put("notification", geofence!!.isPushNotification)
                reqJson.put("zoomLevel", mgoogleMap!!.cameraPosition.zoom)
                reqJson.put("appLongitude", mBestReading?.longitude?.toString())
                reqJson.put("appLatitude", mBestReading?.latitude?.toString())

                for (coordinate in arrayPoints!!) {
                    val coordinateJson = JSONObject()
                    val index = arrayPoints!!.indexOf(coordinate)
                    coordinateJson.put("latitude", coordinate.latitude.toString())
                    coordinateJson.put("longitude", coordinate.longitude.toString())
                    coordinateJson.put("orderNumber", index.toString())
                    coordinatesJson.put(coordinateJson)
                }
                reqJson.put("coordinates", coordinatesJson)
                reqJson.put("quickGuard", quickGuard)
            }


        } catch (e: Exception) {
        }

        Log.d("map_update", reqJson.toString())

        // The {:id} and {:gid} placeholders in the template are replaced with the tracker id and
        // the geofence id.
        var url = ConfigURL.GEOFENCE_UPDATE
        url = url.replace("{:id}", geofence!!.colooc.id.toString())
        url = url.replace("{:gid}", geofence!!.id)

        val request = SparaJsonRequest(Request.Method.PUT, url, reqJson, geofenceUpdateSuccessListener(),
                geofenceUpdateErrorListener(), applicationContext)
        // The token is read from preferences at send time.
        request.setAuthorization("Bearer " + mPrefernceManager.coloocAccessToken)
        requestQueue!!.add(request)
        progress.show()


    }

    /**
     * Any error shows the generic message and hides the loader.
     */
    private fun geofenceUpdateErrorListener(): Response.ErrorListener {
        return Response.ErrorListener()
        {
            error ->
            run{
                val errorMsg = resources.getString(R.string.error_common)
                createSnackBar(R.color.red, errorMsg)
                progress.dismiss()
            }
        }
    }

    /**
     * Wraps the overload below as a Volley listener.
     */
    private fun geofenceUpdateSuccessListener(): Response.Listener<JSONObject> {
       return Response.Listener<JSONObject>()
       {
           response -> geofenceUpdateSuccessListener(response)
       }
    }

    /**
     * On status "0" it posts the update event, opens the geofence list with the same extras as a
     * create, and sends the GEO status. Any other status shows a failure snackbar.
     */
    private fun geofenceUpdateSuccessListener(response: JSONObject?) {
        progress.dismiss()
        if (response!=null) {
            try {
                val status = response.getString("status")
                if (status == "0") {
                    hideSoftKeyboard()
                    EventBus.getDefault().postSticky(MessageEvent(MessageEvent.UPDATE_GEOFENCE, "UPDATE_GEOFENCE"))
                    val intent = Intent(this@AddGeofenceActivity, GeofenceListActivity::class.java)
                    intent.putExtra("name", coloocName)
                    intent.putExtra("seen", seen)
                    intent.putExtra("address", address)
                    intent.putExtra("location", location)
                    intent.putExtra("move", move)
                    intent.putExtra("coloocId", "" + coloocId)
                    intent.putExtra("userID", "" + retrivedId)
                    intent.putExtra("userType", "" + userType)
                    intent.putExtra("coloocColor", coloocColor)
                    intent.putExtra("trackerStatus", trackerStatus)
                    intent.putExtra("coloocCategory", coloocCategory)
                    intent.putExtra("latitude", latitude)
                    intent.putExtra("longitude", longitude)
                    intent.putExtra("severity", severity)
                    intent.putExtra("insideGeofence", insideGeofence)
                    intent.putExtra("isRecoveryMode", isRecoveryMode)
                    intent.putExtra("hasGeofence", hasGeofences)
                    intent.putExtra("mac", mac)
                    intent.putExtra("macAddressShort", macAddressShort)
                    intent.putExtra("accuracy", accuracy)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("trackerType", "" + trackerType)
                    intent.putExtra("permission", permission)
                    this@AddGeofenceActivity.startActivity(intent)
                    // The GEO value reflects the edited geofence's stored active flag: "1" when
                    // active, "0" otherwise.
                    var geofenceStatus = if(geofence!!.isActive) "1" else "0"
                    updateTrackerDefaultStatus(geofenceStatus, "GEO")
                } else {
                    val msg = getString(R.string.something_went_w)
                    createSnackBar(R.color.error_red, msg)
                }

            } catch (e: JSONException) {
            }

        }
    }

    /**
     * Shows a short snackbar anchored on the coordinator layout, with white text on the given
     * colour resource.
     */
    private fun createSnackBar(color: Int, msg: String) {
        val snackbar = Snackbar.make(snackRoot, msg, Snackbar.LENGTH_SHORT)

        val snackBarView = snackbar.view
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackBarView.setBackgroundColor(ContextCompat.getColor(this, color))
        snackbar.show()

    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    fun hideSoftKeyboard() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    private fun getResourceId(name: String): Int {
        return resources.getIdentifier(name, "drawable", packageNames)
    }




    /**
     * Only locationRequestCode is handled; other request codes fall through to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            locationRequestCode -> {
                // After a grant, the my-location layer and the location updates that onMapReady
                // and onCreate could not start yet are started, and the last known location is
                // used to seed mBestReading so that saving does not have to wait for the first
                // update.
                if (grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
                    }
                    mgoogleMap?.setMyLocationEnabled(true)
                    mProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
                    mProviderClient.getLastLocation().addOnSuccessListener(object : OnSuccessListener<Location> {

                        override fun onSuccess(location: Location?) {
                            // The last known location can be null.
                            if (location != null) {
                               mBestReading = location
                            }
                        }
                    })



                } else { // permission denied
                    // On denial the map stays without the my-location layer, and saves send no
                    // appLatitude/appLongitude until a reading exists.
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }

    /**
     * Only onCreate or a permission grant request updates again, so after a stop and restart
     * mBestReading keeps its last value.
     */
    override fun onStop() {
        super.onStop()
        if (mProviderClient != null && locationCallback != null)
            mProviderClient.removeLocationUpdates(locationCallback)

    }

    /**
     * Only a timeout while connected shows "unable to connect"; other errors are silent, and a
     * lost connection is already reported by onNetworkConnectionChanged.
     */
    private fun updateTrackerErrorListener(): Response.ErrorListener {
        return Response.ErrorListener(){
            error -> run{
                if (isConnected && error is TimeoutError)
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, this, R.color.red)
        }
        }
    }

    /**
     * Sends a PUT to UPDATE_COLOOC_STATUS with a JSON body such as
     * {"coloocId":…,"configurationType":"GEO","value":"0"}, a bearer token header and a JSON
     * content type. No loader is shown, and the response goes to updateTrackerSuccessListener.
     */
    private fun updateTrackerDefaultStatus(status: String, apiName: String) {
        val requestQueue = MyVolley.getRequestQueue()
        val requestJson = JSONObject()
        val url = ConfigURL.UPDATE_COLOOC_STATUS
        try {
            requestJson.put("coloocId",coloocId)
            requestJson.put("configurationType",apiName)
            requestJson.put("value",status)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val requestBody = requestJson.toString()
        val jsonObjReq = object : StringRequest(Request.Method.PUT, url, updateTrackerSuccessListener(), updateTrackerErrorListener()) {
            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            override fun getBody(): ByteArray {
                // Kotlin's toByteArray encodes in UTF-8, matching the charset declared in the
                // content type.
                return requestBody.toByteArray()
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + mPrefernceManager.coloocAccessToken
                return headers
            }
        }
        requestQueue!!.add(jsonObjReq)
    }

    /**
     * Parses the string response. On status "0", unless caller is 1, it takes the configuration
     * packet, sends it to the tracker over BLE and stores it in preferences. Any missing key
     * throws JSONException, which is only printed, so nothing is synced.
     */
    private fun updateTrackerSuccessListener(): Response.Listener<String> {
        return Response.Listener(){
            response -> run{
                Log.i("trrr-->", response)
            try {
                val responseObj = JSONObject(response)
                val status = responseObj.getString("status")
                val responseJSONObject = responseObj.getJSONObject("object")
                // Serves as a presence check: the call throws when trackerStatusResponse is
                // missing, and the packet is then skipped.
                responseJSONObject.getJSONObject("trackerStatusResponse")
                if (status == "0" && responseJSONObject != null) {

                    if(caller != 1) {
                        // The packet is kept as the string the server sent; the log line only
                        // reports its UTF-8 byte length.
                        val byteArray = responseJSONObject.getString("byteArray")
                        val configVersion = responseJSONObject.getInt("configVersion")
                        Log.i("config size-->", "" + byteArray.toByteArray().size)
                        // The sticky sync event is posted before syncWithTracker starts, so
                        // subscribers registered later still receive the state change.
                        EventBus.getDefault().postSticky(BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED, 1))
                        val bleConfig = BleConfig()
                        bleConfig.updatedPacket = byteArray
                        bleConfig.trackerId = macAddressShort
                        bleConfig.configVersion = configVersion
                        // Sending bleConfig Pojo to Ble Device
                        val dataConfig = DataConfigBleService(this@AddGeofenceActivity)
                        // The service needs the full address and the config before syncWithTracker
                        // is called.
                        dataConfig.setMac(mac)
                        dataConfig.setBleConfig(bleConfig)
                        dataConfig.syncWithTracker()


                        // Adding bleConfig into shared preferences
                        val bleConfigs = mPrefernceManager.bleConfigs
                        // A stored config that equals the new one, by whatever equality BleConfig
                        // defines, is removed and replaced by the new one; if none is stored yet,
                        // the new one is simply added.
                        if (bleConfigs != null) {
                            if (!bleConfigs.contains(bleConfig)) {
                                mPrefernceManager.addBleConfig(bleConfig)
                            } else {
                                val index = bleConfigs.indexOf(bleConfig)
                                Log.i("index-->", "" + index)
                                if (index >= 0) {
                                    val removeBleConfig = bleConfigs[index]
                                    mPrefernceManager.removeBleConfig(removeBleConfig)
                                    mPrefernceManager.addBleConfig(bleConfig)
                                }
                            }
                        } else {
                            mPrefernceManager.addBleConfig(bleConfig)
                        }
                    }

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        }
    }

    /**
     * Pairs with registerReceiver in onResume; unregistering a receiver that was never registered
     * throws, so the two calls must stay together.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Each time the screen resumes, the connectivity receiver is registered and the tracker's
     * geofences are fetched again, so the context overlays are current after returning from
     * another screen.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        ApiManager.getInstance(this).getSparaFence(this, coloocId, geofenceListSuccessListener(), geofenceListErrorListener())
    }

    /**
     * Fetch errors are ignored; whatever overlays were already drawn stay on the map.
     */
    private fun geofenceListErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }

    /**
     * Gson maps the response into GeofenceWrap. On status "0" the list is replaced and redrawn
     * when non-empty. An empty result clears the list but leaves the overlays from an earlier draw
     * on the map.
     */
    private fun geofenceListSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject>()
        {
            response -> run{
            val geofenceWrap = Gson().fromJson(response.toString(), GeofenceWrap::class.java)
            if (geofenceWrap != null && geofenceWrap.status == "0") {
                geofenceList.clear()
                geofenceList.addAll(geofenceWrap.resultList)
                if (geofenceList != null && geofenceList.size > 0) {
                    showActiveFence()
                }

            }
        }
        }
    }

    /**
     * Stores the flag for updateTrackerErrorListener and reports only the loss of a connection,
     * not its return.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        if(!isConnected)
            SnackMessageCreator.createSnackBar(getString(R.string.no_internet), snackRoot, this, R.color.red)
    }

    companion object {
        private val MIN_ACCURACY = 25.0f
        private val MIN_LAST_READ_ACCURACY = 500.0f
        private val MIN_DISTANCE = 5
        private val PERMISSION_REQUEST_FINE_LOCATION = 1
        private val POLLING_FREQ = (30000).toLong()
        private val FASTEST_UPDATE_FREQ = (5000).toLong()
        private val ONE_MIN = (1000 * 60).toLong()
        private val FIVE_MIN = ONE_MIN * 5
        private val TWO_MIN = ONE_MIN * 2
    }


}

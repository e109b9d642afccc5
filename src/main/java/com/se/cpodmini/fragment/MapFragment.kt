/*
 * Shows the signed-in user's trackers on a Google map, refreshes them from the server on a
 * repeating main-thread timer, and also tracks the phone's own position. Each refresh parses the
 * tracker list into results, clears the map, and then has addColoocMarkers draw one marker per
 * tracker. Each marker carries its tracker's fields packed by getSnippet. Tapping a marker splits
 * that snippet back into dataArray, which the share screen, the geofence list screen and the
 * geofence overlays then read by fixed index. Trackers at exactly the same coordinates are grouped
 * in clusteredMap and offered in a bottom sheet. The order of setup matters: onCreate builds the
 * preference manager, the handler and the location requests that onCreateView and onResume use,
 * and markers are drawn only after onMapReady sets mapReady.
 */
package com.se.cpodmini.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.appolica.interactiveinfowindow.InfoWindow
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.android.volley.Request
import com.se.cpodmini.ActivationActivity
import com.se.cpodmini.ColoocHomeActivity
import com.se.cpodmini.GeofenceListActivity
import com.se.cpodmini.LoginController
import com.se.cpodmini.MyVolley
import com.se.cpodmini.R
import com.se.cpodmini.ShareColoocActivity
import com.se.cpodmini.adapter.CellIdPositionInfoWindowAdapter
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.eventbus.PushEvent
import com.se.cpodmini.eventbus.SilentEvent
import com.se.cpodmini.model.ColoocInfo
import com.se.cpodmini.model.ConnectivityResponse
import com.se.cpodmini.model.Geofence
import com.se.cpodmini.model.GeofenceWrap
import com.se.cpodmini.model.PolygonPoints
import com.se.cpodmini.model.ResultList
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.AppHelper
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.DateTimeFormattter
import com.se.cpodmini.utils.GeofenceUtil
import com.se.cpodmini.utils.IconProvider
import com.se.cpodmini.utils.IdProvider
import com.se.cpodmini.utils.PermissionManager
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors

import org.altbeacon.beacon.BeaconConsumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Implements the map-ready and marker-click callbacks, the legacy GoogleApiClient callbacks used
 * for a one-off best position fix, and BeaconConsumer, whose service binding and context methods
 * simply delegate to the host activity.
 */
class MapFragment : Fragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, BeaconConsumer,
    LocationListener, GoogleMap.OnMarkerClickListener {


    //Constants
    companion object {
        /**
         * The durations below are in milliseconds; ONE_MIN is 60,000 ms, so TWO_MIN is 120,000 and
         * FIVE_MIN is 300,000.
         */
        private val TAG = MapFragment::class.java.simpleName
        /**
         * Smallest displacement in metres, given to the legacy request built in onCreate, so that
         * a move of less than 5 m produces no update.
         */
        private const val MIN_DISTANCE = 5
        private const val ONE_MIN: Long = 1000 * 60
        private const val TWO_MIN = ONE_MIN * 2
        private const val FIVE_MIN = ONE_MIN * 5
        private const val PERMISSION_REQUEST_FINE_LOCATION = 1
        /**
         * Fastest interval for the legacy request: 5,000 ms.
         */
        private const val FASTEST_UPDATE_FREQ: Long = 1000 * 5
        /**
         * Normal interval for the legacy request: 30,000 ms.
         */
        private const val POLLING_FREQ = (1000 * 30).toLong()
        //Update frequency in milliseconds
        private const val CURRENT_LOCATION_UPDATE_FREQ = 1000L * 30
        //A fast frequency ceiling in milliseconds
        private const val CURRENT_LOCATION_FASTEST_UPDATE_FREQ = 1000L * 20
        //Minimum accuracy needed for reading to be used
        private const val MIN_ACCURACY = 25.0f

        //Minimum accuracy needed for a previous reading to be used
        private const val MIN_LAST_READ_ACCURACY = 500.0f
    }


    /**
     * Helper built in onCreate from the host activity.
     */
    private var mPermissionManager: PermissionManager? = null
    private var locationActivated: Boolean = false
    private var moveActivated: Boolean = false
    private var loginController: LoginController? = null

    private lateinit var rootView: View
    private lateinit var parentActivity: Activity

    private lateinit var mMapView: MapView
    /**
     * True while a tracker is chosen from the list, from the bottom sheet or by an opened popup.
     * While true, the camera is not recentred on the phone, and each refresh redraws the accuracy
     * circle and geofences of the tracker named in dataArray[0]. slideDown clears it.
     */
    private var isMarkerSelected: Boolean = false
    /**
     * Recomputed on every addColoocMarkers call; true when at least one tracker has no usable
     * coordinates.
     */
    private var showPinSnackMessage: Boolean = false
    /**
     * Position of the last chosen marker. onMarkerClick builds the clusteredMap key from it, and
     * the list selection zooms to it.
     */
    private var selectedMarkerLat: Double = 0.toDouble()
    private var selectedMarkerLng: Double = 0.toDouble()

    /**
     * The phone's own marker, tagged "colooc-current-marker". Null means the marker must be added
     * again on the next location result.
     */
    internal var currentLocationMarker: Marker? = null
    var mPrefernceManager: SharedPrefernceManager? = null
    /**
     * Markers drawn by the latest addColoocMarkers call. It is rebuilt on every call and used to
     * fit the camera and to reopen the popup after a refresh.
     */
    var allMarkers: ArrayList<Marker>? = null
    /**
     * Latest fix from the fused location callback. A refresh uses it to redraw the phone marker
     * after the map is cleared.
     */
    internal var currentLocation: Location? = null
    internal var mGoogleMap: GoogleMap? = null
    /**
     * Main-looper handler that runs mStatusChecker every mInterval milliseconds.
     */
    private var mHandler: Handler? = null
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0

    private var mGoogleApiClient: GoogleApiClient? = null

    private var categoryArray: TypedArray? = null

    /**
     * Bottom popup that slideUp and slideDown move. Its visibility decides whether a map tap or a
     * fling closes it.
     */
    private lateinit var rlMarkerPopUp: RelativeLayout
    /**
     * Overlays for the chosen tracker: polygon and circle geofences, plus the accuracy circle.
     * showActiveFence and slideDown remove them and empty the lists.
     */
    private var polygonList: ArrayList<PolygonPoints>? = null
    private var circleList: ArrayList<Circle>? = null
    private var accuracyCircle: Circle? = null
    /**
     * Last tapped or list-selected marker. After a refresh its tag finds the new marker of the
     * same tracker, and the geofence success listener draws fences for it, so it must be set
     * before that response arrives.
     */
    private var selectedMarker: Marker? = null
    private var connectivityResponse: ConnectivityResponse? = null
    /**
     * Geofences of the chosen tracker, replaced by each successful geofence response, drawn by
     * showActiveFence and passed to the geofence list screen.
     */
    private var geofenceList: MutableList<Geofence>? = null
    private var geofenceUtil: GeofenceUtil? = null
    private var statuName: String? = null
    private var severity: String? = null
    /**
     * Best fix from the legacy location API. onConnected, the camera-idle listener and
     * addColoocMarkers centre on it when there is no tracker to show.
     */
    private var mBestReading: Location? = null
    private var snackRoot: CoordinatorLayout? = null
    /**
     * Set by slideUp. While true, every refresh reopens the popup for the tracker whose marker tag
     * equals selectedMarker's tag.
     */
    private var isPopupOpen: Boolean = false
    private lateinit var ivCenterTracker: ImageView
    private lateinit var ivBuyTracker: ImageView
    private lateinit var ivAddTracker: ImageView
    private lateinit var ivFindMyLocation: ImageView
    private lateinit var ivSatellite: ImageView
    /**
     * Filled only by getCellIdInformation, and only when fine location is granted.
     */
    private var networkOperator: String? = null
    private var cellLocation: GsmCellLocation? = null
    //Update interval in milliseconds
    private var mInterval: Int = 1000 * 30

    /**
     * Package name used by getResourceId to resolve drawable names.
     */
    private var packageName: String? = ""

    /**
     * Set in onMapReady. Before that, tracker responses are stored in results but no markers are
     * drawn.
     */
    private var mapReady: Boolean = false
    private var isZoomAnimate: Boolean = false

    private var currentMarker: String? = null
    /**
     * Fields of the last opened marker, split from its snippet by "_". It starts with 70 empty
     * slots, then becomes the 55-field split array. The list selection writes slots 0 and 5
     * directly, so the next refresh treats that tracker as selected.
     */
    private var dataArray: Array<String?> = arrayOfNulls(70)
    /**
     * Set on the first camera move caused by a gesture. From then on, refreshes stop fitting the
     * camera to all markers; no code here sets it back to false.
     */
    private var isUserInteraction: Boolean = false
    /**
     * Makes the camera centre on the best fix once; the camera-idle listener or onConnected clears
     * it, whichever centres first.
     */
    private var isFirstTime = true
    /**
     * Tracker list from the latest successful response. It is cleared and refilled on every
     * response, and the centre button reads its first entry.
     */
    private var results: MutableList<ResultList>? = null

    private val gson = Gson()
    /**
     * Trackers that share a position, keyed by "lat,lng" built from Double.toString, for example
     * "52.52,13.405". Only positions with more than one tracker are stored.
     */
    private var clusteredMap: HashMap<String, List<ResultList>>? = null


    /**
     * Current map type, loaded from preferences in onCreate and saved again by the satellite
     * toggle.
     */
    private var mapType: Int = GoogleMap.MAP_TYPE_NORMAL

    /**
     * Callback and request for the live phone marker, driven by fusedLocationClient between
     * onResume and onPause. They are separate from mLocationRequest, which only refines
     * mBestReading.
     */
    private var locationCallback: LocationCallback? = null
    private lateinit var locationRequest: LocationRequest
    lateinit var fusedLocationClient: FusedLocationProviderClient
    private var mLocationRequest: LocationRequest? = null
    /**
     * Makes the camera jump to the phone only on the very first live fix of this fragment
     * instance.
     */
    private var isMyLocationUpdateFirstTime: Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Must complete before onCreateView, which uses mPrefernceManager and starts the
     * handler-driven polling created here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // Requires the host to be an Activity; it is cast again below to ColoocHomeActivity.
        parentActivity = activity as Activity
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        screenHeight = metrics.heightPixels
        screenWidth = metrics.widthPixels

        mPrefernceManager = SharedPrefernceManager(parentActivity)
        // Zero means no interval was stored, so the 30,000 ms default stays; any other stored
        // value replaces it.
        if (mPrefernceManager!!.mapRefreshInterval != 0) {
            mInterval = mPrefernceManager!!.mapRefreshInterval
        }

        Log.i("mInterval", mInterval.toString() + "")

        mHandler = Handler(Looper.getMainLooper())

        packageName = requireActivity().packageName

        // Builds the legacy location client once per instance. onStart connects it, which leads to
        // onConnected.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }
        categoryArray = resources.obtainTypedArray(R.array.category_id)
        mPermissionManager = PermissionManager(parentActivity)
        circleList = ArrayList()
        polygonList = ArrayList()
        geofenceList = ArrayList()
        results = ArrayList()
        loginController = LoginController(parentActivity)
        geofenceUtil = GeofenceUtil(parentActivity)
        // Legacy request used only by onConnected: high accuracy, 30,000 ms interval, 5,000 ms
        // fastest and 5 m smallest displacement.
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.interval = POLLING_FREQ
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_FREQ
        mLocationRequest!!.smallestDisplacement = MIN_DISTANCE.toFloat()

        allMarkers = ArrayList()
        // First tracker request. The map is usually not ready yet, so the response only fills
        // results.
        createLatesColoocInfoRequest()
        // The host must be a ColoocHomeActivity; it calls back here when a tracker is chosen from
        // its list or after geofences change.
        val coloocActivity = parentActivity as ColoocHomeActivity
        coloocActivity.passInterface(object : ColoocHomeActivity.SparaMapFragmentListener {
            override fun showOnMapClickListener(
                lat: Double,
                longt: Double,
                name: String,
                id: String,
                markerOptions: MarkerOptions
            ) {

                // Slot 0 (name) and slot 5 (id) are what addColoocMarkers and the geofence fetch
                // read, so the refresh below draws the accuracy circle and fences for this
                // tracker.
                isMarkerSelected = true
                dataArray[0] = name
                dataArray[5] = id

                selectedMarkerLat = lat
                selectedMarkerLng = longt

                // The given marker is added only when no marker has been chosen yet; otherwise the
                // earlier selectedMarker is kept.
                if (selectedMarker == null) {
                    selectedMarker = mGoogleMap!!.addMarker(markerOptions)
                    selectedMarker!!.tag = id
                }
                // Redraws at once so the circle and geofences of the chosen tracker appear without
                // waiting for the next poll.
                createLatesColoocInfoRequest()
                mGoogleMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            selectedMarkerLat,
                            selectedMarkerLng
                        ), 14f
                    )
                )

            }

            // Redraws so that geofence changes made on the list screen show up.
            override fun refreshMapAfterGeoUpdate() {
                createLatesColoocInfoRequest()
            }

        })

        // Must run before onResume, which passes locationRequest and locationCallback to the fused
        // client.
        createLocationCallback()
        createLocationRequest()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // Restores the saved map type; onMapReady applies it once the map exists.
        mapType = mPrefernceManager!!.mapType

    }

    /**
     * Reads the serving GSM cell and the operator code, but only when fine location is granted;
     * otherwise both fields keep their previous values.
     */
    private fun getCellIdInformation() {
        val telephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cellLocation = telephonyManager.cellLocation as GsmCellLocation
            networkOperator = telephonyManager.networkOperator
        }
    }

    /**
     * Inflates the map layout, starts the asynchronous map load and the polling loop, and wires
     * the floating buttons.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_map, container, false)

        rlMarkerPopUp = rootView.findViewById(R.id.popView)

        // Initialises the Maps SDK before the MapView and bitmap factories are used.
        MapsInitializer.initialize(requireActivity())
        mMapView = rootView.findViewById(R.id.colooc_map)
        // The MapView needs each lifecycle call forwarded; onResume, onPause, onSaveInstanceState,
        // onLowMemory and onDestroy do the rest. getMapAsync later calls onMapReady.
        mMapView.onCreate(savedInstanceState)
        mMapView.getMapAsync(this)
        snackRoot = rootView.findViewById(R.id.snackMap)

        ivCenterTracker = rootView.findViewById(R.id.ivCenterTracker)
        ivBuyTracker = rootView.findViewById(R.id.ivBuyTracker)
        ivAddTracker = rootView.findViewById(R.id.ivAddTracker)
        ivFindMyLocation = rootView.findViewById(R.id.ivFindMyLocation)
        ivSatellite = rootView.findViewById(R.id.ivSatellite)
        // A user with no trackers is sent straight to the activation screen.
        if (mPrefernceManager!!.coloocCount == 0) {
            val qrCodeActivity = Intent(parentActivity, ActivationActivity::class.java)
            startActivity(qrCodeActivity)
        }
        Log.d(TAG, "onCreateView")

        // Sends a request at once and then one every mInterval; onDestroyView stops it. Together
        // with onCreate, creating the fragment sends two requests.
        startRepeatingTask()
        // Centres on the first tracker in results at zoom 14. Nothing happens when the list is
        // empty or either coordinate is exactly 0.0.
        ivCenterTracker.setOnClickListener {
            val lat: Double
            val lng: Double
            val temp = results?.getOrNull(0)
            lat = temp?.latitude ?: 0.0
            lng = temp?.longitude ?: 0.0
            if (lat != 0.0 && lng != 0.0) {
                val latLng = LatLng(lat, lng)
                mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            }
        }

        // Opens the purchase page in whatever app handles ACTION_VIEW for that link.
        ivBuyTracker.setOnClickListener {
            val url = "https://shop.example/products/tracker-mini"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)

        }

        // Opens the activation screen to add another tracker.
        ivAddTracker.setOnClickListener {
            val qrCodeActivity = Intent(parentActivity, ActivationActivity::class.java)
            startActivity(qrCodeActivity)
        }

        // The handler gets this fragment so it can work with the map and the current location.
        ivFindMyLocation.setOnClickListener(CurrentLocationClickListener(this))

        ivSatellite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps before the map is ready are ignored, so the icon and the saved type stay in
                // step.
                if (mGoogleMap != null) {
                    // The choice is saved so onMapReady and onResume restore it.
                    if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                        mapType = GoogleMap.MAP_TYPE_SATELLITE
                        ivSatellite.setImageResource(R.drawable.ic_satellite_map_on)
                    } else {
                        mapType = GoogleMap.MAP_TYPE_NORMAL
                        ivSatellite.setImageResource(R.drawable.ic_satellite_map_off)
                    }
                    mGoogleMap!!.mapType = mapType
                    mPrefernceManager!!.setMapType(mapType)
                }

            }

        })

        return rootView
    }


    /**
     * Forwards saved state so the MapView can restore its camera.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }


    /**
     * Connecting leads to onConnected. Registration delivers any pending sticky MessageEvent,
     * SilentEvent or PushEvent at once to the subscribers below.
     */
    override fun onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }

        EventBus.getDefault().register(this)

        super.onStart()
    }

    /**
     * Unregisters so events posted while stopped stay sticky until the next onStart.
     */
    override fun onStop() {
        if (mGoogleApiClient != null)
            mGoogleApiClient!!.disconnect()
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    /**
     * Runs once the map is loaded: checks the permission, marks the map ready, applies the saved
     * type and installs the tap, idle and gesture listeners.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        setUpMap()
        mapReady = true

        // Marker taps go to onMarkerClick, which consumes them.
        mGoogleMap!!.setOnMarkerClickListener(this)

        mGoogleMap!!.uiSettings.isMapToolbarEnabled = false
        mGoogleMap!!.uiSettings.isZoomControlsEnabled = false

        mGoogleMap!!.mapType = mapType


        if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
            ivSatellite.setImageResource(R.drawable.ic_satellite_map_off)
        } else {
            ivSatellite.setImageResource(R.drawable.ic_satellite_map_on)
        }

        // Tapping empty map closes the popup if it is open.
        mGoogleMap!!.setOnMapClickListener {
            if (rlMarkerPopUp.visibility == View.VISIBLE) {
                slideDown(rlMarkerPopUp)
            }
        }

        // mZoom starts at 0, so the first idle event counts as a zoom change. That event centres
        // on the best fix once, unless a tracker is selected.
        mGoogleMap!!.setOnCameraIdleListener {
            if (mGoogleMap!!.cameraPosition.zoom != mZoom) {
                mZoom = mGoogleMap!!.cameraPosition.zoom

                if (mBestReading != null && !isMarkerSelected && isFirstTime) {
                    mGoogleMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                mBestReading!!.latitude,
                                mBestReading!!.longitude
                            ), 14f
                        )
                    )
                    isFirstTime = false
                }
            }
            mZoom = mGoogleMap!!.cameraPosition.zoom
        }

        // Only user gestures count. Moves made by animateCamera or moveCamera leave
        // isUserInteraction unchanged, so marker fitting goes on until the user pans or zooms.
        mGoogleMap!!.setOnCameraMoveStartedListener { reason ->
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                isUserInteraction = true
            }
        }


    }

    /**
     * Without fine location, shows an explanation and asks for the permission when it is
     * dismissed; with it, shows the find-my-location button.
     */
    private fun setUpMap() {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("App needs location access")
            builder.setMessage("Please grant location access so this app can detect beacons")
            builder.setPositiveButton(android.R.string.ok, null)
            // The system permission request starts only after the explanation dialog is dismissed.
            builder.setOnDismissListener {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_FINE_LOCATION
                )
            }
            builder.show()


        } else
        // Permission has already been granted
            ivFindMyLocation.visibility = View.VISIBLE


    }


    // Packs the tracker fields into the marker snippet, separated by "_"; they are read back by index.
    private fun getSnippet(result: ResultList): String {
        // Readers depend on this field order. Known indices are 0 name, 1 detectedTime, 2 address,
        // 3 moveNotification, 5 coloocId, 10 category, 14 status name, 15 severity, 20 permission,
        // 28 alarms JSON, 32 trackerType, 37 insideGeofence, 38 recovery mode, 43 isLowBattery, 44
        // hasGeofence, 46 accuracy, 48 sourceType, 50 batteryStatus, 52 connectionStatus and 54
        // nextUpdateAt. A value that holds "_" shifts every later index.
        val insideGeofence = result.geofence != null
        // Empty when the tracker has no geofence object. The flag above (index 37) is true
        // whenever one is present.
        val insidedGeofenceName = result.geofence?.name ?: ""
        // Builds 55 fields, indices 0 to 54. Index 11 is always 0, indices 1 and 51 both hold
        // detectedTime, and index 28 is the Gson JSON of the alarms. A null String field is
        // written as the text "null", which toBoolean reads as false.
        return result.coloocName + "_" +
                result.detectedTime + "_" +
                result.address + "_" +
                result.moveNotification + "_" +
                result.locationNotification + "_" +
                result.coloocId + "_" +
                result.userId + "_" +
                result.userType + "_" +
                result.coloocColor + "_" +
                result.trackerStatus + "_" +
                result.coloocCategory + "_" +
                0 + "_" +
                result.ownerFirstName + "_" +
                result.ownerLastName + "_" +
                result.trackerStatusName + "_" +
                result.trackerStatusSeverity + "_" +
                (result.trackerLatestAlertTriggeredAt ?: "") + "_" +
                result.temperature + "_" +
                result.batteryLevel + "_" +
                result.imei + "_" +
                result.userPermission + "_" +
                result.activeMsg + "_" +
                result.inactiveMsg + "_" +
                result.maxTemperature + "_" +
                result.minTemperature + "_" +
                result.activeMsgTitle + "_" +
                result.inactiveMsgTitle + "_" +
                result.trackerStatusId + "_" +
                gson.toJson(result.alarms) + "_" +
                result.batteryLevelMsg + "_" +
                result.batteryLevelSeverity + "_" +
                result.isLastSeenVisible + "_" +
                result.trackerType + "_" +
                result.macAddress + "_" +
                result.activationCode + "_" +
                result.autoAlaram + "_" +
                result.macAddressShort + "_" +
                insideGeofence.toString() + "_" +
                result.isRecoveryMode.toString() + "_" +
                insidedGeofenceName + "_" +
                result.syncStatus + "_" +
                result.isInsideNotification + "_" +
                result.isOutsideNotification + "_" +
                result.isLowBattery.toString() + "_" +
                result.isHasGeofence.toString() + "_" +
                result.altitude + "_" +
                result.accuracy + "_" +
                result.firmwareVersion + "_" +
                result.sourceType + "_" +
                result.requestUpdate + "_" +
                result.batteryStatus + "_" +
                result.detectedTime + "_" +
                result.connectionStatus + "_" +
                result.currentState + "_" +
                result.nextUpdateAt
    }


    /**
     * Adds a marker for every tracker with a known position. Trackers sharing a
     * position are grouped into one marker and remembered in clusteredMap.
     */
    private fun addColoocMarkers(resultList: List<ResultList>?) {
        // Rebuilt from scratch on every call; the caller has already cleared the map, so old
        // markers are gone.
        clusteredMap = HashMap()
        allMarkers!!.clear()
        if (resultList != null) {
            // Full copy of the list, searched for other trackers at the same coordinates.
            val results = ArrayList<ResultList>()
            results.addAll(resultList)

            val latLngBuilder = LatLngBounds.Builder()

            showPinSnackMessage = false
            for (result in resultList) {
                // Once the fragment is detached, no markers are drawn, because resources and views
                // are no longer usable.
                if (isAdded) {
                    // Trackers with a null or 0.0 coordinate get no marker and turn on the waiting
                    // snackbar, whatever their place in the list.
                    if (result.latitude != null && result.latitude != 0.0 && result.longitude != 0.0 && result.longitude != null) {
                        var icon: BitmapDescriptor? = null
                        val longitude: Double = result.longitude!!
                        val latitude: Double = result.latitude!!
                        /**
                         * Check if duplicate result is available
                         */
                        val duplicateResult = ArrayList<ResultList>()

                        // Collects the entries at this position that ColoocMarkerFilter accepts; a
                        // count above one is treated as a shared position.
                        duplicateResult.addAll(
                            results.stream().filter(ColoocMarkerFilter(latitude, longitude))
                                .collect(Collectors.toList())
                        )
                        if (duplicateResult.size > 1) {
                            // Each tracker in the group reaches this line and rewrites the same
                            // key, so every one of them gets a stacked marker at that spot with
                            // the group icon.
                            clusteredMap!![result.latitude.toString() + "," + result.longitude.toString()] =
                                duplicateResult
                        }
                        val hasGeofence: Boolean = result.geofence != null
                        val connectivityStatus = result.connectionStatus
                        // isRecoveryMode, isHasGeofence and connectionStatus are forced non-null
                        // here, so a tracker missing any of them stops the loop with an exception.
                        val colorVar = ColorProvider.get(parentActivity)
                            .getTrackerStatusColor(
                                hasGeofence,
                                result.isRecoveryMode!!,
                                result.isHasGeofence!!,
                                result.trackerType, true, connectivityStatus!!
                            )


                        // A shared position gets an icon showing the group size. A single tracker
                        // gets the cell-id icon when its source is "CID", otherwise the normal
                        // category icon.
                        if (duplicateResult.size > 1) {
                            icon = IconProvider.get(parentActivity).provideMapMutipleMarker(
                                result.coloocCategory,
                                colorVar,
                                duplicateResult.size,
                                rootView as ViewGroup
                            )
                        } else {
                            // Base marker
                            if(result.sourceType=="CID"){
                                icon = IconProvider.get(parentActivity)
                                    .provideMapCellIdMarker(
                                        result.coloocCategory,
                                        colorVar,
                                        rootView as ViewGroup
                                    )
                            }else {
                                icon = IconProvider.get(parentActivity)
                                    .provideMapMarker(result.coloocCategory, colorVar)
                            }
                        }

                        val markerOptions = MarkerOptions()
                            .position(LatLng(result.latitude!!, result.longitude!!))
                            .title(result.coloocName)
                            .snippet(getSnippet(result))
                            .icon(icon)

                        // The tag is the tracker id. After a refresh, the response listener
                        // compares it with selectedMarker's tag to reopen the popup.
                        val marker = mGoogleMap!!.addMarker(markerOptions)!!
                        marker.tag = result.coloocId

                        allMarkers!!.add(marker)

                        // Collects only drawn positions, so the camera fit below ignores trackers
                        // without coordinates.
                        latLngBuilder.include(marker.position)


                        dataArray[15] = result.trackerStatusSeverity

                        // The selected tracker is found by comparing names with dataArray[0], so
                        // any tracker with that name matches.
                        if (isMarkerSelected) {
                            if (dataArray[0] != null && result.coloocName == dataArray[0]) {
                                // Each refresh removes the previous accuracy circle, draws a new
                                // one at the fresh position, and fetches geofences again for the
                                // id in dataArray[5].
                                accuracyCircle?.remove()

                                accuracyCircle = if (result.sourceType == "CID") {
                                    // The radius is this tracker's accuracy, which a selection
                                    // from the list does not load into dataArray.
                                    geofenceUtil!!.setAccuracyCircleOfCellId(
                                        mGoogleMap,
                                        marker.position.latitude,
                                        marker.position.longitude,
                                        result.accuracy!!
                                    )
                                } else {
                                    // Non-cell sources pass the accuracy through as it is; the
                                    // cell-id branch above forces it non-null.
                                    geofenceUtil!!.setAccuracyCircle(
                                        mGoogleMap,
                                        marker.position.latitude,
                                        marker.position.longitude,
                                        result.accuracy
                                    )
                                }
                                //Fetch Geofence for selected marker.


                                ApiManager.getInstance(parentActivity).getSparaFence(
                                    parentActivity, dataArray[5],
                                    geofenceListSuccessListener(), geofenceListErrorListener()
                                )


                            }
                        }

                        // A tracker named by a tapped notification is opened once: the camera
                        // moves to it unless another tracker is selected, its popup opens, and
                        // both preference flags are cleared so later refreshes skip this block.
                        if (mPrefernceManager!!.hasPushColooc()) {
                            if (mPrefernceManager!!.pushColoocId == result.coloocId.toString()) {
                                if (!isMarkerSelected) {
                                    mGoogleMap!!.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            LatLng(
                                                result.latitude!!,
                                                result.longitude!!
                                            ), 14f
                                        )
                                    )
                                }
                                selectedMarker = marker
                                marker.tag = result.coloocId
                                loadMarkerPopUpDialog(marker)
                                mPrefernceManager!!.setPushColooc(false)
                                mPrefernceManager!!.setPushColoocID("")
                            }
                        }

                    } else {
                        // One tracker without coordinates is enough to show the waiting snackbar
                        // after the loop.
                        showPinSnackMessage = true
                    }
                }

            }

            Log.d(TAG, "Added markers")
            Log.d(TAG, "Added markers" + resultList.size)
            // Fits all markers with the map_padding margin, or falls back to the best phone fix at
            // zoom 14. This is skipped after any user gesture or while a notification tracker is
            // still pending.
            if (!mPrefernceManager!!.hasPushColooc() && !isUserInteraction) {
                if (allMarkers != null && allMarkers!!.size > 0) {
                    val latLngBounds = latLngBuilder.build()
                    val cameraUpdate =
                        CameraUpdateFactory.newLatLngBounds(
                            latLngBounds,
                            resources.getDimension(R.dimen.map_padding).toInt()
                        )
                    mGoogleMap!!.moveCamera(cameraUpdate)
                } else if (mBestReading != null) {
                    mGoogleMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                mBestReading!!.latitude,
                                mBestReading!!.longitude
                            ), 14f
                        )
                    )
                }
            }

            // Tells the user that at least one tracker has no first position yet.
            if (showPinSnackMessage) {
                SnackMessageCreator.createSnackBar(
                    getString(R.string.waiting_for_first_location),
                    snackRoot,
                    parentActivity,
                    R.color.color_sync_fail
                )
            }
        }
    }


    /**
     * The coarse request made in onConnected also uses code 1, so both requests end in this
     * branch; a refusal shows the explanation again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_FINE_LOCATION -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "fine location permission granted")
                } else {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setMessage("Please grant location access so this app can detect beacons")
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener(PermissionsDismissListener)
                    builder.show()
                }
            }
        }

    }


    /**
     * Forwarded so the MapView frees its resources together with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    /**
     * removeCallbacks drops every pending post of mStatusChecker, so polling stops with the view
     * and no response is requested for a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mHandler!!.removeCallbacks(mStatusChecker)
    }


    /**
     * Called after onStart connects. It asks for any missing permission, then takes the last known
     * fix, and starts a one-minute burst of legacy updates when that fix is missing, coarse or
     * stale.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("App needs location access")
            builder.setMessage("Please grant location access so this app can detect beacons")
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_FINE_LOCATION
                )
            }
            builder.show()
        }

        // When Play services are missing, servicesAvailable shows the system error dialog and
        // nothing more happens here.
        if (servicesAvailable()) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle("App needs location access")
                builder.setMessage("Please grant location access so this app can detect beacons")
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        1
                    )
                }
                builder.show()


            } else {
                // Returns null unless a last fix exists with accuracy of 500 m or better.
                mBestReading = bestLastKnownLocation(
                    MIN_LAST_READ_ACCURACY,
                    FIVE_MIN
                )
                // For example, a 30 m fix taken three minutes ago is older than now minus 120,000
                // ms, so fresh updates are requested; onLocationChanged then keeps any more
                // accurate reading.
                if (mBestReading == null || mBestReading!!.accuracy > MIN_LAST_READ_ACCURACY
                    || mBestReading!!.time < System.currentTimeMillis() - TWO_MIN
                ) {
                    if (AppHelper.checkLocationEnabled(requireContext())) {
                        if (mGoogleApiClient != null) {
                            // Uses the 30 s / 5 s / 5 m request built in onCreate, with this
                            // fragment as the listener.
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient!!,
                                mLocationRequest!!, this
                            )
                        }
                        // Stop listening after one minute
                        Executors.newScheduledThreadPool(1).schedule(Runnable {
                            // Runs on a thread of a single-thread pool created on each connect.
                            // onLocationChanged may already have removed the updates once a
                            // reading gets below 25 m.
                            if (mGoogleApiClient != null) {
                                LocationServices.FusedLocationApi.removeLocationUpdates(
                                    mGoogleApiClient!!,
                                    this@MapFragment
                                )
                            }
                        }, ONE_MIN, TimeUnit.MILLISECONDS)
                    }
                }

                val map = mGoogleMap
                // Null until onMapReady runs; it then turns the zoom controls off and centres on
                // the best fix at the first idle camera.
                map?.uiSettings?.isZoomControlsEnabled = false

                // The same one-shot centring as the camera-idle listener; whichever of the two has
                // a fix first clears isFirstTime.
                if (map != null && mBestReading != null && !isMarkerSelected && isFirstTime) {
                    mGoogleMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                mBestReading!!.latitude,
                                mBestReading!!.longitude
                            ), 14f
                        )
                    )
                    isFirstTime = false
                }

            }
        }

    }

    /**
     * Part of BeaconConsumer; returns the host activity's application context.
     */
    override fun getApplicationContext(): Context {
        return requireActivity().applicationContext
    }


    /**
     * Shows a push message saved while the screen was away, resumes the map, restarts live phone
     * tracking, and reapplies a map type changed on another screen.
     */
    override fun onResume() {
        super.onResume()

        if (mPrefernceManager!!.hasPushEvents()) {
            SnackMessageCreator.createSnackBar(
                mPrefernceManager!!.pushEventData.pushMessage, snackRoot,
                requireContext(),
                ColorProvider.get(requireContext()).getColorByPushType(
                    mPrefernceManager!!.pushEventData.messageType
                )
            )
            // Clearing the flag makes the stored message show only once.
            mPrefernceManager!!.setPushEventsAvailability(false)
        }


        mMapView.onResume()
        requestLocationUpdates()

        // mGoogleMap is forced non-null here, so this path needs the map to be loaded when the
        // saved type differs.
        if (mapType != mPrefernceManager!!.mapType) {
            mapType = mPrefernceManager!!.mapType


            mGoogleMap!!.mapType = mapType


            if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                ivSatellite.setImageResource(R.drawable.ic_satellite_map_off)
            } else {
                ivSatellite.setImageResource(R.drawable.ic_satellite_map_on)
            }

        }
    }


    /**
     * Stopping updates also clears currentLocationMarker once removal completes, so the next
     * resume adds a fresh phone marker.
     */
    override fun onPause() {
        super.onPause()
        mMapView.onPause()

        stopLocationUpdates()
    }

    /**
     * BeaconConsumer binding is delegated to the host activity; both calls need the fragment to be
     * attached.
     */
    override fun unbindService(serviceConnection: ServiceConnection) {
        requireActivity().unbindService(serviceConnection)
    }

    override fun bindService(
        intent: Intent,
        serviceConnection: ServiceConnection,
        i: Int
    ): Boolean {
        return requireActivity().bindService(intent, serviceConnection, i)
    }


    override fun onConnectionSuspended(cause: Int) {}


    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onBeaconServiceConnect() {}

    /**
     * Left-pads with "0" to 16 characters, for example "101" becomes thirteen zeros followed by
     * "101". Input of 16 or more characters is returned unchanged, because the loop never runs.
     */
    private fun reminingByteAppender(maipulator: String): String {

        var `val` = ""
        val maxLength = 16
        val remainingLength = maxLength - maipulator.length

        var i = 1
        while (i <= remainingLength) {
            `val` += "0"
            i++

        }

        `val` += maipulator

        return `val`
    }

    // This methos is use to generate colocc id. Major and mnor is combine using this funcion.
    private fun generateColoocId(major: String, minor: String): String {

        // Non-numeric input makes parseInt throw NumberFormatException.
        val majorInTnt = Integer.parseInt(major)
        val minorInTnt = Integer.parseInt(minor)

        var majorstr = Integer.toBinaryString(majorInTnt)
        var minorstr = Integer.toBinaryString(minorInTnt)

        if (majorstr.length < 16) {
            majorstr = reminingByteAppender(majorstr)
        }
        if (minorstr.length < 16) {
            minorstr = reminingByteAppender(minorstr)
        }

        // Keeps the upper 8 bits of the padded 16-bit minor. Example: major 1 and minor 256 give
        // "0000000000000001" plus "00000001", which parses to 257.
        val minorindex = minorstr.length / 2
        val stirig2 = minorstr.substring(0, minorindex)

        Log.i("major --->", major)
        Log.i("minor --->", minorstr)

        Log.i("id part1 --->", majorstr)
        Log.i("id part2 1 --->", minorstr)
        Log.i("id part2 --->", stirig2)

        val stringid = majorstr + stirig2
        val iddec = Integer.parseInt(stringid, 2)

        return "" + iddec
    }

    // The status is held in bits 8 to 16 of the binary minor value.
    private fun generateStatus(minor: String): String {
        // Example: minor 258 pads to "0000000100000010", characters 8 to 15 are "00000010", and
        // the result is "2".
        var minorstr = Integer.toBinaryString(Integer.parseInt(minor))

        if (minorstr.length < 16) {
            minorstr = reminingByteAppender(minorstr)
        }

        val string2 = minorstr.substring(8, 16)

        Log.i("status binary --->", string2)

        val statusdec = Integer.parseInt(string2, 2)

        return "" + statusdec
    }


    /**
     * Keeps only readings more accurate than the current best, whatever their age. For readings of
     * 80 m, 40 m and 20 m, each replaces the last, and the 20 m one also stops the legacy updates.
     */
    override fun onLocationChanged(location: Location) {
        // Determine whether new location is better than current best
        // estimate
        if (mBestReading == null
            || location.accuracy < mBestReading!!.accuracy
        ) {
            // Update best estimate
            mBestReading = location

            // When the location accuracy achieves the desired
            // level, stop listening for updates
            if (mBestReading!!.accuracy < MIN_ACCURACY) {
                if (AppHelper.checkLocationEnabled(context)) {
                    if (mGoogleApiClient != null) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(
                            mGoogleApiClient!!,
                            this
                        )
                    }
                }

            }


        }
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code shows the Play services error
     * dialog.
     */
    private fun servicesAvailable(): Boolean {
        val resultCode = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(requireActivity())

        if (ConnectionResult.SUCCESS == resultCode) {
            return true
        } else {
            val dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, requireActivity(), 0)
            dialog!!.show()
            return false
        }


    }


    /**
     * Looks at the single last location of the legacy client and returns it only when it passes
     * both limits. The permission dialog may be shown while the read still goes ahead.
     */
    private fun bestLastKnownLocation(minAccuracy: Float, minTime: Long): Location? {
        var bestResult: Location? = null
        var bestAccuracy = Float.MAX_VALUE
        var bestTime = Long.MIN_VALUE

        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("App needs location access")
            builder.setMessage("Please grant location access so this app can detect beacons")
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_FINE_LOCATION
                )
            }
            builder.show()
        }

        // With location services off, nothing is read and the method returns null.
        if (AppHelper.checkLocationEnabled(context)) {
            val mCurrentLocation = if (mGoogleApiClient != null)
                LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient!!
                )
            else
                null

            if (mCurrentLocation != null) {
                val time = mCurrentLocation.time
                val accuracy = mCurrentLocation.accuracy

                // Check against any minimum criteria

                if (accuracy < bestAccuracy) {
                    bestResult = mCurrentLocation
                    bestAccuracy = accuracy
                    bestTime = time
                }
            }

        }

        // Return best reading or null
        return if (bestAccuracy > minAccuracy || bestTime < minTime) {
            null
        } else {
            bestResult
        }
    }


    /**
     * Queues a GET to TRACKER_ROOT with the user id. Each call adds an independent request, and
     * every response clears and redraws the map, so overlapping polls simply redraw twice.
     */
    private fun createLatesColoocInfoRequest() {

        // The shared Volley queue must already exist, or this throws.
        val queue = MyVolley.getRequestQueue()!!
        Log.d(TAG, "createLatesColoocInfoRequest")
        val params = JSONObject()

        try {
            params.put("id", mPrefernceManager!!.userId)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val coloocRequest = LatesColoocInfoRequest(
            this, params, Request.Method.GET, ConfigURL.TRACKER_ROOT, params,
            latestInfoRequestSuccessListener(), latestInfoErrorListener()
        )
        queue.add(coloocRequest)

    }


    private fun latestInfoRequestSuccessListener(): Response.Listener<JSONObject> {
        // Parses the tracker list, wipes every map object, restores the phone marker, stores the
        // new list and redraws once the map is ready, then reopens any open popup.
        return Response.Listener { response ->

            Log.i("ddd full map--->", response.toString())


            val res = Gson().fromJson<ColoocInfo>(response.toString(), ColoocInfo::class.java)

            Log.d(TAG, "latestInfoRequestSuccessListener")

            Log.i("ddd status map-->", res.status.toString())
            if (mGoogleMap != null) {
                Log.d(TAG, "map Cleared")
                // clear() also removes the accuracy circle, geofence overlays and hidden cluster
                // markers, so they exist only until the next poll unless drawn again.
                mGoogleMap!!.clear()
                // The phone marker is redrawn only if it existed and a fix is known. Otherwise the
                // reference is dropped so the location callback adds a new one.
                if (currentLocationMarker != null && currentLocation != null) {
                    addCurrentLocationMarker(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                }else{
                    currentLocationMarker =null
                }
            }

            // Cleared even when the response has no list, so a response without resultList leaves
            // the map empty.
            results!!.clear()

            if (res.resultList != null) {
                results!!.addAll(res.resultList!!)
                // Before onMapReady the list is kept; markers appear on the first poll after the
                // map is ready.
                if (mapReady) {

                    addColoocMarkers(results)

                    if (isPopupOpen) {
                        // The ColoocHomeActivity's list marker may be tagged with an id; tags of
                        // LatLng type are skipped, and the match is by reference (===).
                        for (marker in allMarkers!!) {
                            if (marker.tag !is LatLng && marker.tag === selectedMarker!!.tag) {
                                loadMarkerPopUpDialog(marker)
                            }
                        }
                    }
                }
            }

        }
    }

    private fun latestInfoErrorListener(): Response.ErrorListener {
        // Only an authentication failure leads to a new login request; any other error is logged
        // and the map keeps its current markers.
        return Response.ErrorListener { error ->
            Log.i("ddd -->", error.toString())
            if (error is AuthFailureError) {
                loginController!!.createLoginRequest()
            }
        }
    }


    /*
     * Opens the details of the clicked tracker, or a list of trackers
     * when several of them share the clicked position.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        // The phone marker is ignored, but its tap is still consumed below.
        if (marker.tag != "colooc-current-marker") {
            selectedMarker = marker
            selectedMarkerLat = marker.position.latitude
            selectedMarkerLng = marker.position.longitude

                /**
                 * Hidden markers for the trackers at the clicked position
                 */
                val nearByMarkers = ArrayList<Marker>()

                // The key is rebuilt from the marker's own coordinates, so a group is found only
                // when they match the response's doubles exactly.
                if (clusteredMap!!.containsKey(selectedMarkerLat.toString() + "," + selectedMarkerLng.toString())) {

                    val offsetX =
                        resources.getDimension(R.dimen.marker_offset_x).toInt()
                    val offsetY =
                        resources.getDimension(R.dimen.marker_offset_y).toInt()
                    val markerSpec = InfoWindow.MarkerSpecification(offsetX, offsetY)
                    val windowFrag: Fragment = RecyclerViewFragment()
                    val window = InfoWindow(
                        marker,
                        markerSpec,
                        windowFrag
                    )

                    // Adds one invisible marker per tracker in the group, each carrying its own
                    // snippet for the bottom sheet. They stay on the map until the next clear.
                    for (nearByMarker in clusteredMap!![selectedMarkerLat.toString() + "," + selectedMarkerLng.toString()]!!) {
                        val markerOptions =
                            MarkerOptions().position(
                                LatLng(
                                    nearByMarker.latitude!!,
                                    nearByMarker.longitude!!
                                )
                            )
                                .title(nearByMarker.coloocName)
                                .snippet(getSnippet(nearByMarker))
                                .visible(false)
                        nearByMarkers.add(mGoogleMap!!.addMarker(markerOptions))

                    }
                    showMutipleMarkerDialog(nearByMarkers)
                } else
                    loadMarkerPopUpDialog(marker)

        }
        // Returning true consumes the tap, so the map neither centres on the marker nor opens its
        // default info window.
        return true
    }

    /**
     * Builds a bottom sheet with one row per marker, coloured by status. Tapping a row opens that
     * tracker's popup.
     */
    private fun showMutipleMarkerDialog(nearByMarkers: ArrayList<Marker>?) {


        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)

        val dialogView = inflater.inflate(R.layout.custom_info_window, null)
        dialog.setContentView(dialogView)

        val linearLayout = dialogView.findViewById<LinearLayout>(R.id.llMarkers)

        var tvTrackerName: TextView
        var ivTrackerIcon: ImageView
        var tvTrackerAddress: TextView
        if (nearByMarkers != null && nearByMarkers.size > 0) {
            linearLayout.removeAllViews()
            for (marker in nearByMarkers) {
                // Reads fixed snippet indices. A snippet with extra "_" characters shifts them,
                // and data[52].toInt() throws when that field is not an integer.
                val data = marker.snippet!!.split("_").toTypedArray()
                val trackerType = data[32]
                val trackerName = data[0]
                val trackerAddress = data[2]
                val isInsideOutsideGeofence = data[37].toBoolean()
                val isRecoveryMode = data[38].toBoolean()
                val isLowBattery = data[43].toBoolean()
                val hasGeofence = data[44].toBoolean()
                val sourceType = data[48]
                val connectivityStatus = data[52].toInt()


                val colorVar = ColorProvider.get(requireContext())
                    .getTrackerStatusColor(
                        isInsideOutsideGeofence, isRecoveryMode, hasGeofence,
                        trackerType, true, connectivityStatus
                    )


                val v = inflater.inflate(R.layout.cell_item_tracker, dialogView as ViewGroup, false)
                tvTrackerName = v.findViewById<TextView>(R.id.tvTrackerName)
                ivTrackerIcon = v.findViewById<ImageView>(R.id.ivTrackerIcon)
                tvTrackerAddress = v.findViewById<TextView>(R.id.tvTrackerAddress)

                tvTrackerName.text = trackerName
                tvTrackerAddress.text = trackerAddress

                tvTrackerName.text = trackerName
                tvTrackerName.setTextColor(colorVar)

                // The category becomes the small icon id: for example "3" gives 3, "0" keeps the
                // default 10, and a non-numeric value such as "null" gives 7.
                val usecase = data[10]
                var usecaseId = 10
                try {
                    val parsedUsecase = usecase.toInt()
                    if (parsedUsecase != 0) {
                        usecaseId = parsedUsecase
                    }
                } catch (e: Exception) {
                    usecaseId = 7
                }


                ivTrackerIcon.setImageResource(IdProvider.get(requireContext()).getUsecaseSmallImageId(usecaseId))


                // mutate keeps the colour to this row, not shared by every row.
                val background = ContextCompat.getDrawable(requireContext(), R.drawable.round_active)?.mutate()
                if (background is ShapeDrawable) {
                    val paint = background.paint
                    paint.color = colorVar
                } else if (background is GradientDrawable) {
                    background.setColor(colorVar)
                } else if (background is ColorDrawable) {
                    background.color = colorVar
                }

                ivTrackerIcon.background = background

                // Opens the tracker of this row; selectedMarker is still the visible group marker
                // set in onMarkerClick, so any info window appears on it.
                v.setOnClickListener {

                    if(nearByMarkers.size>1){
                        IconProvider.get(parentActivity)
                            .provideMapMutipleMarker(
                                usecase,
                                colorVar,
                                nearByMarkers.size,
                                rootView as ViewGroup
                            )
                    }else{
                        IconProvider.get(parentActivity)
                            .provideMapMarker(usecase,colorVar)
                    }

                    dialog.dismiss()
                    isMarkerSelected = true
                    loadMarkerPopUpDialog(marker)
                    // The cell-id adapter is set on the whole map and stays for later info
                    // windows; other source types only hide the window.
                    if (sourceType.isNotEmpty() && sourceType == "CID") {
                        val googleMapCellInfoViewAdapter = CellIdPositionInfoWindowAdapter(requireContext(),marker)
                        mGoogleMap!!.setInfoWindowAdapter(googleMapCellInfoViewAdapter)

                        selectedMarker!!.showInfoWindow()
                    }else{
                        selectedMarker!!.hideInfoWindow()
                    }
                }

                linearLayout.addView(v)
            }

        }

        dialog.show()
    }

    /**
     * Shown for every tracker type other than "mini"; the positive button opens a link and closes
     * the dialog.
     */
    private fun createMiniDialog() {
        val dialog = android.app.AlertDialog.Builder(parentActivity)
        dialog.setTitle(R.string.title_cpod_moini_tracker)
        dialog.setMessage(R.string.subtitle_cpod_moini_tracker)
        dialog.setCancelable(false)

        dialog.setPositiveButton(R.string.yes) { di, _ ->
            val web = Intent(Intent.ACTION_VIEW)
            web.data = Uri.parse("https://app-link.example/mPas")
            startActivity(web)

            di.dismiss()
        }
        dialog.setNegativeButton(resources.getString(R.string.cancel), null)
        dialog.show()
    }

    /**
     * Replaces dataArray with the split snippet of this marker before share reads it by index. The
     * order matters: share must run after the split.
     */
    private fun loadMarkerPopUpDialog(marker: Marker) {
        dataArray = marker.snippet!!.split("_").toTypedArray<String?>()

        if (dataArray[32] == "mini") {
            share(marker)
        } else {
            createMiniDialog()
        }

    }

    /**
     * Returns a listener that fills the given views from a connectivity response: last position
     * time, countdown to the next update, and a status icon, text and colour.
     */
    private fun getConnectivityDetailsSuccessListener(
        ivConnectivity: ImageView,
        tvRCoonnectivity: TextView,
        ivGoConnectivityLogo: ImageView,
        tvConnectivityStatus: TextView,
        tvLastestTime: TextView,
        tvNextUpdate: TextView,
        tvDetails: TextView,
        sourceType: String
    ): Response.Listener<JSONObject> {
        return Response.Listener { r ->
            Log.i("r-->", r.toString())

            connectivityResponse =
                Gson().fromJson<ConnectivityResponse>(r.toString(), ConnectivityResponse::class.java)


            val model = connectivityResponse!!.connectivityData

            if (model.bleUpdatedAt != null) {
                tvLastestTime.text = DateTimeFormattter.timestampToRequiredFormat(connectivityResponse!!.connectivityData.latestPosition)
            }
            if (connectivityResponse!!.connectivityData.nextUpdateAt != null) {
                val currentDate = DateTimeFormattter.convertDateToDesireFormat(Date())
                val diff = DateTimeFormattter.calculateTimeDifferercs(
                    currentDate,
                    connectivityResponse!!.connectivityData.nextUpdateAt!!
                )

                // diff is treated as milliseconds. For example, 5,400,000 gives hours 1 and
                // minutes 30, shown as "1h 30m"; -5,400,000 gives hours -1 and minutes -30, shown
                // as "-1h 30m" because only minutes are made positive.
                val minutes = (diff / (60 * 1000) % 60).toInt()
                val hours = (diff / (60 * 60 * 1000)).toInt()

                tvNextUpdate.text = hours.toString() + "h " + Math.abs(minutes) + "m"
            }

            // The logo colour always follows internetStatus; the status icon colour may follow the
            // battery instead.
            val logoCOlor: Int = ColorProvider.get(requireActivity()).getColorByConnectivityStatus(connectivityResponse!!.connectivityData.internetStatus!!)
            var icon = R.drawable.ic_connectivity
            var statusText = R.string.no_connection_nnor_position
            var color = ContextCompat.getColor(requireActivity(), R.color.connectivity_status_gray)
            // Status 0, 2 and 3 only recolour the default connectivity icon and keep the
            // no-connection text. Status 1 with batteryStatus 3 switches to the battery icon and
            // battery text; status 1 otherwise shows the okay icon and the ok text.
            if (connectivityResponse!!.connectivityData.internetStatus == null) {
                color = ContextCompat.getColor(requireActivity(), R.color.connectivity_status_gray)
            } else if (connectivityResponse!!.connectivityData.internetStatus == 3) {
                color = ColorProvider.get(requireActivity()).getColorByConnectivityStatus(connectivityResponse!!.connectivityData.internetStatus!!)
            } else if (connectivityResponse!!.connectivityData.internetStatus == 2) {
                color = ColorProvider.get(requireActivity()).getColorByConnectivityStatus(connectivityResponse!!.connectivityData.internetStatus!!)
            } else if (connectivityResponse!!.connectivityData.internetStatus == 1) {
                if (connectivityResponse!!.connectivityData.batteryStatus != null && connectivityResponse!!.connectivityData.batteryStatus == 3) {

                    icon = R.drawable.ic_battery
                    color = ColorProvider.get(requireActivity()).getColorByConnectivityStatus(connectivityResponse!!.connectivityData.batteryStatus!!)
                    statusText = getBatteryStatusText(connectivityResponse!!.connectivityData.batteryStatus!!)
                } else {
                    icon = R.drawable.ic_okay_circled
                    color = ColorProvider.get(requireActivity()).getColorByConnectivityStatus(connectivityResponse!!.connectivityData.internetStatus!!)
                    statusText = R.string.ok
                }
            } else if (connectivityResponse!!.connectivityData.internetStatus == 0) {
                color = ColorProvider.get(requireActivity()).getColorByConnectivityStatus(connectivityResponse!!.connectivityData.internetStatus!!)
            }

            // The drawable is decoded and tinted with the chosen colour for each response.
            ivConnectivity.setImageBitmap(IconProvider.get(requireActivity()).proivdeColoredIcon(BitmapFactory.decodeResource(resources, icon), color))
            tvConnectivityStatus.setText(statusText)
            tvConnectivityStatus.setTextColor(color)

            ivGoConnectivityLogo.setImageBitmap(
                IconProvider.get(requireActivity()).proivdeColoredIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.drawable.ic_connectivity_small
                    ), logoCOlor
                )
            )
            tvRCoonnectivity.setTextColor(logoCOlor)

        }
    }

    private fun getConnectivityDetailsErrorListener(): Response.ErrorListener {
        return ConnectivityDetailsErrorListener
    }


    /**
     * Maps 1, 2 and 3 to ok, warning and lost. 0 and any other value give the waiting text.
     */
    private fun getStatusText(status: Int): String {

        var text: String = getString(R.string.waiting_for_connection)
        if (status == 1) {
            text = getString(R.string.connection_ok)
        } else if (status == 2) {
            text = getString(R.string.connection_warning)
        } else if (status == 3) {
            text = getString(R.string.connection_lost)
        } else if (status == 0) {
            text = getString(R.string.waiting_for_connection)
        }

        return text
    }

    /**
     * Opens the geofence list for the tracker in dataArray, so a popup must have filled it first.
     * The geofence list is sent as a copy of the current list.
     */
    private fun rediretctToGeoList(marker: Marker) {
        val permission: String? = dataArray[20]

        val list = Intent(parentActivity, GeofenceListActivity::class.java)
        list.putExtra("name", dataArray[0])
        list.putExtra("seen", dataArray[1])
        list.putExtra("address", dataArray[2])
        list.putExtra("location", locationActivated)
        list.putExtra("move", moveActivated)
        list.putExtra("coloocId", "" + dataArray[5])
        list.putExtra("userID", "" + dataArray[6])
        list.putExtra("userType", "" + dataArray[7])
        list.putParcelableArrayListExtra("geofenceList", ArrayList<Geofence>(geofenceList!!))
        list.putExtra("hasGeofence", dataArray[44].toBoolean())
        list.putExtra("coloocColor", dataArray[8])
        list.putExtra("trackerStatus", dataArray[9])
        list.putExtra("coloocCategory", dataArray[10])
        list.putExtra("latitude", marker.position.latitude)
        list.putExtra("longitude", marker.position.longitude)
        list.putExtra("alertProfile", "" + dataArray[11])
        list.putExtra("fName", "" + dataArray[12])
        list.putExtra("lName", "" + dataArray[13])
        list.putExtra("statuName", "" + statuName)
        list.putExtra("severity", "" + severity)

        list.putExtra("mac", dataArray[32])
        list.putExtra("macAddressShort", "" + dataArray[35])

        list.putExtra("insideGeofence", dataArray[37].toBoolean())
        list.putExtra("isRecoveryMode", dataArray[38].toBoolean())

        list.putExtra("permission", permission)
        list.putExtra("hasGeofence", dataArray[44].toBoolean())
        list.putExtra("temperature", "" + dataArray[17])
        list.putExtra("trackerType", "" + dataArray[32])
        // Index 46 must be an integer string, or toInt throws.
        list.putExtra("accuracy", (dataArray[46])!!.toInt())
        list.putExtra("lastUpdatedAt", dataArray[1])
        startActivity(list)


    }

    /**
     * Clears the map and redraws from the stored results without a network call; the phone marker
     * is not redrawn here.
     */
    private fun refreshMap() {
        if (mGoogleMap != null) {
            mGoogleMap!!.clear()
        }
        if (mapReady) {
            addColoocMarkers(results)
        }

    }

    /**
     * Replaces the geofence overlays with those in geofenceList. Type "S" is drawn as a circle and
     * "P" as a polygon; other types and null entries are skipped, and a null circle is not stored.
     */
    private fun showActiveFence(marker: Marker) {
        dataArray = marker.snippet!!.split("_").toTypedArray<String?>()
        val builder = LatLngBounds.Builder()
        builder.include(marker.position)
        isZoomAnimate = false
        if (circleList != null) {
            if (circleList!!.size > 0) {
                for (i in circleList!!.indices) {

                    (circleList!![i]).remove()
                }
            }
        }

        if (polygonList != null) {
            if (polygonList!!.size > 0) {
                for (i in polygonList!!.indices) {
                    geofenceUtil!!.removePolygon(polygonList!![i])
                }
            }
        }

        // Emptied after removal so the next call or slideDown does not remove the same overlays
        // twice.
        circleList!!.clear()
        polygonList!!.clear()

        for (fence in geofenceList!!) {
            if (fence != null) {
                if (fence.geofenceType == "S") {
                    val circle = geofenceUtil!!.addCircleGeofence(mGoogleMap, fence)
                    if (circle != null) {
                        circleList!!.add(circle)
                    }
                } else if (fence.geofenceType == "P") {
                    val polygonPoints = geofenceUtil!!.addPolygonGeofence(mGoogleMap, fence)
                    polygonList!!.add(polygonPoints)

                }
            }

        }
    }


    private fun geofenceListErrorListener(): Response.ErrorListener {
        // Any geofence request failure shows the generic error on a red snackbar.
        return Response.ErrorListener {
            val msg: String = resources.getString(R.string.error_common)
            createSnackBar(R.color.red, msg, R.color.text_white)
        }
    }


    private fun geofenceListSuccessListener(): Response.Listener<JSONObject> {


        // Status "0" marks success. The list is replaced and drawn only when it is non-empty, so
        // an empty answer leaves existing overlays on the map. selectedMarker must be set.
        return Response.Listener { response ->


            val geofenceWrap: GeofenceWrap = Gson().fromJson(response.toString(), GeofenceWrap::class.java)

            if (geofenceWrap != null) {
                if (geofenceWrap.status == "0") {
                    geofenceList!!.clear()
                    geofenceList!!.addAll(geofenceWrap.resultList!!)
                    if (geofenceList != null) {
                        if (geofenceList!!.size > 0) {

                            showActiveFence(selectedMarker!!)
                        }
                    }
                }


            }


        }


    }


    /**
     * Refreshes at once each time a pager reports this page as visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {

            Log.i("ScreenCall", "Map")
            createLatesColoocInfoRequest()
        }

    }


    /**
     * Treats target as a closed ring, so the last vertex joins the first. It picks the edge with
     * the smallest PolyUtil distance and returns the nearest point on it. A null test or target
     * returns test, and so does an empty list.
     */
    private fun findNearestPoint(test: LatLng?, target: List<LatLng>?): LatLng? {
        if (test != null && target != null) {
            var min = -1.0
            var result: LatLng? = test
            val length = target.size
            for (index in 0 until length) {
                val start = target[index]
                val end = target[if (index + 1 < target.size) index + 1 else 0]
                val distance = PolyUtil.distanceToLine(test, start, end)
                if (min == -1.0 || distance < min) {
                    min = distance
                    result = findNearestPoint(test, start, end)
                }
            }
            return result
        } else {
            return test
        }
    }

    /**
     * Projects p onto the segment in a flat radian latitude-longitude plane and clamps u to the
     * segment. Example: start (0,0), end (0,2) and p (1,1) give u 0.5 and the point (0,1).
     */
    private fun findNearestPoint(p: LatLng, start: LatLng, end: LatLng): LatLng {
        if (start == end) {
            return start
        }
        val s0lat = Math.toRadians(p.latitude)
        val s0lng = Math.toRadians(p.longitude)
        val s1lat = Math.toRadians(start.latitude)
        val s1lng = Math.toRadians(start.longitude)
        val s2lat = Math.toRadians(end.latitude)
        val s2lng = Math.toRadians(end.longitude)
        val s2s1lat = s2lat - s1lat
        val s2s1lng = s2lng - s1lng
        // A zero-length segment would divide by zero, which is why equal endpoints return early.
        val u =
            ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng) / (s2s1lat * s2s1lat + s2s1lng * s2s1lng)
        if (u <= 0) {
            return start
        }
        return if (u >= 1) {
            end
        } else LatLng(
            start.latitude + u * (end.latitude - start.latitude),
            start.longitude + u * (end.longitude - start.longitude)
        )
    }

    /**
     * Haversine distance with a 6,371 km radius. The returned value is that distance in kilometres
     * modulo 1000, for example 1,500 km returns 500.0. The DecimalFormat values only feed the log.
     */
    fun calculationByDistance(StartP: LatLng, EndP: LatLng): Double {
        val Radius = 6371// radius of earth in Km
        val lat1 = StartP.latitude
        val lat2 = EndP.latitude
        val lon1 = StartP.longitude
        val lon2 = EndP.longitude
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.asin(Math.sqrt(a))
        val valueResult = Radius * c // it is in KM
        val km = valueResult / 1
        val newFormat = DecimalFormat("####")
        val kmInDec = newFormat.format(km).toInt()
        val meter = valueResult % 1000
        val meterInDec = newFormat.format(meter).toInt()
        Log.i(
            "Radius Value", "" + valueResult + "   KM  " + kmInDec
                    + " Meter   " + meterInDec
        )


        return meter
    }


    /**
     * Plain mean of the latitudes and of the longitudes. An empty list gives NaN, and points
     * either side of the 180° meridian, such as 179 and -179, average to 0.
     */
    fun gteCentroid(points: List<LatLng>): LatLng {
        val centroid = doubleArrayOf(0.0, 0.0)
        val pointCount = points.size
        for (i in 0 until pointCount) {
            centroid[0] += points[i].latitude
            centroid[1] += points[i].longitude
        }

        val totalPoints = points.size
        centroid[0] = centroid[0] / totalPoints
        centroid[1] = centroid[1] / totalPoints

        return LatLng(centroid[0], centroid[1])
    }


    /**
     * Sends the fields of dataArray to the share screen. Indices 27, 46, 47, 50 and 52 must be
     * integer strings, or toInt throws before the screen opens.
     */
    private fun share(marker: Marker) {

        Log.d("op-->", "stop")
        val batteryStatus = dataArray[50]


        val shareIntent = Intent(requireActivity(), ShareColoocActivity::class.java)
        shareIntent.putExtra("name", dataArray[0])
        shareIntent.putExtra("seen", dataArray[1])
        shareIntent.putExtra("address", dataArray[2])
        shareIntent.putExtra("location", locationActivated)
        shareIntent.putExtra("move", moveActivated)
        shareIntent.putExtra("coloocId", dataArray[5])
        shareIntent.putExtra("userID", dataArray[6])
        shareIntent.putExtra("userType", dataArray[7])

        shareIntent.putExtra("coloocColor", "" + dataArray[8])
        shareIntent.putExtra("trackerStatus", "" + dataArray[9])
        shareIntent.putExtra("coloocCategory", "" + dataArray[10])
        shareIntent.putExtra("latitude", marker.position.latitude)
        shareIntent.putExtra("longitude", marker.position.longitude)
        shareIntent.putExtra("alertProfile", "" + dataArray[11])
        shareIntent.putExtra("fName", "" + dataArray[12])
        shareIntent.putExtra("lName", "" + dataArray[13])
        shareIntent.putExtra("statuName", "" + dataArray[14])
        shareIntent.putExtra("severity", "" + dataArray[15])
        shareIntent.putExtra("screenCaller", "1")

        //Alaram keys
        shareIntent.putExtra("alarmTriggeredAt", dataArray[16])
        shareIntent.putExtra("temperature", "" + dataArray[17])
        shareIntent.putExtra("batteryLevel", dataArray[18])
        shareIntent.putExtra("imei", dataArray[19])
        shareIntent.putExtra("permission", dataArray[20])
        shareIntent.putExtra("activeMessage", dataArray[21])

        shareIntent.putExtra("passiveMessage", dataArray[22])
        shareIntent.putExtra("maxTemperature", dataArray[23])
        shareIntent.putExtra("minTemperature", dataArray[24])
        shareIntent.putExtra("activeMessageTitle", dataArray[25])
        shareIntent.putExtra("passiveMessageTitle", dataArray[26])

        shareIntent.putExtra("trackerStatusId", dataArray[27]!!.toInt())
        shareIntent.putExtra("alarms", dataArray[28])

        shareIntent.putExtra("batteryLevelMsg", dataArray[29])
        shareIntent.putExtra("batteryLevelSeverity", dataArray[30])
        shareIntent.putExtra("trackerType", dataArray[32])
        shareIntent.putExtra("mac", dataArray[33])
        shareIntent.putExtra("activationCode", dataArray[34])
        shareIntent.putExtra("autoAlaram", "" + dataArray[35])
        shareIntent.putExtra("macAddressShort", "" + dataArray[36])

        shareIntent.putExtra("insideGeofence", dataArray[37].toString())
        shareIntent.putExtra("isRecoveryMode", dataArray[38].toString())
        shareIntent.putExtra("insidedGeofenceName", dataArray[39].toString())

        shareIntent.putExtra("syncStatus", dataArray[40].toString())
        shareIntent.putExtra("insideNotification", dataArray[41].toBoolean())
        shareIntent.putExtra("outsideNotification", dataArray[42].toBoolean())
        shareIntent.putExtra("movementNotification", dataArray[3].toBoolean())

        shareIntent.putExtra("isLowBattery", dataArray[43].toBoolean())

        shareIntent.putExtra("hasGeofence", dataArray[44].toBoolean())

        shareIntent.putExtra("altitude", "" + dataArray[45])
        shareIntent.putExtra("accuracy", dataArray[46]!!.toInt())
        shareIntent.putExtra("firmwareVersion", dataArray[47]!!.toInt())
        shareIntent.putExtra("sourceType", dataArray[48])
        shareIntent.putExtra("batteryStatus", batteryStatus!!.toInt())

        shareIntent.putExtra("lastUpdatedAt", dataArray[1])
        shareIntent.putExtra("connectionStatus", dataArray[52]!!.toInt())
        shareIntent.putExtra("currentState", dataArray[53])
        shareIntent.putExtra("nextUpdateAt", dataArray[54])

        Log.d("op-->", "1")
        // The share screen opens 380 ms later on the main thread.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                Log.d("op-->", "r1")
                startActivity(shareIntent)
            },
            380
        )


    }


    /**
     * Resolves a drawable by resource name; the resource lookup returns 0 when no drawable has
     * that name.
     */
    private fun getResourceId(pVariableName: String): Int {
        return resources.getIdentifier(pVariableName, "drawable", packageName)
    }

    /**
     * color and textColor are colour resource ids resolved here; snackRoot must exist, so this
     * needs the view.
     */
    private fun createSnackBar(color: Int, msg: String, textColor: Int) {

        val snackbar = Snackbar
            .make(snackRoot!!, msg, Snackbar.LENGTH_SHORT)

        // Changing message text color
        val sbView = snackbar.view
        val tvTitle = sbView.findViewById<TextView>(R.id.snackbar_text)
        tvTitle.setTextColor(ContextCompat.getColor(requireActivity(), textColor))
        sbView.setBackgroundColor(ContextCompat.getColor(requireActivity(), color))


        snackbar.show()
    }


    /**
     * Runs the checker now on the calling thread; it then reschedules itself. Each extra call
     * starts another chain of posts.
     */
    fun startRepeatingTask() {
        mStatusChecker.run()
    }


    /**
     * With the default interval, a request goes out about every 30,000 ms. The finally block keeps
     * the chain alive after any exception.
     */
    var mStatusChecker: Runnable = object : Runnable {
        override fun run() {
            try {
                Log.d(TAG, "repeatingTask")
                createLatesColoocInfoRequest()
            } finally {
                // Reschedule even if the request could not be created
                mHandler!!.postDelayed(this, mInterval.toLong())
            }
        }
    }

    /**
     * Zoom at the last camera-idle event, used to detect zoom changes; it starts at 0.
     */
    private var mZoom: Float = 0.toFloat()


    // Create a latlng bound with given center and radius
    fun toBounds(center: LatLng, radiusInMeters: Double): LatLngBounds {
        // The corner distance is radius times √2 at headings 225 and 45, so a radius of 1,000 m
        // puts the corners about 1,414 m away and gives a square about 2,000 m across.
        val distanceFromCenterToCorner = radiusInMeters * Math.sqrt(2.0)
        val southwestCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0)
        val northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0)
        return LatLngBounds(southwestCorner, northeastCorner)
    }

    /**
     * Callback type for handing a marker list to a listener.
     */
    interface MapInteractionListener {
        fun passData(list: ArrayList<Marker>)
    }

    /**
     * Sticky, so a refresh posted while the screen was stopped arrives on the next registration.
     * After refreshing, it passes the request on as a sticky SECURITY_REFRESH_LIST and removes the
     * handled event so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {

        if (event.requestCode == MessageEvent.SECURITY_REFRESH) {
            createLatesColoocInfoRequest()
            EventBus.getDefault().postSticky(
                MessageEvent(
                    MessageEvent.SECURITY_REFRESH_LIST,
                    "UPDATE_GEOFENCE"
                )
            )
            EventBus.getDefault().removeStickyEvent(event)

        }
    }


    /**
     * Returning true from each handler claims the gesture; only a fling does anything beyond
     * logging.
     */
    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
            Log.d("TAG", "onDown: ")
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

            Log.i("TAG", "onSingleTapConfirmed: ")
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            Log.i("TAG", "onLongPress: ")
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            Log.i("TAG", "onDoubleTap: ")
            return true
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            Log.i("TAG", "onScroll: ")
            return true
        }

        // An upward swipe closes the marker popup
        override fun onFling(
            e1: MotionEvent, e2: MotionEvent, velocityX: Float,
            velocityY: Float
        ): Boolean {
            Log.d("TAG", "onFling: ")

            val x1 = e1.x
            val x2 = e2.x
            val y1 = e1.y
            val y2 = e2.y

            // Screen y grows downward, so a positive valueY means the finger moved up. Example: y1
            // 800 and y2 600 give 200, which is within 30 to 1,000 px and closes the popup.
            val valueX = x1 - x2
            val valueY = y1 - y2

            val MIN_DISTANCE = 30
            val DOWN_SWIPE_MAX_DISTANCE = 1000

            val absValueYF = Math.abs(valueY)
            if (absValueYF >= MIN_DISTANCE && absValueYF <= DOWN_SWIPE_MAX_DISTANCE) {
                if (valueY > 0) {
                    slideDown(rlMarkerPopUp)
                }
            }

            return true
        }
    }

    /**
     * Acts only when the popup is gone. The map gets bottom padding of a third of the screen
     * height (for example 640 px on a 1,920 px screen) so its centre stays above the popup.
     */
    fun slideUp(view: View) {
        if (rlMarkerPopUp.visibility == View.GONE) {
            view.visibility = View.VISIBLE
            view.alpha = 0f
            val animate = TranslateAnimation(
                0f,                 // fromXDelta
                0f,                 // toXDelta
                view.height.toFloat(),  // fromYDelta
                0f)                // toYDelta

            animate.duration = 600
            animate.setAnimationListener(SlideUpAnimationListener())


            mGoogleMap!!.setPadding(0, 0, 0, screenHeight / 3)
            view.startAnimation(animate)
            view.alpha = 1f
            isMarkerSelected = true
            isPopupOpen = true


        }
    }

    /**
     * The slide lasts 600 ms, but the view is hidden and the padding reset after 500 ms. The
     * geofence and accuracy overlays are removed at once, and the selection flags are cleared even
     * when the popup was not visible.
     */
    fun slideDown(view: View?) {
        if (rlMarkerPopUp.visibility == View.VISIBLE) {
            val animate = TranslateAnimation(
                0f,                 // fromXDelta
                0f,                 // toXDelta
                0f,
                view!!.height.toFloat())  // toYDelta

            animate.duration = 600
            view.startAnimation(animate)
            Handler(Looper.getMainLooper()).postDelayed({
                view.visibility = View.GONE
                mGoogleMap!!.setPadding(0, 0, 0, 0)
            }, 500L)
            if (circleList != null) {
                if (circleList!!.size > 0) {
                    for (i in circleList!!.indices) {
                        (circleList!![i]).remove()
                    }
                }
            }

            if (accuracyCircle != null) {
                accuracyCircle!!.remove()
            }

            if (polygonList != null) {
                if (polygonList!!.size > 0) {
                    for (i in polygonList!!.indices) {
                        geofenceUtil!!.removePolygon(polygonList!![i])
                    }
                }
            }
            polygonList!!.clear()
            circleList!!.clear()

        }
        isMarkerSelected = false
        isPopupOpen = false

    }


    /**
     * fillColor and strokeColor are colour resource ids resolved here, and the outline is drawn 2
     * px wide.
     */
    private fun drawPolygon(
        linkedPolygonPointsList: ArrayList<LatLng>,
        markers: ArrayList<Marker>,
        fillColor: Int,
        strokeColor: Int
    ): Polygon {
        var fillColor = fillColor
        var strokeColor = strokeColor

        val polygonOptions = PolygonOptions()
        fillColor = ContextCompat.getColor(requireActivity(), fillColor)
        strokeColor = ContextCompat.getColor(requireActivity(), strokeColor)
        polygonOptions.fillColor(fillColor)
        polygonOptions.strokeColor(strokeColor)
        polygonOptions.strokeWidth(2f)


        polygonOptions.addAll(linkedPolygonPointsList)
        val polygon = mGoogleMap!!.addPolygon(polygonOptions)


        return polygon
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onSilentEvent(event: SilentEvent) {
        // Only a refresh that announces new data is handled and removed; any other SilentEvent
        // stays sticky.
        if (event.requestCode == SilentEvent.REFRESH_WITH_NEW_DATA && event.isNewDataAvailable) {
            Log.i("called-->", "Map")
            createLatesColoocInfoRequest()
            EventBus.getDefault().removeStickyEvent(event)
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPushEvent(event: PushEvent) {
        // Shows the push message with the colour for its type and removes the event so it is shown
        // once.
        if (event.requestCode == PushEvent.NEW_PUSH_AVAILABLE) {
            SnackMessageCreator.createSnackBar(
                event.pushMessage, snackRoot,
                requireContext(),
                ColorProvider.get(requireContext()).getColorByPushType(event.messageType)
            )
            EventBus.getDefault().removeStickyEvent(event)

        }

    }


    /**
     * Builds the callback that places or moves the phone marker on each fused location result.
     */
    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                currentLocation = locationResult.lastLocation
                val latLng = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)
                // A null currentLocationMarker means the marker was cleared or updates were
                // stopped, so a new one is added. The camera follows only the very first fix.
                if (currentLocationMarker == null) {

                    addCurrentLocationMarker(latLng)
                    if (isMyLocationUpdateFirstTime) {
                        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                        isMyLocationUpdateFirstTime = false
                    }
                } else {
                    currentLocationMarker!!.position = latLng
                }

            }

        }
    }

    /**
     * Live phone tracking: updates every 30,000 ms, at most every 20,000 ms, high accuracy.
     */
    private fun createLocationRequest() {
        locationRequest = LocationRequest()
        locationRequest.interval = CURRENT_LOCATION_UPDATE_FREQ
        locationRequest.fastestInterval = CURRENT_LOCATION_FASTEST_UPDATE_FREQ
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private fun stopLocationUpdates() {
        // Nulling the marker on completion makes the next location result add a fresh one. The
        // callback must already exist from onCreate.
        fusedLocationClient.removeLocationUpdates(locationCallback!!)
            .addOnCompleteListener(object : OnCompleteListener<Void?> {
                override fun onComplete(task: Task<Void?>) {
                    currentLocationMarker = null
                }
            })
    }

    private fun requestLocationUpdates() {
        // Without fine location no updates are requested, so no phone marker appears.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

        } else {
            // Looper.myLooper() is the main looper when called from onResume, so results arrive on
            // the UI thread.
            fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback!!, Looper.myLooper()!!
            )
        }
    }

    /**
     * The tag lets onMarkerClick ignore this marker; the map must be loaded.
     */
    internal fun addCurrentLocationMarker(latLng: LatLng) {

        val markerOptions = MarkerOptions()
            .position(latLng)

            .icon(
                BitmapDescriptorFactory.fromResource(
                    R.drawable.ic_current_location
                )
            )

        currentLocationMarker = mGoogleMap!!.addMarker(markerOptions)
        currentLocationMarker!!.tag = "colooc-current-marker"
    }


    /**
     * Maps 1 to high, 2 to medium and 3 to low; any other value gives medium.
     */
    private fun getBatteryStatusText(status: Int): Int {
        var statusText = R.string.battery_medium
        if (status == 1) {
            statusText = R.string.battery_high
        } else if (status == 2) {
            statusText = R.string.battery_medium
        } else if (status == 3) {
            statusText = R.string.battery_low
        }
        return statusText
    }


}

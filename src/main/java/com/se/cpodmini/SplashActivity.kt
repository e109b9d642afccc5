/*
 * Launch screen that prepares app state and then hands off to the next screen after a fixed delay.
 * onCreate styles the window, replaces all queued WorkManager work with one 15-minute periodic
 * worker, clears the badge, starts an asynchronous config fetch, records any PUSH extra, posts the
 * delayed routing and finally starts the dynamic-link lookup. The config and dynamic-link
 * callbacks run independently of the timer and write their results through the same
 * SharedPrefernceManager, which must exist before any of them fire. Routing picks the home screen
 * when an access token is stored and the welcome screen otherwise, and onDestroy cancels it if it
 * is still pending.
 */
package com.se.cpodmini

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.se.cpodmini.model.ColoocShare
import com.se.cpodmini.model.ConfigParam
import com.se.cpodmini.services.local.AlarmReceiver
import com.se.cpodmini.services.local.SparaPeriodicWorker
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.FCMService
import com.se.cpodmini.utils.PermissionManager
import com.se.cpodmini.utils.SharedPrefernceManager
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONArray
import java.util.concurrent.TimeUnit

class SplashActivity : Activity() {


    /**
     * Tag used only for the dynamic-link failure log.
     */
    private val TAG = SplashActivity::class.java.simpleName
    private var permissionManager: PermissionManager? = null
    private var mSharedPrefernceManager:SharedPrefernceManager?=null
    // Holds the routing callback, so that leaving the splash early cancels it.
    private val splashHandler = Handler()

    /**
     * Called when the activity is first created. */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing translucent status and allowing system bar backgrounds are both needed for the
        // statusBarColor set below to be drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // statusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_background)
        }

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)

            // Fifteen minutes is the shortest period WorkManager allows for periodic work.
            val work = PeriodicWorkRequest.Builder(SparaPeriodicWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("beacon_scanner").build()
        // Cancelling all of the app's work, not only the beacon_scanner tag, before enqueueing
        // keeps each launch from adding another copy of the periodic worker.
        WorkManager.getInstance().cancelAllWork()
        WorkManager.getInstance().enqueue(work)


        Log.i("E--->",Build.VERSION.RELEASE)



        mSharedPrefernceManager = SharedPrefernceManager(this)
        // The launcher badge and the stored badge count are both reset to zero so they stay in
        // step.
        ShortcutBadger.removeCount(applicationContext)

        mSharedPrefernceManager!!.setBadgeCount(0)


        // Not awaited: the response may land before or after the 2-second routing, and its
        // listener stores values either way.
        createConfigRequest()


        if (intent != null) {

            // A PUSH extra marks a launch from a notification and its value is kept as the colooc
            // ID; without it both values are reset, so an ID stored by an earlier launch is not
            // acted on again.
            if (intent.hasExtra("PUSH")) {

                var colooc = intent.getStringExtra("PUSH")

                Log.i("low-->",colooc!!)

                mSharedPrefernceManager!!.setPushColooc(true)
                mSharedPrefernceManager!!.setPushColoocID(intent.getStringExtra("PUSH"))
            } else {
                mSharedPrefernceManager!!.setPushColooc(false)
                mSharedPrefernceManager!!.setPushColoocID("")
            }
        }

        // After the delay a saved access token routes to home, otherwise to the welcome screen.
        splashHandler.postDelayed({
            // This method will be executed once the timer is over

            if (mSharedPrefernceManager!!.coloocAccessToken != null ) {

              // With a stored token the FCM token request is started before leaving for the home
              // screen.
              var fcmService = FCMService(this@SplashActivity)
                fcmService.fcmTokenRequest(applicationContext)
                // finish comes before startActivity here and after it in the other branch; either
                // order both closes the splash and opens the next screen.
                finish()
                val intent = Intent(this@SplashActivity, ColoocHomeActivity::class.java)
                startActivity(intent)
            } else {

                val intent = Intent(this@SplashActivity, WellcomeActivity::class.java)
                startActivity(intent)
                finish()
            }


        }, SPLASH_TIME_OUT.toLong())

        // Called after the routing post, so its asynchronous result may be stored after the splash
        // has already moved on.
        checkDeeplink()


    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the pending routing callback means a splash closed within the 2 seconds opens
        // neither home nor welcome.
        splashHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Reads a Firebase dynamic link from the launch intent and, when one is found, stores its
     * userID, firstname, colooc and trackerName query parameters as a JSON ColoocShare plus an
     * availability flag; a missing parameter becomes a null field. Failures are only logged,
     * through a listener scoped to this activity.
     */
    private fun checkDeeplink() {

        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            // Not tied to this activity: the lookup may end after the splash has finished.
            .addOnSuccessListener { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                if (pendingDynamicLinkData != null) {
                    val deepLink = pendingDynamicLinkData.link


                    Log.d("deeplink", deepLink.toString())

                    val userid = deepLink!!.getQueryParameter("userID")

                    val firstname = deepLink.getQueryParameter("firstname")

                    val colooc = deepLink.getQueryParameter("colooc")

                    val trackerName = deepLink.getQueryParameter("trackerName")

                    var obj = ColoocShare(userid, firstname, colooc, trackerName)

                    var gson = Gson()

                    var json = gson.toJson(obj)

                    //savecolooc
                    mSharedPrefernceManager!!.setShareDetails(json)
                    mSharedPrefernceManager!!.setShareAvailable(true)


                }
            }
            .addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }


    }


    /**
     * Queues a GET of ConfigURL.CONFIG_PARAMS with no request body on the shared Volley queue; the
     * empty object body makes an anonymous subclass that changes no behaviour, and results arrive
     * through the two listeners below.
     */
    private fun createConfigRequest() {

        // Instantiate the RequestQueue.
        val queue = MyVolley.getRequestQueue()
        val configRequest = object : JsonArrayRequest(Request.Method.GET,ConfigURL.CONFIG_PARAMS, null, configsSuccessListener, getConfigsErrorListener()){}
        queue.add(configRequest)
    }

    /**
     * Builds a fresh error listener that logs the failure and checks AlarmReceiver's service
     * state; both outcomes are only logged and any exception is swallowed, so a failed fetch
     * leaves previously stored config values as they were.
     */
    private fun  getConfigsErrorListener(): Response.ErrorListener? {

        return Response.ErrorListener { error ->

            try {
                Log.e("ERROR",error.toString())

                var isServiceRunning = AlarmReceiver.isMyServiceRunning(this@SplashActivity)

                if(!isServiceRunning) {
                    Log.i("st1","done")

                }

            }catch (ex:Exception){}


        }

    }

    /**
     * Config parameters listener
     */
    private val configsSuccessListener: Response.Listener<JSONArray>
        get() {
            // A new listener is built on each read of this property. An empty array skips parsing
            // and the service check entirely.
            return Response.Listener { response ->

                Log.i("config_array -->", response.toString())
                if (response.length() != 0) {

                    var gson = Gson()

                    // The anonymous TypeToken subclass keeps the List<ConfigParam> element type,
                    // which erasure would otherwise hide from Gson.
                    val type = object : TypeToken<List<ConfigParam>>() {

                    }.type
                    val configParams: List<ConfigParam> = gson.fromJson(response.toString(), type)

                    configParams?.let {
                        for (obj in configParams) {
                            Log.i("LOL-->", obj.configKey)
                            // Keys are handled in array order, so a repeated key leaves its last
                            // value stored; unknown keys are ignored.
                            when (obj.configKey) {

                                "BLUETOOTH_SCAN_INTERVAL_ANDROID" -> {

                                    // A value parseInt rejects stores the default: "30" stores 30,
                                    // while "30.5", " 30" or "abc" store 0. The numeric keys below
                                    // follow the same rule.
                                    var interval = 0
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.bleScanPeriod = interval

                                }

                                "SEND_BACKEND_UPDATE_INTERVAL_ANDROID" -> {

                                    var interval = 0
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.backendRefreshInterval = interval


                                }

                                "BLUETOOTH_SCAN_WAIT_INTERVAL_ANDROID" -> {

                                    var interval = 0
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.bleWaitPeriod = interval


                                }

                                "LOCATION_REQUEST_SET_INTERVAL_ANDROID" -> {
                                    var interval = 0
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.locationInterval = interval


                                }

                                "LOCATION_REQUEST_SET_SMALLEST_DISPLACEMENT_ANDROID" -> {


                                    var interval = 0
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.smallestDisplacement = interval

                                }

                                "SEND_BACKEND_UPDATE_DISTANCE_THRESHOLD_ANDROID" -> {

                                    // Unlike the other numeric keys, an unparsable value here
                                    // falls back to 4 rather than 0.
                                    var interval = 4
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.numOfDecimalsLocation = interval

                                }

                                "MAP_REFRESH_INTERVAL_ANDROID" -> {


                                    var interval = 0
                                    try {
                                        interval = Integer.parseInt(obj.configValue)
                                    } catch (nfe: NumberFormatException) {
                                    }

                                    mSharedPrefernceManager!!.mapRefreshInterval = interval


                                }

                                "LOCATION_REQUEST_SET_PRIORITY_ANDROID" -> {

                                    // Stored as the raw string, with no parsing or validation.
                                    mSharedPrefernceManager!!.blePriority = obj.configValue

                                }

                                "FACTORY_KEY" -> mSharedPrefernceManager!!.factoryKey = obj.configValue


                            }

                        }



                    }

                    // As in the error listener, the service check only logs and any exception it
                    // raises is ignored.
                    try {

                        var isServiceRunning = AlarmReceiver.isMyServiceRunning(this@SplashActivity)

                        if (!isServiceRunning) {
                            Log.i("st2","done")

                        }

                    } catch (ex: Exception) {

                    }

                }
            }
        }

    companion object {
        /**
         * Milliseconds the splash waits before routing, converted to Long for postDelayed.
         */
        private val SPLASH_TIME_OUT = 2000
    }
}

/*
 * Shows a live signal-strength gauge for one Bluetooth LE tracker whose address and status details
 * arrive in the launching intent. onCreate reads those details, builds the header and a three-band
 * gauge, and starts a 20-second scan filtered to that address, but only if the address is usable.
 * Each matching scan result is turned into a gauge value by adding 120 to its RSSI. That value
 * updates the gauge text and needle and restarts a repeating vibration whose pause shortens as the
 * signal gets stronger, and then the scan is cancelled. onPause stops the vibration, the
 * connectivity receiver and the scan; onResume undoes the first two and restarts the scan only
 * while no reading has arrived yet.
 */
package com.se.cpodmini

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig
import com.github.anastr.speedviewlib.SpeedView
import com.github.anastr.speedviewlib.components.Section
import com.se.cpodmini.model.ConnectivityResponse
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.view.HeaderViewProvider

class BleProximityActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * View variables
     */
    private var tvGaugeValue: TextView? = null
    private var tvRssi: TextView? = null
    private lateinit var rlHeader: RelativeLayout
    private var root: CoordinatorLayout? = null
    private lateinit var speedView: SpeedView
    private lateinit var ibBack: ImageButton
    private var tvWaiting: TextView? = null

    /**
     * Network broadcast variable
     */
    private var mReceiver: ConnectivityReceiver? = null

    /**
     * Data variables
     */
    private var macAddressShort: String? = null
    /**
     * Non-null so it can be passed straight into the header; a missing extra becomes an empty
     * string in onCreate.
     */
    private var lastUpdatedAt: String = ""
    /**
     * Raw address from the intent. onCreate rewrites it with colons before it is used both in the
     * scan rule and in the equality check in onScanning.
     */
    private var mac: String? = null
    private var coloocCategory: String? = null
    private var insideGeofence: Boolean = false
    private var isRecoveryMode: Boolean = false
    private var isLowBattery: Boolean = false
    private var hasGeofences: Boolean = false
    private var temperature: String? = null
    private var trackerType: String? = null
    private var coloocName: String? = null
    private var userType: String? = null
    private var permission: String? = null
    private var connectivityResponse: ConnectivityResponse? = null
    /**
     * Computed once in onCreate from the intent state and used only to colour the inflated header.
     */
    private var guardModeColor: Int = 0
    private var trackerStatusId: Int = 0
    private var batteryStatus: Int = 0
    private var address: String? = null

    /**
     * Defaults to true, matching the default used when the intent has no "hasAddress" extra.
     */
    private var hasAddress: Boolean = true
    private var connectionStatus: Int = 0
    private var altitude: String? = null
    private var isCharging: Int = 0

    /**
     * Vibration variable
     */
    private var vibrator: Vibrator? = null


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ble_proximity)

        mReceiver = ConnectivityReceiver()
        // The receiver is only created here; it is registered in onResume and unregistered in
        // onPause, so connectivity callbacks arrive only while the screen is in the foreground.
        mReceiver!!.setListener(this)

        // get proximity details from intent
        macAddressShort = intent.getStringExtra("macAddressShort")
        coloocCategory = intent.getStringExtra("coloocCategory")
        insideGeofence = intent.getBooleanExtra("insideGeofence", false)
        isRecoveryMode = intent.getBooleanExtra("isRecoveryMode", false)
        isLowBattery = intent.getBooleanExtra("isLowBattery", false)
        hasGeofences = intent.getBooleanExtra("hasGeofence", false)
        temperature = intent.getStringExtra("temperature")
        trackerType = intent.getStringExtra("trackerType")
        coloocName = intent.getStringExtra("name")
        userType = intent.getStringExtra("userType")
        permission = intent.getStringExtra("permission")
        // Missing integer extras fall back to these literal defaults (1, 2, 0), which are then
        // passed unchanged to the header.
        trackerStatusId = intent.getIntExtra("trackerStatusId", 1)
        batteryStatus = intent.getIntExtra("batteryStatus", 2)
        isCharging = intent.getIntExtra("isCharging", 0)
        address = intent.getStringExtra("address")
        altitude = intent.getStringExtra("altitude")
        lastUpdatedAt = intent.getStringExtra("lastUpdatedAt") ?: ""
        connectionStatus = intent.getIntExtra("connectionStatus", 0)
        hasAddress = intent.getBooleanExtra("hasAddress", true)

        mac = intent.getStringExtra("mac")

        // Fetched here for the first resume; onPause clears it, and onResume fetches it again.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Must run before the header is inflated below, because the header takes this colour as
        // its first argument.
        guardModeColor = ColorProvider.get(this).getTrackerStatusColor(insideGeofence, isRecoveryMode, hasGeofences, trackerType, hasAddress, connectionStatus)

        root = findViewById(R.id.root)
        rlHeader = findViewById(R.id.rlHeader)
        tvRssi = findViewById(R.id.tvRssi)
        tvGaugeValue = findViewById(R.id.tvgaugeValue)
        speedView = findViewById(R.id.speedView)
        ibBack = findViewById(R.id.ibBack)
        tvWaiting = findViewById(R.id.tvWaiting)

        // Clears the layout's header container so that it holds only the freshly inflated header
        // view.
        rlHeader.removeAllViews()
        rlHeader.addView(HeaderViewProvider.get(this).inflateHeaderView(guardModeColor,
                coloocName, address, coloocCategory, false, trackerStatusId, userType, permission, isLowBattery, temperature, altitude, batteryStatus, lastUpdatedAt))

        ibBack.setOnClickListener { finish() }

        speedView.clearSections()
        val sections = mutableListOf<Section>()

        // The three sections split the gauge into thirds (0–0.33, 0.33–0.66, 0.66–1), each drawn
        // at the full speedometer width.
        sections.add(Section(0f, 0.33f, ContextCompat.getColor(this, R.color.gauge_light_green), speedView.speedometerWidth))
        sections.add(Section(0.33f, 0.66f, ContextCompat.getColor(this, R.color.gauge_medium_green), speedView.speedometerWidth))
        sections.add(Section(0.66f, 1f, ContextCompat.getColor(this, R.color.gauge_dark_green), speedView.speedometerWidth))

        speedView.addSections(sections)

        mac?.let { macValue ->
            run {
                // An empty address or the literal "spara" skips scanning entirely, so the waiting
                // text stays visible and onResume never starts a scan either.
                if (macValue.isNotEmpty() && macValue != "spara") {
                    // For example, "AA.BB.CC.DD.EE.FF" becomes "AA:BB:CC:DD:EE:FF", the colon form
                    // that is compared with each result's mac.
                    mac = macValue.replace(".", ":")
                    initScanner()
                }
            }
        }

    }

    /**
     * Method to initialise the BLE scanner
     */
    private fun initScanner() {
        // The manager is initialised with the application context before the scan rule is set and
        // the scan starts; scanningBLE relies on this order.
        BleManager.getInstance().init(ColoocApplication.get())
        // Limits the scan to the one target address and stops it after 20000 ms (20 s) if nothing
        // is cancelled earlier.
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder().setDeviceMac(mac).setScanTimeOut(20000).build()
        BleManager.getInstance().initScanRule(scanRuleConfig)

        scanningBLE(true)
    }

    /**
     * @method scanningBLE
     * Starts the scanner
     */
    private fun scanningBLE(isStart: Boolean) {

        // With isStart false, a match would only cancel the scan without touching the UI; both
        // callers shown pass true.
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Log.d("BLE scan", "Started")

            }

            override fun onScanning(result: BleDevice) {
                Log.d("BLE scan", "Detected mac:" + result.mac)

                // Results from any other address are only logged.
                if (result.mac == mac) {

                    if (isStart) {
                        tvWaiting!!.visibility = View.GONE

                        // The offset turns negative dBm into a positive gauge value: RSSI -70
                        // gives 50, and -40 gives 80.
                        tvGaugeValue!!.text = getString(R.string.gauge_value) + (result.rssi + 120)
                        speedView.speedTo((result.rssi + 120).toFloat())

                        tvRssi!!.text = "RSSI : " + (result.rssi)

                        // Passes the raw RSSI; vibrateTheDevice applies the same +120 offset
                        // itself.
                        vibrateTheDevice(result.rssi)
                    }

                    // Cancelling on the first match means each scan updates the gauge at most
                    // once.
                    BleManager.getInstance().cancelScan()
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                Log.d("BLE scan", "Finished")
            }
        })
    }

    override fun onResume() {
        super.onResume()

        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The scan that onPause cancelled starts again while the screen still waits for a
        // reading. On the first resume the scan of onCreate runs, and this second start is refused.
        if (tvWaiting!!.visibility == View.VISIBLE && !mac.isNullOrEmpty() && mac != "spara") {
            scanningBLE(true)
        }
    }

    /**
     * Method to trigger the vibration
     */
    private fun vibrateTheDevice(rssi: Int) {
        // Same offset as the gauge: RSSI -55 gives 65.
        val gaugeValue = rssi + 120

        vibrator?.let { vibrator ->
            if (vibrator.hasVibrator()) {
                // Stops any pattern still repeating from the previous reading before the new one
                // starts.
                vibrator.cancel()
                // The pattern is: no delay, a 200 ms buzz, then a pause chosen below. Repeat index
                // 0 loops the whole pattern until cancel is called, so a value of 65 buzzes every
                // 200 + 1250 ms.
                vibrator.vibrate(longArrayOf(
                        0,
                        200,
                        when {
                            // The two lowest bands share 2500 ms. Values of 0 or below (RSSI at or
                            // below -120) reach the else branch and get the same 2500 ms.
                            gaugeValue > 0 && gaugeValue <= 10 -> 2500
                            gaugeValue > 10 && gaugeValue <= 20 -> 2500
                            gaugeValue > 20 && gaugeValue <= 30 -> 2250
                            gaugeValue > 30 && gaugeValue <= 40 -> 2000
                            gaugeValue > 40 && gaugeValue <= 50 -> 1750
                            gaugeValue > 50 && gaugeValue <= 60 -> 1500
                            gaugeValue > 60 && gaugeValue <= 70 -> 1250
                            gaugeValue > 70 && gaugeValue <= 80 -> 1000
                            gaugeValue > 80 && gaugeValue <= 90 -> 750
                            gaugeValue > 90 -> 500
                            else -> 2500
                        }),
                        0)
            }
        }

    }

    override fun onPause() {
        super.onPause()

        // Cancelling here stops the looping pattern while the screen is hidden; setting the field
        // to null makes onResume fetch the service again.
        vibrator?.let {
            it.cancel()
            vibrator = null
        }

        // Balances the registerReceiver call in onResume.
        unregisterReceiver(mReceiver)

        // The scan stops while paused; onResume starts it again only if the waiting text is still
        // visible.
        BleManager.getInstance().cancelScan()
    }

    override fun onDestroy() {
        super.onDestroy()

        // After onPause has run, the field is already null, so this block is skipped.
        vibrator?.let {
            it.cancel()
            vibrator = null
        }
    }

    /**
     * Callback will be received when there is change
     * in network connectivity
     *
     * @param isConnected boolean
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Only the loss of connectivity is reported, as a red snackbar on the root layout; a
        // restored connection produces no message.
        if (!isConnected) SnackMessageCreator.createSnackBar(getString(R.string.no_internet),
                root,
                this,
                R.color.red)
    }

}

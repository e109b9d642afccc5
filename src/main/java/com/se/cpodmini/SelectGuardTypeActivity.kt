/*
 * Shows two shape tiles and, on a tap, opens AddGeofenceActivity with the chosen shape code.
 * onCreate copies every extra the screen was started with into fields, setupView wires the tiles
 * and back button, and redirectToGeofence re-packs those fields under the same keys, adding
 * "shape" and "quickGuard". The activity then finishes, so Back from the geofence screen skips
 * this one.
 */
package com.se.cpodmini

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.se.cpodmini.view.SquareRelativeLayout

class SelectGuardTypeActivity : AppCompatActivity() {
    private lateinit var srlCircle: SquareRelativeLayout
    private lateinit var srlPloy: SquareRelativeLayout
    private lateinit var ibBack: ImageButton

    /**
     * String extras stay null when the launching intent did not supply them.
     */
    private var coloocName: String? = null
    private var address: String? = null
    private var seen: String? = null
    private var location: Boolean = false
    private var move: Boolean = false
    private var coloocId: String? = null
    private var retrivedId: String? = null
    private var userType: String? = null
    private var severity: String? = null
    private var coloocColor: String? = null
    private var trackerStatus: String? = null
    private var coloocCategory: String? = null
    /**
     * Missing coordinates default to 0.0 and are forwarded as that value.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var insideGeofence: Boolean = false
    private var isRecoveryMode: Boolean = false
    private var mac:String?= null
    private var macAddressShort:String?= null
    private var hasGeofences:Boolean = false
    private var trackerType: String? = null
    private var accuracy: Int = 0
    private var caller: Int = 0
    private var permission: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_guard_type)

        coloocName = intent.getStringExtra("name")
        address = intent.getStringExtra("address")
        seen = intent.getStringExtra("seen")
        location = intent.getBooleanExtra("location", false)
        move = intent.getBooleanExtra("move", false)
        coloocId = intent.getStringExtra("coloocId")
        retrivedId = intent.getStringExtra("userID")
        userType = intent.getStringExtra("userType")
        severity = intent.getStringExtra("severity")
        coloocColor = intent.getStringExtra("coloocColor")
        trackerStatus = intent.getStringExtra("trackerStatus")
        coloocCategory = intent.getStringExtra("coloocCategory")
        latitude = intent.getDoubleExtra("latitude", 0.0)
        longitude = intent.getDoubleExtra("longitude", 0.0)
        insideGeofence = intent.getBooleanExtra("insideGeofence", false)
        isRecoveryMode = intent.getBooleanExtra("isRecoveryMode", false)
        mac = intent.getStringExtra("mac")
        macAddressShort = intent.getStringExtra("macAddressShort")
        // The key is "hasGeofence" in the singular, both here and when forwarding.
        hasGeofences = intent.getBooleanExtra("hasGeofence",false)
        trackerType= intent.getStringExtra("trackerType")
        accuracy = intent.getIntExtra("accuracy",0)
        caller = intent.getIntExtra("caller",0)
        permission = intent.getStringExtra("permission")

        setupView()

    }

    /**
     * Must run after setContentView, since all three views come from the inflated layout.
     */
    private fun setupView(){

        srlCircle = findViewById(R.id.srlCircle)
        srlPloy = findViewById(R.id.srlPloy)
        ibBack = findViewById(R.id.ibBack)

        ibBack.setOnClickListener { finish() }

        // The circle tile passes "S" and the polygon tile passes "P"; the string is forwarded
        // unchanged as the "shape" extra.
        srlCircle.setOnClickListener { redirectToGeofence("S") }

        srlPloy.setOnClickListener { redirectToGeofence("P") }

    }

    private fun redirectToGeofence(shape:String){
        val addGeoFence = Intent(this,AddGeofenceActivity::class.java).apply {
            putExtra("name",coloocName)
            putExtra("seen", seen)
            putExtra("address", address)
            putExtra("location", location)
            putExtra("move", move)
            // Prefixing with "" turns a null value into the text "null". For example, a missing
            // coloocId arrives as "null", not as an absent extra, while the other strings pass
            // null through.
            putExtra("coloocId", "" + coloocId)
            putExtra("userID", "" + retrivedId)
            putExtra("userType", "" + userType)
            putExtra("coloocColor", coloocColor)
            putExtra("trackerStatus", trackerStatus)
            putExtra("coloocCategory", coloocCategory)
            putExtra("latitude", latitude)
            putExtra("longitude", longitude)
            putExtra("severity",severity)
            putExtra("shape",shape)
            // Always false from this screen, unlike the other flags, which are copied from the
            // incoming intent.
            putExtra("quickGuard", false)
            putExtra("insideGeofence", insideGeofence)
            putExtra("isRecoveryMode", isRecoveryMode)
            putExtra("macAddressShort", macAddressShort)
            putExtra("mac", mac)
            putExtra("hasGeofence", hasGeofences)
            putExtra("trackerType", trackerType)
            putExtra("accuracy", accuracy)
            putExtra("caller", caller)
            putExtra("permission", permission)
        }
        startActivity(addGeoFence)
        // Finishing removes this picker from the back stack, so the geofence screen returns
        // straight to whatever opened the picker.
        finish()
    }
}

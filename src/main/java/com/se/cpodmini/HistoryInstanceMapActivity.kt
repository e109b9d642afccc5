/*
 * Plots a single history entry on a map. onCreate reads the HistoryResultList parcelable from the
 * intent and requests the map asynchronously. When the map is ready, onMapReady places a marker
 * coloured by status with an icon chosen by use case, zooms to it and draws an accuracy circle,
 * but only if the entry has coordinates, a use case and a colour status.
 */
package com.se.cpodmini

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.se.cpodmini.model.HistoryResultList
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.GeofenceUtil
import com.se.cpodmini.utils.IconProvider

class HistoryInstanceMapActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Map variables
     */
    private var mGoogleMap: GoogleMap? = null

    /**
     * View Variables
     */
    private lateinit var ibBack: ImageButton

    private var geofenceUtil: GeofenceUtil? = null

    /**
     * History variable
     */
    private var history: HistoryResultList? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history_instance_map)

        history = intent.getParcelableExtra("history")

        // The map arrives later through onMapReady on this activity, so nothing map-related can be
        // drawn in onCreate.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

        ibBack = findViewById(R.id.ibBack)

        // onMapReady dereferences this with !!, so it must be set here in onCreate.
        geofenceUtil = GeofenceUtil(this)

        ibBack.setOnClickListener { finish() }

    }

    /**
     * Callback for map ready
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        // If any of the four required fields is null, nothing is drawn and the map keeps its
        // default view.
        history!!.let { history ->
            if (history.longitude != null && history.latitude != null && history.useCase != null && history.colorStatus != null) {
                val coloocLocation = LatLng(history.latitude, history.longitude)
                // The use case is converted to an integer and then to a string to form the key for
                // the marker icon.
                val bitmapDescriptor = IconProvider.get(this)
                        .provideMapMarker(history.useCase.toInt().toString(), ColorProvider.get(this).getColorByStatus(history.colorStatus))
                val options = MarkerOptions()
                        .position(coloocLocation)
                        .icon(bitmapDescriptor)

                googleMap.addMarker(options)

                // Zoom level 14 centres the camera on the marker.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coloocLocation, 14f))

                // The circle is drawn last, around the same coordinates, with the entry's accuracy
                // value as its radius input.
                geofenceUtil!!.setAccuracyCircle(mGoogleMap, history.latitude, history.longitude, history.accuracy)
            }
        }
    }

}

/*
 * On a click, moves the map fragment's camera to the device's last known location, but only when
 * fine location permission is already granted. The location is read from the fragment's fused
 * location client, stored on the fragment, and then used to create or move the current location
 * marker. Without the permission, or when no location is known, the click does nothing.
 */
package com.se.cpodmini.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

class CurrentLocationClickListener(private var fragment: MapFragment) : View.OnClickListener {
    override fun onClick(view: View) {

        // No permission request is made here; a denied permission simply skips everything.
        if (ActivityCompat.checkSelfPermission(
                fragment.requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {


            fragment.fusedLocationClient.lastLocation.addOnSuccessListener(
                fragment.requireActivity(),
                OnSuccessListener<Location?> {
                    // Got last known location. In some rare
                    // situations this can be null.
                    if (it != null) {
                        // Logic to handle location object
                        fragment.currentLocation = it
                        val pos = LatLng(
                            fragment.currentLocation!!.latitude,
                            fragment.currentLocation!!.longitude
                        )
                        // Only the first fix creates a marker; later clicks reuse it and just
                        // update its position.
                        if (fragment.currentLocationMarker == null) {
                            fragment.addCurrentLocationMarker(pos)
                        } else {
                            fragment.currentLocationMarker!!.position = pos
                        }
                        // Zoom 14 is applied on each click; mGoogleMap must be set by now or the
                        // !! throws.
                        fragment.mGoogleMap!!.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                pos,
                                14f
                            )
                        )
                    }
                })

        }
    }
}

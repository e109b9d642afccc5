/*
 * Supplies a Google Maps info window that keeps the default frame and fills it with one centred
 * line of the cell-ID position message.
 */
package com.se.cpodmini.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.se.cpodmini.R

/**
 * Custom info window adapter with a special rule for User location with CellID
 */
class CellIdPositionInfoWindowAdapter(private val context: Context,
                                      private val marker: Marker) :
        GoogleMap.InfoWindowAdapter {

    /**
     * Returning null makes the map keep its default window frame and call getInfoContents for the
     * inner view.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View? {
        // A new container is built on each call and the passed marker is not read, so every marker
        // using this adapter shows the same message.
        val innerLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        TextView(context).apply {
            setTextColor(context.getColor(R.color.text_black))
            gravity = Gravity.CENTER
            textSize = 14f
            setTypeface(ResourcesCompat.getFont(context, R.font.proxima_nova_reg), Typeface.NORMAL) // Your custom Typeface
            text = context.getString(R.string.cell_id_position_message)
            setPadding(5, 5, 5, 5)
            innerLayout.addView(this)
        }

        return innerLayout
    }
}

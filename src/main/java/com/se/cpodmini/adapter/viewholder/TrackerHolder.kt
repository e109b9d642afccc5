/*
 * Holds the views of one tracker row in a RecyclerView list and fills them from a ResultList item.
 * The constructor looks up each child view once, and bind then reuses those references each time
 * the row is recycled for another item. bind derives the category icon, name, address, battery
 * icon, status-coloured icon background, sync icon, temperature and altitude from the item. It
 * also wires the row click to the listener.
 */
package com.se.cpodmini.adapter.viewholder

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.se.cpodmini.R
import com.se.cpodmini.model.ResultList
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.IdProvider
import com.se.cpodmini.view.TrackerSection

import java.util.Locale

class TrackerHolder(view: View) : RecyclerView.ViewHolder(view) {
    var tvColoocName: TextView
    var tvColoocAddress: TextView
    var imgCatIcon: ImageView
    var ivSync: ImageView
    var ivLowBattery: ImageView
    var ivSharedTracker: ImageView
    var tvTemperature: TextView
    var tvAltitude: TextView
    var rlTrackerRow: RelativeLayout
    var llAltitude: LinearLayout

    init {
        imgCatIcon = view.findViewById(R.id.ivCatIcon)
        ivSharedTracker = view.findViewById(R.id.ivSharedTracker)
        ivSync = view.findViewById(R.id.ivSync)
        tvColoocName = view.findViewById(R.id.tvColooc)
        tvColoocAddress = view.findViewById(R.id.tvUserAddress)
        ivLowBattery = view.findViewById(R.id.ivLowBattery)
        tvTemperature = view.findViewById(R.id.tvTemperature)
        llAltitude = view.findViewById(R.id.llAltitude)
        tvAltitude = view.findViewById(R.id.tvAltitude)
        rlTrackerRow = view.findViewById(R.id.rlTrackerRow)
    }

    fun bind(context: Context, item: ResultList, mListener: TrackerSection.OnTrackerAdapterInteractionListener, position: Int) {
        // Category 7 is used when the category can't be parsed; 0 maps to 10
        var coloocCategory = 7
        // A null coloocCategory makes the !! throw, and the empty catch swallows that too, so null
        // also ends at 7; for example "3" gives 3, "0" gives 10 and "x" gives 7.
        try {
            coloocCategory = Integer.parseInt(item.coloocCategory!!)
            if (coloocCategory == 0) {
                coloocCategory = 10
            }
        } catch (ex: Exception) {
        }
        imgCatIcon.setImageResource(IdProvider.get(context).getUsecaseSmallImageId(coloocCategory))
        val userType = item.userType

        if ("SHARED" != userType) {
            ivSharedTracker.setVisibility(View.GONE)
        } else {
            ivSharedTracker.setVisibility(View.GONE)
        }
        // An empty address counts as missing, so the row keeps the waiting text until a non-empty
        // address arrives.
        if (item.address != null && item.address!!.isNotEmpty()) {
            tvColoocAddress.text = item.address
        } else {
            tvColoocAddress.text = context.getString(R.string.waiting_for_first_location)

        }
        // The name is upper-cased with the device locale, and a null name falls back to a fixed
        // label.
        if (item.coloocName != null) {
            tvColoocName.text = item.coloocName!!.uppercase(Locale.getDefault())
        } else {
            tvColoocName.text = "SPÅRA"
        }
        val hasNoGeofence = item.geofence == null
        // The item counts as located when either coordinate is present, not only when both are.
        val hasLocation = item.latitude != null || item.longitude != null
        // The first flag is true whenever a geofence object exists, apart from item.isHasGeofence,
        // which is passed on its own.
        val bgColor = ColorProvider.get(context).getTrackerStatusColor(!hasNoGeofence, item.isRecoveryMode, item.isHasGeofence, item.trackerType, hasLocation, item.connectionStatus)

        // A tracker with no battery status yet gets the plain battery icon.
        ivLowBattery.setImageResource(IdProvider.get(context).getBatteryLevelImageGrey(item.batteryStatus ?: 0))
        // The fill is set on the drawable loaded here, one of three types; any other drawable type
        // keeps its own color. mutate keeps the colour to this row, not shared by every row.
        var background = ContextCompat.getDrawable(context, R.drawable.round_active)?.mutate()
        if (background is ShapeDrawable) {
            background.paint.color = bgColor
        } else if (background is GradientDrawable) {
            background.setColor(bgColor)
        } else if (background is ColorDrawable) {
            background.color = bgColor
        }
        // Only status id 3 shows the sync icon; a null or any other id hides it.
        if (item.trackerStatusId != null && item.trackerStatusId == 3) {
            ivSync.visibility = View.VISIBLE
        } else {
            ivSync.visibility = View.GONE
        }
        // Assigned after the fill is applied; each bind loads a fresh mutated drawable, so
        // recycled rows never carry an old colour.
        imgCatIcon.background = background

        if (item.temperature != null) {
            // Math.round rounds half up to a whole number, so 21.5 shows "22 ℃" and -3.6 shows "-4
            // ℃".
            tvTemperature.text = "" + Math.round(item.temperature!!).toString() + " ℃"
            tvTemperature.visibility = View.VISIBLE
        } else {
            tvTemperature.visibility = View.GONE
        }
        // An altitude of exactly 0.0 is hidden the same as a missing one, and 152.4 shows "152".
        if (item.altitude != null && item.altitude != 0.0) {
            tvAltitude.text = "" + Math.round(item.altitude!!).toString()
            llAltitude.visibility = View.VISIBLE
        } else {
            llAltitude.visibility = View.GONE
        }
        // The lambda captures the item and position given to this bind, so the listener gets those
        // values until the row is bound again.
        rlTrackerRow.setOnClickListener { mListener.onTrackerItemClickListener(item, position) }
    }
}

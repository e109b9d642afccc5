/*
 * Shows one tracker's history for a date range, either as map markers joined by a line or as an
 * expandable list, with a button to switch between the two. The intent's name and tracker id are
 * read first, then the views are set up with a default range from two days back to today, and only
 * then is the map requested. The map's ready callback sends the first history request, and each
 * later date pick sends another. Each answer redraws the map and refills the shared items list
 * that the list adapter shows. Connectivity broadcasts, received only while the screen is resumed,
 * set the flag that decides whether a timeout is reported.
 */
package com.se.cpodmini

import android.app.DatePickerDialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.Geocoder
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.se.cpodmini.adapter.HistoryAdapter
import com.se.cpodmini.model.HistoryResponse
import com.se.cpodmini.model.HistoryResultList
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.DateTimeFormattter
import com.se.cpodmini.utils.IconProvider
import com.se.cpodmini.utils.SnackMessageCreator

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class TrackerHistoryActivity : AppCompatActivity(), OnMapReadyCallback, ConnectivityReceiver.ConnectivityReceiverListener {
    private lateinit var tvUsecaseLabel: TextView
    private lateinit var tvFromDate: TextView
    private lateinit var tvToDate: TextView
    private lateinit var tvNoData: TextView
    private lateinit var btnSwitcher: Button
    private lateinit var rlHistoryMap: RelativeLayout
    private lateinit var rlHistoryList: RelativeLayout
    private lateinit var llFrom: LinearLayout
    private lateinit var llTo: LinearLayout
    private lateinit var lvHistory: RecyclerView
    private lateinit var ibBack: ImageButton
    private lateinit var root: CoordinatorLayout
    /**
     * True shows the map panel and false shows the list panel; btnSwitcher flips it and calls
     * switchScreens.
     */
    private var isMap: Boolean = true
    /**
     * Both dates are set in setupUi: fromDate as a side effect of getDayBeforeYesterDay and toDate
     * as now. This happens before any click listener or request reads them.
     */
    private lateinit var toDate: Date
    private lateinit var fromDate: Date
    private var name: String? = null
    private var mReceiver: ConnectivityReceiver? = null
    /**
     * Starts false and changes only in onNetworkConnectionChanged; while it is false, failed
     * requests show nothing.
     */
    private var isConnected = false

    private var historyAdapter: HistoryAdapter? = null
    /**
     * Index into items of the expanded row, or -1 for none.
     */
    private var lastExpandedPosition = -1
    private var trackerId: String? = null
    /**
     * The adapter holds this same list instance, so after setupUi it must be changed in place
     * (clear/addAll), not reassigned.
     */
    private var items = mutableListOf<HistoryResultList>()

    private var mGoogleMap: GoogleMap? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_history)
        // Reassigning is harmless here only because the adapter is not created until setupUi.
        items = ArrayList()
        mReceiver = ConnectivityReceiver()
        mReceiver?.setListener(this)
        getDatafromIntent()
        setupUi()
        // getMapAsync later calls onMapReady, which sends the first request; setupUi must run
        // first because that request reads fromDate and toDate.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun getDatafromIntent() {
        name = intent.getStringExtra("name")
        trackerId = intent.getStringExtra("coloocId")
    }

    private fun setupUi() {
        tvUsecaseLabel = findViewById(R.id.tvUsecaseLabel)
        tvFromDate = findViewById(R.id.tvFromDate)
        tvToDate = findViewById(R.id.tvToDate)
        tvNoData = findViewById(R.id.tvNoData)
        btnSwitcher = findViewById(R.id.btnSwitcher)
        rlHistoryMap = findViewById(R.id.rlHistoryMap)
        rlHistoryList = findViewById(R.id.rlHistoryList)
        llFrom = findViewById(R.id.llFrom)
        llTo = findViewById(R.id.llTo)
        ibBack = findViewById(R.id.ibBack)
        lvHistory = findViewById(R.id.lvHistory)
        root = findViewById(R.id.root)

        tvUsecaseLabel.text = name
        // Must run before the first getFromDate call, as this is where fromDate is first set.
        tvFromDate.text = getDayBeforeYesterDay()
        toDate = Date()
        tvToDate.text = DateTimeFormattter.getHistoryDate(toDate)



        switchScreens()

        llFrom.setOnClickListener {
            // Caller 1 edits the from date; any other value edits the to date.
            showDatePicaker(1, fromDate)
        }

        llTo.setOnClickListener {
            showDatePicaker(2, toDate)
        }

        btnSwitcher.setOnClickListener {
            isMap = !isMap
            switchScreens()
        }

        ibBack.setOnClickListener {
            finish()
        }

        val onItemClickListener = object: HistoryAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: HistoryResultList) {
                // Only a different, previously expanded row is toggled here; the tapped row is
                // refreshed by getAddressFromLatLong once its lookup ends.
                collapseExpandedItem(position)
                getAddressFromLatLong(position, item)
            }

            override fun onMapViewClick(position: Int, item: HistoryResultList) {
                // The detail screen opens only when position, use case and color status are all
                // present; otherwise the tap does nothing.
                if (item.longitude != null && item.latitude != null && item.useCase != null && item.colorStatus != null) {
                    val intent = Intent(this@TrackerHistoryActivity, HistoryInstanceMapActivity::class.java)
                    intent.putExtra("history", item)
                    startActivity(intent)
                }
            }
        }

        lvHistory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        historyAdapter = HistoryAdapter(this, items, onItemClickListener)
        lvHistory.adapter = historyAdapter
    }

    private fun getTrackerHistoryErrorListener(): com.android.volley.Response.ErrorListener {
        return object : com.android.volley.Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // Only timeouts while connected show a message; other errors, and any error while
                // offline, are silent, since loss of connection is already reported by
                // onNetworkConnectionChanged.
                if (isConnected) {
                    if (error is TimeoutError) {
                        SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), root, this@TrackerHistoryActivity, R.color.red)
                    }
                }
            }
        }
    }

    private fun getTrackerHistorySuccessListener(): com.android.volley.Response.Listener<JSONObject> {
        return object : com.android.volley.Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i("h-->", response.toString())

                val historyResponse = Gson().fromJson(response.toString(), HistoryResponse::class.java)

                // Clears even when addMarkers draws nothing, so a range with no drawable points
                // leaves an empty map instead of the previous range's markers.
                mGoogleMap?.clear()
                addMarkers(historyResponse)

                if (historyResponse != null) {
                    if (historyResponse.resultList != null) {
                        items.clear()
                        // The refilled list has other rows, so no row of it is expanded yet.
                        lastExpandedPosition = -1
                        items.addAll(historyResponse.resultList)
                        // The whole list was replaced, so every row is rebound.
                        historyAdapter!!.notifyDataSetChanged()
                        // The no-data label shows for a null response, a null list or an empty
                        // list alike.
                        if (items.size > 0) {
                            tvNoData.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.VISIBLE
                        }
                    } else {
                        tvNoData.visibility = View.VISIBLE
                    }
                } else {
                    tvNoData.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun getFromDate():String {
        // Start of the first day, paired with 23:59:59 in getToDate, so both picked days are
        // covered in full.
        return DateTimeFormattter.getHistoryDateString(fromDate) + "T00:00:00"
    }

    private fun getToDate():String {
        return DateTimeFormattter.getHistoryDateString(toDate) + "T23:59:59"
    }

    /**
     * Shows one panel and hides the other; the button is labelled with the view it will switch to.
     */
    private fun switchScreens() {
        if (isMap) {
            rlHistoryMap.visibility = View.VISIBLE
            rlHistoryList.visibility = View.GONE
            btnSwitcher.text = getString(R.string.capital_list)
        } else {
            rlHistoryMap.visibility = View.GONE
            rlHistoryList.visibility = View.VISIBLE
            btnSwitcher.text = getString(R.string.capital_map)
        }
    }

    private fun getDayBeforeYesterDay(): String {
        val cal = Calendar.getInstance()
        // Two days back from now, keeping the current time of day.
        cal.add(Calendar.DAY_OF_YEAR, -2)
        fromDate = cal.time
        return DateTimeFormattter.getHistoryDate(cal.time)
    }

    /**
     * The dialog opens on the given date.
     */
    private fun showDatePicaker(caller: Int, date: Date) {
        val cal = Calendar.getInstance()
        cal.time = date

        val initialDay = cal.get(Calendar.DAY_OF_MONTH)
        val initialMonth = cal.get(Calendar.MONTH)
        val initialYear = cal.get(Calendar.YEAR)


        val datePickerDialog = DatePickerDialog(this,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    val calendar = Calendar.getInstance()
                    // DatePicker months are zero-based like Calendar's, so they pass straight
                    // through; the hour and minute stay at the current time.
                    calendar.set(year, month, dayOfMonth)
                    if (caller == 1) {
                        fromDate = calendar.time
                        tvFromDate.text = DateTimeFormattter.getHistoryDate(fromDate)
                    } else {
                        toDate = calendar.time
                        tvToDate.text = DateTimeFormattter.getHistoryDate(toDate)
                    }
                    // Every confirmed pick sends a new request at once, with both the changed date
                    // and the unchanged one.
                    ApiManager.getInstance(this@TrackerHistoryActivity).getTrackerHistory(this@TrackerHistoryActivity, trackerId, getFromDate(), getToDate(), getTrackerHistorySuccessListener(), getTrackerHistoryErrorListener())
                }

            }, initialYear, initialMonth, initialDay)
        val dp = datePickerDialog.datePicker
        // Days after today cannot be picked.
        dp.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    /**
     * The first history request waits for the map; an answer to a date picked before the map is
     * ready draws nothing, and this request draws the chosen range once it is.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        ApiManager.getInstance(this).getTrackerHistory(this@TrackerHistoryActivity, trackerId, getFromDate(), getToDate(), getTrackerHistorySuccessListener(), getTrackerHistoryErrorListener())
    }

    /**
     * Draws one marker per point that has latitude, longitude and color status, fits the camera to
     * them, then joins them with a black line in list order. Does nothing before the map is ready,
     * for a null or empty list, or for a list with no drawable point.
     */
    private fun addMarkers(response: HistoryResponse?) {
        if (mGoogleMap != null && response != null && response.resultList != null && response.resultList.size > 0){
            mGoogleMap!!.clear()

            var points = ArrayList<LatLng>()
            val builder = LatLngBounds.Builder()
            for(point in response.resultList) {
                // A point missing any of the three fields gets no marker and is left out of the
                // line, so the line joins only drawn points.
                if (point.latitude != null && point.longitude != null && point.colorStatus != null) {
                    val pos = LatLng(point.latitude!!, point.longitude!!)
                    val icon = IconProvider.get(this).getHistoryMarkerIcon(point.colorStatus!!)
                    val markerOps = MarkerOptions().position(pos).icon(icon)
                    mGoogleMap!!.addMarker(markerOps)
                    builder.include(markerOps.position)
                    points.add(pos)
                }
            }
            // LatLngBounds.Builder.build throws when nothing was included, so this return must
            // come before it.
            if (points.isEmpty()) return

            val bounds = builder.build()
            // The padding resource is converted to whole pixels for the camera update.
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, resources.getDimension(R.dimen.map_padding).toInt())
            mGoogleMap!!.moveCamera(cu)

            val polylineOptions = PolylineOptions()
            polylineOptions.addAll(points)
            polylineOptions.width(1f)
            polylineOptions.color(Color.BLACK)
            // Segments follow the earth's curvature rather than straight screen lines.
            polylineOptions.geodesic(true)
            mGoogleMap!!.addPolyline(polylineOptions)
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause; connectivity changes are only heard while this
        // screen is resumed.
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        // Only a loss of connection is announced; regaining it only updates the flag.
        if (!isConnected) {
            val msg = getString(R.string.no_internet)
            SnackMessageCreator.createSnackBar(msg, root, this, R.color.red)
        }
    }

    /**
     * Reverse-geocodes the item's coordinates on a background thread, as the lookup waits on the
     * network, then stores a trimmed address on the tapped row on the main thread. A row
     * with no position, or a failed lookup, gets no address; the row is refreshed, to show its new
     * state, whether or not an address line comes back.
     */
    private fun getAddressFromLatLong(position: Int, item: HistoryResultList){
        // Built on the main thread and then used from the worker thread below.
        val geocoder = Geocoder(this, Locale.getDefault())
        Thread {
            val addresses = try {
                // At most one address is requested.
                if (item.latitude != null && item.longitude != null) geocoder.getFromLocation(item.latitude!!, item.longitude!!, 1) else null
            } catch (e: IOException) {
                null
            }
            // The row item and adapter are touched only here, on the main thread.
            runOnUiThread {
                if (!addresses.isNullOrEmpty()) {

                    var address = addresses[0].getAddressLine(0)
                    val postalCode = addresses[0].postalCode
                    if (!address.isNullOrEmpty()) {
                        // Strip the postal code and the last comma-separated part from the address line
                        if (!postalCode.isNullOrEmpty() && address.contains(postalCode)) {
                            // Example: line "12 Main St, Springfield, 12345, Country" with postal
                            // code "12345" becomes "12 Main St, Springfield, Country", then
                            // substringBeforeLast gives "12 Main St, Springfield". If the code is
                            // not preceded by ", " nothing is removed, and a line with no comma is
                            // kept whole.
                            var postalCodeFormatted = ", $postalCode"
                            address = address.replace(postalCodeFormatted, "")
                        }
                        item.setAddressLocal(address.substringBeforeLast(","))
                    }
                }
                item.setAnimated(true)
                historyAdapter?.notifyItemChanged(position)
            }
        }.start()
    }

    private fun collapseExpandedItem(position: Int) {
        // Example: row 2 expanded, row 5 tapped: row 2 is toggled and refreshed and 5 is recorded.
        // Tapping 5 again toggles nothing and resets the index to -1.
        if (lastExpandedPosition != -1 && lastExpandedPosition != position) {
            items[lastExpandedPosition].setAnimated(true)
            // A null expanded state counts as collapsed and becomes true; otherwise the stored
            // value is inverted.
            items[lastExpandedPosition].setExpanded(items[lastExpandedPosition].getExpanded()?.not() ?: true)
            historyAdapter?.notifyItemChanged(lastExpandedPosition)
        }

        lastExpandedPosition = if (lastExpandedPosition == position) -1 else position
    }
}

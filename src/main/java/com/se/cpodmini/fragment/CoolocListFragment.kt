/*
 * Shows the signed-in user's trackers in two sections, one for trackers shared with the user and
 * one for all the others, and keeps that list current. onResume, and any of the sticky EventBus
 * events received between onStart and onStop, call createLatesColoocInfoRequest. That method sends
 * a Volley request tagged with the fragment. Its success listener parses the reply with Gson,
 * splits the entries, and rebuilds the SectionedRecyclerViewAdapter created in onCreateView.
 * Tapping an entry whose trackerType is "mini" opens ShareColoocActivity with the tracker's fields
 * as extras; any other type opens a dialog offering a link instead.
 */
package com.se.cpodmini.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.se.cpodmini.MyVolley
import com.se.cpodmini.R
import com.se.cpodmini.ShareColoocActivity
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.eventbus.PushEvent
import com.se.cpodmini.eventbus.SilentEvent
import com.se.cpodmini.model.ColoocInfo
import com.se.cpodmini.model.ResultList
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.utils.StringHelper
import com.se.cpodmini.view.TrackerSection

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys that newInstance writes and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CoolocListFragment : Fragment(), View.OnClickListener,
    TrackerSection.OnTrackerAdapterInteractionListener {
    /**
     * Built on first use, by onTrackerItemClickListener to serialize alarms; the success listener
     * builds its own Gson instance.
     */
    private val gson by lazy { Gson() }

    private var mParam1: String? = null
    private var mParam2: String? = null
    private lateinit var rootView: View
    private lateinit var lvColoocs: RecyclerView
    /**
     * Created once per view in onCreateView and reused on every refresh; its sections are removed
     * and added again each time a reply arrives.
     */
    private var trackerAdpater: SectionedRecyclerViewAdapter? = null
    private var ivAddNew: ImageButton? = null
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Replaced on each successful reply; null when the reply carries no list.
     */
    private var results: ArrayList<ResultList>? = null
    private var activity: Activity? = null
    private var txtNoTackers: TextView? = null
    /**
     * Anchor view for the snackbars shown on resume and in onPushEvent; it is set in onCreateView.
     */
    private var root: CoordinatorLayout? = null


    /**
     * Supplies the user id, the access token and any stored push message. It must be created in
     * onCreate, because onResume and the request code dereference it with !!.
     */
    var mPrefernceManager: SharedPrefernceManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }

        // Cached here and later used for the preference manager, the dialog builder and the detail
        // Intent.
        activity = getActivity()
        mPrefernceManager = SharedPrefernceManager(activity)
        results = ArrayList<ResultList>()
    }

    /**
     * Reloads the list on every resume. A push message stored in preferences is shown once, and
     * then its flag is cleared so the next resume does not show it again.
     */
    override fun onResume() {
        super.onResume()
        createLatesColoocInfoRequest()
        if (mPrefernceManager!!.hasPushEvents()) {
            SnackMessageCreator.createSnackBar(
                mPrefernceManager?.pushEventData?.pushMessage, root,
                requireContext(),
                ColorProvider.get(requireContext()).getColorByPushType(mPrefernceManager?.pushEventData?.messageType)
            )
            mPrefernceManager?.setPushEventsAvailability(false)
        }
    }

    /**
     * The adapter is not attached here; the success listener attaches it only when the reply
     * contains at least one tracker.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_cooloc_list, container, false)

        lvColoocs = rootView.findViewById<RecyclerView>(R.id.lvColoocList)
        trackerAdpater = SectionedRecyclerViewAdapter()
        txtNoTackers = rootView.findViewById(R.id.txt_No_tackers)
        root = rootView.findViewById(R.id.root)
        val layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        lvColoocs.layoutManager = layoutManager
        return rootView
    }

    /**
     * Forwards to the host activity only while it is attached, since onDetach sets mListener to
     * null.
     */
    fun onButtonPressed(uri: Uri?) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(uri)
        }
    }

    /**
     * Shown for trackers whose type is not "mini". Tapping Yes opens the link through ACTION_VIEW
     * and dismisses the dialog, while Cancel has no listener and only closes it.
     */
    private fun createMiniDialog() {
        // Create an alert builder
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.title_cpod_moini_tracker)
        builder.setMessage(R.string.subtitle_cpod_moini_tracker)
        // With setCancelable(false), back presses and outside taps do not close the dialog; only
        // its two buttons do.
        builder.setCancelable(false)

        builder.setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, id ->
            var openLink = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://app-link.example/mPas")
            )
            startActivity(openLink)
            dialog.dismiss()
        })
        builder.setNegativeButton(resources.getString(R.string.cancel), null)

        builder.show()
    }

    /**
     * The host must implement OnFragmentInteractionListener. Otherwise attaching throws, so this
     * fragment can only live in such an activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // cancelAll matches requests whose tag is this fragment, so a reply that arrives later
        // never reaches the success listener, which touches lvColoocs.
        MyVolley.getRequestQueue().cancelAll(this)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    /**
     * Each call queues a new request, carrying the user id in a JSON body and the bearer token in
     * the headers. Nothing here stops an earlier request that is still in flight.
     */
    private fun createLatesColoocInfoRequest() {
        val requestQueue = MyVolley.getRequestQueue()
        val params = JSONObject()
        try {
            // If put fails, the exception is only printed and the request is still sent without
            // the id.
            params.put("id", mPrefernceManager!!.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val latestInfoRequest: JsonObjectRequest = object : JsonObjectRequest(
            Method.GET,
            ConfigURL.TRACKER_ROOT,
            params,
            latestInfoRequestSuccessListener(),
            latestInfoErrorListener()
        ) {
            // The headers are built when Volley performs the request, so the token is the one
            // stored at that moment. The language comes from the system configuration's first
            // locale, for example "fr" on a French device, not from the app's own resources.
            override fun getHeaders(): kotlin.collections.Map<String, String> {
                val headers = HashMap<String, String>()
                val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
                headers["Authorization"] =
                    "Bearer " + mPrefernceManager!!.coloocAccessToken
                headers["Accept-Language"] = locale.language
                headers["User-Agent"] = StringHelper.getUserAgent(requireContext())
                headers["x-app-type"] = "mini"
                return headers
            }
        }
        // Tagged so that onDestroyView cancels it when the list goes.
        latestInfoRequest.tag = this
        // The request uses a 30-second timeout with no retries, so a single timeout goes straight
        // to latestInfoErrorListener.
        latestInfoRequest.setRetryPolicy(
            DefaultRetryPolicy(
                30000,
                0,
                1.0f
            )
        )
        requestQueue.add(latestInfoRequest)
    }

    /**
     * Gets its result in five steps: parse the reply into ColoocInfo, clear the current sections,
     * split the entries by userType, build one TrackerSection per group, then show either the list
     * or the empty-state text.
     */
    private fun latestInfoRequestSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i("ddd full list--->", response.toString())
            val mColoocInfo = Gson()
                .fromJson(response.toString(), ColoocInfo::class.java)
            Log.i("ddd status list-->", mColoocInfo.getStatus())
            // If the response has no list, results becomes null and the empty-state text is shown.
            results = mColoocInfo.resultList as ArrayList<ResultList>?
            lvColoocs.adapter = null
            trackerAdpater?.removeAllSections()
            trackerAdpater?.notifyDataSetChanged()


            // Example: three entries, with userType "SHARED", "SHARED" and "OWNER", give a shared
            // section of two and a first section of one. The match is exact and case-sensitive, so
            // a null or differently cased userType counts as the user's own.
            if (results != null && results!!.size > 0) {
                val myTrackers = ArrayList<ResultList>()
                val sharedTrackers = ArrayList<ResultList>()
                myTrackers.clear()
                sharedTrackers.clear()
                // Trackers shared by other users go to their own section
                for (tracker in results!!) {
                    if (tracker.userType == "SHARED") {
                        sharedTrackers.add(tracker)
                    } else {
                        myTrackers.add(tracker)
                    }
                }

                // Both sections use the same item, header and empty layouts. They differ only in
                // their entry list and their header title.
                val myTrackersAdapter = TrackerSection(SectionParameters.builder()
                    .itemResourceId(R.layout.colooc_list_item)
                    .headerResourceId(R.layout.section_header)
                    .emptyResourceId(R.layout.content_no_geofence)
                    .build(), myTrackers, requireActivity(), getString(R.string.my_trackers))

                val sharedTrackersAdapter = TrackerSection(SectionParameters.builder()
                    .itemResourceId(R.layout.colooc_list_item)
                    .headerResourceId(R.layout.section_header)
                    .emptyResourceId(R.layout.content_no_geofence)
                    .build(), sharedTrackers, requireActivity(), getString(R.string.shared_with_me))

                lvColoocs.adapter = trackerAdpater
                // Without these calls, taps on items would not reach onTrackerItemClickListener.
                myTrackersAdapter.setmListener(this)
                sharedTrackersAdapter.setmListener(this)
                // Sections appear in the order they are added, so the user's own trackers sit
                // above those shared with the user.
                trackerAdpater?.addSection(myTrackersAdapter)
                trackerAdpater?.addSection(sharedTrackersAdapter)
                trackerAdpater?.notifyDataSetChanged()

                // INVISIBLE hides the text but keeps its layout space.
                txtNoTackers?.visibility = View.INVISIBLE

            } else {
                txtNoTackers?.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Only logs the error, so the list and the empty-state text keep whatever the last successful
     * reply set.
     */
    private fun latestInfoErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.i("ddd -->", error.toString())

        }
    }

    /**
     * Must be implemented by the host activity, as enforced in onAttach.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    companion object {

        /**
         * Stores both strings in the arguments, so they survive recreation and onCreate can read
         * them back.
         */
        fun newInstance(param1: String?, param2: String?): CoolocListFragment {
            val fragment = CoolocListFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onStart() {
        // Registration lasts only while the fragment is started. Because the handlers are sticky,
        // an event posted while the fragment was stopped is delivered again when it registers.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Both refresh codes reload the list and remove the sticky event so it is not handled again on
     * the next onStart. Any other code stays sticky.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        if (event.requestCode == MessageEvent.SECURITY_REFRESH) {
            createLatesColoocInfoRequest()
            EventBus.getDefault().removeStickyEvent(event)
        } else if (event.requestCode == MessageEvent.SECURITY_REFRESH_LIST) {
            createLatesColoocInfoRequest()
            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    /**
     * Reloads only when new data is flagged. If it is not, the event remains sticky and will be
     * delivered again at the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onSilentEvent(event: SilentEvent) {
        if (event.requestCode == SilentEvent.REFRESH_WITH_NEW_DATA) {
            if (event.isNewDataAvailable) {
                Log.i("called-->", "List")
                createLatesColoocInfoRequest()
                EventBus.getDefault().removeStickyEvent(event)
            }
        }
    }


    /**
     * Shows the push message right away, colored by its type, and removes the event so it is not
     * shown again after the fragment restarts.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPushEvent(event: PushEvent) {
        if (event.requestCode == PushEvent.NEW_PUSH_AVAILABLE) {
            SnackMessageCreator.createSnackBar(
                event.pushMessage, root,
                requireContext(),
                ColorProvider.get(requireContext()).getColorByPushType(event.messageType)
            )
            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    override fun onClick(p0: View?) {
        TODO("Not yet implemented")
    }

    /**
     * Only "mini" trackers open the detail screen; every other type shows createMiniDialog
     * instead.
     */
    override fun onTrackerItemClickListener(item: ResultList, position: Int) {
        if (item.trackerType == "mini") {
            val mIntent = Intent(activity!!, ShareColoocActivity::class.java)
            mIntent.putExtra("name", item.coloocName)
            mIntent.putExtra("seen", item.detectedTime)
            mIntent.putExtra("address", item.address)
            mIntent.putExtra("location", "false")
            mIntent.putExtra("move", "false")
            // Concatenating with "" turns the value into a string, so a coloocId of 42 becomes
            // "42" and a null becomes "null"; the receiver must handle that text.
            mIntent.putExtra("coloocId", "" + item.coloocId)
            mIntent.putExtra("userID", "" + item.userId)
            mIntent.putExtra("userType", "" + item.userType)
            mIntent.putExtra("coloocColor", "" + item.coloocColor)
            mIntent.putExtra("trackerStatus", "" + item.trackerStatus)
            mIntent.putExtra("coloocCategory", "" + item.coloocCategory)
            mIntent.putExtra("latitude", item.latitude)
            mIntent.putExtra("longitude", item.longitude)
            mIntent.putExtra("alertProfile", "0")
            mIntent.putExtra("fName", "" + item.ownerFirstName)
            mIntent.putExtra("lName", "" + item.ownerLastName)
            mIntent.putExtra("statuName", "" + item.trackerStatusName)
            mIntent.putExtra("severity", "" + item.trackerStatusSeverity)
            mIntent.putExtra("screenCaller", "2")
            mIntent.putExtra("alarmTriggeredAt", item.trackerLatestAlertTriggeredAt)
            mIntent.putExtra("temperature", "" + item.temperature)
            mIntent.putExtra("batteryLevel", "" + item.batteryLevel)
            mIntent.putExtra("imei", item.imei)
            mIntent.putExtra("permission", item.userPermission)
            mIntent.putExtra("activeMessage", "" + item.activeMsg)
            mIntent.putExtra("passiveMessage", "" + item.inactiveMsg)
            mIntent.putExtra("maxTemperature", "" + item.maxTemperature)
            mIntent.putExtra("minTemperature", "" + item.minTemperature)
            mIntent.putExtra("activeMessageTitle", item.activeMsgTitle)
            mIntent.putExtra("passiveMessageTitle", item.inactiveMsgTitle)
            mIntent.putExtra("trackerStatusId", item.trackerStatusId)

            // alarms travels as a JSON string, and the receiver has to parse it back to read it.
            mIntent.putExtra("alarms", gson.toJson(item.alarms))
            mIntent.putExtra("batteryLevelMsg", "" + item.batteryLevelMsg)
            mIntent.putExtra("batteryLevelSeverity", "" + item.batteryLevelSeverity)
            mIntent.putExtra("trackerType", "" + item.trackerType)
            mIntent.putExtra("mac", item.macAddress)
            mIntent.putExtra("activationCode", "" + item.activationCode)
            mIntent.putExtra("autoAlaram", "" + item.autoAlaram)
            mIntent.putExtra("macAddressShort", "" + item.macAddressShort)

            // hasGeofence is true only when a geofence object is present, and the geofence name
            // extra is added only in that case.
            val hasGeofence = if (item.geofence == null) {
                false
            } else {
                mIntent.putExtra("insidedGeofenceName", item.geofence!!.name)
                true
            }

            // insideGeofence and isRecoveryMode are sent as "true"/"false" strings, while the
            // other flags further down are sent as booleans.
            mIntent.putExtra("insideGeofence", hasGeofence.toString())
            mIntent.putExtra("isRecoveryMode", item.isRecoveryMode.toString())
            mIntent.putExtra("syncStatus", item.syncStatus)
            mIntent.putExtra("insideNotification", item.isInsideNotification)
            // Comparing with true turns a null movementNotification into false.
            mIntent.putExtra("movementNotification", item.movementNotification == true)
            mIntent.putExtra("outsideNotification", item.isOutsideNotification)
            mIntent.putExtra("isLowBattery", item.isLowBattery)
            mIntent.putExtra("hasGeofence", item.isHasGeofence)

            // Altitude is sent as text, while accuracy below keeps its own type.
            mIntent.putExtra("altitude", item.altitude.toString())
            mIntent.putExtra("accuracy", item.accuracy)
            mIntent.putExtra("firmwareVersion", item.firmwareVersion)
            mIntent.putExtra("sourceType", item.sourceType)
            mIntent.putExtra("requestUpdate", item.requestUpdate)


            mIntent.putExtra("batteryStatus", item.batteryStatus)
            mIntent.putExtra("lastUpdatedAt", item.detectedTime)

            mIntent.putExtra("connectionStatus", item.connectionStatus)
            mIntent.putExtra("currentState", item.currentState)
            mIntent.putExtra("nextUpdateAt", item.nextUpdateAt)
            // Every extra above must be in place before this call, because the Intent is handed
            // over here.
            startActivity(mIntent)
        } else {
            createMiniDialog()
        }
    }
}

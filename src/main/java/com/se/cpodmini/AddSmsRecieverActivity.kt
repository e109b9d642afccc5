/*
 * Shows a form for adding an SMS receiver's name and mobile number to a colooc and sends it to the
 * server through ApiManager. onCreate reads the launch extras, attaches watchers that re-evaluate
 * the add button from both fields, and then prefills the fields. A tap checks the number, builds a
 * JSON body and disables the button while the request runs. The success listener posts a sticky
 * redirect event and closes the screen on a "SUCCESS" status; failures show a red snackbar.
 * sharedFriendsSuccessListener merges two server lists into one and forwards every saved extra to
 * ShareListActivity.
 */
package com.se.cpodmini

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.model.Friend
import com.se.cpodmini.model.FriendList
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.StringHelper

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class AddSmsRecieverActivity : Activity() {
    private var coloocName: String? = null
    private var address: String? = null
    /**
     * SMS receivers from the server's resultSmsList; sharedFriendsSuccessListener merges them into
     * friendLists.
     */
    private var smsLists: MutableList<FriendList>? = null
    /**
     * Combined receiver list. It is read from the "friedList" extra and rebuilt from a server
     * reply before being forwarded under the same key.
     */
    private var friendLists: MutableList<FriendList>? = null
    private var contactName: String? = null
    private var contactNumber: String? = null
    private var seen: String? = null
    private lateinit var etFirstName: EditText
    private lateinit var etMobileNumber: EditText
    private lateinit var btnAdd: Button
    private lateinit var ibBack: ImageButton
    private var retrivedId: String? = ""
    private var userType: String? = ""
    private lateinit var mPrefernceManager: SharedPrefernceManager
    private var severity: String? = null
    private var root: CoordinatorLayout? = null
    private var location: Boolean = false
    private var move: Boolean = false
    private var coloocId: String? = null
    private var coloocCategory: String? = null
    private var coloocColor: String? = null
    private var isRecoveryMode:Boolean = false
    private var trackerStatus: String? = null
    private var insideGeofence: Boolean = false
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sms_reciever)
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
        // The key "friedList" is matched exactly. A missing extra gives null, and an extra of
        // another type fails the cast with a ClassCastException.
        friendLists = intent.getSerializableExtra("friedList") as ArrayList<FriendList>?
        contactName = intent.getStringExtra("contactName")
        // The key "contactNUmber" is case-sensitive, so a sender must use this exact spelling.
        contactNumber = intent.getStringExtra("contactNUmber")
        smsLists = ArrayList()
        mPrefernceManager = SharedPrefernceManager(this)
        insideGeofence = intent.getBooleanExtra("insideGeofence",false)
        isRecoveryMode = intent.getBooleanExtra("isRecoveryMode",false)
        etFirstName = findViewById(R.id.etFirstNme)
        root = findViewById(R.id.root)
        etMobileNumber = findViewById(R.id.etMobileNumber)
        btnAdd = findViewById(R.id.btnAdd)
        ibBack = findViewById(R.id.ibBack)
        // This sets the button from the still-empty fields. The watchers below are attached before
        // the prefill, so each setText call fires afterTextChanged and checks the button again.
        enableDisableBtnAdd()


        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                enableDisableBtnAdd()

            }
        })

        etMobileNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                enableDisableBtnAdd()

            }
        })

        // A null or empty name leaves the field blank, which keeps the button disabled.
        if (contactName != null && contactName!!.isNotEmpty()) {
            etFirstName.setText(contactName)
        }

        // Without a passed-in number, prefill the country calling code
        if (contactNumber != null && contactNumber!!.isNotEmpty())
            etMobileNumber.setText(contactNumber)
        else
            etMobileNumber.setText(StringHelper.getCountryZipCode(this))


        btnAdd.setOnClickListener {
            // The number is validated only on tap. An invalid number shows a snackbar and leaves
            // the button enabled so it can be edited and retried.
            if (StringHelper.isValidPhoneNumber(etMobileNumber.text.toString())) {
                val smsReceiverData = JSONObject()
                // If a put throws, the stack trace is printed and the request still goes out with
                // whatever keys were set.
                try {
                    smsReceiverData.put("name", etFirstName.text.toString())
                    smsReceiverData.put("mobile", etMobileNumber.text.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // This screen is passed in as an extra argument beside the two listeners. The button
                // stays disabled until the reply, so the receiver is added once.
                btnAdd.isEnabled = false
                // coloocId is passed as read from the extras and is null if the extra was absent.
                ApiManager.getInstance(this).addSmsReceiver(coloocId, addSmsReceiverSuccessListener(),
                    addSmsReceiverErrorListener(),this,smsReceiverData)
            }
            else{
                createSnackBar(getString(R.string.invalid_phone_number), R.color.red)
            }
        }

        ibBack.setOnClickListener {
            finish()
        }
    }

    private fun addSmsReceiverErrorListener(): Response.ErrorListener {
        // A failed request shows a message. The screen stays open with its input so the user can
        // tap again.
        return Response.ErrorListener {
            enableDisableBtnAdd()
            createSnackBar(getString(R.string.error_common), R.color.red)
        }
    }

    private fun addSmsReceiverSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            // The button takes its state from the fields again; a success closes the screen.
            enableDisableBtnAdd()
            // With a null response or no "status" key, nothing is shown and the screen stays open
            // with the button set from the fields.
            if(response!=null&&response.has("status"))
                try {
                    // The compare is exact and case-sensitive. Any status other than "SUCCESS"
                    // keeps the screen open with a message.
                    if(response.getString("status").equals("SUCCESS")){
                        // The event is posted sticky, so a subscriber that registers after this
                        // screen finishes still receives it.
                        EventBus.getDefault().postSticky(MessageEvent(MessageEvent.REDIRECT_SHARE, ""))
                        finish()
                    } else {
                        createSnackBar(getString(R.string.error_common), R.color.red)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

        }
    }


    /**
     * Gson maps the reply into Friend, and resultList!! throws if that list is absent. Friends get
     * receiver type 2, SMS entries get type 1 with shared set to 1, and the SMS entries are
     * appended. For example, 3 friends and 2 SMS entries give 5 items with the first three of type
     * 2.
     */
    private fun sharedFriendsSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            val friend: Friend = Gson().fromJson(response.toString(), Friend::class.java)

            Log.i("friends list -->", friend.resultList!!.toString())
            friendLists = ArrayList()
            smsLists = ArrayList()
            friendLists = friend.resultList
            smsLists = friend.resultSmsList
            for (f in friendLists!!) {
                f.setReceiverType(2)
            }
            for (s in smsLists!!) {
                s.setReceiverType(1)
                s.setShared(1)
                friendLists!!.add(s)
            }

            val i = Intent(this, ShareListActivity::class.java)
            // If a ShareListActivity already exists in the task, this flag brings it to the front
            // instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            i.putExtra("name", coloocName)
            i.putExtra("seen", seen)
            i.putExtra("address", address)
            i.putExtra("location", location)
            i.putExtra("move", move)
            // Concatenating with "" turns a null value into the text "null". The same applies to
            // userID, userType and severity.
            i.putExtra("coloocId", "" + coloocId)
            i.putExtra("userID", "" + retrivedId)
            i.putExtra("userType", "" + userType)
            // The list is copied into a new ArrayList so the extra is passed as a Serializable
            // ArrayList.
            i.putExtra("friedList", ArrayList(friendLists!!))
            i.putExtra("coloocColor", coloocColor)
            i.putExtra("trackerStatus", trackerStatus)
            i.putExtra("coloocCategory", coloocCategory)
            i.putExtra("latitude", latitude)
            i.putExtra("longitude", longitude)
            i.putExtra("severity", "" + severity)
            i.putExtra("insideGeofence", insideGeofence)
            i.putExtra("isRecoveryMode",isRecoveryMode)
            startActivity(i)
            finish()


        }
    }
    /**
     * Failures of the shared-friends request are ignored, with no message and no navigation.
     */
    private fun sharedFriendErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }
    private fun enableDisableBtnAdd() {

        // The check is on length only, so whitespace counts as text. A name of two spaces plus any
        // number enables the button.
        btnAdd.isEnabled = !(etFirstName.text.toString().length==0 || etMobileNumber.text.toString().length==0)


    }




    private fun createSnackBar(msg: String, color: Int) {
        // root!! throws if the layout has no view with id root. color is a resource id, which
        // ContextCompat.getColor turns into the background colour.
        val snackbar = Snackbar.make(root!!, msg, Snackbar.LENGTH_SHORT)
        val snackbarView = snackbar.view
        val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, color))
        snackbar.show()
    }
}

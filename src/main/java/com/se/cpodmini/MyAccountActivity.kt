/*
 * Loads the signed-in user's profile from the server, lets the user edit their name, phone number
 * and notification switches and save them, and offers password reset and account deletion.
 * onCreate calls setUpUI, which binds the views and sends the GET_USER request; its success
 * listener fills the form. The save button checks connectivity and the phone number, then posts
 * the form as JSON to UPDATE_USER. Deletion goes through a confirmation dialog to
 * ApiManager.deleteAccount, and a response clears the stored credentials. prefernceManager
 * supplies the user id and token for these requests, and isConnected, updated by the connectivity
 * receiver, decides which error message the listeners show.
 */
package com.se.cpodmini

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.hbb20.CountryCodePicker
import com.se.cpodmini.model.UserInfo
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityChecker
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.utils.StringHelper

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class MyAccountActivity : Activity(), View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {
    private lateinit var etFirstName: EditText
    private lateinit var etLastNames: EditText
    private lateinit var etUserName: EditText
    private lateinit var etMobileNumber: EditText
    private lateinit var btnSaveUser: Button
    private lateinit var ccpMobile: CountryCodePicker
    private var swPush: Switch? = null
    private var swSms: Switch? = null
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so the two
     * lifecycle calls must stay paired.
     */
    private var mReceiver: ConnectivityReceiver? = null
    /**
     * Starts false until the receiver reports; the get-user and delete error listeners only show
     * the "unable to connect" message when this is true.
     */
    private var isConnected = false
    private lateinit var snackRoot: CoordinatorLayout
    private lateinit var myAccountToolbar: Toolbar
    private lateinit var ibBack: ImageButton
    private lateinit var tvResetPword: TextView
    /**
     * Checked on demand at save time, independently of the isConnected flag kept by the receiver.
     */
    private var connectivityChecker: ConnectivityChecker? = null
    var prefernceManager: SharedPrefernceManager? = null
    private lateinit var btnDeleteAccount: Button

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_my_account)
        // The receiver is built here and given this activity as listener so onResume has something
        // to register and onNetworkConnectionChanged receives updates.
        mReceiver = ConnectivityReceiver()
        mReceiver!!.setListener(this)
        setUpUI()
    }

    private fun setUpUI() {
        // Must be created before createGetUserInfoRequest at the end of this method, which reads
        // the user id and token from it.
        prefernceManager = SharedPrefernceManager(this)
        connectivityChecker = ConnectivityChecker(this)
        etFirstName = findViewById(R.id.etFirst)
        etLastNames = findViewById(R.id.etLastNames)
        etUserName = findViewById(R.id.etUserName)
        swPush = findViewById(R.id.swPush)
        swSms = findViewById(R.id.swSms)
        etMobileNumber = findViewById(R.id.etMobileNumber)
        btnSaveUser = findViewById(R.id.btnSaveUser)
        snackRoot = findViewById(R.id.snackMyAccount)
        // The username is display only and is not included in the update request body.
        etUserName.isEnabled = false
        myAccountToolbar = findViewById(R.id.myAccountToolbar)
        ibBack = myAccountToolbar.findViewById(R.id.ibBackAccount)
        tvResetPword = findViewById(R.id.tvForgetPword)
        tvResetPword.setOnClickListener(this)
        ibBack.setOnClickListener(this)
        btnSaveUser.setOnClickListener(this)
        ccpMobile = findViewById(R.id.ccpMobile)
        btnDeleteAccount = findViewById(R.id.btnDeleteAccount)
        btnDeleteAccount.setOnClickListener(this)
        // Sent last because the success listener writes into the views bound above.
        createGetUserInfoRequest()
    }

    private fun createGetUserInfoRequest() {
        val requestQueue = MyVolley.getRequestQueue()
        val params = JSONObject()

        try {
            // A JSONException is only printed; the request is still sent with whatever params
            // holds.
            params.put("id", prefernceManager!!.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val getUserRequest: JsonObjectRequest = object : JsonObjectRequest(
            Request.Method.POST, ConfigURL.GET_USER, params,
            getUserRequestSuccessListner(), getUserRequestErrorListner()
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
                headers["Authorization"] = "Bearer " + prefernceManager!!.coloocAccessToken
                val localeLang = locale.language
                headers["Accept-Language"] = localeLang
                headers["User-Agent"] = StringHelper.getUserAgent(applicationContext)
                headers["x-app-type"] = "mini"
                return headers
            }
        }
        requestQueue.add(getUserRequest)
    }

    private fun getUserRequestErrorListner(): Response.ErrorListener? {
        return object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // A timeout while the receiver reports a connection shows "unable to connect"; any
                // other error, including one while offline, shows the generic error.
                if (isConnected && error is TimeoutError) {
                    SnackMessageCreator.createSnackBar(
                        getString(R.string.unable_to_connect), snackRoot,
                        this@MyAccountActivity, R.color.red
                    )
                } else
                    createSnackBar(
                        resources.getString(R.string.error_common), R.color.red
                    )
            }
        }
    }

    private fun getUserRequestSuccessListner(): Response.Listener<JSONObject>? {
        return object : Response.Listener<JSONObject>{
            override fun onResponse(response: JSONObject) {
                val gson = Gson()
                // The whole JSON response is mapped into UserInfo; the form is filled only when
                // status is "0", and any other status leaves it unchanged with no message.
                val userInfo: UserInfo? = gson.fromJson(response.toString(), UserInfo::class.java)
                if (userInfo != null) {
                    if (userInfo.status == "0") {
                        etFirstName.setText(userInfo.`object`.firstName)
                        etLastNames.setText(userInfo.`object`.lastName)
                        etUserName.setText(userInfo.`object`.username)
                        var phoneUtil = PhoneNumberUtil.getInstance()
                        var phoneNumber = userInfo.`object`.phoneNumber
                        // A stored number without a plus gets one so it can be parsed with no
                        // default region. Example: "15551234567" becomes "+15551234567", which
                        // parses to country code 1 and national number 5551234567; the picker is
                        // set to 1 and the field to the national part.
                        if(phoneNumber!=null && !phoneNumber.isEmpty()){
                            if(!phoneNumber.startsWith("+"))
                                phoneNumber = "+"+phoneNumber
                            try {
                                val numberProto = phoneUtil.parse(phoneNumber, null)
                                ccpMobile.setCountryForPhoneCode(numberProto.countryCode)
                                etMobileNumber.setText("${numberProto.nationalNumber}")
                            } catch (e: NumberParseException) {
                                // On a parse failure the picker and the number field keep their
                                // current values.
                                Log.e("error-->", "$e")
                            }
                        }
                    // Each switch is set only when the server sent a value; otherwise it keeps its
                    // layout default.
                    if(userInfo.`object`.pushNotification!=null)
                        swPush!!.isChecked = userInfo.`object`.pushNotification
                    if(userInfo.`object`.smsNotification!=null)
                        swSms!!.isChecked = userInfo.`object`.smsNotification
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnSaveUser) {
            // Save is allowed only if the checker reports internet now, then only if the full
            // number passes validation.
            if (connectivityChecker!!.isInternetAvailable) {
                // Validates the same string that is sent as phoneNumber: picker code with plus
                // followed by the typed digits, e.g. "+1" + "5551234567" = "+15551234567".
                if(StringHelper.isValidPhoneNumber(ccpMobile.selectedCountryCodeWithPlus+etMobileNumber.text.toString()))
                    createUpdateUserRequest()
                else createSnackBar(getString(R.string.invalid_phone_number), R.color.red)
            } else createSnackBar(resources.getString(R.string.no_internet), R.color.red)
        } else if (v.id == R.id.ibBackAccount) {
            finish()
        } else if (v.id == R.id.tvForgetPword) {
            startActivity(Intent(this, RequestPasswordActivity::class.java))
        } else if(v.id == R.id.btnDeleteAccount)
        {
            showAccountDeleteConfirmation()
        }
    }

    private fun createUpdateUserRequest() {
        val requestQueue = MyVolley.getRequestQueue()
        // The body carries the id, both names, the full phone number and both switch states;
        // username is not sent.
        val params = JSONObject()

        try {
            params.put("id", prefernceManager!!.userId)
            params.put("firstName", etFirstName.text.toString())
            params.put("lastName", etLastNames.text.toString())
            params.put("phoneNumber", ccpMobile.selectedCountryCodeWithPlus+etMobileNumber.text.toString())
            params.put("pushNotification", swPush!!.isChecked)
            params.put("smsNotification", swSms!!.isChecked)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The body is serialised once here, so edits made after the save tap do not change the
        // request.
        val requestBody = params.toString()
        val updateUserRequest: StringRequest = object : StringRequest(
            Request.Method.POST, ConfigURL.UPDATE_USER,
            updateUserSuccessListener(), updateUserErrorListener(),
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
                headers["Authorization"] = "Bearer " + prefernceManager!!.coloocAccessToken
                val localeLang = locale.language
                headers["Accept-Language"] = localeLang
                headers["User-Agent"] = StringHelper.getUserAgent(applicationContext)
                headers["x-app-type"] = "mini"
                return headers
            }

            @Throws(com.android.volley.AuthFailureError::class)
            override fun getBody(): ByteArray {
                // Sends the prebuilt JSON string as UTF-8 bytes, matching the content type
                // declared below.
                return requestBody.toByteArray()
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                // The raw body is decoded as a UTF-8 string without regard to any charset header,
                // and the cache headers are passed through; the success listener compares this
                // string directly.
                var responseString = ""
                return try {
                    responseString = String(
                        response.data
                    )
                    Response.success(
                        responseString,
                        HttpHeaderParser.parseCacheHeaders(response)
                    )
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    Response.success(
                        responseString,
                        HttpHeaderParser.parseCacheHeaders(response)
                    )
                }
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }
        requestQueue.add(updateUserRequest)
    }

    private fun updateUserErrorListener(): Response.ErrorListener? {
        return object: Response.ErrorListener{
            override fun onErrorResponse(error: VolleyError) {
                // Every update failure shows the same generic error message, whatever the cause.
                createSnackBar(resources.getString(R.string.error_common), R.color.red)
            }
        }
    }

    private fun updateUserSuccessListener(): Response.Listener<String>? {
        return object : Response.Listener<String>{
            override fun onResponse(response: String) {
                Log.i("UPDATE -->", "$response")
                // Only a response body of exactly "0" shows the success message; any other body is
                // just logged.
                if(response == "0")
                    createSnackBar(resources.getString(R.string.success_update), R.color.teal)
            }
        }
    }

    // Shows a short snackbar with white text on the given background color
    private fun createSnackBar(msg: String, color: Int) {
        val snackbar = Snackbar.make(snackRoot, msg, Snackbar.LENGTH_SHORT)
        val snackbarView = snackbar.view
        snackbarView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        // color is a resource id and is resolved to an actual color here.
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, color))
        snackbar.show()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiver, IntentFilter(CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        // Unregistering while paused means connectivity changes during that time do not update
        // isConnected.
        unregisterReceiver(mReceiver)
    }

    /**
     * Called by the receiver; a loss of connection shows a message, while regaining it only
     * updates the flag.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        if (!isConnected) {
            val messageBar = getString(R.string.no_internet)
            SnackMessageCreator.createSnackBar(messageBar, snackRoot, this, R.color.red)
        }
    }

    /**
     * Clears the stored username, password and token and resets the saved map type, then opens the
     * welcome screen with an EXIT extra. With CLEAR_TOP, if that screen is already in the task,
     * the activities above it, including this one, are closed.
     */
    private fun logoutFromApp() {
        prefernceManager!!.userName = null
        prefernceManager!!.password = null
        prefernceManager!!.coloocAccessToken = null
        prefernceManager!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        val i = Intent(this@MyAccountActivity, WellcomeActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.putExtra("EXIT", true)
        startActivity(i)
    }

    private fun showAccountDeleteConfirmation(){
        val dialogBuilder = AlertDialog.Builder(this@MyAccountActivity)
            dialogBuilder.setTitle(getString(R.string.delete_my_account))
            dialogBuilder.setMessage(getString(R.string.delete_account_message))
            // Not cancelable and not closed by touching outside, so only the Delete or Cancel
            // button closes the dialog.
            dialogBuilder.setCancelable(false)
            dialogBuilder.setPositiveButton(getString(R.string.delete_key),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val apiManager = ApiManager.getInstance(this@MyAccountActivity)
                        // The user id is passed through as is, null if the preference manager is
                        // not set; the outcome is handled by the two listeners below.
                        apiManager.deleteAccount(prefernceManager?.userId, deleteAccountSuccessListener(), deleteAccountErrorListener(), this@MyAccountActivity)
                        dialog.dismiss()
                    }
                })
            dialogBuilder.setNegativeButton(getString(R.string.cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    }
                })
        val dialog = dialogBuilder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun deleteAccountErrorListener(): Response.ErrorListener? {
        return object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError?) {
                // Only a timeout while connected shows a message; every other delete failure gives
                // no feedback.
                if(isConnected && e is TimeoutError)
                    SnackMessageCreator.createSnackBar(
                        this@MyAccountActivity.getString(R.string.unable_to_connect),
                        snackRoot,
                        this@MyAccountActivity,
                        R.color.red
                    )
            }
        }
    }

    private fun deleteAccountSuccessListener(): Response.Listener<JSONObject>? {
        return object : Response.Listener<JSONObject>{
            override fun onResponse(response: JSONObject?) {
                // Any non-null response logs the user out, whatever its content.
                if(response!=null)
                    logoutFromApp()
            }
        }
    }
}

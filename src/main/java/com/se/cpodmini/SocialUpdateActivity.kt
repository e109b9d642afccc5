/*
 * Collects a user's first name, surname, email and mobile number, prefilling the first three from
 * intent extras, and posts them as JSON to the update-user endpoint through a Volley queue. Text
 * watchers on the name and email fields re-run the enable check for the sign button after every
 * edit. The click handler checks connectivity first, then phone validity, shows the progress wheel
 * and builds the request. The response listeners hide the wheel again, and a reply of exactly "0"
 * moves on to WalkThroughActivity. The connectivity receiver is registered in onResume and
 * unregistered in onPause, and while registered it reports network changes to
 * onNetworkConnectionChanged.
 */
package com.se.cpodmini

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.hbb20.CountryCodePicker
import com.pnikosis.materialishprogress.ProgressWheel
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityChecker
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.EmailValidator
import com.se.cpodmini.utils.PermissionManager
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.utils.StringHelper

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat

import java.io.UnsupportedEncodingException
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own TextWatcher, click listener and connectivity listener, so setupUI and
 * onCreate pass `this` to each registration.
 */
class SocialUpdateActivity : Activity(), TextWatcher, View.OnClickListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    private val TAG = SocialUpdateActivity::class.java.simpleName
    private lateinit var snackRoot: CoordinatorLayout

    private lateinit var mReceiver: ConnectivityReceiver
    private lateinit var connectivityChecker: ConnectivityChecker

    private lateinit var mToolbar: Toolbar
    private lateinit var ibBack: ImageView
    private lateinit var etFirstName: EditText
    private lateinit var etSurName: EditText
    private lateinit var etEmail: EditText

    private lateinit var ccpMobile: CountryCodePicker

    private var etPword: EditText? = null
    private lateinit var btnSign: Button

    lateinit var sharedPrefernceManager: SharedPrefernceManager
    private lateinit var mPermissionManager: PermissionManager

    private var email: String? = null
    private var firstName: String? = null
    private var lastName:String? = null
    private var progressDialog: ProgressDialog? = null
    private var cbShowPword: CheckBox? = null
    private var redirect: Int = 0
    private var isConnected = false
    private lateinit var progressWheel: ProgressWheel
    private lateinit var etMobileNumber: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_update)
        // Every extra has a fallback: redirect is 0 when the redirect extra is missing, and the three
        // strings stay null, which leaves their fields empty.
        redirect = intent.getIntExtra("com.spara.activity.redirect", 0)
        email = intent.getStringExtra("com.spara.email")
        firstName = intent.getStringExtra("com.spara.firstname")
        // Bound here rather than in setupUI, but still before any click or editor action can read
        // it, since both run only after onCreate returns.
        etMobileNumber = findViewById(R.id.etMobileNumber)
        lastName = intent.getStringExtra("com.spara.lastname")

        // Clearing the translucent flag and adding the draws-system-bar-backgrounds flag is what
        // lets the statusBarColor assignment below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // statusBarColor only exists from API 21, so older devices keep their default bar colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }

        // Initialize the ConnectivityReceiver instance
        mReceiver = ConnectivityReceiver()
        // The listener is attached before onResume registers the receiver, so the first broadcast
        // already has a target.
        mReceiver.setListener(this)
        setupUI()
        // Created after setupUI, which is fine because the only read is in
        // createUpdateUserRequest, and that runs on a click after onCreate has finished.
        sharedPrefernceManager = SharedPrefernceManager(this)
        mPermissionManager = PermissionManager(this)
        mPermissionManager.checkPermissions()
    }

    /*
     * Setup the UI
     */
    private fun setupUI() {
        connectivityChecker = ConnectivityChecker(this)
        mToolbar = findViewById(R.id.signUpToolbar)
        etFirstName = findViewById(R.id.etFirstNme)
        etSurName = findViewById(R.id.etSurname)
        etEmail = findViewById(R.id.etEmail)
        btnSign = findViewById(R.id.btnSign)
        snackRoot = findViewById(R.id.snackRoot)
        progressWheel = findViewById(R.id.progress_wheel_sign)
        ibBack = mToolbar.findViewById(R.id.ibBackSignUp)
        ibBack.setOnClickListener(this)
        ccpMobile = findViewById(R.id.ccpMobile)
        // SRC_ATOP tints only the non-transparent pixels of the field's background drawable, so
        // its shape stays and only its colour becomes text_grey.
        etEmail.background.setColorFilter(
            resources.getColor(R.color.text_grey),
            PorterDuff.Mode.SRC_ATOP
        )
        // A missing extra leaves these fields null, and setText(null) shows an empty field.
        etEmail.setText(email)
        etFirstName.setText(firstName)
        etSurName.setText(lastName)
        if (email == null || email!!.isEmpty()) {
            etEmail.isEnabled = true
        } else {
            etEmail.isEnabled = false
        }
        // The mobile number field has no watcher, so it never affects whether the button is
        // enabled. Its validity is checked only on click.
        etFirstName.addTextChangedListener(this)
        etSurName.addTextChangedListener(this)
        etEmail.addTextChangedListener(this)
        // Returning true consumes the "next" action, so an invalid email keeps focus where it is
        // instead of moving on. Any other action returns false and falls back to the default
        // handling.
        etEmail.setOnEditorActionListener { view, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (!EmailValidator.isValidEmail(etEmail.text.toString())) {
                    val snackbar = Snackbar
                        .make(snackRoot, "Enter valid email", Snackbar.LENGTH_SHORT)
                    val sbView = snackbar.view
                    val textView =
                        sbView.findViewById<TextView>(R.id.snackbar_text)
                    textView.setTextColor(Color.WHITE)
                    sbView.setBackgroundColor(resources.getColor(R.color.red))
                    snackbar.show()
                } else {
                    etMobileNumber.requestFocus()
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Run once so the button matches the prefilled text before any typing. If all three extras
        // are present and the email is valid, the button starts enabled.
        enableDisableBtnSign()
        btnSign.setOnClickListener(this)
    }

    /**
     * A null transformation shows the text as typed, and PasswordTransformationMethod masks each
     * character.
     */
    private fun showHidePassword(isShown: Boolean) {
        if (isShown) {
            etPword!!.transformationMethod = null
        } else {
            etPword!!.transformationMethod = PasswordTransformationMethod()
        }
    }

    /*
     * Enable or disable the Signup button depending on the input fields
     */
    private fun enableDisableBtnSign() {
        if (etFirstName.text.toString().isNotEmpty() && etSurName.text.toString()
                .isNotEmpty() && etEmail.text.toString().isNotEmpty() && EmailValidator.isValidEmail(
                etEmail.text.toString()
            )
        ) {
            btnSign.isEnabled = true
        } else {
            btnSign.isEnabled = false
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Fires after each edit in any of the three watched fields, so the button state follows every
     * keystroke. The two callbacks above have no work to do.
     */
    override fun afterTextChanged(editable: Editable) {
        enableDisableBtnSign()
    }

    /*
     * Click listeners
     */
    override fun onClick(view: View) {
        if (view.id == R.id.btnSign) {
            if (connectivityChecker.isInternetAvailable()) {
                // Validates the full international form, country code plus local digits, so "+1"
                // and "5550100" are checked as "+15550100".
                if (StringHelper.isValidPhoneNumber(ccpMobile.getSelectedCountryCodeWithPlus() + etMobileNumber.text.toString())
                ) {
                    // It is a valid phone number.
                    progressWheel.visibility = View.VISIBLE
                    // These locals shadow the intent-derived fields, so the request carries the
                    // edited text rather than the original extras.
                    val firstName = etFirstName.text.toString()
                    val surname = etSurName.text.toString()
                    val email = etEmail.text.toString()
                    val mobileNumber = etMobileNumber.text.toString()
                    // The number is passed without its prefix. createUpdateUserRequest reads the
                    // country code from the picker again to build the prefixed form.
                    createUpdateUserRequest(firstName, surname, email, mobileNumber)
                } else {
                    val msg: String = getString(R.string.invalid_phone_number)
                    createSnackBar(msg, R.color.red)
                }
            } else {
                SnackMessageCreator.createSnackBar(
                    getString(R.string.no_internet),
                    snackRoot,
                    this,
                    R.color.red
                )
            }
        } else if (view.id == R.id.ibBackSignUp) {
            onBackPressed()
        }
    }

    private fun createUpdateUserRequest(
        firstName: String,
        lastName: String,
        email: String,
        phoneNumber: String
    ) {
        val mRequestQueue = MyVolley.getRequestQueue()
        val jsonBody = JSONObject()
        // If any put throws, the remaining keys are skipped and the body is sent with only the
        // fields added so far.
        try {
            jsonBody.put("id", sharedPrefernceManager.getUserId())
            jsonBody.put("firstName", firstName)
            jsonBody.put("lastName", lastName)
            jsonBody.put("email", email)
            jsonBody.put("phoneNumber", ccpMobile.getSelectedCountryCodeWithPlus() + phoneNumber)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The body is serialized once here and captured by the getBody override below.
        val requestBody = jsonBody.toString()
        val stringRequest: StringRequest =
            object : StringRequest(
                Method.POST, ConfigURL.UPDATE_USER,
                updateUserSuccessListener(),
                updateUserErrorListener()
            ) {
                // Headers are built for each request: a bearer token from preferences, the
                // device's system language (not the app's), such as "en", a user agent and the app
                // type.
                override fun getHeaders(): Map<String, String>? {
                    val params: MutableMap<String, String> = HashMap()
                    val systemLocale =
                        ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
                    params["Authorization"] = "Bearer " + sharedPrefernceManager.coloocAccessToken
                    params["Accept-Language"] = systemLocale.language
                    params["User-Agent"] = StringHelper.getUserAgent(applicationContext)
                    params["x-app-type"] = "mini"
                    return params
                }

                // Declares the body as JSON, replacing StringRequest's default form-encoded
                // content type.
                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                // Sends the body as UTF-8 bytes. If that encoding is unsupported, it logs and
                // returns null in place of the bytes.
                override fun getBody(): ByteArray? {
                    return try {
                        requestBody.toByteArray(charset("utf-8"))
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody,
                            "utf-8"
                        )
                        null
                    }
                }

                // Decodes the body with the charset named in the response headers, or
                // HttpHeaderParser's default. If decoding fails, the empty string is still
                // delivered as a success, along with cache headers parsed from the response.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    var responseString = ""
                    try {
                        responseString =
                            String(
                                response.data,
                                charset(HttpHeaderParser.parseCharset(response.headers))
                            )
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                    return Response.success(
                        responseString,
                        HttpHeaderParser.parseCacheHeaders(response)
                    )
                }
            }
        // Volley delivers the listener callbacks on the main thread, which is why they can touch
        // views directly.
        mRequestQueue.add(stringRequest)
    }

    /*
     * Error listener for the Update Err Response
     */
    private fun updateUserErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                // The wheel is hidden first, so the spinner stops even when no message follows.
                progressWheel.visibility = View.INVISIBLE
                // A server-side message is shown when an error object is delivered
                if (error != null) {
                    val msg = resources.getString(R.string.error_server_side)
                    createSnackBar(msg, R.color.red)
                }
            }
        }
    }

    /*
     * Success Listener for the Update of a user request
     */
    private fun updateUserSuccessListener(): Response.Listener<String> {
        return object : Response.Listener<String> {
            override fun onResponse(response: String) {
                progressWheel.visibility = View.INVISIBLE
                Log.i("UPDATE -->", response)
                // Only the exact body "0" counts as success. Any other body, including the empty
                // string from a failed decode, just hides the wheel and leaves the user here with
                // no message.
                if (response == "0") {
                        val msg: String = resources.getString(R.string.success_update)
                        createSnackBar(msg, R.color.teal)
                        val intent = Intent(this@SocialUpdateActivity, WalkThroughActivity::class.java)
                        // Finishing after startActivity takes this screen off the back stack, so
                        // going back from WalkThroughActivity does not return here.
                        startActivity(intent)
                        finish()
                }
            }
        }
    }

    /**
     * `color` is a colour resource id that ContextCompat resolves, and the text is always white
     * for a short duration.
     */
    private fun createSnackBar(msg: String, color: Int) {
        val snackbar = Snackbar
            .make(
                snackRoot,
                msg,
                Snackbar.LENGTH_SHORT
            )
        val sbView = snackbar.view
        val textView =
            sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(ContextCompat.getColor(this, color))
        snackbar.show()
    }

    /**
     * Parses the string as a JSON object and returns the string value under key. It returns null
     * when the JSON is malformed or the key is missing, since getString throws for a missing key.
     */
    fun trimMessage(json: String?, key: String?): String? {
        var trimmedString: String? = null
        try {
            val obj = JSONObject(json)
            trimmedString = obj.getString(key)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
        return trimmedString
    }

    /**
     * Registering here and unregistering in onPause keeps exactly one registration, active only
     * while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Callback will be triggered when there is change in
     * network connection
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Only the latest state is stored. A snackbar appears when the connection drops, and
        // nothing is shown on reconnect.
        this.isConnected = isConnected
        if (!isConnected) {
            SnackMessageCreator.createSnackBar(
                getString(R.string.no_internet),
                snackRoot,
                this,
                R.color.red
            )
        }
    }
}

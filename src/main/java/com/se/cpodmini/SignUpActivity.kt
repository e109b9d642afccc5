/*
 * Runs a sign-up screen that collects name, surname, email, password, country code and mobile
 * number, then registers the user with the server. The sign-up button is enabled only while the
 * four watched fields are filled and the email is valid. Submitting posts a JSON user record to
 * ConfigURL.SIGNUP through the MyVolley queue. A statusCode "0" reply chains into a form-encoded
 * password-grant request to ConfigURL.CREDINTIAL; its access token and the entered email and
 * password are then saved before WalkThroughActivity starts. A ConnectivityReceiver, registered in
 * onResume and unregistered in onPause, keeps isConnected current, and the error listeners show a
 * timeout message only while it is true.
 */
package com.se.cpodmini

import android.app.ProgressDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import com.hbb20.CountryCodePicker
import com.pnikosis.materialishprogress.ProgressWheel
import com.se.cpodmini.network.ColoocJsonObjectRequest
import com.se.cpodmini.utils.AppHelper
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityChecker
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.EmailValidator
import com.se.cpodmini.utils.FCMService
import com.se.cpodmini.utils.PermissionManager
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.utils.StringHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own TextWatcher for four fields, as click listener for both the sign-up button and
 * the back image, and as connectivity listener, so a single callback per interface serves every
 * view it is attached to.
 */
class SignUpActivity : AppCompatActivity(), TextWatcher, View.OnClickListener,
        ConnectivityReceiver.ConnectivityReceiverListener {


    private lateinit var ccpMobile: CountryCodePicker
    private lateinit var connectivityChecker: ConnectivityChecker
    private lateinit var progressWheel: ProgressWheel
    private lateinit var etPword: EditText
    private lateinit var etFirstName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etSurName: EditText
    private lateinit var etMobileNumber: EditText
    private lateinit var btnSign: Button
    private lateinit var mToolbar: Toolbar
    private lateinit var cbShowPword: CheckBox
    private lateinit var ibBack: ImageView
    private lateinit var mPermissionManager: PermissionManager
    private lateinit var snackRoot: CoordinatorLayout
    /**
     * Created in onCreate with this activity as its listener; onResume registers it and onPause
     * unregisters it, so each unregister matches a preceding register.
     */
    private lateinit var mReceiver: ConnectivityReceiver
    private lateinit var sharedPrefernceManager: SharedPrefernceManager
    private var progressDialog: ProgressDialog? = null
    /**
     * Read from the launching intent, defaulting to 0 when the extra is absent.
     */
    private var redirect: Int = 0
    private lateinit var prefernceManager: SharedPrefernceManager
    /**
     * Starts false and changes only in onNetworkConnectionChanged; both error listeners show their
     * timeout message only while it is true.
     */
    private var isConnected: Boolean = false
    private lateinit var mPrefernceManager: SharedPrefernceManager

    private val TAG = SignUpActivity::class.java.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        mPrefernceManager = SharedPrefernceManager(this)
        // getIntExtra returns the given default 0 when the caller did not put this extra.
        redirect = intent.getIntExtra("com.spara.activity.redirect", 0)
        prefernceManager = SharedPrefernceManager(this)

        // Clearing the translucent flag and asking the window to draw system bar backgrounds lets
        // the status bar colour set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        mReceiver = ConnectivityReceiver()
        mReceiver.setListener(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Window.statusBarColor exists only from Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }
        // setupUI finds every view and wires the listeners; sharedPrefernceManager is assigned
        // afterwards, and its first read is in the sign-up success listener, reachable only after
        // a request is sent.
        setupUI()
        sharedPrefernceManager = SharedPrefernceManager(this)
        mPermissionManager = PermissionManager(this)
        mPermissionManager.checkPermissions()

    }

    /**
     * Binds views and attaches listeners; btnSign must already be found when enableDisableBtnSign
     * runs further down, or the lateinit access would throw.
     */
    private fun setupUI() {
        connectivityChecker = ConnectivityChecker(this)

        mToolbar = findViewById(R.id.signUpToolbar)
        cbShowPword = findViewById(R.id.cbShowPword)
        etPword = findViewById(R.id.etPword)
        etFirstName = findViewById(R.id.etFirstNme)
        etSurName = findViewById(R.id.etSurname)
        etEmail = findViewById(R.id.etEmail)
        etMobileNumber = findViewById(R.id.etMobileNumber)
        btnSign = findViewById(R.id.btnSign)
        snackRoot = findViewById(R.id.snackRoot)
        progressWheel = findViewById(R.id.progress_wheel_sign)
        ccpMobile = findViewById(R.id.ccpMobile)
        // The back image lives inside the toolbar layout, so it is looked up on mToolbar rather
        // than on the activity.
        ibBack = mToolbar.findViewById(R.id.ibBackSignUp)
        ibBack.setOnClickListener(this)
        // Only these four fields are watched; edits to the mobile number do not re-evaluate the
        // button state.
        etFirstName.addTextChangedListener(this)
        etSurName.addTextChangedListener(this)
        etPword.addTextChangedListener(this)
        etEmail.addTextChangedListener(this)

        // On the keyboard's Next action, an invalid email keeps focus and shows a red snackbar,
        // while a valid one moves focus to the mobile number with the cursor at its end.
        etEmail.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!EmailValidator.isValidEmail(etEmail.text.toString())) {
                        val snackbar = Snackbar
                                .make(snackRoot, "Enter valid email", Snackbar.LENGTH_SHORT)
                        val sbView = snackbar.view
                        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                        textView.setTextColor(Color.WHITE)
                        sbView.setBackgroundColor(resources.getColor(R.color.red))
                        snackbar.show()

                    } else {
                        etMobileNumber.requestFocus()
                        etMobileNumber.setSelection(etMobileNumber.text.length)
                    }
                    // Returning true consumes the Next action, so the default focus move does not
                    // happen on top of the handling above.
                    return true
                }
                // Any other action is left to default handling.
                return false
            }
        })

        // Sets the initial state; with every field empty the button starts disabled.
        enableDisableBtnSign()
        cbShowPword.setOnCheckedChangeListener { _, isChecked ->
            showHidePassword(isChecked)
        }
        btnSign.setOnClickListener(this)
        // The Done action on the password repeats the button's checks and adds a non-empty mobile
        // number, then checks the phone number before connectivity; onClick checks connectivity
        // first. It returns false even after handling, so the default Done behaviour still runs.
        etPword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(etFirstName.text.toString().length==0 ||etSurName.text.toString().length==0||etEmail.text.toString().length==0||etPword.text.toString().length==0||!EmailValidator.isValidEmail(etEmail.text.toString()) ||etMobileNumber.text.toString().length==0){
                        createSnackBar(getString(R.string.warning_fill_all_fields), R.color.red)
                    }else {
                        // The country code with plus, e.g. "+94", is joined to the typed digits,
                        // e.g. "771234567", giving "+94771234567" for
                        // StringHelper.isValidPhoneNumber; createRequest sends the same joined
                        // string.
                        if (StringHelper.isValidPhoneNumber(ccpMobile.selectedCountryCodeWithPlus + etMobileNumber.text.toString())) {
                            if (connectivityChecker.isInternetAvailable) {
                                progressWheel.visibility = View.VISIBLE
                                createRequest()
                            } else {
                                createSnackBar("No internet connectivity", R.color.red)
                            }
                        } else {
                            createSnackBar(getString(R.string.invalid_phone_number), R.color.red)
                        }
                    }
                }
                return false
            }
        })
        etFirstName.requestFocus()
    }

    /**
     * A null transformation shows the password as plain text; assigning a new
     * PasswordTransformationMethod masks it again.
     */
    private fun showHidePassword(isShown: Boolean) {
        if (isShown) {
            etPword.transformationMethod = null
        } else {
            etPword.transformationMethod = PasswordTransformationMethod()
        }
    }

    /**
     * Enables the button only when first name, surname, email and password are non-empty and the
     * email passes EmailValidator. The mobile number is not part of this check and is validated
     * when a request is about to be sent. For example, clearing the surname after filling
     * everything disables the button again on the next afterTextChanged.
     */
    private fun enableDisableBtnSign() {
        if (etFirstName.text.toString().isNotEmpty() && etSurName.text.toString().isNotEmpty()
                && etEmail.text.toString().isNotEmpty()
                && etPword.text.toString().isNotEmpty()
                && EmailValidator.isValidEmail(etEmail.text.toString())
                ) {
            btnSign.isEnabled = true
        } else {
            btnSign.isEnabled = false
        }
    }

    /**
     * Runs after every edit in any of the four watched fields, keeping the button state in step
     * with their contents.
     */
    override fun afterTextChanged(s: Editable?) {
        enableDisableBtnSign()
    }



    /**
     * The button can only be clicked once enableDisableBtnSign has enabled it, so this path checks
     * connectivity first and then the phone number before showing the wheel and sending.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnSign -> if(connectivityChecker.isInternetAvailable){
                if (StringHelper.isValidPhoneNumber(ccpMobile.selectedCountryCodeWithPlus + etMobileNumber.text.toString())) {
                    progressWheel.visibility = View.VISIBLE
                    createRequest()
                } else {
                    createSnackBar(getString(R.string.invalid_phone_number), R.color.red)
                }
            }
            else{
                val snackbar = Snackbar
                        .make(snackRoot, "No internet connectivity", Snackbar.LENGTH_SHORT)
                val sbView = snackbar.view
                val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                textView.setTextColor(Color.WHITE)
                sbView.setBackgroundColor(resources.getColor(R.color.red))
                snackbar.show()
            }

            // Closing the activity returns to whatever screen launched it.
            R.id.ibBackSignUp -> finish()
        }
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    private fun createRequest() {
        val requestQueue = MyVolley.getRequestQueue()
        val params = JSONObject()
        try {

            params.put("username",etEmail.text.toString())
            params.put("password",etPword.text.toString())
            params.put("email",etEmail.text.toString())
            params.put("firstName",etFirstName.text.toString())
            params.put("lastName",etSurName.text.toString())
            params.put("phoneNumber",ccpMobile.selectedCountryCodeWithPlus+etMobileNumber.text.toString())
            params.put("activated","true")


            val jsonRole = JSONObject()
            jsonRole.put("name", "ROLE_USER")
            val jsonArray = JSONArray()
            jsonArray.put(jsonRole)
            params.put("userRoles",jsonArray)
        } catch (je: JSONException) {

        }


        // the password is kept out of the log
        val loggedParams = JSONObject(params.toString())
        // The copy is reparsed from the string form, so removing the key here leaves params, which
        // is sent, unchanged.
        loggedParams.remove("password")
        Log.d(TAG, loggedParams.toString())

        // Posts params to ConfigURL.SIGNUP; fresh success and error listeners are built for each
        // request.
        val request =  object :JsonObjectRequest(Request.Method.POST, ConfigURL.SIGNUP, params, signUpReqSuccessListener(), signUpReqErrorListener()) {

            // Accept-Language is the language code of the first system locale, e.g. "en" for
            // English (US), not the app's own locale. x-app-type is fixed to "mini", matching
            // setAppType on the login request.
            override fun getHeaders(): Map<String, String> {
                val headerParams = HashMap<String, String>()
                val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
                val acceptLanguage = locale.language
                headerParams["Accept-Language"] = acceptLanguage
                headerParams["User-Agent"] = StringHelper.getUserAgent(applicationContext)
                headerParams["x-app-type"] = "mini"
                return headerParams
            }
        }


        requestQueue.add(request)
    }

    /**
     * On statusCode "0" it goes straight into the login request and leaves the progress wheel
     * visible; the other status branches and a JSON failure hide it and show a red snackbar.
     */
    private fun signUpReqSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, response.toString())
            try {
                // The id is read and saved before the status is checked, so a response without
                // "id" throws here and no status branch runs; the catch then shows the common error.
                sharedPrefernceManager.setUserId(response.getString("id"))
                Log.i("ID -->","ee "+response.getString("id"))
                // A "-2" status means the email is already registered; the wheel is hidden so the
                // user can edit and retry. Any other failure status shows the common error.
                if (response.getString("statusCode")=="-2") {
                    progressWheel.visibility = View.INVISIBLE
                    createSnackError(resources.getString(R.string.error_email_exist))
                } else if (response.getString("statusCode") != "0") {
                    progressWheel.visibility = View.INVISIBLE
                    createSnackError(resources.getString(R.string.error_common))
                } else if (response.getString("statusCode") == "0") {
                    // Login uses the username the server returned, while the password is read
                    // again from the field.
                    createLoginRequest(response.getString("username"), etPword.text.toString())
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                progressWheel.visibility = View.INVISIBLE
                createSnackError(resources.getString(R.string.error_common))
            }
        }
    }

    /**
     * Shows a short snackbar with white text on a fixed red background, anchored on snackRoot;
     * createSnackBar below does the same with a caller-chosen colour.
     */
    private fun createSnackError(msg: String) {
        val snackbar = Snackbar
                .make(snackRoot, msg, Snackbar.LENGTH_SHORT)
        val sbView = snackbar.view
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(resources.getColor(R.color.red))
        snackbar.show()
    }

    /**
     * Parses json and returns the string stored under key. It returns null when json does not
     * parse as an object or the key is absent, because both cases throw JSONException inside the
     * try.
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
     * Hides the wheel first, then shows "unable to connect" only for a TimeoutError while
     * isConnected is true. If building that snackbar throws, the server-side error text is shown
     * instead.
     */
    private fun signUpReqErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { volleyError ->
            progressWheel.visibility = View.INVISIBLE
            Log.d("Errror--->", "Error")
            if (volleyError != null) {
                try {

                    if (isConnected && volleyError is TimeoutError) {
                        SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, this, R.color.red)
                    }

                }catch (e:Exception){
                    createSnackError(resources.getString(R.string.error_server_side))
                }
            }
        }
    }

    /**
     * OAuth2 password grant: grant_type, username and password go as a form-encoded body through
     * ColoocJsonObjectRequest. The Authorization header is the Basic header that AppHelper builds
     * from the client_secret string resource.
     */
    private fun createLoginRequest(userName: String, password: String) {
        val requestQueue = MyVolley.getRequestQueue()
        val params = HashMap<String, String>()
        params["grant_type"] = "password"
        params["username"] = userName
        params["password"] = password
        val request = ColoocJsonObjectRequest(Request.Method.POST, ConfigURL.CREDINTIAL, params, loginRequestSuccessLisnter(), loginRequestErrorListener(), applicationContext)
        request.setAuthorization(AppHelper.getBasicOAuthHeader(getString(R.string.client_secret)))
        request.setContentType("application/x-www-form-urlencoded")
        request.setAppType("mini")
        requestQueue.add(request)

        Log.i(TAG, request.toString())
    }

    /**
     * Follows the sign-up error path: it hides the wheel, logs the error, and shows the timeout
     * message only while connected, without a fallback catch around the snackbar.
     */
    private fun loginRequestErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { volleyError ->
            progressWheel.visibility = View.INVISIBLE
            Log.d("Errror--->", "Error")
            if (volleyError != null) {
                Log.d("Errror--->", volleyError.toString())

                if (isConnected && volleyError is TimeoutError) {
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, this, R.color.red)
                }
            }
        }
    }

    /**
     * The access token is read before anything is stored, so a response without it throws before
     * the username and password are saved, and the walkthrough is not started.
     */
    private fun loginRequestSuccessLisnter(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            // the tokens are kept out of the log
            val loggedResponse = JSONObject(response.toString())
            // The copy is reparsed from the string form, so stripping the tokens here leaves
            // response intact for reading access_token below.
            loggedResponse.remove("access_token")
            loggedResponse.remove("refresh_token")
            Log.i(TAG, loggedResponse.toString())
            if (response != null) {
                try {
                    prefernceManager.setColoocAccessToken(response.getString("access_token"))
                    // Saves the email field as the user name, not the username returned by the
                    // sign-up response.
                    prefernceManager.setUserName(etEmail.text.toString())
                    prefernceManager.setPassword(etPword.text.toString())
                    // This activity is not finished, so pressing back from the walkthrough returns
                    // here.
                    val intent = Intent(this, WalkThroughActivity::class.java)
                    startActivity(intent)
                } catch (e: JSONException) {
                    Log.e(TAG, e.toString())
                }
            }
        }
    }

    /**
     * Requests an FCM token, records the login type "default" and resets the colooc count to zero.
     * It then opens ColoocHomeActivity and finishes this screen, so back does not return to it.
     */
    private fun redirectLogin() {
        FCMService(this).fcmTokenRequest(applicationContext)
        prefernceManager.setLoginType("default")
        mPrefernceManager.setColoocCount(0)
        startActivity(Intent(this, ColoocHomeActivity::class.java))
        finish()
    }

    /**
     * The colour argument is a colour resource id resolved through ContextCompat.getColor, so
     * callers pass R.color values, not ARGB ints.
     */
    private fun createSnackBar(msg: String, color: Int) {

        val snackbar = Snackbar
                .make(snackRoot, msg, Snackbar.LENGTH_SHORT)
        val sbView = snackbar.view
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(ContextCompat.getColor(this, color))
        snackbar.show()

    }

    /**
     * Registering here and unregistering in onPause means connectivity broadcasts reach the
     * listener only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Stores the latest state for the error listeners; losing the network shows a red no-internet
     * snackbar, while regaining it shows nothing.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        if (!isConnected) {
            SnackMessageCreator.createSnackBar(getString(R.string.no_internet), snackRoot, this, R.color.red)
        }

    }
}

/*
 * Signs a user in with either an email and password or a Google account, then stores the session
 * and opens the home screen. Both paths POST through the shared Volley queue: the password path
 * sends a form-encoded password grant with a Basic authorization header, and the Google path sends
 * the account's ID token as JSON. Both paths share one success listener and one error listener. On
 * success, user data goes into shared preferences, and loginRedirect saves the access token,
 * starts the push-token request and closes this screen. A connectivity receiver, registered only
 * between onResume and onPause, keeps isConnected current so that the error listener can tell a
 * timeout from other failures.
 */
package com.se.cpodmini

import android.app.Activity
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
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.ConfigurationCompat

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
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

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the TextWatcher for both input fields, so one afterTextChanged re-evaluates the sign-in
 * button. It also acts as the connectivity listener that feeds isConnected.
 */
class LoginActivity : Activity(), TextWatcher, ConnectivityReceiver.ConnectivityReceiverListener {

    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private val TAG = LoginActivity::class.java.simpleName

    private var mReceiver: ConnectivityReceiver? = null
    /**
     * Stays false until onNetworkConnectionChanged first runs. While it is false, a TimeoutError
     * skips the "unable to connect" message and falls through to the response-body branch of the
     * error listener.
     */
    private var isConnected = false
    private var progressDialog: ProgressDialog? = null
    private var connectivityChecker: ConnectivityChecker? = null
    private var tvPassForgot: TextView? = null
    private var progressWheel: ProgressWheel? = null
    private var btnBack: ImageButton? = null
    private var etSignInEmail: EditText? = null
    private var etSignPword: EditText? = null
    private var mPermissionManager: PermissionManager? = null
    private var snackRoot: CoordinatorLayout? = null
    private var signInButton: RelativeLayout? = null
    private var btnSignIn: Button? = null
    private var mPrefernceManager: SharedPrefernceManager? = null

    companion object {
        /**
         * Request code that onActivityResult matches to route the Google sign-in result into
         * handleSignInResult.
         */
        private const val RC_SIGN_IN = 1001
        private const val PERMISSION_REQUEST_FINE_LOCATION = 1
        private const val PUBLIC_PROFILE = "public_profile"
        private const val EMAIL = "email"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login)
        //        Colored, non-translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The receiver gets its listener here, before onResume registers it, so no broadcast can
        // arrive without a listener.
        mReceiver = ConnectivityReceiver()
        mReceiver!!.setListener(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_back_dark))
        }
        mPrefernceManager= SharedPrefernceManager(this@LoginActivity)
        setupUI()
        // mPermissionManager is created inside setupUI, so this call must stay after setupUI or
        // the !! would throw.
        mPermissionManager!!.checkPermissions()
    }





    private fun setupUI() {
        connectivityChecker = ConnectivityChecker(this@LoginActivity)
        tvPassForgot = findViewById(R.id.tvForgorPword)
        // Appends only the first character of " ", a single space, to the existing text.
        tvPassForgot!!.append(" ", 0, 1)
        tvPassForgot!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@LoginActivity, RequestPasswordActivity::class.java)
                startActivity(intent)
            }
        })

        btnBack = findViewById(R.id.ibBackSignIn)
        progressWheel = findViewById(R.id.progress_wheel)
        etSignInEmail = findViewById(R.id.etSignInEmail)
        etSignPword = findViewById(R.id.etSignPword)
        mPermissionManager = PermissionManager(this@LoginActivity)
        // Both fields share this activity as watcher, so typing in either one re-runs
        // enableDisableBtnSign.
        etSignInEmail!!.addTextChangedListener(this)
        etSignPword!!.addTextChangedListener(this)
        snackRoot = findViewById(R.id.rootSnack)
        btnSignIn = findViewById(R.id.btnSignTo)
        // requestIdToken with the server client id makes the returned account carry an ID token,
        // which updateUI sends as "code".
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id)).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        signInButton = findViewById(R.id.sign_in_button)
        signInButton!!.setOnClickListener { startActivityForResult(mGoogleSignInClient.signInIntent, RC_SIGN_IN) }
        // Sets the initial state before any text event fires, so the button starts disabled while
        // the fields are empty.
        enableDisableBtnSign()
        btnSignIn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Checks run in order: internet, then Bluetooth, then location. The first failure
                // shows its red snackbar and stops. Only when all three pass is the password
                // request sent and the wheel shown.
                if(!connectivityChecker!!.isInternetAvailable()){
                    createSnackError(getResources().getString(R.string.no_internet))
                }
                else if(!mPermissionManager!!.checkBluetoothStatus()){
                    createSnackError(getResources().getString(R.string.error_bt_availability))
                }
                else if(!mPermissionManager!!.checkLocationStatus()){
                    createSnackError(getResources().getString(R.string.error_location_availability))
                }
                else {

                    createLoginRequest()
                    progressWheel!!.visibility = View.VISIBLE
                }
            }

        })
        btnBack!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        // Enter on key-down with both fields non-empty runs the same three checks as the button.
        // Unlike the button, email format is not validated here. The method returns true for every
        // Enter key-down, even with empty fields, so the key is consumed either way.
        etSignPword!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(!etSignPword!!.text.toString().isEmpty() && !etSignInEmail!!.text.toString().isEmpty() ) {
                        if(!connectivityChecker!!.isInternetAvailable()){
                            createSnackError(getResources().getString(R.string.no_internet))
                        }
                        else if(!mPermissionManager!!.checkBluetoothStatus()){
                            createSnackError(getResources().getString(R.string.error_bt_availability))
                        }
                        else if(!mPermissionManager!!.checkLocationStatus()){

                            createSnackError(getResources().getString(R.string.error_location_availability))
                        }
                        else {
                            createLoginRequest(

                            )
                            progressWheel!!.visibility = View.VISIBLE
                        }
                    }

                    return true
                }
                return false
            }
        })
        // Same gate as the Enter-key path, triggered by the soft keyboard's Done action. It
        // returns true for Done whether or not a request was sent.
        etSignPword!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(!etSignPword!!.text.toString().isEmpty() && !etSignInEmail!!.text.toString().isEmpty() ) {
                        if(!connectivityChecker!!.isInternetAvailable()){
                            createSnackError(getResources().getString(R.string.no_internet))
                        }
                        else if(!mPermissionManager!!.checkBluetoothStatus()){
                            createSnackError(getResources().getString(R.string.error_bt_availability))
                        }
                        else if(!mPermissionManager!!.checkLocationStatus()){
                            createSnackError(getResources().getString(R.string.error_location_availability))
                        }
                        else {
                            createLoginRequest(

                            )
                            progressWheel!!.visibility = View.VISIBLE
                        }
                    }
                    return true
                }
                return false
            }
        })
    }

    /**
     * Short red snackbar with white text, anchored on snackRoot. It is used for every validation
     * and login error.
     */
    private fun createSnackError(msg: String) {
        val snackbar = Snackbar.make(snackRoot!!, msg, Snackbar.LENGTH_SHORT)
        val snackbarView = snackbar.view
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackbarView.setBackgroundColor(resources.getColor(R.color.red))
        snackbar.show()
    }

    /**
     * Only the Google sign-in request code is handled; any other result is passed to the
     * superclass and otherwise ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data))
        }
    }


    /**
     * getResult throws ApiException when sign-in failed or was cancelled. The status code is
     * logged, and updateUI(null) shows the failure toast.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
           val account = completedTask.getResult(ApiException::class.java)
            // Signed in successfully
            updateUI(account)
        } catch (e: ApiException) { // The ApiException status code indicates the detailed failure reason.
            Log.e(TAG, "signInResult:failed code=" + e.statusCode + " - " + e.message)
            updateUI(null)
        }
    }


        /**
         * A non-null account records "google" as the login type and sends its ID token. Null only
         * shows a toast, so no request is made and the wheel stays hidden.
         */
        private fun updateUI(account: GoogleSignInAccount?) {
            if (account != null) {
                mPrefernceManager!!.setLoginType("google")
                createLoginRequest("google", account.idToken)

                progressWheel!!.visibility = View.VISIBLE
            } else {
                Toast.makeText(this, "Failed ", Toast.LENGTH_SHORT).show()

            }

        }


    /**
     * The body is {"code": token, "authProvider": provider}. With org.json, putting a null token
     * removes the "code" key instead of sending null. It shares the success and error listeners
     * with the password login.
     */
    private fun createLoginRequest(authProvider: String, token: String?) {

        val queue = MyVolley.getRequestQueue()

        val params = JSONObject()
        try {
            params.put("code", token)
            params.put("authProvider", authProvider)
        } catch (e: Exception) {
            // NOOP
        }
        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, ConfigURL.SOCIAL_LOGIN,
                params, loginRequestSuccessLisnter(), loginRequestErrorListener()) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                val currentLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration())[0]
                val language = currentLocale.language
                headers["Accept-Language"] = language

                headers["User-Agent"] = StringHelper.getUserAgent(applicationContext)
                headers["x-app-type"] = "mini"
                return headers
            }
        }
        queue.add(jsonObjectRequest)
        Log.i(TAG, jsonObjectRequest.toString())

    }

    /**
     * Reads both fields at call time and sends a password grant to the credential endpoint. The
     * request carries a Basic header built from the client_secret string resource and a
     * form-urlencoded content type.
     */
    private fun createLoginRequest() {
        val queue = MyVolley.getRequestQueue()

        val params = HashMap<String, String>()
        params.put("grant_type", "password")
        params.put("username", etSignInEmail!!.getText().toString())
        params.put("password", etSignPword!!.getText().toString())

        val jsonObjectRequest = ColoocJsonObjectRequest(Request.Method.POST, ConfigURL.CREDINTIAL,
                params, loginRequestSuccessLisnter(), loginRequestErrorListener(), applicationContext)
        jsonObjectRequest.setAuthorization(AppHelper.getBasicOAuthHeader(getString(R.string.client_secret)))
        jsonObjectRequest.setContentType("application/x-www-form-urlencoded")
        queue.add(jsonObjectRequest)
        Log.i(TAG, jsonObjectRequest.toString())
    }
    /**
     * Parses json and returns the string under key, or null when parsing fails or the key is
     * absent, since getString throws in both cases. Example: {"error":"invalid_grant"} with key
     * "error" gives "invalid_grant".
     */
    fun trimMessage(json: String, key: String): String? {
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
    private fun loginRequestErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {

            /**
             * Always hides the wheel first. A timeout while connected shows "unable to connect".
             * Otherwise the error body is read: "invalid_grant" maps to wrong credentials and any
             * other value to a server-side error.
             */
            override fun onErrorResponse(volleyError: VolleyError?) {

                progressWheel!!.visibility = View.INVISIBLE
                Log.d("Errror--->", "Error")
                if (volleyError != null) {
                    if(isConnected && volleyError is TimeoutError){
                        SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, this@LoginActivity, R.color.red)
                    }
                    else {
                        try {
                            // When networkResponse is null, or the body has no "error" string (so
                            // err!! fails), a NullPointerException is thrown. The catch below
                            // turns it into the server-side error message.
                            val response = volleyError.networkResponse
                            val json = String(response.data)
                            val err:String?=trimMessage(json,"error")
                            Log.d("Errror--->",err!!)
                            if(err.equals("invalid_grant")){
                                createSnackError(getResources().getString(R.string.error_wrong_credintial))

                            } else {
                                createSnackError(getResources().getString(R.string.error_server_side))
                            }
                        } catch (e: NullPointerException) {
                            createSnackError(getResources().getString(R.string.error_server_side))
                        }
                    }

                }

            }
        }
    }


    private fun loginRequestSuccessLisnter(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            /**
             * refresh_token and user_id are required: if either is missing, getString throws, the
             * JSONException is only logged, no redirect happens and the wheel stays visible.
             * colooc_count is optional and saved only when present.
             */
            override fun onResponse(response: JSONObject?) {
                if (response != null) {
                    try {
                        val refreshToken = response.getString("refresh_token")

                        mPrefernceManager!!.setUserId(response.getString("user_id"))
                        if (response.has("colooc_count")) {
                            val coloocCount = response.getInt("colooc_count")
                            mPrefernceManager!!.setColoocCount(coloocCount)
                        }
                        //saving the current credintial
                        mPrefernceManager!!.setUserName(etSignInEmail!!.text.toString())
                        mPrefernceManager!!.setPassword(etSignPword!!.text.toString())
                        mPrefernceManager!!.setLoginType("default")

                        //setting push notification
                        loginRedirect(response)
                    } catch (e: JSONException) {
                        Log.e(TAG,e.toString())
                    }

                }
            }
        }
    }

    /**
     * Sends a refresh_token grant to the same credential endpoint, with the same Basic header and
     * content type as the password login, but with its own listeners.
     */
    private fun createAccessTockenRequest(refreshTocken: String) {
        val queue = MyVolley.getRequestQueue()

        val params = HashMap<String, String>()
        params.put("grant_type", "refresh_token")
        params.put("refresh_token", refreshTocken)

        val jsonObjectRequest = ColoocJsonObjectRequest(Request.Method.POST, ConfigURL.CREDINTIAL,
                params, accessTockenRequestSuccessLisnter(), accessTockenRequestErrorListener(), applicationContext)
        jsonObjectRequest.setAuthorization(AppHelper.getBasicOAuthHeader(getString(R.string.client_secret)))
        jsonObjectRequest.setContentType("application/x-www-form-urlencoded")
        queue.add(jsonObjectRequest)
    }

    private fun accessTockenRequestErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {

            /**
             * Only hides the wheel and logs; the user sees no message.
             */
            override fun onErrorResponse(volleyError: VolleyError?) {

                progressWheel!!.visibility = View.INVISIBLE
                Log.d("Errror--->", "Error")
                if (volleyError != null) {
                    Log.d("Errror--->", volleyError.toString())
                }

            }
        }
    }

    private fun accessTockenRequestSuccessLisnter(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            /**
             * Hides the wheel, then redirects with the response. It does not check for any field
             * before calling loginRedirect.
             */
            override fun onResponse(response: JSONObject?) {
                progressWheel!!.visibility = View.INVISIBLE
                if (response != null) {
                    loginRedirect(response)
                }
            }
        }
    }

    /**
     * Uses a fresh local SharedPrefernceManager that shadows the field. A missing access_token is
     * only printed, and the FCM request and navigation still go ahead.
     */
    private fun loginRedirect(jsonObject: JSONObject) {

        val mPrefernceManager: SharedPrefernceManager

        mPrefernceManager = SharedPrefernceManager(this@LoginActivity)
        try {
            mPrefernceManager.setColoocAccessToken(jsonObject.getString("access_token"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val fcmService = FCMService(this@LoginActivity)
        fcmService.fcmTokenRequest(this.applicationContext)

        // finish() is called before startActivity. The home activity still starts, and this screen
        // is removed from the back stack.
        finish()
        startActivity(Intent(this@LoginActivity, ColoocHomeActivity::class.java))
    }

    private fun enableDisableBtnSign() {
        if (!etSignInEmail!!.text.toString().isEmpty() && !etSignPword!!.text.toString().isEmpty()
                && EmailValidator.isValidEmail(etSignInEmail!!.text.toString())) {
            btnSignIn!!.isEnabled = true
        } else {
            btnSignIn!!.isEnabled = false
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Runs after every edit in either field, keeping the button state in step with the text.
     */
    override fun afterTextChanged(s: Editable) {
        enableDisableBtnSign()
    }
    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps the calls paired. Unregistering a
        // receiver that was never registered would throw.
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Stores the latest state for the error listener and shows a red snackbar only on loss.
     * Reconnecting shows nothing.
     */
    public override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        if(!isConnected) {
            SnackMessageCreator.createSnackBar(getString(R.string.no_internet), snackRoot, this@LoginActivity, R.color.red)
        }
    }



}

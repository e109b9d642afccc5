/*
 * Welcome screen that sends users to sign-up, to password login, or through Google sign-in and a
 * backend token exchange. onCreate builds the Google client and click handlers. Tapping
 * sign_in_button launches the Google intent. The result comes back through onActivityResult,
 * handleSignInResult and updateUI. updateUI calls createLoginRequest, which POSTs the ID token
 * with Volley. The success listener stores the user data, and loginRedirect picks the next screen
 * from the body's statusCode and the intro flag. The error listener reads the response body's
 * "error" field to choose a snackbar. All listeners rely on mPrefernceManager and progressWheel
 * being set in onCreate first.
 */
package com.se.cpodmini

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.ConfigurationCompat
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.pnikosis.materialishprogress.ProgressWheel
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.FCMService
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.StringHelper
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class WellcomeActivity : Activity(), View.OnClickListener {

    private val TAG = WellcomeActivity::class.java.simpleName
    companion object {
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult to
         * recognise the Google sign-in result.
         */
        private const val RC_SIGN_IN = 1001
        private const val PERMISSION_REQUEST_FINE_LOCATION = 1
        private const val EMAIL = "email"
        private const val PUBLIC_PROFILE = "public_profile"
    }

    /**
     * Assigned in initializeUI; the click handler dereferences it with !!, so initializeUI must
     * run before any click.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Created in onCreate before any request is sent, because both response listeners and
     * loginRedirect use it with !!.
     */
    private var mPrefernceManager: SharedPrefernceManager? = null

    private var btnCreateAccount: Button? = null
    private var btnLogin: TextView? = null
    private var tvWelcomeFooter: TextView? = null
    private var progressWheel: ProgressWheel? = null

    private var signInButton: RelativeLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android requires requestWindowFeature to be called before setContentView, so these two
        // lines cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_wellcome)

        mPrefernceManager = SharedPrefernceManager(this@WellcomeActivity)

        // Draw the status bar background with a custom colour
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        // statusBarColor has no visible effect unless the window draws system bar backgrounds and
        // is not translucent, hence the flag changes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Window.statusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_background)
        }
        initializeUI()
    }

    private fun initializeUI() {
        progressWheel = findViewById(R.id.progress_wheel)
        btnCreateAccount = findViewById(R.id.btnSignUp)
        btnLogin = findViewById(R.id.btnLogin)

        btnCreateAccount!!.setOnClickListener(this)
        btnLogin!!.setOnClickListener(this)

        tvWelcomeFooter = findViewById(R.id.tvWelcomeFooter)
        // Makes links embedded in the footer text respond to taps.
        tvWelcomeFooter!!.movementMethod = LinkMovementMethod.getInstance()

        // Requesting an ID token for the server client id makes the returned account carry a token
        // the backend can verify; requestEmail adds the email scope.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id)).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        signInButton = findViewById(R.id.sign_in_button)
        signInButton!!.setOnClickListener(this)

    }

    override fun onClick(view: View) {


        when (view.id) {
            R.id.btnSignUp -> {
                val intent = Intent(this@WellcomeActivity, SignUpActivity::class.java)
                startActivity(intent)

            }
            R.id.btnLogin -> {
                val intent = Intent(this@WellcomeActivity, LoginActivity::class.java)
                startActivity(intent)
            }
            // The chosen account is delivered later to onActivityResult with RC_SIGN_IN.
            R.id.sign_in_button -> startActivityForResult(mGoogleSignInClient!!.signInIntent, RC_SIGN_IN)
        }
        
    }

    /**
     * Results for any other request code are passed only to super and otherwise ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data))
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failed task as ApiException, so every sign-in failure lands in
            // the catch below.
            val account = completedTask.getResult(ApiException::class.java)

            // Signed in successfully, show authenticated UI.
            updateUI(account)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(TAG, "signInResult:failed code=" + e.message)
            // A null account makes updateUI show the failure toast instead of contacting the
            // backend.
            updateUI(null)
        }

    }

    private fun updateUI(account: GoogleSignInAccount?) {
        if (account != null) {
            val token = account.idToken
            // The login type is saved before the request is sent, so it stays "google" even if the
            // backend call fails.
            mPrefernceManager!!.loginType = "google"
            createLoginRequest("google", token)
            // The wheel is hidden again by whichever listener Volley calls.
            progressWheel!!.setVisibility(View.VISIBLE)

        } else {
            Toast.makeText(this, "Failed ", Toast.LENGTH_SHORT).show()
        }
    }


    private fun createLoginRequest(authProvider: String, token: String?) {
        val mRequestQueue = MyVolley.getRequestQueue()

        val jsonObject = JSONObject()
        try {
            // A null token is passed through unchanged; the provider name tells the backend how to
            // read "code".
            jsonObject.put("code", token)
            jsonObject.put("authProvider", authProvider)
        } catch (e: Exception) {

        }
        // Anonymous subclass used only to attach extra headers to every attempt of this request.
        val loginRequest = object : JsonObjectRequest(Request.Method.POST,
                ConfigURL.SOCIAL_LOGIN, jsonObject, loginRequestSuccessLisnter(),
                loginRequestErrorListener()) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val defaultHeaderMap = HashMap<String, String>()
                //get language
                val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
                val acceptLanguage = locale.language
                defaultHeaderMap["Accept-Language"] = acceptLanguage

                //get useragent
                val userAgent = StringHelper.getUserAgent(applicationContext)
                defaultHeaderMap["User-Agent"] = userAgent
                defaultHeaderMap["x-app-type"] = "mini"

                return defaultHeaderMap

            }
        }

        // Volley sends the request asynchronously; the listeners below handle the reply.
        mRequestQueue.add<JSONObject>(loginRequest)

        Log.i(TAG, loginRequest.toString())

    }

    /**
     * Parses json and returns the string under key, e.g. {"error":"invalid_grant"} with key
     * "error" gives "invalid_grant"; unparsable text or a missing key returns null.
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

    private fun loginRequestErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            progressWheel!!.setVisibility(View.INVISIBLE)

            Log.d("Errror--->", "Error")
            if (error != null) {
                try {
                    // networkResponse is null when no HTTP reply arrived, and errorCode!! throws
                    // when the body lacks "error"; both NullPointerExceptions fall through to the
                    // server-side error snackbar.
                    val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                    val errorCode = trimMessage(responseBody, "error")
                    Log.d("Errror--->", errorCode!!)
                    // Only invalid_grant produces a message; any other error code just hides the
                    // wheel.
                    if (errorCode.equals("invalid_grant")) {
                        createSnackError(resources.getString(R.string.error_wrong_credintial))
                    }
                } catch (e: NullPointerException) {


                    createSnackError(resources.getString(R.string.error_server_side))



                }
            }

        }
    }

    private fun loginRequestSuccessLisnter(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            progressWheel!!.setVisibility(View.INVISIBLE)

            if (response != null) {
                try {
                    // getString and getInt throw JSONException when a key is absent, so a body
                    // without refresh_token, statusCode or user_id is only logged and the user
                    // stays on this screen.
                    val refreshToken = response.getString("refresh_token")
                    val statusCode = response.getInt("statusCode")
                    mPrefernceManager!!.userId = response.getString("user_id")
                    // colooc_count is optional; the stored count is left as it was when it is
                    // absent.
                    if (response.has("colooc_count")) {
                        val coloocCount = response.getInt("colooc_count")
                        mPrefernceManager!!.coloocCount = coloocCount
                    }
                    // statusCode is read from the JSON body, not from the HTTP status line.
                    loginRedirect(response, statusCode)

                } catch (e: JSONException) {
                    Log.e(TAG, e.toString())
                }
            }
        }
    }


    private fun loginRedirect(jsonObject: JSONObject,statusCode: Int) {
        val context : Context = this@WellcomeActivity
        // A second preference manager on the same context holds the access token; the routing
        // check further down still reads mPrefernceManager.
        val preferenceManager = SharedPrefernceManager(context)
        var email = ""
        var firstName = ""
        var lastName = ""
        try {
            // If access_token is missing, the exception skips the remaining reads, so email and
            // names stay empty in the extras.
            preferenceManager.setColoocAccessToken(jsonObject.getString("access_token"))
            email = if (jsonObject.has("email")) jsonObject.getString("email") else ""
            firstName = if (jsonObject.has("firstName")) jsonObject.getString("firstName") else ""
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.getString("lastName")
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Runs on every successful login, whichever screen follows.
        FCMService(context).fcmTokenRequest(applicationContext)

        // A body statusCode of 201 opens SocialUpdateActivity, prefilled with the email and names,
        // without finishing this activity.
        if (statusCode == 201){
            val intent =  Intent(context, SocialUpdateActivity::class.java)
            intent.putExtra("com.spara.email",email)
            intent.putExtra("com.spara.firstname",firstName)
            intent.putExtra("com.spara.lastname",lastName)
            startActivity(intent)
        }else{
            // The walkthrough is shown until the intro flag is set, and this screen is finished
            // only on that branch.
            if (!mPrefernceManager!!.isIntroShowed) {
                startActivity(Intent(context, WalkThroughActivity::class.java))
                finish()
            } else {
                val intent = Intent(context, ColoocHomeActivity::class.java)
                startActivity(intent)
            }
        }
    }


    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private fun createSnackError(msg: String) {

        // Attached to the content root, so it appears over the whole layout; R.id.snackbar_text is
        // the Material library's message view.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT)
        val sbView = snackbar.view
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(resources.getColor(R.color.red))
        snackbar.show()

    }
}

/*
 * Lets a user ask the server to email a password reset for the address typed into one field.
 * setUpUI wires the views, and a TextWatcher keeps the send button enabled only while the text is
 * non-empty and EmailValidator accepts it. The button and the keyboard's Done/Enter path both
 * check connectivity before calling createEmailRequest. That method queues a Volley POST whose
 * JSON body carries the address, and the success listener turns the plain-text reply into a
 * coloured snackbar through createSnackBar. setContentView must run before setUpUI, because every
 * findViewById there needs the inflated layout.
 */
package com.se.cpodmini

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityChecker
import com.se.cpodmini.utils.EmailValidator
import com.se.cpodmini.utils.SharedPrefernceManager

import org.json.JSONException
import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class RequestPasswordActivity : Activity() {
    private lateinit var ibBackPassword: ImageButton
    private lateinit var edUserName: EditText
    private lateinit var btnReset: Button
    private lateinit var connectivityChecker: ConnectivityChecker
    private lateinit var prefernceManager: SharedPrefernceManager
    private lateinit var toolbar: Toolbar
    private lateinit var snackRoot: CoordinatorLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Window.statusBarColor only exists from API 21, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }
        // Window features have to be requested before setContentView adds content; calling this
        // after it makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_request_password)
        this.setUpUI()
    }

    private fun setUpUI() {
        connectivityChecker = ConnectivityChecker(this)
        prefernceManager = SharedPrefernceManager(this)
        toolbar = findViewById(R.id.restPwordToolbar)
        // The back button is looked up inside the toolbar view rather than the whole content
        // layout.
        ibBackPassword = toolbar.findViewById(R.id.ibBackPassword)
        btnReset = findViewById(R.id.btnSendRequest)
        snackRoot = findViewById(R.id.snackResetPword)

        // The button is disabled once a request is queued so repeated taps do not send duplicate
        // requests. Typing re-runs enableDisableBtnReset, which enables it again for a valid
        // address.
        btnReset.setOnClickListener {
            if (connectivityChecker.isInternetAvailable)
            {
                createEmailRequest()
                btnReset.isEnabled = false
            }
            else
            {
                createSnackBar(R.color.red,resources.getString(R.string.no_internet))
            }
        }

        ibBackPassword.setOnClickListener{
            finish()
        }

        // This must be assigned before enableDisableBtnReset runs below, because that method reads
        // the field; the click listeners above only read it when they fire.
        edUserName = findViewById(R.id.etPasswordMail)

        // Sets the starting state: the field starts empty, so the button starts disabled.
        enableDisableBtnReset()

        edUserName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                enableDisableBtnReset()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Fires on a hardware Enter key or the keyboard's Done action, only while the button is
        // enabled: a valid address and no request queued since the last edit.
        // Returning false leaves the editor's default handling in place, so the keyboard still
        // reacts as usual.
        edUserName.setOnEditorActionListener { v, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) && btnReset.isEnabled) {

                if (connectivityChecker.isInternetAvailable) {
                    createEmailRequest()
                    btnReset.isEnabled = false

                } else {
                    createSnackBar(R.color.red,
                        resources.getString(R.string.no_internet))
                }

            }

            false
        }

    }

    private fun enableDisableBtnReset(){
        // The length test short-circuits, so for an empty field ("" has length 0) the validator is
        // never called and the button is disabled.
        btnReset.isEnabled = edUserName.text.toString().length != 0
                && EmailValidator.isValidEmail(edUserName.text.toString())

    }

    private fun createEmailRequest() {
        val requestQueue = MyVolley.getRequestQueue()
        val params = JSONObject()
        try {
            // If put fails, the stack trace is printed and params stays empty, so the body sent is
            // "{}".
            params.put("email", edUserName.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val requestBody = params.toString()
        // A new anonymous StringRequest is built for each send, with fresh listeners, and posted
        // to ConfigURL.SEND_PWORD_EMAIL.
        val stringRequest = object : StringRequest(Request.Method.POST, ConfigURL.SEND_PWORD_EMAIL, emailRequestSuccessListener(), emailRequestErrorListener()) {
            override fun getBody(): ByteArray? {
                val bodyBytes: ByteArray

                try {
                    // The JSON text is sent as UTF-8 to match the charset declared in
                    // getBodyContentType; returning null below sends the POST with no body.
                    bodyBytes = requestBody.toByteArray(charset("utf-8"))
                } catch (uee: UnsupportedEncodingException) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8")
                    return null
                }

                return bodyBytes
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                var parsed: String?
                try {
                    // The reply bytes are decoded with the charset that HttpHeaderParser derives
                    // from the response headers, and the whole body is kept as one string.
                    parsed = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    parsed = ""
                }

                // Cache entry data comes from the response's own cache headers.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response))
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }
        requestQueue.add(stringRequest)
    }

    private fun emailRequestSuccessListener(): Response.Listener<String> {
        return Response.Listener { response ->
            Log.i("Mail success", response)
            // The reply is compared as an exact string against the known codes, each mapped to its
            // own message and colour; any other text, including one with extra whitespace, shows
            // no snackbar and is only logged.
            if (response == "-10") {
                createSnackBar(R.color.red,resources.getString(R.string.error_invalid_email))
            } else if (response == "0") {
                createSnackBar(R.color.teal,resources.getString(R.string.reset_password_success))
            }
            else if (response == "-31"){
                createSnackBar(R.color.red,getString(R.string.warning_signin_via_fb))

            }
            else if (response == "-38"){
                createSnackBar(R.color.red,getString(R.string.warning_singedin_via_google))
            }
        }
    }

    private fun  emailRequestErrorListener(): Response.ErrorListener {
        // Failures are only logged, so the user sees no message and the button stays disabled
        // until the field is edited again.
        return Response.ErrorListener { error ->
            Log.d("Errror--->", "Error")
            if (error != null) {
                Log.d("Errror--->", error.toString())
            }
        }
    }


    /**
     * color is a colour resource id, not an ARGB value; ContextCompat resolves it to the actual
     * colour before it is applied.
     */
    private fun createSnackBar(color:Int,msg: String) {
        val snackBar = Snackbar.make(snackRoot, msg, Snackbar.LENGTH_SHORT)
        val snackBarView = snackBar.view
        // snackbar_text is the Material library's id for the snackbar's message view, which is
        // forced to white to stay readable on both backgrounds.
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackBarView.setBackgroundColor(ContextCompat.getColor(this,color))
        snackBar.show()
    }

}

/*
 * Posts the device's current Firebase token and the stored user id to the backend as a JSON body
 * through the shared Volley queue. The request sends a bearer access token, the device's system
 * language, a user agent and the app type "mini" as headers. Stored values come from the
 * preference manager made in the constructor, while the user agent is built from the context
 * passed to fcmTokenRequest. Success and error responses are only logged.
 */
package com.se.cpodmini.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.se.cpodmini.MyVolley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service calls for FCM token update
 */

public class FCMService {

    private Context context;
    private SharedPrefernceManager sharedPrefernceManager;

    public FCMService(Context context) {
        this.context = context;
        sharedPrefernceManager = new SharedPrefernceManager(context);
    }

    /**
     * Request to update FCM token to backend.
     */
    public void fcmTokenRequest(Context context) {
        RequestQueue queue = MyVolley.getRequestQueue();

        JSONObject jsonBody = new JSONObject();
        // The token can be null when none has been issued yet; putting a null value into a
        // JSONObject drops the key, so the body then lacks "stringParam".
        String token= FirebaseInstanceId.getInstance().getToken();
        Log.i("token-->",(token != null ? "token available" : "null"));

        try {
            // The body takes the form {"longParam":<user id>,"stringParam":"<token>"}.
            jsonBody.put("longParam", sharedPrefernceManager.getUserId());
            jsonBody.put("stringParam", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String mRequestBody = jsonBody.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ConfigURL.FCM_TOKEN, fcmTokenRequestSuccessListener(), fcmTokenRequestErrorListener()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Resources.getSystem() gives the device-wide locale, so the language header
                // ignores any locale set for the app alone.
                Locale current = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                params.put("Authorization","Bearer "+sharedPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language",current.getLanguage());
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type","mini");
                return params;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Encoded as UTF-8 to match the content type declared below.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    try {
                        // The charset is taken from the Content-Type header; Volley falls back to
                        // ISO-8859-1 when none is given, and a decoding failure leaves the empty
                        // string.
                        responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // The request runs asynchronously; the listeners below receive the outcome.
        queue.add(stringRequest);
    }

    /**
     * Error listener for the FCM token request.
     * @return
     */
    private Response.ErrorListener fcmTokenRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, with no retry beyond what Volley does itself.
                Log.i("fcm error",error.toString());
            }
        };
    }

    /**
     * Success listener for the FCM token request.
     * @return
     */
    private Response.Listener<String> fcmTokenRequestSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is only logged; nothing is stored.
                Log.i("fcm success",response.toString());
            }
        };
    }
}

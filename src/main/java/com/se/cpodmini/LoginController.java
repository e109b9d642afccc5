/*
 * Logs in with the stored user name and password, then trades the refresh token it gets back for
 * an access token, and saves the results in shared preferences. createLoginRequest posts an OAuth2
 * password grant to ConfigURL.CREDINTIAL. Its success listener stores the user id and the optional
 * count, then calls createAccessTockenRequest when a refresh token was read. That second request
 * posts a refresh_token grant to the same endpoint, and its listener stores the access token. Both
 * requests are asynchronous on the shared Volley queue, so createLoginRequest returns before any
 * of these values are written.
 */
package com.se.cpodmini;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.se.cpodmini.network.ColoocJsonObjectRequest;
import com.se.cpodmini.utils.AppHelper;
import com.se.cpodmini.utils.ConfigURL;
import com.se.cpodmini.utils.SharedPrefernceManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

    private final Context context;
    /**
     * Credentials are read from here when the request is built, and the user id, count and access
     * token are written here when responses arrive.
     */
    private SharedPrefernceManager mPrefernceManager;


    public LoginController(Context context) {
        this.context = context;
        mPrefernceManager = new SharedPrefernceManager(context);
    }


    /**
     * The user name and password must already be stored, because they are read at call time and
     * sent as form fields.
     */
    public void createLoginRequest() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", mPrefernceManager.getUserName());
        params.put("password", mPrefernceManager.getPassword());

        ColoocJsonObjectRequest jsonObjectRequest = new ColoocJsonObjectRequest(Request.Method.POST,
                ConfigURL.CREDINTIAL, params,
                loginRequestSuccessLisnter(), loginRequestErrorListener(), context);

        // The Basic header built from the client secret authenticates the app to the token
        // endpoint, while the form fields carry the user's credentials.
        jsonObjectRequest.setAuthorization(AppHelper.getBasicOAuthHeader(context.getString(R.string.client_secret)));
        jsonObjectRequest.setContentType("application/x-www-form-urlencoded");
        // Only the login request marks the app type; the refresh-token request leaves this header
        // unset.
        jsonObjectRequest.setAppType("mini");
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Errors are only logged: nothing is retried and no stored value is cleared, so earlier tokens
     * stay in place.
     */
    private Response.ErrorListener loginRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("Errror--->", "Error");
                if (volleyError != null) {
                    Log.d("Errror--->", volleyError.toString());
                }
            }
        };
    }

    private Response.Listener<JSONObject> loginRequestSuccessLisnter() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the field names are logged: the body holds the refresh token and user id.
                Log.i("LOgin -->", String.valueOf(response.names()));
                // Stays null if the body lacks "refresh_token" or parsing fails; then no refresh
                // request is sent.
                String refreshToken = null;
                if (response != null) {
                    try {
                        refreshToken = response.getString("refresh_token");
                        // This runs after refresh_token is read, so order matters. A missing
                        // refresh_token throws first, and then neither the user id nor the count
                        // is stored. A missing user_id throws after refreshToken is already set,
                        // so the refresh request is still sent.
                        mPrefernceManager.setUserId(response.getString("user_id"));
                        // The has() guard keeps an absent count from throwing. A present but
                        // non-numeric value still throws in getInt and goes to the catch.
                        if (response.has("colooc_count")) {
                            int coloocCount = response.getInt("colooc_count");
                            mPrefernceManager.setColoocCount(coloocCount);
                        }
                    } catch (JSONException e) {
                        Log.e("Auto Login", e.toString());
                    }
                }
                // Only a refresh token that was read is traded for an access token.
                if (refreshToken != null) {
                    createAccessTockenRequest(refreshToken);
                }


            }
        };
    }

    /**
     * Same endpoint and client header as the login, but with the refresh_token grant, so no
     * password is sent in this step.
     */
    private void createAccessTockenRequest(String refreshToken) {

        RequestQueue requestQueue = MyVolley.getRequestQueue();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        ColoocJsonObjectRequest jsonObjectRequest = new ColoocJsonObjectRequest(Request.Method.POST,
                ConfigURL.CREDINTIAL, params,
                accessTockenRequestSuccessLisnter(), accessTockenRequestErrorListener(), context);

        jsonObjectRequest.setAuthorization(AppHelper.getBasicOAuthHeader(context.getString(R.string.client_secret)));
        jsonObjectRequest.setContentType("application/x-www-form-urlencoded");

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Logs only; the previously stored access token is kept.
     */
    private Response.ErrorListener accessTockenRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("Errror--->", "Error");
                if (volleyError != null) {
                    Log.d("Errror--->", volleyError.toString());
                }
            }
        };
    }

    private Response.Listener<JSONObject> accessTockenRequestSuccessLisnter() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the field names are logged: the body holds the access token.
                Log.i("Auto Login -->", String.valueOf(response.names()));
                String accessToken = null;
                if (response != null) {
                    try {
                        accessToken = response.getString("access_token");
                        // The token is saved only when access_token is present; otherwise the
                        // catch leaves the old stored token unchanged.
                        mPrefernceManager.setColoocAccessToken(accessToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
    }
}

/*
 * Builds and queues authenticated HTTP calls to the server endpoints named in ConfigURL, through
 * Volley. Each public method fills a JSON body or a URL template, attaches a bearer token read
 * from SharedPrefernceManager, and adds the request to the queue returned by
 * MyVolley.getRequestQueue(). No method returns a result; replies reach the caller later on the
 * listener or error listener it passed in. Three request shapes are used: SparaJsonRequest with
 * setAuthorization, JsonObjectRequest with an overridden getHeaders, and StringRequest with
 * overridden body, content type and response parsing. The singleton keeps whatever context it was
 * first given.
 */
package com.se.cpodmini.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.se.cpodmini.MyVolley;
import com.se.cpodmini.model.Geofence;
import com.se.cpodmini.network.SparaJsonRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the singleton fields, so calls can be made in any order and each one is
 * independent. Every call reads a fresh access token and a fresh request queue reference at the
 * moment it is made.
 */
public class ApiManager {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static ApiManager instance;
    /**
     * Set once by the constructor. Each request method takes its own context argument, and inside
     * those methods that parameter shadows this field.
     */
    private Context context;

    private ApiManager(Context con) {
        this.context = con;
    }

    /**
     * Lazy singleton. Only the context passed on the first call is stored; on later calls the
     * argument is ignored and the existing instance is returned.
     */
    public static ApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApiManager(context);
        }
        return instance;
    }

    /**
     * GET that looks a tracker up by IMEI; the parsed JSON reply goes to listener.
     */
    public void getTrackerMacAddress(String imei, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener,
                                     Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        JSONObject finalObj = new JSONObject();
        // String.replace swaps every "{imei}" in the template. For example, the IMEI 123 turns
        // ".../{imei}" into ".../123". A null imei makes replace throw NullPointerException before
        // anything is queued.
        String url = ConfigURL.TRACKER_IMEI.replace("{imei}", imei);
        // An empty JSONObject is passed as the body even though the method is GET.
        SparaJsonRequest jsonRequest = new SparaJsonRequest(
                Request.Method.GET,
                url,
                finalObj,
                listener,
                errorListener,
                context
        );
        // The token is read and the header string is built now, at queue time, so a token
        // refreshed after this line is not picked up by this request.
        jsonRequest.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());
        requestQueue.add(jsonRequest);
    }

    /**
     * POST that sends {"imei": imei} to the activation endpoint and hands the JSON reply to
     * listener.
     */
    public void activateTracker(String imei, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener,
                                Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        JSONObject finalObj = new JSONObject();
        // put with a literal non-null key and a String value does not throw in practice. If imei
        // is null, org.json removes the key instead of writing it, and the request is still sent
        // with "{}".
        try {
            finalObj.put("imei", imei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ConfigURL.ACTIVATE_TRACKER;
        SparaJsonRequest jsonRequest = new SparaJsonRequest(
                Request.Method.POST,
                url,
                finalObj,
                listener,
                errorListener,
                context
        );
        // The bearer token is fixed here, when the request is built, as in getTrackerMacAddress.
        jsonRequest.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());
        requestQueue.add(jsonRequest);
    }


    /**
     * PUT to the tracker root endpoint. The tracker is identified by macAddressShort in the body,
     * not in the path. isCloseToApp is sent as a string under "isCloseToAppStatus".
     */
    public void updateTrackerClosedStatus(String macAddressShort, String isCloseToApp, Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener,
                                          Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            finalObj.put("macAddressShort", macAddressShort);
            finalObj.put("isCloseToAppStatus", isCloseToApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // updateTrackerTemperature uses the same URL and method. The server tells the two calls
        // apart only by which keys appear in the body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.PUT,
                ConfigURL.TRACKER_ROOT,
                finalObj,
                listener,
                errorListener) {

            // Volley calls getHeaders when it runs the request, so the token is read at dispatch
            // time rather than when this method returns. Every JsonObjectRequest and StringRequest
            // below builds the same four headers in the same way.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                // Language comes from the system-wide configuration, not from the app context. It
                // takes only the first entry of the locale list and keeps just its language part,
                // so a device set to fr-FR sends "fr".
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                // Uses the captured method parameter context, not the singleton's field.
                params.put("User-Agent", StringHelper.getUserAgent(context));
                // Fixed marker header sent on every request built with an overridden getHeaders.
                params.put("x-app-type", "mini");
                return params;
            }

        };


        requestQueue.add(jsonRequest);

    }

    /**
     * POST with no body to the service-status endpoint. Only the headers identify the caller.
     */
    public void sendServiceStatus(Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener,
                                  Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        // A null JSONObject means JsonObjectRequest sends no request body at all.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ConfigURL.SERVICE_STATUS,
                null,
                listener,
                errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }
        };

        requestQueue.add(jsonRequest);

    }


    /**
     * GET for one tracker by id. The reply goes to listener as parsed JSON.
     */
    public void getTracker(String id, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener,
                           Context context
    ) {

        RequestQueue requestQueue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        // The placeholder here is "{:id}", with a colon, unlike the "{imei}" form above. If the
        // template does not contain it, the URL is used unchanged.
        String url = ConfigURL.GET_TRACKER.replace("{:id}", id);
        // setAuthorization is not called on this SparaJsonRequest. The overridden getHeaders below
        // supplies the Authorization header instead, and the map it returns is what this request
        // uses in place of the class's own getHeaders.
        SparaJsonRequest sparaJsonRequest = new SparaJsonRequest(
                Request.Method.GET,
                url,
                null,
                listener,
                errorListener,
                context) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }

        };

        requestQueue.add(sparaJsonRequest);


    }


    /**
     * PUT that sets a user's permission on a tracker.
     */
    public void updateAdminPrivilleadges(String parseId, String trackerId, String privileges, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener,
                                         Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            // parseId is sent under "coloocId" and trackerId under "id". privileges goes as a
            // string under "userPermission".
            finalObj.put("coloocId", parseId);
            finalObj.put("id", trackerId);
            finalObj.put("userPermission", privileges);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.PUT,
                ConfigURL.GRANT_ADMIN_PRIVILEDGE,
                finalObj,
                listener,
                errorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }
        };

        requestQueue.add(jsonRequest);
    }

    /**
     * PUT to the status endpoint with requestUpdate set to true for the given coloocId. The reply
     * reaches listener as raw text, not as JSON.
     */
    public void requestTrackerUpdate(String coloocId,
                                     Response.Listener<String> listener,
                                     Response.ErrorListener errorListener,
                                     Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        String url = ConfigURL.UPDATE_COLOOC_STATUS;

        try {
            finalObj.put("coloocId", coloocId);
            // Stored as a JSON boolean, so the body reads "requestUpdate":true, not the string
            // "true".
            finalObj.put("requestUpdate", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is serialized once here. Later changes to finalObj would not reach the request,
        // since getBody only returns these bytes.
        final String mRequestBody = finalObj.toString();

        // StringRequest has no JSON body constructor. The anonymous class therefore supplies the
        // body, the content type and the response decoding itself.
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Encodes with UTF-8 to match the charset declared in getBodyContentType.
                return mRequestBody == null ? null : mRequestBody.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Always reports success once the bytes arrive. HTTP errors are turned into
                // errorListener calls by Volley before this method runs.
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as JSON. Without this override StringRequest would send a form
                // content type.
                return "application/json; charset=utf-8";
            }
        };

        requestQueue.add(stringRequest);

    }

    /**
     * PUT to the tracker root with the temperature limits for one coloocId.
     */
    public void updateTrackerTemperature(String coloocId, String minTemperature, String maxTemperature, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener,
                                         Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            finalObj.put("coloocId", coloocId);
            // The limits go as JSON strings, for example "minTemperature":"2" rather than 2,
            // because the parameters are Strings.
            finalObj.put("minTemperature", minTemperature);
            finalObj.put("maxTemperature", maxTemperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.PUT,
                ConfigURL.TRACKER_ROOT,
                finalObj,
                listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }
        };
        requestQueue.add(jsonRequest);
    }

    /**
     * POST that adds one subscriber to the SMS receiver list of the tracker named by id.
     */
    public void addSmsReceiver(String id, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener,
                               Context context, JSONObject subscriber) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            // The single subscriber is wrapped in a one-element array, giving
            // {"subscribers":[subscriber]}.
            jsonArray.put(subscriber);
            finalObj.put("subscribers", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // SMSRECEIVER uses the "{id}" placeholder. removeSmsReceiver fills the same template, so
        // add and remove address the same path.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ConfigURL.SMSRECEIVER.replace("{id}", id),
                finalObj,
                listener,
                errorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }
        };
        requestQueue.add(jsonRequest);
    }

    /**
     * The DELETE is sent with a null body, and only the id in the path says what to remove.
     */
    public void removeSmsReceiver(String id, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener,
                                  Context context) {
        // Same queue and token source as addSmsReceiver.
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.DELETE,
                ConfigURL.SMSRECEIVER.replace("{id}", id),
                null,
                listener,
                errorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt per dispatch, so each attempt reads the current token.
                Map<String, String> params = new HashMap<String, String>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }
        };
        requestQueue.add(jsonRequest);
    }


    /**
     * POST to the shared-friend endpoint. Both arguments are Strings and are sent as JSON strings,
     * so longParam arrives quoted, for example "longParam":"42".
     */
    public void sharedUserListRequest(String stringParam, String longParam, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener,
                                      Context context) {

        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            finalObj.put("stringParam", stringParam);
            finalObj.put("longParam", longParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ConfigURL.SHARED_FRIEND,
                finalObj,
                listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }
        };
        requestQueue.add(jsonRequest);
    }

    /**
     * The activation code is sent under "activationCode" and the user id comes from preferences,
     * not from a parameter.
     */
    public void createActivateRequest(String activationCode,
                                      Context context, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener
    ) {

        // The same preferences object supplies both the user id for the body and the token for the
        // header.
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        // Logs the stored user id at info level before the request is built.
        Log.i("USER -->", mPrefernceManager.getUserId());
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        try {
            // Read from preferences at call time. If no id is stored and the getter yields null,
            // put drops the "userId" key.
            finalObj.put("userId", mPrefernceManager.getUserId());
            finalObj.put("activationCode", activationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ConfigURL.ACTIVATION,
                finalObj,
                listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }

        };


        requestQueue.add(jsonRequest);


    }

    /**
     * PUT to the status endpoint that sends one configuration entry for coloocId, with a fixed
     * type and a 20-second single-attempt policy.
     */
    public void createColoocConfigRequest(String coloocId, String isUseconstantConnectivity,
                                          String frequencyOnly,
                                          Response.Listener<String> listener,
                                          Response.ErrorListener errorListener,
                                          Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        String url = ConfigURL.UPDATE_COLOOC_STATUS;
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            finalObj.put("coloocId", coloocId);
            // isUseconstantConnectivity is sent under "value" and frequencyOnly under "name".
            // configurationType is always the literal "UC".
            finalObj.put("value", isUseconstantConnectivity);
            finalObj.put("name", frequencyOnly);
            finalObj.put("configurationType", "UC");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = finalObj.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // getBytes with a charset name declares a checked
                    // UnsupportedEncodingException, hence the catch. On that path the request goes
                    // out with no body and the problem is logged through VolleyLog.wtf.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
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

        // The timeout is 4000 * 5 = 20000 ms, and 0 retries means a single attempt. The backoff
        // multiplier only scales the timeout between retries, so with no retries it has no effect.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        4000 * 5,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        requestQueue.add(stringRequest);
    }

    /**
     * POST that wraps the caller's payload under a single "payload" key and hands the JSON reply
     * to listener.
     */
    public void sendConfigData(String payload, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener,
                               Context context) {

        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        try {
            // payload is stored as a JSON string, not parsed. Passing the text {"a":1} therefore
            // sends "payload":"{\"a\":1}" with the quotes escaped.
            finalObj.put("payload", payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                ConfigURL.SEND_CONFIG_DATA,
                finalObj,
                listener,
                errorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }
        };

        requestQueue.add(jsonRequest);
    }

    /**
     * PUT to the status endpoint with any configuration type and value for coloocId.
     * createColoocConfigRequest is the variant that pins the type to "UC" and adds "name".
     */
    public void updateTrackerDefaultStatus(String value, String configurationType, String coloocId,
                                           Response.Listener<String> listener,
                                           Response.ErrorListener errorListener, Context context
    ) {
        RequestQueue queue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        String url = ConfigURL.UPDATE_COLOOC_STATUS;
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        try {
            // Argument order differs from the body order. The signature takes value,
            // configurationType, coloocId, so callers must pass them in that order.
            finalObj.put("coloocId", coloocId);
            finalObj.put("configurationType", configurationType);
            finalObj.put("value", value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = finalObj.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // StandardCharsets.UTF_8 throws no checked exception, so no catch is needed here,
                // unlike createColoocConfigRequest.
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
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

        // Same 20000 ms, single-attempt policy as createColoocConfigRequest.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        4000 * 5,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        queue.add(stringRequest);
    }

    /**
     * GET of the geofence list for one tracker. Note that context comes first in this signature,
     * unlike most methods here.
     */
    public void getSparaFence(Context context, String trackerId, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        RequestQueue queue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        // Fills the "{:id}" placeholder with trackerId. A tracker id of 7 gives the list URL for
        // tracker 7.
        String url = ConfigURL.GEOFENCE_LIST.replace("{:id}", trackerId);

        SparaJsonRequest sparaJsonRequest = new SparaJsonRequest(
                Request.Method.GET,
                url,
                finalObj,
                listener,
                errorListener,
                context
        );
        sparaJsonRequest.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());

        queue.add(sparaJsonRequest);
    }

    /**
     * POST that creates a geofence for tracker id. jsonBody is sent exactly as the caller built
     * it, without any keys added.
     */
    public void addGeofence(Context context, String id, JSONObject jsonBody,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        RequestQueue queue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        String url = ConfigURL.GEOFENCE_ADD.replace("{:id}", id);

        SparaJsonRequest sparaJsonRequest = new SparaJsonRequest(Request.Method.POST,
                url, jsonBody, listener, errorListener, context);

        sparaJsonRequest.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());
        // 20000 ms timeout and 0 retries, so a slow create is not resent.
        sparaJsonRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        4000 * 5,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        queue.add(sparaJsonRequest);

    }

    /**
     * DELETE of one geofence. Both path ids are taken from the Geofence object, so its getColooc()
     * must be set.
     */
    public void deleteGeofence(Geofence geofence, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener,
                               Context context
    ) {
        RequestQueue queue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        JSONObject finalObj = new JSONObject();

        // Appending "" turns the tracker id into a String whatever its type, for example 42
        // becomes "42". The two placeholders are different strings, so the order of the two
        // replace calls does not matter.
        String url = ConfigURL.GEOFENCE_DELETE.replace("{:id}", geofence.getColooc().getId() + "")
                .replace("{:gid}", geofence.getId());

        // An empty JSONObject is passed as the body of the DELETE.
        SparaJsonRequest sparaJsonRequest = new SparaJsonRequest(Request.Method.DELETE, url,
                finalObj, listener, errorListener, context);
        sparaJsonRequest.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());

        queue.add(sparaJsonRequest);
    }

    /**
     * POST to DELETE_COLOOC with longParam and stringParam in the body. The reply reaches listener
     * as raw text.
     */
    public void stopSharingRequest(String stringParam, String longParam, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener,
                                   Context context) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            finalObj.put("longParam", longParam);
            finalObj.put("stringParam", stringParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Serialized once before the request is created, so getBody returns the same bytes on
        // every attempt.
        final String requestBody = finalObj.toString();
        // The anonymous request is added straight to the queue without being kept in a local
        // variable. The default retry policy therefore applies.
        requestQueue.add(new StringRequest(Request.Method.POST, ConfigURL.DELETE_COLOOC, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Decoding as in the other StringRequest bodies; an unsupported charset leaves the
                // text as "".
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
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
        });
    }

    /**
     * GET of connectivity data for tracker id. An empty JSONObject is passed as the body.
     */
    public  void getConnectivityDetails(Context context, String id, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener){
        RequestQueue queue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        // Fills "{:id}" in the connectivity template; no other placeholder is touched.
        String url = ConfigURL.GET_CONNECTIVITY_DATA.replace("{:id}", id);

        SparaJsonRequest sparaJsonRequest = new SparaJsonRequest(
                Request.Method.GET,
                url,
                finalObj,
                listener,
                errorListener,
                context
        );
        sparaJsonRequest.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());

        queue.add(sparaJsonRequest);
    }

    /**
     * GET of a tracker's history between two times. Like the other JsonObjectRequest calls, it
     * uses overridden headers instead of setAuthorization.
     */
    public void getTrackerHistory(Context context, String id, String fromTime, String toTime,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        // Three placeholders are filled in turn. fromTime and toTime are inserted exactly as
        // given, without URL encoding, so they must already be in a form the URL can carry. For
        // example, id 5 with from 100 and to 200 turns "{trackerId}", "{from}" and "{to}" into 5,
        // 100 and 200.
        String url = ConfigURL.GET_HISTORY.replace("{trackerId}", id)
                .replace("{from}", fromTime).replace("{to}", toTime);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");

                return params;
            }
        };

        // 20000 ms timeout and one attempt, which gives a long history query time to finish
        // without being sent twice.
        jsonRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        4000 * 5,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        requestQueue.add(jsonRequest);
    }

    /**
     * DELETE of the account named by id, with a null body. The token is fixed when the request is
     * built.
     */
    public void deleteAccount(String id, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener,
                              Context context) {
        RequestQueue queue = MyVolley.getRequestQueue();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);

        // DELETE_ACCOUNT uses the "{id}" form of placeholder.
        String url = ConfigURL.DELETE_ACCOUNT.replace("{id}", id);
        SparaJsonRequest request = new SparaJsonRequest(Request.Method.DELETE, url, null, listener,
                errorListener, context);
        request.setAuthorization("Bearer " + mPrefernceManager.getColoocAccessToken());

        queue.add(request);

    }

    /**
     * POST to DELETE_COLOOC with the same two body keys as stopSharingRequest. The server tells
     * the two calls apart only by the values sent; context comes first in this signature.
     */
    public void deleteTracker(Context context, String stringParam, String longParam, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        JSONObject finalObj = new JSONObject();
        SharedPrefernceManager mPrefernceManager = new SharedPrefernceManager(context);
        try {
            finalObj.put("longParam", longParam);
            finalObj.put("stringParam", stringParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = finalObj.toString();
        // Queued directly with the default retry policy. The reply is passed to listener as text.
        requestQueue.add(new StringRequest(Request.Method.POST, ConfigURL.DELETE_COLOOC, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                String applicationLanguageCode = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", applicationLanguageCode);
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // On an unknown charset name the body becomes null and the request is still
                    // sent, with the failure logged through VolleyLog.wtf.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Response bytes are decoded as in the other StringRequest overrides. A reply with
                // an empty body reaches listener as "".
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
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
        });
    }
}

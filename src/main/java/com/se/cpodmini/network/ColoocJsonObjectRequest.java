/*
 * A Volley request that sends its params map as the request body and parses the reply body into a
 * JSONObject. Callers construct it, then set the optional Authorization, Content-Type and app-type
 * values before adding it to the queue. Volley reads those values through getHeaders and
 * getBodyContentType when it sends the request. A reply that is not valid JSON reaches the error
 * listener as a ParseError; a valid one goes to the success listener.
 */
package com.se.cpodmini.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.se.cpodmini.utils.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose params are sent form-encoded and whose answer is a JSON object, with the
 * Authorization, Content-Type and x-app-type headers its callers set.
 */
public class ColoocJsonObjectRequest extends Request<JSONObject> {

    /**
     * Handed to Volley's body encoding through getParams; a null map gives an empty body.
     */
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private final Context context;
    /**
     * All three are optional and stay null unless their setter is called. A null one is simply
     * left out of the request.
     */
    private String authorization;
    private String contentType;
    private String appType;

    public ColoocJsonObjectRequest(int method, String url, Map<String, String> params,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener, Context context) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
        this.context = context;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getBodyContentType() {
        // Without a set content type, Volley's form default of application/x-www-form-urlencoded
        // with UTF-8 is used.
        return contentType != null ? contentType : super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call, so only the values set at that moment are sent.
        // Content-Type travels through getBodyContentType rather than this map.
        Map<String, String> headers = new HashMap<>();
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        if (appType != null) {
            headers.put("x-app-type", appType);
        }
        // User-Agent is sent on every request, built from the context by StringHelper.
        headers.put("User-Agent", StringHelper.getUserAgent(context));
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, falling back to UTF-8 when
            // the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Cache headers are parsed so Volley's disk cache can follow the server's caching
            // rules for this reply.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unknown charset name and a body that is not a JSON object both end up here, as a
            // ParseError for the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Runs on Volley's delivery thread, which for this app's queue is the main thread.
        listener.onResponse(response);
    }
}

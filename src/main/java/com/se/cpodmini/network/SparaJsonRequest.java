/*
 * A JsonObjectRequest that adds Authorization, Accept-Language and User-Agent headers. The JSON
 * body, its content type and the reply parsing are left to Volley's JsonObjectRequest.
 */
package com.se.cpodmini.network;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.se.cpodmini.utils.StringHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A request with a JSON body and a JSON answer, sent with the app's headers and the Authorization
 * given by setAuthorization.
 */
public class SparaJsonRequest extends JsonObjectRequest {

    private final Context context;
    private String authorization;

    public SparaJsonRequest(int method, String url, JSONObject jsonRequest,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, Context context) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built anew on each call. Authorization is left out while setAuthorization has not been
        // given a value.
        Map<String, String> headers = new HashMap<>();
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        // Uses the language of the device's first system locale, not the app's own configuration;
        // an English device sends "en".
        headers.put("Accept-Language", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage());
        headers.put("User-Agent", StringHelper.getUserAgent(context));
        return headers;
    }
}

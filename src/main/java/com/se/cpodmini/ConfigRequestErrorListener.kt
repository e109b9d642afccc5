/*
 * Handles a failed Volley request by logging the error at info level, with nothing retried or
 * shown.
 */
package com.se.cpodmini

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

class ConfigRequestErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.i("config error -->", error.toString())
    }
}

/*
 * Logs a failed Volley request's error at info level and takes no further action.
 */
package com.se.cpodmini

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

class UpdateTrackerErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.i("teee-->",error.toString())
    }
}

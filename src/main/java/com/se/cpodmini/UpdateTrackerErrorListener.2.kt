package com.se.cpodmini

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Error listener that ignores every failure.
 */
internal object UpdateTrackerErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {

    }
}

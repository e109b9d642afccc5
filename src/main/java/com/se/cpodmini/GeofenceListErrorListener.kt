/*
 * Volley error listener whose callback ignores the error it is given.
 */
package com.se.cpodmini

import com.android.volley.Response
import com.android.volley.VolleyError

internal object GeofenceListErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
    }
}

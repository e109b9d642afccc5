/*
 * Receives Volley request errors and takes no action on them.
 */
package com.se.cpodmini.fragment

import com.android.volley.Response
import com.android.volley.VolleyError

object ConnectivityDetailsErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
    }
}

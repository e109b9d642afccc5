/*
 * Logs each update reply at info level, and a "0" reply gets no extra handling.
 */
package com.se.cpodmini

import android.util.Log

import com.android.volley.Response

class LocationMoveUpdateSuccessListener : Response.Listener<String> {
    override fun onResponse(response: String) {
        Log.i("Update colooc success", response)
        if(response =="0"){

        }
    }
}

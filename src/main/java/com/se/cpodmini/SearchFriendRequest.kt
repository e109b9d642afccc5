/*
 * Sends a JSON-object request with Volley and adds auth, language, user-agent and app-type headers
 * on top of the JsonObjectRequest body handling. These headers repeat those of
 * CreateLocationAndMoveRequest, so a change to one set may need the other.
 */
package com.se.cpodmini

import android.content.res.Resources

import androidx.core.os.ConfigurationCompat

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.se.cpodmini.utils.StringHelper

import org.json.JSONObject

class SearchFriendRequest(var activity: ShareColoocActivity,private var params: JSONObject,method: Int, url: String?, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
    JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // This local map shadows the params constructor property, and only the map is returned.
        val params: MutableMap<String, String> = HashMap()
        val defaultLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
        params["Authorization"] = "Bearer "+activity.mPrefernceManager!!.coloocAccessToken
        params["Accept-Language"]= defaultLocale.language
        params["User-Agent"] = StringHelper.getUserAgent(activity.applicationContext)
        params["x-app-type"]= "mini"
        return params
    }
}

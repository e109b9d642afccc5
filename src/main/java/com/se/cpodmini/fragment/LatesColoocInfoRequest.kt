/*
 * Volley JSON object request that adds its own headers for calls made from the map fragment. These
 * are a bearer token from the fragment's preference manager, the first system locale's language, a
 * user agent string and an app type of mini.
 */
package com.se.cpodmini.fragment

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.se.cpodmini.utils.StringHelper
import org.json.JSONObject
import java.util.HashMap

class LatesColoocInfoRequest(
    var fragment: MapFragment,
    var params: JSONObject,
    method: Int,
    url: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headerMap = HashMap<String, String>()

        // Reads the system configuration, not the app's; the !! throws if the locale list is
        // empty.
        val locale = Resources.getSystem().configuration.let { ConfigurationCompat.getLocales(it)[0]!! }
        headerMap["Authorization"] = "Bearer " + fragment.mPrefernceManager!!.coloocAccessToken
        val lang = locale.language
        headerMap["Accept-Language"] = lang
        headerMap["User-Agent"] =
            StringHelper.getUserAgent(fragment.applicationContext)
        headerMap["x-app-type"] = "mini"
        return headerMap
    }
}

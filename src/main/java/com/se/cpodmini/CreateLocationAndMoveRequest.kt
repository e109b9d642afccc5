/*
 * Sends a string body with Volley and hands back the raw response text. The body is UTF-8 encoded
 * from the string given at construction. Headers are built each time Volley asks for them, so the
 * access token in the activity's preference manager at that moment is the one used. The response
 * is decoded with the charset named in its headers and cached according to its cache headers.
 */
package com.se.cpodmini

import android.content.res.Resources

import androidx.core.os.ConfigurationCompat

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.se.cpodmini.utils.StringHelper

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class CreateLocationAndMoveRequest(var activity: ShareColoocActivity,private var requestBody:String?,method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :  StringRequest(method, url, listener, errorListener) {
    override fun getBody(): ByteArray? {
        try {
            // A null body sends no bytes; otherwise the string is encoded as UTF-8.
            return if (requestBody == null) null else requestBody!!.toByteArray(charset("utf-8"))
        } catch (uee: UnsupportedEncodingException) {
            VolleyLog.wtf(
                "Unsupported Encoding while trying to get the bytes of %s using %s",
                requestBody,
                "utf-8"
            )
            return null
        }

    }
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        val defaultLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
        // The !! throws if mPrefernceManager is null, and the token is read anew on every header
        // call.
        params["Authorization"] = "Bearer "+activity.mPrefernceManager!!.coloocAccessToken
        params["Accept-Language"]= defaultLocale.language
        params["User-Agent"] = StringHelper.getUserAgent(activity.applicationContext)
        params["x-app-type"]= "mini"
        return params
    }
    override fun getBodyContentType(): String {
        return "application/json; charset=utf-8"
    }
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        var parsed = ""
        try {
            // The charset comes from the Content-Type header, and HttpHeaderParser falls back to
            // its default when none is named.
            parsed = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response))
    }
}

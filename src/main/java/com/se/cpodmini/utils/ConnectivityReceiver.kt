/*
 * A broadcast receiver that, on each broadcast it receives, checks the active network and passes a
 * connected-or-connecting flag to a single optional listener.
 */
package com.se.cpodmini.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {
    var connectivityReceiverListener: ConnectivityReceiverListener? = null
    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a listener the broadcast is ignored, and the context is asserted non-null.
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnectedOrConnecting(context!!))
    }

    private fun isConnectedOrConnecting(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // Having no active network counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    fun setListener(mListener: ConnectivityReceiverListener) {
        connectivityReceiverListener = mListener

    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }
}

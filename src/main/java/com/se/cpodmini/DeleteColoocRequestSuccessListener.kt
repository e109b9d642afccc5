/*
 * Reacts to the delete-request reply, where the exact string "0" counts as success and anything
 * else as failure, each shown in a snackbar on the activity.
 */
package com.se.cpodmini

import android.os.Handler
import android.util.Log

import com.android.volley.Response
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.utils.SnackMessageCreator

import org.greenrobot.eventbus.EventBus

class DeleteColoocRequestSuccessListener(var activity:ShareColoocActivity) : Response.Listener<String> {

    override fun onResponse(response: String) {
        Log.i("delete response", response)
        if (response == "0") {
            SnackMessageCreator.createSnackBar(activity.resources.getString(R.string.delete_colooc_success), activity.snackRoot, activity,R.color.teal)
            // Finishing waits SPLASH_TIME_OUT milliseconds, so the success snackbar stays on
            // screen until then.
            Handler().postDelayed(DeleteColoocDoneRunnable(this),ShareColoocActivity.SPLASH_TIME_OUT.toLong())
            // Sticky, so a subscriber that registers after this post still receives the refresh.
            EventBus.getDefault().postSticky(MessageEvent(MessageEvent.SECURITY_REFRESH, "SECURITY REFRESH"))
        }else{
            SnackMessageCreator.createSnackBar(activity.resources.getString(R.string.error_delete_colooc), activity.snackRoot,activity,R.color.red)
        }
    }

}

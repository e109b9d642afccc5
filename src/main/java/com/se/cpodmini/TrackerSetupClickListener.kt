/*
 * View click listener whose handler does nothing when the view is tapped.
 */
package com.se.cpodmini

import android.view.View

internal class TrackerSetupClickListener : View.OnClickListener {

    override fun onClick(view: View) {


    }
}

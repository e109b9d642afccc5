/*
 * Dialog dismiss listener that takes no action when a dialog closes.
 */
package com.se.cpodmini.fragment

import android.content.DialogInterface

object PermissionsDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {

    }
}

/*
 * Dismisses the dialog on the negative button and does nothing else.
 */
package com.se.cpodmini

import android.content.DialogInterface

class SilenceAlertNegativeClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/*
 * Dialog click listener that dismisses the dialog whichever button fired.
 */
package com.se.cpodmini

import android.content.DialogInterface

internal class TrackerDialogDismissListener() : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {

        dialog.dismiss()
    }
}

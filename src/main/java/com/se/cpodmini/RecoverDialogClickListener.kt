/*
 * Closes the clicked dialog for any button; a null dialog throws.
 */
package com.se.cpodmini

import android.content.DialogInterface

internal object RecoverDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }

}

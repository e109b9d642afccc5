/*
 * Bottom-sheet callback with empty slide and state hooks, so attaching it adds no behavior to the
 * sheet.
 */
package com.se.cpodmini

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior

class ShareBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {

    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {

    }
}

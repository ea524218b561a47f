/*
 * Dismisses the bottom sheet dialog it was built with whenever the attached view is clicked.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CompleteDismissListener(
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

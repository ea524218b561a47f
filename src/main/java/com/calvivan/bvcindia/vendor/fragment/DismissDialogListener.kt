/*
 * Dismisses the Android Dialog passed to it when the attached view is clicked.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

/*
 * Dismisses the given dialog on any click of the view it is set on.
 */
package com.calvivan.bvcindia.fagment

import android.app.Dialog
import android.view.View

internal class CouponDialogCancelListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

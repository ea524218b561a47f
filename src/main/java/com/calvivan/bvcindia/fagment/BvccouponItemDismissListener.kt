/*
 * Closes the dialog passed at construction when the attached view is clicked.
 */
package com.calvivan.bvcindia.fagment

import android.app.Dialog
import android.view.View

internal class BvccouponItemDismissListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

/*
 * Closes the dialog for any button, ignoring which.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.DialogInterface

object RemoveItemDismissListener : DialogInterface.OnClickListener{

    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}

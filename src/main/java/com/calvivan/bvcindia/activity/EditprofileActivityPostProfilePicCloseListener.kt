/*
 * Close button of the picture-upload success dialog: it dismisses the dialog, then calls the edit
 * activity's onBackPressed.
 */
package com.calvivan.bvcindia.activity

import android.content.DialogInterface

internal class EditprofileActivityPostProfilePicCloseListener(private val parent: EditprofileActivityPostProfilePicCallback) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        parent.activity.onBackPressed()
    }
}

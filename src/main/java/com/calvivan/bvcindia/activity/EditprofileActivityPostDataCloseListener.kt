/*
 * Close button of the profile-save success dialog: it dismisses the dialog, then runs the edit
 * activity's back handling.
 */
package com.calvivan.bvcindia.activity

import android.content.DialogInterface

internal class EditprofileActivityPostDataCloseListener(private val parent: EditprofileActivityPostDataCallback) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        parent.activity.onBackPressed()
    }
}

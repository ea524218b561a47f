/*
 * Click listener that dismisses a bottom sheet. It reads the dialog from a shared Ref box at click
 * time, so whichever dialog the box holds then is the one closed.
 */
package com.calvivan.bvcindia.activity

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class AssociateDetailActivityFailedClickListener(private val bottomsheet: Ref.ObjectRef<BottomSheetDialog>) : View.OnClickListener {
    override fun onClick(view: View) {
        bottomsheet.element.dismiss()
    }
}

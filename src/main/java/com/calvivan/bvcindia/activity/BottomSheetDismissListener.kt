/*
 * Click listener that dismisses the BottomSheetDialog held in a Ref; element is read at click
 * time, so it can be set after construction.
 */
package com.calvivan.bvcindia.activity

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class BottomSheetDismissListener(private val bottomsheet: Ref.ObjectRef<*>) : View.OnClickListener {
    override fun onClick(v: View) {
        (bottomsheet.element as BottomSheetDialog).dismiss()
    }
}

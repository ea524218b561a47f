/*
 * Removes from the timelayout list the first row whose child at index 1 is an ImageView with
 * remove's id. If no row matches, nothing changes.
 */
package com.calvivan.bvcindia.vendor.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class RemoveTimeRowClickListener(private val timelayout: Ref.ObjectRef<View>, private val remove: ImageView) : View.OnClickListener{

    override fun onClick(v: View?) {
        val childtotal = (timelayout.element as LinearLayout).childCount
        for(i in 0 until childtotal)
        {
            val row = (timelayout.element as LinearLayout).getChildAt(i)
            val rowRemove = (row as LinearLayout).getChildAt(1)
            if(((rowRemove as ImageView).id == remove.id))
            {
                (timelayout.element as LinearLayout).removeViewAt(i)
                // Stops before the removal's shifted indexes and smaller count are read.
                break;
            }
        }
    }
}

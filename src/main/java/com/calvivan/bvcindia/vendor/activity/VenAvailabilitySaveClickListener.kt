/*
 * Validates one availability row before submitting it. It checks connectivity first, then the main
 * category spinner, the chosen sub-category, the title, the quantity and the from and to times,
 * and shows a toast for the first missing input. Only when every check passes does it hand the
 * values and the row's layout to the activity's submitTime. The time views are found by position
 * inside the parent of the end-time view, so that row must keep the from time at child 0 and the
 * to time at child 2.
 */
package com.calvivan.bvcindia.vendor.activity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvivan.bvcindia.utils.NetworkUtil

class VenAvailabilitySaveClickListener(private val activity: VenAvailabilityActivity,
                                       private val endTime:TextView,
                                       private val title:EditText,
                                       private val qty:EditText,
                                       private val save:ImageView):View.OnClickListener {
    override fun onClick(view: View?) {
        if (NetworkUtil().isNetworkAvailable(activity.applicationContext)) {
            val linearLayout = endTime.parent as LinearLayout
            val frmTime = linearLayout.getChildAt(0) as TextView
            val toTime = linearLayout.getChildAt(2) as TextView
            // "Main Service Category" is the spinner's placeholder entry, compared ignoring case,
            // so picking it counts as no selection.
            if (activity.category!!.selectedItem != null && !activity.category!!.selectedItem.toString().equals("Main Service Category", ignoreCase = true)) {
                if (activity.selectedSubCat != null) {
                    val title = title.text.toString()
                    if (title.trim().isNotEmpty()){
                        if (qty.text.trim().isNotEmpty()) {
                            // "From" and "To" are the untouched placeholder texts; any other text,
                            // including what the time picker writes, counts as a chosen time.
                            if (frmTime.text.toString() != "From") {
                                if (toTime.text.toString() != "To") {
                                    val catId = activity.selectedSubCat!!
                                    val frmTiming = frmTime.text.toString()
                                    val endTiming = toTime.text.toString()
                                    val maxCount = qty.text.toString()
                                    val uploadTitle = this.title.text.toString()
                                    // The save button's parent layout is passed so that submitTime
                                    // receives the row that contains this button.
                                    activity.submitTime(catId, frmTiming, endTiming, maxCount, uploadTitle, save.parent as LinearLayout)
                                } else activity.toast( "Select To Time")
                            } else {
                                activity.toast( "Select From Time")
                            }
                        } else{
                            activity.toast("Enter Quantity")
                        }
                    }else{
                        activity.toast("Enter Title")
                    }
                } else activity.toast( "Select Sub Service Category")
            } else activity.toast("Select Main Service Category")
        }else {
            activity.toast( "No internet connection")
        }
    }

}

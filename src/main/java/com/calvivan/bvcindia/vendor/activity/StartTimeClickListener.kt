/*
 * Opens a time picker preset to the current time. The chosen time is written as hour:minute text
 * into the first child of startTime's parent layout, not necessarily into startTime itself. That
 * parent must be a LinearLayout whose child 0 is a TextView.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.TimePickerDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Calendar

import kotlin.jvm.internal.Ref

class StartTimeClickListener(private val activity: VenAvailabilityActivity, private val startTime: TextView) : View.OnClickListener {

    override fun onClick(view: View?) {
        val c = Calendar.getInstance()
        val hour = Ref.IntRef()
        hour.element = c.get(Calendar.HOUR_OF_DAY)
        val minute = Ref.IntRef()
        minute.element = c.get(Calendar.MINUTE)

        val tpd = TimePickerDialog(
            activity,
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minutes ->
                hour.element = hourOfDay
                minute.element = minutes

                // hourOfDay is 0..23 even with the 12-hour view, and nothing is padded, so hour 7
                // and minute 0 become "7:0".
                val time = hourOfDay.toString() + ":" + minutes
                ((startTime.parent as LinearLayout).getChildAt(0) as TextView).setText(time)

            },
            hour.element,
            minute.element,
            false
        )
        tpd.show()
    }
}

/*
 * Opens a 12-hour time picker preset to the current time and writes the chosen time into the third
 * child of the row that holds the given end-time view, without touching any field of the activity.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.TimePickerDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import java.util.Calendar

class VenAvailabilityEndTimeListener(private val activity: VenAvailabilityActivity,
                                     private val endTime: TextView) : View.OnClickListener {
    override fun onClick(view: View?) {
        val calendar = Calendar.getInstance()
        var mHour = calendar.get(Calendar.HOUR_OF_DAY)
        var mMinute = calendar.get(Calendar.MINUTE)
        TimePickerDialog(activity, object: TimePickerDialog.OnTimeSetListener{
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                mHour = hourOfDay
                mMinute = minute
                // The third child of the time row shows the end time
                val l = endTime.parent as LinearLayout
                val tt = l.getChildAt(2) as TextView
                // Minutes are not zero-padded, so 9:05 shows as "9:5", and the hour is the 0–23
                // value even though the dialog itself displays 12-hour format.
                tt.text = "$hourOfDay:$minute"
            }
        }, mHour, mMinute, false).show()
    }
}

/*
 * Opens a date picker preset to today and, once a day is picked, writes it both to the activity's
 * date label and to its selectedDate field; if a service was already chosen, it then reloads the
 * availability list for that date and service.
 */
package com.calvivan.bvcindia.vendor.activity

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import java.util.Calendar

class VenAvailabilityDateClickListener(private val activity: VenAvailabilityActivity) : View.OnClickListener{
    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        val calendar = Calendar.getInstance()
        val mYear = calendar.get(Calendar.YEAR)
        val mMonth = calendar.get(Calendar.MONTH)
        val mDay = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(activity, object: DatePickerDialog.OnDateSetListener{
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                // DatePicker months are zero-based, so one is added, and nothing is zero-padded:
                // month index 2, day 5 gives a text ending in "-3-5".
                activity.date!!.text = "$year-${monthOfYear+1}-$dayOfMonth"
                activity.selectedDate = "$year-${monthOfYear+1}-$dayOfMonth"
                if (activity.selectedService != null)
                    activity.getAvailabilityList(activity.selectedDate!!, activity.selectedService!!)
            }
        }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }
}

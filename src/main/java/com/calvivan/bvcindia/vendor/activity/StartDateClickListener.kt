/*
 * Opens a date picker preset to today's date. Once a date is set, it writes the date into the
 * given startDate TextView as year-month-day text.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView

import java.util.Calendar

class StartDateClickListener(private val activity: VenAvailabilityActivity, private val startDate: TextView) : View.OnClickListener{

    override fun onClick(v: View?) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)


        val dpd = DatePickerDialog(activity,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                lateinit var date: String

                // Months arrive 0-based, hence the +1. Nothing is padded, so monthOfYear 11 and
                // day 5 give year-12-5.
                date = year.toString() + "-" + (monthOfYear + 1) + "-" + dayOfMonth.toString()

                val c = Calendar.getInstance()
                val hour = c.get(Calendar.HOUR_OF_DAY)
                val minute = c.get(Calendar.MINUTE)
                startDate.text = date
            }, year, month, day)
        dpd.show()
    }
}

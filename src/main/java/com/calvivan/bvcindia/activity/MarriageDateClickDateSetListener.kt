/*
 * Date-set callback for the picker opened by clicking the marriage date field: it stores the
 * chosen date in the edit activity's shared myCalendar and shows it in marriageDate using sdf.
 */
package com.calvivan.bvcindia.activity

import android.app.DatePickerDialog
import android.widget.DatePicker
import java.util.Calendar

internal class MarriageDateClickDateSetListener(private val parent: MarriageDateClickListener) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
        parent.activity.myCalendar!!.set(Calendar.YEAR, year)
        // The picker's month is zero-based like Calendar.MONTH, so it is stored without
        // adjustment.
        parent.activity.myCalendar!!.set(Calendar.MONTH, month)
        parent.activity.myCalendar!!.set(Calendar.DAY_OF_MONTH, day)
        parent.activity.marriageDate!!.setText(parent.activity.sdf.format(parent.activity.myCalendar!!.time))
    }
}

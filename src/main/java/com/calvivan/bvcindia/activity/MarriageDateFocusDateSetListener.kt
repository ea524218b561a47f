/*
 * Date-set callback for the picker opened on focus. It updates myCalendar and the marriageDate
 * text exactly as the click variant does, so both entry paths share one calendar state.
 */
package com.calvivan.bvcindia.activity

import android.app.DatePickerDialog
import android.widget.DatePicker
import java.util.Calendar

internal class MarriageDateFocusDateSetListener(private val parent: MarriageDateFocusListener) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
        parent.activity.myCalendar!!.set(Calendar.YEAR, year)
        parent.activity.myCalendar!!.set(Calendar.MONTH, month)
        parent.activity.myCalendar!!.set(Calendar.DAY_OF_MONTH, day)
        // The text is formatted from myCalendar after all three fields are set, so the field and
        // the calendar always show the same date.
        parent.activity.marriageDate!!.setText(parent.activity.sdf.format(parent.activity.myCalendar!!.time))
    }
}

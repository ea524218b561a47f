/*
 * When the marriage date field is clicked, this opens a date picker that starts at the date in the
 * activity's myCalendar and hands the choice to MarriageDateClickDateSetListener.
 */
package com.calvivan.bvcindia.activity

import android.app.DatePickerDialog
import android.view.View
import java.util.Calendar

internal class MarriageDateClickListener(internal val activity: EditprofileActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        val date = DatePickerDialog(activity,
                MarriageDateClickDateSetListener(this),
                activity.myCalendar!!.get(Calendar.YEAR),
                activity.myCalendar!!.get(Calendar.MONTH),
                activity.myCalendar!!.get(Calendar.DAY_OF_MONTH))
        try {
            // Capping maxDate one second before now blocks future dates; if the cap throws, the
            // error is logged and the picker still opens without it.
            date.datePicker.maxDate = System.currentTimeMillis() - 1000
        } catch (e: Exception) {
            e.printStackTrace()
        }

        date.show()
    }
}

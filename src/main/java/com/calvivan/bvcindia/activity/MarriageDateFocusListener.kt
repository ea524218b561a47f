/*
 * Opens the same marriage date picker as the click listener, but when the field gains focus, with
 * MarriageDateFocusDateSetListener receiving the chosen date.
 */
package com.calvivan.bvcindia.activity

import android.app.DatePickerDialog
import android.view.View
import java.util.Calendar

internal class MarriageDateFocusListener(internal val activity: EditprofileActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Losing focus does nothing, and tapping a field that already has focus causes no focus
        // change, so this listener will not reopen the picker then.
        if (hasFocus) {
            val date = DatePickerDialog(activity,
                    MarriageDateFocusDateSetListener(this),
                    activity.myCalendar!!.get(Calendar.YEAR),
                    activity.myCalendar!!.get(Calendar.MONTH),
                    activity.myCalendar!!.get(Calendar.DAY_OF_MONTH))
            try {
                // Dates after one second before now are blocked; if setting the cap fails, the
                // error is logged and the picker opens uncapped.
                date.datePicker.maxDate = System.currentTimeMillis() - 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }

            date.show()
        }
    }
}

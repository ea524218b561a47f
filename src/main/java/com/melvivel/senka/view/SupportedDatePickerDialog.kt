package com.melvivel.senka.view

import android.app.DatePickerDialog
import android.content.Context

/**
 * Date picker dialog of the sign-up date of birth; the themeResId gives its look.
 */
class SupportedDatePickerDialog(
        context: Context,
        themeResId: Int,
        listener: OnDateSetListener?,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
) : DatePickerDialog(context, themeResId, listener, year, monthOfYear, dayOfMonth) {

    /**
     * Called with the picked date, the month 0-11.
     */
    interface OnDateSetListener : DatePickerDialog.OnDateSetListener
}

package com.calvivan.bvcindia.view.horizontalpicker

import org.joda.time.DateTime

/**
 * Told by a [HorizontalPicker] which date was picked, by a tap or by [HorizontalPicker.setDate].
 */
interface DatePickerListener {
    /**
     * The type allows null, but HorizontalPicker always passes a date.
     */
    fun onDateSelected(dateSelected: DateTime?)
}

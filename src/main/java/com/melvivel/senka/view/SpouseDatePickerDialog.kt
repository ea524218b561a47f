package com.melvivel.senka.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.DatePicker
import com.calvivan.bvcindia.R
import java.util.Calendar

class SpouseDatePickerDialog : AlertDialog,
        DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener {
    private val mDatePicker: DatePicker
    private var mDateSetListener: OnDateSetListener? = null
    private var mYear = 0
    private var mMonth = 0
    private var mDay = 0

    /**
     * Creates a new spouse date picker dialog for the current date.
     *
     * @param context the parent context
     */
    constructor(context: Context)
            : this(context, 0)

    /**
     * The dialog is its own button listener; the positive and negative buttons are wired to it in
     * the constructor.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                mDateSetListener?.let {
                    // Clearing focus first makes the picker commit any value still being typed
                    // before it is read.
                    mDatePicker.clearFocus()
                    // The picker is read at click time, so edits made after opening are reported,
                    // with month 0-11.
                    it.onSpouseDateSet(mDatePicker, mDatePicker.year, mDatePicker.month, mDatePicker.dayOfMonth)
                }
            }
            // With no listener set, the positive button just closes the dialog and reports
            // nothing.
            DialogInterface.BUTTON_NEGATIVE -> cancel()
        }
    }

    /**
     * Gets the [DatePicker] contained in this dialog.
     *
     * @return the date picker
     */
    fun getDatePicker(): DatePicker {
        return mDatePicker
    }

    /**
     * Sets the listener to call when the user sets the date.
     *
     * @param listener the listener to call when the user sets the date
     */
    fun setOnDateSetListener(listener: OnDateSetListener) {
        mDateSetListener = listener
    }

    /**
     * Updates the current date.
     *
     * @param year        the year
     * @param monthOfYear the month of the year (0-11)
     * @param dayOfMonth  the day of the month (1-31)
     */
    fun updateDate(year: Int, monthOfYear: Int,
                   dayOfMonth: Int) {
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth)
    }

    override fun onDateChanged(view: DatePicker, year: Int, month: Int, day: Int) {
        // Re-initialising with the new date keeps this dialog registered as the picker's change
        // listener.
        mDatePicker.init(year, month, day, this)
    }

    override fun onSaveInstanceState(): Bundle {
        val state = super.onSaveInstanceState()
        // The picker's shown date is saved, not mYear/mMonth/mDay, which keep only the starting
        // date.
        state.putInt(YEAR, mDatePicker.year)
        state.putInt(MONTH, mDatePicker.month)
        state.putInt(DAY, mDatePicker.dayOfMonth)
        return state
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val year = savedInstanceState.getInt(YEAR)
        val month = savedInstanceState.getInt(MONTH)
        val day = savedInstanceState.getInt(DAY)
        // A key missing from the bundle reads as 0.
        mDatePicker.init(year, month, day, this)
    }

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    interface OnDateSetListener {
        /**
         * @param view the picker associated with the dialog
         * @param year the selected year
         * @param month the selected month (0-11) for compatibility with
         *            {@link Calendar#MONTH}
         * @param dayOfMonth the selected day of the month (1-31, depending on
         *            month)
         */
        fun onSpouseDateSet(view: DatePicker, year: Int, month: Int,
                            dayOfMonth: Int)
    }

    companion object {
        private val YEAR = "year"
        private val MONTH = "month"
        private val DAY = "day"

        private fun resolveDialogTheme(context: Context, themeResId: Int): Int {
            // Zero means no theme was given, so the theme's datePickerDialogTheme attribute is
            // used; if it is unset, resourceId stays 0.
            if (themeResId == 0) {
                val outValue = TypedValue()
                context.theme.resolveAttribute(
                        android.R.attr.datePickerDialogTheme, outValue, true)
                return outValue.resourceId
            } else {
                return themeResId
            }
        }
    }

    /**
     * Creates a new date picker dialog for the current date using the
     * parent context's default date picker dialog theme.
     *
     * @param context the parent context
     * @param themeResId the resource ID of the theme to apply to this dialog
     */
    constructor(context: Context, themeResId: Int)
            : this(context, themeResId, null, Calendar.getInstance(), -1, -1, -1)

    /**
     * Creates a new spouse date picker dialog for the date of the given calendar.
     *
     * @param context the parent context
     * @param listener the listener to call when the user sets the date
     * @param calendar the initial date of the dialog
     */
    constructor(context: Context, listener: OnDateSetListener, calendar: Calendar)
            : this(context, 0, listener, calendar)

    /**
     * Creates a new spouse date picker dialog for the date of the given calendar.
     *
     * @param context the parent context
     * @param themeResId the resource ID of the theme to apply to this dialog
     * @param listener the listener to call when the user sets the date
     * @param calendar the initial date of the dialog
     */
    constructor(context: Context, themeResId: Int, listener: OnDateSetListener, calendar: Calendar)
            : this(context, themeResId, listener, calendar, -1, -1, -1)

    /**
     * Creates a new spouse date picker dialog for the specified date using the parent
     * context's default date picker dialog theme.
     *
     * @param context the parent context
     * @param listener the listener to call when the user sets the date
     * @param year the initial year of the dialog
     * @param monthOfYear the initial month of the dialog
     * @param dayOfMonth the initial day of the dialog
     */
    constructor(context: Context, listener: OnDateSetListener,
                year: Int, monthOfYear: Int, dayOfMonth: Int)
            : this(context, 0, listener, year, monthOfYear, dayOfMonth)

    /**
     * Creates a new spouse date picker dialog for the specified date.
     *
     * @param context the parent context
     * @param themeResId the resource ID of the theme to apply to this dialog
     * @param listener the listener to call when the user sets the date
     * @param year the initial year of the dialog
     * @param monthOfYear the initial month of the dialog
     * @param dayOfMonth the initial day of the dialog
     */
    constructor(context: Context, themeResId: Int, listener: OnDateSetListener,
                year: Int, monthOfYear: Int, dayOfMonth: Int)
            : this(context, themeResId, listener, null, year, monthOfYear, dayOfMonth)

    private constructor(context: Context, themeResId: Int, listener: OnDateSetListener?,
                calendar: Calendar?, year: Int, monthOfYear: Int, dayOfMonth: Int)
            : super(context, SpouseDatePickerDialog.resolveDialogTheme(context, themeResId)) {
        // themed context of the dialog
        val dialogContext = getContext()

        mDateSetListener = listener
        val inflater = LayoutInflater.from(dialogContext)
        // Inflated with a null parent because setView attaches it to the dialog below.
        mDatePicker = inflater.inflate(R.layout.spinnerdatepicker, null) as DatePicker

        // A calendar overrides the year/month/day arguments; the calendar-based constructors pass
        // -1 for those, which are then never used.
        if(calendar != null){
            mYear = calendar.get(Calendar.YEAR)
            mMonth = calendar.get(Calendar.MONTH)
            mDay = calendar.get(Calendar.DAY_OF_MONTH)
        }else{
            mYear = year
            mMonth = monthOfYear
            mDay = dayOfMonth

        }
        // Month is 0-based, as in Calendar.MONTH.
        mDatePicker.init(mYear, mMonth, mDay, this)
        val instance = Calendar.getInstance()
        // The latest date allowed is the moment the dialog is built, so future dates cannot be
        // picked.
        mDatePicker.maxDate = instance.timeInMillis
        setView(mDatePicker)
        // Both buttons route to onClick with this dialog as the handler.
        setButton(DialogInterface.BUTTON_POSITIVE, dialogContext.getString(android.R.string.ok), this)
        setButton(DialogInterface.BUTTON_NEGATIVE, dialogContext.getString(android.R.string.cancel), this)

    }
}

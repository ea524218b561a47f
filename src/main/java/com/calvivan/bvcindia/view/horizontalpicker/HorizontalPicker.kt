/*
 * Builds one TextView cell per day and adds the cells to a horizontal row inside the scroll view.
 * The cells and cellDates lists are kept index-aligned. The builder setters only store settings,
 * so init() has to be called afterwards to rebuild the cells from them. A tap or setDate records
 * the selected calendar day, repaints every cell and reports a date to the listener, and setDate
 * also scrolls to the matching cell. paint() gives the selected day an outlined, bold cell and
 * shows every other cell in grey.
 */
package com.calvivan.bvcindia.view.horizontalpicker

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvivan.bvcindia.activity.px
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.util.Locale

/**
 * The booking screens' horizontal strip of days; a tap or [setDate] selects one and tells the listener.
 */
class HorizontalPicker(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    /**
     * The scroll view's only child; init adds the cells to it in date order.
     */
    private val row = LinearLayout(context)
    /**
     * Index i here and in cellDates is always the same day; init clears and refills both lists
     * together.
     */
    private val cells = ArrayList<TextView>()
    private val cellDates = ArrayList<DateTime>()

    private var listener: DatePickerListener? = null
    /**
     * With no setter called, init builds 30 cells starting today.
     */
    private var dayCount = 30
    private var daysBefore = 0
    // Kept as given; nothing on the strip depends on it.
    private var iValue = 0
    /**
     * Colour of the outline stroke drawn around the selected cell.
     */
    private var selectedColor = Color.parseColor("#D9272E")
    private var selectedTextColor = Color.BLACK
    // Kept as given; the strip has no "today" button.
    private var todayButton = false
    /**
     * Holds a calendar day, not an instant, so the time of day in a DateTime given to setDate does
     * not matter. It stays null until the first selection, and while it is null no cell is
     * highlighted.
     */
    private var selected: LocalDate? = null

    init {
        isHorizontalScrollBarEnabled = false
        row.orientation = LinearLayout.HORIZONTAL
        // WRAP_CONTENT width lets the row grow wider than the screen, which is what gives the
        // scroll view something to scroll.
        addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Every setter returns this for chaining. None of them rebuilds the cells, so after changing
     * days or offset, call init(); the colours take effect at the next paint.
     */
    fun setListener(listener: DatePickerListener): HorizontalPicker {
        this.listener = listener
        return this
    }

    fun setDays(days: Int): HorizontalPicker {
        dayCount = days
        return this
    }

    fun setOffset(offset: Int): HorizontalPicker {
        daysBefore = offset
        return this
    }

    fun setIValue(value: Int): HorizontalPicker {
        iValue = value
        return this
    }

    fun setDateSelectedColor(color: Int): HorizontalPicker {
        selectedColor = color
        return this
    }

    fun setDateSelectedTextColor(color: Int): HorizontalPicker {
        selectedTextColor = color
        return this
    }

    fun showTodayButton(show: Boolean): HorizontalPicker {
        todayButton = show
        return this
    }

    /**
     * (Re)builds the cells: `days` of them, the first `offset` days before today.
     */
    fun init() {
        // Emptying the row and both lists first lets init run again without duplicating cells.
        row.removeAllViews()
        cells.clear()
        cellDates.clear()
        // Example: with offset 2 on the 10th, the first cell is the 8th at 00:00, and with 30 days
        // the last cell is 29 days after that. A days value of 0 or less leaves the strip empty.
        val first = DateTime().withTimeAtStartOfDay().minusDays(daysBefore)
        val pad = 10.px.toInt()
        for (i in 0 until dayCount) {
            val date = first.plusDays(i)
            val cell = TextView(context)
            cell.gravity = Gravity.CENTER
            cell.setPadding(pad, pad, pad, pad)
            // Two-line label: the short weekday name in the device locale, then the day of the
            // month, for example "Mon\n7".
            cell.text = date.dayOfWeek().getAsShortText(Locale.getDefault()) + "\n" + date.dayOfMonth
            // Each click listener captures its own date. Passing tapped = true keeps a tap from
            // scrolling the strip.
            cell.setOnClickListener { select(date, true) }
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(2.px.toInt(), 2.px.toInt(), 2.px.toInt(), 2.px.toInt())
            row.addView(cell, params)
            cells.add(cell)
            cellDates.add(date)
        }
        // Reapplies any earlier selection, so it stays highlighted after a rebuild as long as its
        // day is still on the strip.
        paint()
    }

    /**
     * Selects that day (its cell, when the strip has one) and tells the listener.
     */
    fun setDate(date: DateTime) {
        // A date that is not on the strip is still recorded and sent to the listener, but no cell
        // is highlighted and nothing scrolls.
        select(date, false)
    }

    private fun select(date: DateTime, tapped: Boolean) {
        selected = date.toLocalDate()
        paint()
        // Finds the first cell of the selected day, or -1 when that day is outside the strip.
        val index = cellDates.indexOfFirst { it.toLocalDate() == selected }
        if (index >= 0 && !tapped) {
            val cell = cells[index]
            // The scroll is posted so that it runs after layout, once cell.left is known.
            // Subtracting the small offset leaves some room to the left of the cell.
            post { smoothScrollTo(cell.left - 16.px.toInt(), 0) }
        }
        // When a cell matches, the listener gets that cell's start-of-day DateTime; otherwise it
        // gets the DateTime that was passed in, with its time of day.
        listener?.onDateSelected(if (index >= 0) cellDates[index] else date)
    }

    /**
     * Repaints every cell, so the cell that was selected before loses its outline.
     */
    private fun paint() {
        for (i in cells.indices) {
            val cell = cells[i]
            if (cellDates[i].toLocalDate() == selected) {
                // Each paint creates a fresh outline drawable for the selected cell.
                val outline = GradientDrawable()
                outline.cornerRadius = 6.px.toInt().toFloat()
                outline.setStroke(2.px.toInt(), selectedColor)
                cell.background = outline
                cell.setTextColor(selectedTextColor)
                cell.setTypeface(null, Typeface.BOLD)
            } else {
                // Setting the background to null removes the outline from a cell that was selected
                // earlier.
                cell.background = null
                cell.setTextColor(Color.GRAY)
                cell.setTypeface(null, Typeface.NORMAL)
            }
        }
    }
}

/*
 * Shows a list of strings as rows of centred text views built in code, one of which is highlighted
 * as selected. The selection is the adapter's own index; a tap moves it, redraws every row and
 * then hands the tapped string and its position to the listener. A null list shows no rows.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The service (room) types of an associate's category as a grid of choices; a tap selects one and
 * tells the screen, which loads that service.
 */
class RoomTypeAdapter(
        private val context: Context,
        private val rooms: ArrayList<String>?,
        private val listener: TimeOnClick
) : RecyclerView.Adapter<RoomTypeAdapter.RoomHolder>() {

    /**
     * Index of the highlighted row: it starts at 0, so the first row is highlighted before any
     * tap, and nothing here resets it when the list changes.
     */
    private var selected = 0

    interface TimeOnClick {
        fun timeOnClick(time: String, selected: Boolean, pos: Int)
    }

    class RoomHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomHolder {
        val title = TextView(context)
        title.gravity = Gravity.CENTER
        title.setPadding(12, 16, 12, 16)
        title.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return RoomHolder(title)
    }

    override fun onBindViewHolder(holder: RoomHolder, position: Int) {
        // The !! cannot fail here, because getItemCount gives 0 for a null list and so no row is
        // ever bound.
        val room = rooms!![position]
        holder.title.text = room
        holder.title.setTextColor(if (position == selected) Color.WHITE else Color.BLACK)
        holder.title.setBackgroundColor(if (position == selected) Color.parseColor("#d9272e") else Color.TRANSPARENT)
        holder.title.setTypeface(null, if (position == selected) Typeface.BOLD else Typeface.NORMAL)
        holder.title.setOnClickListener {
            // The position is read when the tap happens, and a full redraw is needed so the row
            // highlighted before loses its colours.
            selected = holder.adapterPosition
            notifyDataSetChanged()
            // The second argument is always true.
            listener.timeOnClick(room, true, selected)
        }
    }

    override fun getItemCount(): Int = rooms?.size ?: 0
}

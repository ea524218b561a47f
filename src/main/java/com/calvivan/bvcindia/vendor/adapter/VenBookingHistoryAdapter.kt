/*
 * Lists vendor bookings from a JSON array, one row per object, and turns each row's status into an
 * action button. Binding copies name, id, start time, phone and status into the row, then picks
 * the button's label and background from the status. The click handler checks the status again and
 * forwards the booking object to one of two listener callbacks. The row count follows the array's
 * length, and nothing here modifies the array.
 */
package com.calvivan.bvcindia.vendor.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Booking History.....
 *
 */

class VenBookingHistoryAdapter(private val context: Context, private var modelArrayList: JSONArray, private val studioItemClick: BookingHistoryOnClickListener) : RecyclerView.Adapter<VenBookingHistoryAdapter.MyViewHolder>()    {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VenBookingHistoryAdapter.MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.ven_booking_item, parent, false)
        return MyViewHolder(v)

    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: VenBookingHistoryAdapter.MyViewHolder, @SuppressLint("RecyclerView") position: Int) {


        holder.name.text = modelArrayList.getJSONObject(position).optString("name")
        // The view held as desc gets the id field, and bookid gets start_at, so tv_desc and tv_id
        // carry those values.
        holder.desc.text = modelArrayList.getJSONObject(position).optString("id")
        holder.bookid.text = modelArrayList.getJSONObject(position).optString("start_at")
        holder.mobile.text = modelArrayList.getJSONObject(position).optString("phone")
        holder.status.text = modelArrayList.getJSONObject(position).optString("status")

        // The status comparison ignores case, so "booked" or "BOOKED" also match. A missing status
        // reads as an empty string and falls through to Closed.
        if (modelArrayList.getJSONObject(position).optString("status").equals("Booked", ignoreCase = true)) {
            holder.next.setBackgroundColor(Color.parseColor("#d9272e"))
            holder.next.text = "Start Service"
        }else if (modelArrayList.getJSONObject(position).optString("status").equals("Ongoing", ignoreCase = true)) {
            holder.next.setBackgroundColor(Color.parseColor("#d9272e"))
            holder.next.text = "Billing"
        } else {
            // Any other status, including an empty one, gets the Closed label and a lighter
            // background; the click handler below ignores such rows.
            holder.next.text = "Closed"
            holder.next.setBackgroundColor(Color.parseColor("#F6CECE"))
        }

        // The click handler re-reads the status from the array at the bind-time position rather
        // than from the button label, repeating the same split. Booked calls bookingItemClick,
        // Ongoing calls bookingBillingItemClick, and anything else does nothing.
        holder.next.setOnClickListener {
            if (modelArrayList.getJSONObject(position).optString("status").equals("Booked", ignoreCase = true)) {
                studioItemClick.bookingItemClick(modelArrayList.getJSONObject(position))
            } else if (modelArrayList.getJSONObject(position).optString("status").equals("Ongoing", ignoreCase = true)) {
                studioItemClick.bookingBillingItemClick(modelArrayList.getJSONObject(position))
            }
        }


    }



    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    /**
     * The holder resolves each child view once at creation; next is the status-driven action
     * button.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var cardView: LinearLayout = view.findViewById(R.id.ll_layout)
        internal var name: TextView = view.findViewById(R.id.tv_name)
        internal var bookid: TextView = view.findViewById(R.id.tv_id)
        internal var mobile: TextView = view.findViewById(R.id.tv_phone)
        internal var desc: TextView = view.findViewById(R.id.tv_desc)
        internal var status: TextView = view.findViewById(R.id.tv_status)
        internal var next: Button = view.findViewById(R.id.btn_next)


    }

    /**
     * The hosting screen implements these callbacks, and each one gets the full booking object of
     * the clicked row.
     */
    interface BookingHistoryOnClickListener {
        fun bookingItemClick(operation: JSONObject)
        fun bookingBillingItemClick(operation: JSONObject)
    }

}

/*
 * Shows each JSON object of a vendor availability array as one RecyclerView row, filling text
 * views from named string fields and routing the row's delete view to the supplied listener.
 * onCreateViewHolder inflates ven_availability_item, MyViewHolder looks up its child views once,
 * and onBindViewHolder fills them for a given index. getItemCount ties the row count to the array
 * length, so rows reflect the array as it stands when bound.
 */
package com.calvivan.bvcindia.vendor.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vendor availability list.....
 *
 */

class VenAvailabilityAdapter(private val context: Context, private var modelArrayList: JSONArray, private val studioItemClick: VenAvailabilityOnClickListener) : RecyclerView.Adapter<VenAvailabilityAdapter.MyViewHolder>()    {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VenAvailabilityAdapter.MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.ven_availability_item, parent, false)
        return MyViewHolder(v)

    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: VenAvailabilityAdapter.MyViewHolder, @SuppressLint("RecyclerView") position: Int) {


        // optString yields an empty string for a missing key, so absent fields show as blank text;
        // getJSONObject still throws if the element at this index is not a JSON object.
        holder.name.text = modelArrayList.getJSONObject(position).optString("title")
        // The date line joins two fields with " / ". For example, start_at "10:00" and end_at
        // "12:00" give "10:00 / 12:00", and if both are missing only " / " remains.
        holder.date.text = modelArrayList.getJSONObject(position).optString("start_at") + " / " + modelArrayList.getJSONObject(position).optString("end_at")
        holder.cat.text = modelArrayList.getJSONObject(position).optString("category")
        // The view held as time receives the phone field.
        holder.time.text = modelArrayList.getJSONObject(position).optString("phone")
        holder.total.text = modelArrayList.getJSONObject(position).optString("qty_total")
        holder.pending.text = modelArrayList.getJSONObject(position).optString("qty_available")
        holder.booked.text = modelArrayList.getJSONObject(position).optString("qty_booked")

        // The handler keeps the bind-time position and passes the whole JSON object, so the caller
        // decides how to remove it; changes to the list show only after the adapter is notified.
        holder.delete.setOnClickListener { studioItemClick.availabililyRemoveItemClick(modelArrayList.getJSONObject(position)) }

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    /**
     * Every child view is resolved once when the holder is created, so binding only sets text and
     * listeners.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var cardView: LinearLayout = view.findViewById(R.id.ll_item)
        internal var name: TextView = view.findViewById(R.id.tv_name)
        internal var cat: TextView = view.findViewById(R.id.tv_cat)
        internal var time: TextView = view.findViewById(R.id.tv_time)

        internal var date: TextView = view.findViewById(R.id.tv_desc)
        internal var total: TextView = view.findViewById(R.id.tv_total)
        internal var pending: TextView = view.findViewById(R.id.tv_pending)
        internal var booked: TextView = view.findViewById(R.id.tv_booked)
        internal var delete: TextView = view.findViewById(R.id.tv_delete)


    }

    /**
     * The hosting screen implements these callbacks, and each one receives the JSON object of the
     * affected row.
     */
    interface VenAvailabilityOnClickListener {
        fun availabilityItemClick(operation: JSONObject)
        fun availabililyRemoveItemClick(operation: JSONObject)
    }
}

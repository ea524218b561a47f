/*
 * Shows booking requests from a JSON array, one row per element. Each row lists the user, start
 * time, phone, id, service name and request time exactly as the strings arrive, with no
 * formatting. MyViewHolder finds the row's views once for each inflated layout, and
 * onBindViewHolder fills them for a position. Pressing a row's button hands the listener the
 * element, its position and its id string, so the receiver need not read the id itself.
 */
package com.calvivan.bvcindia.vendor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.R
import org.json.JSONArray
import org.json.JSONObject

class VenServiceBooingAdapter(
    private val context: Context,
    private val modelArrayList: JSONArray,
    private val studioItemClick: NotifyOnClickListener
) : RecyclerView.Adapter<VenServiceBooingAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.ven_booking_request_item,
            parent,
            false
        )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.tv_name.text=modelArrayList.optJSONObject(position).optString("user")
        holder.tv_date.text=modelArrayList.optJSONObject(position).optString("start_at")
        holder.tv_phone.text=modelArrayList.optJSONObject(position).optString("phone")
        // The tv_desc view shows the booking id, not a description.
        holder.tv_desc.text=modelArrayList.optJSONObject(position).optString("id")
        holder.tv_servicename.text=modelArrayList.optJSONObject(position).optString("service")
        holder.tv_requestdate.text=modelArrayList.optJSONObject(position).optString("created_at")

        // The listener is set on every bind because rows are recycled, and it captures the
        // position this view was bound to. getJSONObject throws JSONException if the element is
        // not an object, while the text fields above use the opt variants.
        holder.btn_next.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList!!.getJSONObject(position), position,modelArrayList!!.optJSONObject(position).optString("id"))
        }

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var tv_name: TextView
        internal var tv_date: TextView
        internal var tv_phone: TextView
        internal var tv_servicename: TextView
        internal var tv_desc: TextView
        internal var tv_requestdate: TextView
        internal var btn_next: Button


        init {
            tv_name = view.findViewById(R.id.tv_name) as TextView
            tv_servicename = view.findViewById(R.id.tv_servicename) as TextView
            tv_desc = view.findViewById(R.id.tv_desc) as TextView
            tv_phone = view.findViewById(R.id.tv_phone) as TextView
            tv_requestdate = view.findViewById(R.id.tv_requestdate) as TextView
            tv_date = view.findViewById(R.id.tv_date) as TextView
            btn_next= view.findViewById(R.id.btn_next) as Button
        }
    }

    /**
     * strid holds the element's "id" field read with optString, so it is an empty string when that
     * field is absent.
     */
    interface NotifyOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int,strid:String)
    }
}

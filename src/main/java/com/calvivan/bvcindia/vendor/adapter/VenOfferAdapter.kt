/*
 * Shows a list of vendor offers from a JSON array, one card per element, using each element's
 * title, description, status and image fields. onCreateViewHolder inflates the row layout, and
 * MyViewHolder looks up its views once for each inflated row. onBindViewHolder then fills those
 * views from the element at the given position. A tap on a card hands that element and its
 * position to the NotifyOnClickListener given at construction. The row count is read from the
 * array's current length on every call.
 */
package com.calvivan.bvcindia.vendor.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.borjabravo.readmoretextview.ReadMoreTextView
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData
import org.json.JSONArray
import org.json.JSONObject

class VenOfferAdapter(
    private val context: Context,
    private val modelArrayList: JSONArray,
    private val studioItemClick: NotifyOnClickListener
) : RecyclerView.Adapter<VenOfferAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.ven_offer_item,
            parent,
            false
        )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is set again on every bind because rows are recycled, and it captures the
        // position that this view was bound to.
        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position),position)
        }
        holder!!.title.text = modelArrayList.optJSONObject(position).optString("title")
        holder!!.desc.text = modelArrayList.optJSONObject(position).optString("description")
        holder!!.status.text = modelArrayList.optJSONObject(position).optString("status")
        // The status is compared ignoring case, so "PENDING" and "pending" both match. A missing
        // status field gives an empty string from optString, which falls through to the last
        // branch.
        if(modelArrayList.optJSONObject(position).optString("status").equals("Pending",true)) {
            holder!!.status.setBackgroundColor(Color.parseColor("#C68E17"))
        }else if(modelArrayList.optJSONObject(position).optString("status").equals("approved",true)) {
            holder!!.status.setBackgroundColor(Color.parseColor("#009B4C"))
        }else if(modelArrayList.optJSONObject(position).optString("status").equals("Unapproved",true)) {
            holder!!.status.setBackgroundColor(Color.parseColor("#d9272e"))
        }
        else
        {
            holder!!.status.setBackgroundColor(Color.parseColor("#C68E17"))
        }
        // The element's image path is appended to GlobalData.IMAGE_BASE_URL, and the placeholder
        // is shown while the image loads.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL+modelArrayList.optJSONObject(position).optString("image"))
            .optionalCenterInside()
            .placeholder(R.drawable.placeholder_small)
            .into(holder!!.image)


    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: LinearLayout
        internal var title: TextView
        internal var desc: ReadMoreTextView
        internal var image: ImageView
        internal var status: TextView


        init {
            cardView = view.findViewById(R.id.ll_item) as LinearLayout
            title = view.findViewById(R.id.tv_title) as TextView
            desc = view.findViewById(R.id.tv_desc) as ReadMoreTextView
            status = view.findViewById(R.id.tv_status) as TextView
            image = view.findViewById(R.id.iv_image) as ImageView
        }
    }

    /**
     * Receives the tapped element and its adapter position for each card tap.
     */
    interface NotifyOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }
}

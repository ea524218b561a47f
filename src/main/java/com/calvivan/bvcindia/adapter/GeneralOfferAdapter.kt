/*
 * Shows each JSON object of a JSONArray as a card with one image, which Glide loads from
 * GlobalData.IMAGE_BASE_URL followed by the object's "image" value. RecyclerView calls
 * onCreateViewHolder to inflate offer_item rows and onBindViewHolder to fill them, and
 * getItemCount keeps positions within the array length. A tap on a card passes the object and its
 * index to the StoreOnClickListener given at construction.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData

import org.json.JSONArray
import org.json.JSONObject

class GeneralOfferAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<GeneralOfferAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.offer_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cardView.setOnClickListener {
            // The lambda captures this bind's position, so a tap reports the object stored at that
            // index when the tap happens.
            studioItemClick.generalOfferItemClick(modelArrayList.optJSONObject(position), position)
        }
        // A missing "image" key leaves just the base URL, because optString falls back to an empty
        // string.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("image"))
            .optionalCenterInside()
            .centerCrop()
            .into(holder.image)
    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    /**
     * Views are looked up once per holder, so each bind only sets their content.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
    }

    /**
     * The caller implements this to learn which card was tapped.
     */
    interface StoreOnClickListener {
        fun generalOfferItemClick(operation: JSONObject, pos: Int)
    }


}

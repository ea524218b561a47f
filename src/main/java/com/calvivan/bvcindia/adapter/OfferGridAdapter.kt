/*
 * Shows offers from a JSONArray as grid cells inflated from offer_grid_item, loading each cell's
 * image from GlobalData.IMAGE_BASE_URL plus the object's "image" value. Holders are created once
 * and rebound by position, up to the array length. A tap on a cell reports the object and its
 * index through offerItemClick.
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

class OfferGridAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<OfferGridAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.offer_grid_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.cardView.setOnClickListener {
            // The position captured at this bind is the index reported alongside the tapped
            // object.
            studioItemClick.offerItemClick(modelArrayList.optJSONObject(position), position)

        }
        // No placeholder is set, so a reused cell can show the previous image until Glide finishes
        // loading.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("image"))
            .optionalCenterInside()
            .centerCrop()
            .into(holder.image)
    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
    }

    /**
     * This interface declares the same method signature as OfferAdapter's, so one class that
     * implements both interfaces can serve both adapters with a single offerItemClick.
     */
    interface StoreOnClickListener {
        fun offerItemClick(operation: JSONObject, pos: Int)
    }


}

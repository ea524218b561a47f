/*
 * Shows offer cards from a JSONArray using the offer_item layout, with each image loaded from
 * GlobalData.IMAGE_BASE_URL plus the object's "image" value. RecyclerView creates holders, then
 * binds each one by position, up to the array length. A tap on a card sends the object and its
 * index to offerItemClick on the supplied listener.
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

class OfferAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<OfferAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.offer_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cardView.setOnClickListener {
            // The index is the bind-time position, so it matches the object passed alongside it.
            studioItemClick.offerItemClick(modelArrayList.optJSONObject(position), position)
        }
        // The placeholder_small drawable is shown while the image loads, so a recycled card does
        // not keep the previous offer's picture on screen.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("image"))
            .optionalCenterInside()
            .placeholder(R.drawable.placeholder_small)
            .centerCrop()
            .into(holder.image)
    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    /**
     * The card view takes the tap, and the ImageView receives the loaded image.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
    }

    /**
     * This interface is nested here, so a listener for this adapter must implement
     * OfferAdapter.StoreOnClickListener specifically.
     */
    interface StoreOnClickListener {
        fun offerItemClick(operation: JSONObject, pos: Int)
    }


}

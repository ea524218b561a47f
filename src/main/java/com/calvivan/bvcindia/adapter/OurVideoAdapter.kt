/*
 * Shows a JSONArray of video entries as cards, each with an image loaded by Glide and a title, and
 * reports taps to the caller by index. RecyclerView calls onCreateViewHolder to inflate video_item
 * once per holder, then onBindViewHolder to fill it from the array entry at that position.
 * getItemCount ties the row count to the array length.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData

import org.json.JSONArray

class OurVideoAdapter(private val context: Context, private val jsonArray: JSONArray,
                      private val studioItemClick: StoreOnClickListener) : RecyclerView.Adapter<OurVideoAdapter.MyViewHolder>() {
    interface StoreOnClickListener {
        /**
         * Receives the adapter position of the tapped card, not the JSON object, so the caller
         * must look the entry up in its own copy of the array.
         */
        fun associateItemClick(operation: Int)
    }
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var cardView: CardView = view.findViewById(R.id.card_view)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.video_item,parent,false)
        return MyViewHolder(mView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The URL is GlobalData.IMAGE_BASE_URL with the entry's "image" value appended, so a value
        // of "v1.jpg" loads IMAGE_BASE_URL + "v1.jpg".
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + jsonArray.optJSONObject(position).optString("image"))
            .optionalCenterInside()
            .into(holder.image)

        // The else branch clears the text, so a recycled holder does not keep the previous item's
        // title when this entry's title is missing or JSON null.
        if (!jsonArray.optJSONObject(position).isNull("title")) holder.title.setText(jsonArray.optJSONObject(position).optString("title"))
        else holder.title.setText("")
        // The lambda captures the position passed to this bind and reports that index when tapped.
        holder.cardView.setOnClickListener { studioItemClick.associateItemClick(position) }

    }

    override fun getItemCount(): Int {
       return jsonArray.length()
    }

}

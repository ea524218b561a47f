/*
 * Shows service entries from a JSONArray as grid cards, reusing the offer_grid_item layout, each
 * with a "title" and a Glide-loaded image. Taps are forwarded through ServieOnClickListener with
 * the entry object and its position. onBindViewHolder fills each holder from the entry at that
 * index, and getItemCount follows the array length.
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
import org.json.JSONObject

class ServiceGridAdapter(private val context: Context, private val modelArrayList: JSONArray,
                         private val studioItemClick: ServieOnClickListener
) : RecyclerView.Adapter<ServiceGridAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var title: TextView = view.findViewById(R.id.tv_title)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.offer_grid_item,parent,false)
        return MyViewHolder(mView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The listener is set again on every bind, so a recycled card reports the entry it now
        // shows rather than the one it showed before.
        holder.cardView.setOnClickListener {
            studioItemClick.serviceItemClick(modelArrayList.optJSONObject(position),position)
        }
        holder.title.setText(modelArrayList.optJSONObject(position).optString("title"))
        // The URL is IMAGE_BASE_URL plus the entry's "image" value, and the placeholder shows
        // while it loads. No centre-inside option is requested here, unlike the video and
        // associate lists.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("image"))
            .placeholder(R.drawable.placeholder_small)
            .into(holder.image)
    }

    override fun getItemCount(): Int {
        return  modelArrayList.length()
    }

    /**
     * Callback receiving the tapped service object and its index.
     */
    interface ServieOnClickListener {
        fun serviceItemClick(operation: JSONObject, pos: Int)
    }

}

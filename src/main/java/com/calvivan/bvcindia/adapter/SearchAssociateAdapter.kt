/*
 * Lists associate entries from a JSONArray, each a card with a "name" and a Glide-loaded photo. A
 * tap hands the entry's JSON object and its position to the listener. RecyclerView inflates
 * search_associate_item per holder, onBindViewHolder fills it from the entry at the bound
 * position, and the row count follows the array.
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

class SearchAssociateAdapter(private val context: Context, private val modelArrayList: JSONArray,
                             private val studioItemClick: StoreOnClickListener
) : RecyclerView.Adapter<SearchAssociateAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var title: TextView = view.findViewById(R.id.tv_title)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.search_associate_item,parent,false)
        return MyViewHolder(mView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Passes both the entry and the position captured at this bind, so the caller can use the
        // data without re-indexing its own array.
        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position), position)
        }
        holder.title.setText(modelArrayList.optJSONObject(position).optString("name"))
        // The photo URL is IMAGE_BASE_URL plus the entry's "photo" value, and placeholder_small
        // shows in the image view while it loads.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("photo"))
            .optionalCenterInside()
            .placeholder(R.drawable.placeholder_small)
            .into(holder.image)
    }

    override fun getItemCount(): Int {
        return  modelArrayList.length()
    }

    /**
     * Implemented by whoever builds this adapter; receives the tapped entry object and its index.
     */
    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }

}

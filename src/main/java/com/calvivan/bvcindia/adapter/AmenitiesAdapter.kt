/*
 * Shows a JSON array of amenities in a RecyclerView, one row per element in array order, each with
 * an icon fetched through Glide and a title. Binding reads the element's "icon" and "title" keys
 * straight from the array held by the adapter, and the row count always equals the array's length.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData

import org.json.JSONArray
import org.json.JSONObject

class AmenitiesAdapter(private val context: Context, private val modelArrayList: JSONArray) :
    RecyclerView.Adapter<AmenitiesAdapter.MyViewHolder>() {


    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }



    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var image: ImageView = view.findViewById(R.id.iv_image)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.amenitites_item, parent, false)
        )
    }

    /**
     * Each element must be a JSON object, because optJSONObject returns null for anything else and
     * the chained optString call would then throw.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        // A missing "icon" key gives an empty string, so only the bare base URL is requested and
        // the small placeholder shows while it loads.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("icon")).optionalCenterInside()
            .placeholder(R.drawable.placeholder_small).into(holder.image)

        holder.title.text = modelArrayList.optJSONObject(position).optString("title")

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

}

/*
 * Lists associates from a JSON array in a RecyclerView as clickable cards, each showing a name and
 * a photo loaded through Glide. The caller supplies a StoreOnClickListener at construction.
 * Tapping a card hands that row's JSON object and its adapter position back to the listener, so
 * any handling of the tap happens on the caller's side. Rows are bound straight from the array in
 * its order.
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

class AssociateAdapter(
    private val context: Context,
    private val modelArrayList: JSONArray,
    private val studioItemClick: AssociateAdapter.StoreOnClickListener
) :
    RecyclerView.Adapter<AssociateAdapter.MyViewHolder>() {


    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(

            LayoutInflater.from(parent.context)
                .inflate(R.layout.associate_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        // A fresh listener replaces the old one on every bind, so a recycled card reports the
        // element and position it was last bound to.
        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(
                modelArrayList.optJSONObject(position),
                position
            )
        }

        holder.title.text = modelArrayList.optJSONObject(position).optString("name")

        // The "photo" key is appended to the image base URL, and the result is center-cropped so
        // that it fills the image view.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("photo"))
            .centerCrop().placeholder(R.drawable.placeholder_small).into(holder.image)


    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

}

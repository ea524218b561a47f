/*
 * Renders associates from a JSON array as clickable list rows that show a photo, a name and an
 * overview text. Binding looks up the row's element by position for each field. A tap hands that
 * element and its position to the StoreOnClickListener given in the constructor. The overview
 * field is checked so that a JSON null shows as an empty description rather than as the word
 * itself.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData

import org.json.JSONArray
import org.json.JSONObject

class AssociateListAdapter(
    private val context: Context,
    private val modelArrayList: JSONArray,
    private val studioItemClick: StoreOnClickListener
) :
    RecyclerView.Adapter<AssociateListAdapter.MyViewHolder>() {

    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var desc: TextView = view.findViewById(R.id.tv_desc)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.associate_list_item, parent, false)
        )
    }

    /**
     * Each element must be a JSON object, since optJSONObject returns null otherwise and the
     * chained optString calls would throw.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(
                modelArrayList.optJSONObject(position),
                position
            )
        }



        // The photo is fitted inside the view with optionalCenterInside, which scales it down
        // without cropping. A missing "photo" key leaves only the base URL.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("photo")).optionalCenterInside()
            .placeholder(R.drawable.placeholder_small).into(holder.image)

        holder.title.text = modelArrayList.optJSONObject(position).optString("name")

        // A JSON null overview comes back from optString as the text "null"
        if(modelArrayList.optJSONObject(position).optString("overview").equals("null",true)) {
            holder.desc.text =""
        } else {
            holder.desc.text = modelArrayList.optJSONObject(position).optString("overview")
        }

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

}

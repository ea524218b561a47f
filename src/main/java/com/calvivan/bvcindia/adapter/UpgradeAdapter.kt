/*
 * Shows a JSONArray of membership packages as tappable cards in a RecyclerView, with one card for
 * each element. The holder looks up its views once. Binding loads an image from
 * GlobalData.IMAGE_BASE_URL plus the element's "image" path, builds the title from "title" plus a
 * fixed suffix, and shows the rupee-prefixed "amount". Tapping the card or its subscribe text
 * passes that JSONObject to the caller's StoreOnClickListener.
 */
package com.calvivan.bvcindia.adapter

import android.annotation.SuppressLint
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

class UpgradeAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<UpgradeAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.upgrade_item, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Listeners are set again on every bind, so recycled holders always report the element
        // currently shown.
        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position))
        }
        holder.sub.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position))
        }
        Glide.with(context).load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("image")).optionalCenterInside()
            .into(holder.image)
        // A "title" of Basic displays as "Basic Membership package".
        holder.title.text = "${modelArrayList.optJSONObject(position).optString("title")} Membership package"
        // Amount text is the rupees resource, a space, then the stored "amount".
        holder.desc.text =
            context.resources.getString(R.string.rupees) + " " + modelArrayList.optJSONObject(position).optString("amount")
    }

    override fun getItemCount(): Int {
        // The count follows the array length, so the array must not change size unless the adapter
        // is notified.
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.card_view)
        internal var sub: TextView = view.findViewById(R.id.tv_subscrip)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var desc: TextView = view.findViewById(R.id.tv_amount)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
    }

    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject)
    }
}

/*
 * Shows a JSONArray of subscription plans as cards in a RecyclerView, with one card for each array
 * element. onCreateViewHolder inflates the item layout, and MyViewHolder looks up its views once.
 * onBindViewHolder then fills them from the JSONObject at that position: a Glide-loaded image from
 * GlobalData.IMAGE_BASE_URL plus "card_bg", the "title" and the "amount". Tapping either the card
 * or the subscribe text hands that same JSONObject to the StoreOnClickListener given to the
 * constructor.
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

class SubscriptionAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<SubscriptionAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.subscription_item, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Both listeners are set again on every bind, so a recycled holder reports the element it
        // now shows rather than one it showed earlier.
        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position))
        }
        holder.sub.setOnClickListener {
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position))
        }
        Glide.with(context).load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("card_bg")).optionalCenterInside()
            .into(holder.image)
        holder.title.text = modelArrayList.optJSONObject(position).optString("title")
        // Amount text is the rupees resource, one space, then "amount" as stored, so an amount of
        // 499 appears after the symbol with a single space between.
        holder.desc.text =
            context.resources.getString(R.string.rupees) + " " + modelArrayList.optJSONObject(position).optString("amount")
    }

    override fun getItemCount(): Int {
        // The count reads the array length on each call, so the array must not change size unless
        // the adapter is notified.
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

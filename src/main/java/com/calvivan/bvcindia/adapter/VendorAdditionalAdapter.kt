/*
 * Shows coupon rows from a JSONArray of JSON objects and reports taps to a StoreOnClickListener.
 * onCreateViewHolder inflates the coupon row layout, MyViewHolder caches its views once, and
 * onBindViewHolder reads the object at the row's index on each bind. That bind either fills the
 * text and starts a Glide image load, or blanks the row when its "code" is empty. The array is
 * held by reference and not changed here, and getItemCount gives one row per element.
 */
package com.calvivan.bvcindia.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData

import org.json.JSONArray
import org.json.JSONObject

class VendorAdditionalAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<VendorAdditionalAdapter.MyViewHolder>() {
    /**
     * Receives the tapped row's whole object and its index, then that object's
     * "additional_amount", "code", "category_name" and "id" strings, in that order.
     */
    interface StoreOnClickListener {
        fun bvccouponItemClick(
            operation: JSONObject,
            pos: Int,
            stramount: String,
            strcoupon: String,
            strcatid: String,
            strvendorid: String
        )
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal lateinit var cardView: CardView
        internal lateinit var txtcuopon: TextView
        internal lateinit var image: ImageView
        internal lateinit var txttitle: TextView
        internal lateinit var txtvendorname: TextView
        internal lateinit var txtservicename: TextView

        /**
         * Views are looked up once per holder; each cast throws if the layout's view with that id
         * is of another type.
         */
        init {
            cardView = view.findViewById<View>(R.id.ll_layout) as CardView
            txtcuopon = view.findViewById<View>(R.id.txtcoupon) as TextView
            image = view.findViewById<View>(R.id.iv_image) as ImageView
            txttitle = view.findViewById<View>(R.id.txttitle) as TextView
            txtvendorname = view.findViewById<View>(R.id.txtvendorname) as TextView
            txtservicename = view.findViewById<View>(R.id.txtservicename) as TextView
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.bvc_additional_cuopon_item, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * A row whose "code" is empty or missing is cleared: an empty card that takes no tap, even in
     * a recycled holder.
     */
    override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Items without a coupon code are not bound
        if(modelArrayList.optJSONObject(position).optString("code")!=""){
            try {
                // The lambda reads the array again on each tap using the index from this bind, so
                // it passes whatever object is stored at that index when tapped.
                holder.cardView.setOnClickListener {
                    try {
                        studioItemClick.bvccouponItemClick(
                            modelArrayList.optJSONObject(position),
                            position,
                            modelArrayList.optJSONObject(position).optString("additional_amount"),
                            modelArrayList.optJSONObject(position).optString("code"),
                            modelArrayList.optJSONObject(position).optString("category_name"),
                            modelArrayList.optJSONObject(position).optString("id")
                        )
                    }  catch (e: Exception) {
                        // A failure thrown by the listener is shown as a long toast with its
                        // message instead of escaping the click handler.
                        Toast.makeText(
                            context,
                            e.message.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                holder.txtcuopon.text=modelArrayList.optJSONObject(position).optString("code")
                holder.txttitle.text=modelArrayList.optJSONObject(position).optString("title")
                holder.txtvendorname.text=modelArrayList.optJSONObject(position).optString("name")
                holder.txtservicename.text=modelArrayList.optJSONObject(position).optString("category_name")

                // The URL is GlobalData.IMAGE_BASE_URL followed by the "image" value, so "a.jpg"
                // loads the base plus "a.jpg" and a missing value loads the base alone; the
                // placeholder shows until the load ends.
                Glide.with(context)
                    .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("image"))
                    .optionalCenterInside()
                    .placeholder(R.drawable.placeholder_small)
                    .centerInside()
                    .into(holder.image)
            } catch (e: Exception) {
                // Errors while setting text or starting the load are only logged, so a row can
                // stay partly bound.
                e.printStackTrace()
            }
        } else {
            // Holders are reused, so every view set in the branch above is reset here; otherwise
            // the row would keep another row's text, image and click handler.
            holder.cardView.setOnClickListener(null)
            holder.txtcuopon.text = ""
            holder.txttitle.text = ""
            holder.txtvendorname.text = ""
            holder.txtservicename.text = ""
            // Clearing also cancels a pending load for this view, so an earlier request cannot
            // fill it later.
            Glide.with(context).clear(holder.image)
        }
    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }
}

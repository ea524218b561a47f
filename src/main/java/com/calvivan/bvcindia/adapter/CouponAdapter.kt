/*
 * Binds one card per element of a JSON array of coupons; a missing or non-object element shows as
 * a blank card. The array is used as given, so its length fixes the item count. Tapping a card
 * passes the coupon's object and current position to the listener the screen supplied.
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

/**
 * An associate's available coupons as cards (image, title, code); a tap hands the coupon to the screen.
 */
class CouponAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<CouponAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.coupon_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A non-object element becomes an empty object, so every text falls back to "".
        val coupon = modelArrayList.optJSONObject(position) ?: JSONObject()
        holder.title.text = coupon.optString("title")
        holder.code.text = coupon.optString("code")
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + coupon.optString("image"))
            .placeholder(R.drawable.placeholder_small)
            .centerCrop()
            .into(holder.image)
        // adapterPosition is read at tap time, so it reflects the current position rather than the
        // one at bind time.
        holder.cardView.setOnClickListener { studioItemClick.couponItemClick(coupon, holder.adapterPosition) }
    }

    /**
     * Must match the array the rows read from; adding to the array without a notify call leaves
     * the list stale.
     */
    override fun getItemCount(): Int = modelArrayList.length()

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: CardView = view.findViewById(R.id.ll_layout)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var code: TextView = view.findViewById(R.id.tv_code)
    }

    interface StoreOnClickListener {
        fun couponItemClick(operation: JSONObject, pos: Int)
    }
}

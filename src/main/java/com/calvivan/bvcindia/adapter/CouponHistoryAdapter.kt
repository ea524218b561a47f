/*
 * Fills the reused referral_item rows from a JSON array of redeemed coupons and attaches no click
 * handling. A non-object element shows as a row of empty texts, except the status, which defaults
 * to "Redeemed".
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.borjabravo.readmoretextview.ReadMoreTextView
import com.calvivan.bvcindia.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * The redeemed-coupon history: code, title, status and redemption time per row; display only.
 */
class CouponHistoryAdapter(private val context: Context, private val modelArrayList: JSONArray) :
    RecyclerView.Adapter<CouponHistoryAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // The referral row layout is reused, so its view ids do not match what the fields hold.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.referral_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A non-object element becomes an empty object, so its texts are "".
        val coupon = modelArrayList.optJSONObject(position) ?: JSONObject()
        holder.code.text = coupon.optString("code")
        holder.title.text = coupon.optString("title")
        // "status" ("Redeemed" / "Used") beside "redeemed_at", the redemption time.
        holder.status.text = coupon.optString("status").ifEmpty { "Redeemed" }
        holder.date.text = coupon.optString("redeemed_at")
    }

    override fun getItemCount(): Int = modelArrayList.length()

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The ids come from the referral layout: the code goes into tv_title, the title into a
        // ReadMoreTextView, and the status and date into the views named iv_view and iv_status.
        internal var code: TextView = view.findViewById(R.id.tv_title)
        internal var title: ReadMoreTextView = view.findViewById(R.id.tv_desc)
        internal var status: TextView = view.findViewById(R.id.iv_view)
        internal var date: TextView = view.findViewById(R.id.iv_status)
    }
}

/*
 * Lists referrals from a JSONArray, showing each entry's name, a status badge styled by its value,
 * and a commission line, with no click callback. onBindViewHolder reads "name", "referral_status"
 * and "referral_commission" from the entry at the bound position, and getItemCount follows the
 * array length.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.borjabravo.readmoretextview.ReadMoreTextView
import com.calvivan.bvcindia.R

import org.json.JSONArray

class ReferralAdapter(private val context: Context, private val modelArrayList: JSONArray) : RecyclerView.Adapter<ReferralAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var desc: ReadMoreTextView = view.findViewById(R.id.tv_desc)
        internal var copy: TextView = view.findViewById(R.id.iv_view)
        internal var status: TextView = view.findViewById(R.id.iv_status)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.referral_item,parent,false)
        return MyViewHolder(mView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.title.setText(modelArrayList.optJSONObject(position).optString("name"))
        holder.status.setText(modelArrayList.optJSONObject(position).optString("referral_status"))
        // Status "NA" or "unpaid" in any letter case, for example "Unpaid", gets the red rounded
        // border with accent text. Any other value, including the empty string from a missing key,
        // gets the yellow button with white text. Both branches set both background and colour, so
        // a recycled holder never keeps the other style.
        if ((modelArrayList.optJSONObject(position)
                .optString("referral_status").equals("NA",ignoreCase = true))||
            (modelArrayList.optJSONObject(position)
                .optString("referral_status").equals("unpaid",ignoreCase = true))){
            holder.status.setBackgroundResource(R.drawable.border_full_rounded_red)
            holder.status.setTextColor(context.resources.getColor(R.color.colorAccent))
        } else{
            holder.status.setBackgroundResource(R.drawable.yellow_button)
            holder.status.setTextColor(context.resources.getColor(R.color.white))
        }
        // Joins "Commission", the R.string.rupees text and the raw "referral_commission" value
        // with spaces, so a value of 250 ends in " 250". A missing key leaves nothing after the
        // last space.
        holder.desc.setText("Commission ${context.resources.getString(R.string.rupees)} ${modelArrayList.optJSONObject(
            position
        ).optString("referral_commission")}")

    }

    override fun getItemCount(): Int {
        return  modelArrayList.length()
    }

}

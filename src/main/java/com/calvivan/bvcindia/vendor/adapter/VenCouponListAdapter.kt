/*
 * Shows coupons from a JSON array, each row giving the code and a description, and lets the user
 * copy the code or select the coupon. Either the code text or the copy icon puts the code on the
 * system clipboard and shows a short toast. Tapping the row container passes the coupon object and
 * its index to the listener. The row count is the array length.
 */
package com.calvivan.bvcindia.vendor.adapter

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.borjabravo.readmoretextview.ReadMoreTextView
import com.calvivan.bvcindia.R
import org.json.JSONArray
import org.json.JSONObject

class VenCouponListAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: NotifyOnClickListener) : RecyclerView.Adapter<VenCouponListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VenCouponListAdapter.MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.coupon_list_item, parent, false)
        return MyViewHolder(v)

    }

    override fun onBindViewHolder(holder: VenCouponListAdapter.MyViewHolder, @SuppressLint("RecyclerView") position: Int) {

        // optJSONObject returns null for a non-object element. The listener gets the object and
        // the position captured at bind time.
        holder.cardView.setOnClickListener { studioItemClick.associateItemClick(modelArrayList.optJSONObject(position), position) }

        holder.title.text = modelArrayList.optJSONObject(position).optString("code")

        // Tapping the code text puts the code on the clipboard as plain text labelled "BVC App"
        // and shows a "Copied" toast.
        holder.title.setOnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("BVC App", modelArrayList.optJSONObject(position).optString("code"))
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }
        // The copy icon repeats exactly what tapping the code text does, so both targets give the
        // same result.
        holder.copy.setOnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("BVC App", modelArrayList.optJSONObject(position).optString("code"))
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }

        // The description goes into a ReadMoreTextView, which can shorten long text behind a
        // read-more toggle.
        holder.desc.text = modelArrayList.optJSONObject(position).optString("description")


    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var desc: ReadMoreTextView = view.findViewById(R.id.tv_desc)
        internal var copy: ImageView = view.findViewById(R.id.iv_view)


    }

    /**
     * This is the adapter's only callback, and it is invoked by a tap on the row container.
     */
    interface NotifyOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }

}

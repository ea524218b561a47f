/*
 * Renders a JSONArray of transactions as list rows, with one row for each element.
 * onCreateViewHolder inflates the row layout, and MyViewHolder looks up its views once.
 * onBindViewHolder reads "amount", "created_at", "description", "id" and "type" from the element
 * at that position. It clips long timestamps to a fixed length and sets the arrow icon's rotation
 * from the description and type.
 */
package com.calvivan.bvcindia.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.R

import org.json.JSONArray
import org.json.JSONObject

class TxnHistoryAdapter(
    private val modelArrayList: JSONArray,
    private val context: Context,
    private val myPackageItemClick: TxnHisotryOnClickListener
) : RecyclerView.Adapter<TxnHistoryAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ven_txn_history_item, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("StringFormatInvalid")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Shown as the rupees string, a space, then the stored amount text.
        holder.amount.text = "${context.getString(R.string.rupees)} ${modelArrayList.optJSONObject(position).optString("amount")}"
        // Timestamps longer than 16 characters keep only their first 16, so a 19-character value
        // loses its last 3 characters, while a value of 16 characters or fewer is shown unchanged.
        if (modelArrayList.optJSONObject(position).optString("created_at").length > 16) {
            holder.date.text = modelArrayList.optJSONObject(position).optString("created_at").subSequence(0, 16)
        } else {
            holder.date.text = modelArrayList.optJSONObject(position).optString("created_at")
        }

        holder.status.text = modelArrayList.optJSONObject(position).optString("description")

        // Reference line is the literal "Ref.no: " followed by the element's "id".
        holder.ref.text = "Ref.no: ${modelArrayList.optJSONObject(position).optString("id")}"

        // Withdrawals and debits show the arrow icon flipped
        if (modelArrayList.optJSONObject(position).optString("description").equals("Withdrawal", true) || modelArrayList.optJSONObject(
                position
            ).optString("type").equals("Debit", true)
        ) {
            // Both checks ignore case, so "withdrawal" or "DEBIT" also flip the icon.
            holder.icon.rotation = 180f
        } else {
            // Resetting to 0 is needed because a recycled holder would otherwise keep the
            // 180-degree rotation from an earlier debit row.
            holder.icon.rotation = 0f
        }
    }

    override fun getItemCount(): Int {
        // The count reads the array length on each call, so rows track the array as it stands when
        // the RecyclerView asks.
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: LinearLayout = view.findViewById(R.id.ll_card)
        internal var date: TextView = view.findViewById(R.id.tv_date)
        internal var status: TextView = view.findViewById(R.id.status)
        internal var ref: TextView = view.findViewById(R.id.tv_ref)
        internal var amount: TextView = view.findViewById(R.id.tv_amount)
        internal var icon: ImageView = view.findViewById(R.id.iv_icon)
    }

    interface TxnHisotryOnClickListener {
        fun txnHisotryItemClick(operation: JSONObject)
    }
}

/*
 * Shows a read-only list of winners from a JSONArray, one row per element, with no click handling.
 * Each bind reads the object at the row's index: "name" and "rank" make the title, "prize" fills a
 * status badge, and "title" goes into a collapsible ReadMoreTextView.
 */
package com.calvivan.bvcindia.adapter

import android.annotation.SuppressLint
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

class WinnerAdapter(private val context: Context, private val modelArrayList: JSONArray) :
    RecyclerView.Adapter<WinnerAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal lateinit var cardView: RelativeLayout
        internal lateinit var title: TextView
        internal lateinit var desc: ReadMoreTextView
        internal lateinit var copy: TextView
        internal lateinit var status: TextView

        init {
            cardView = view.findViewById<View>(R.id.ll_layout) as RelativeLayout
            title = view.findViewById<View>(R.id.tv_title) as TextView
            // No cast is needed here because the type is inferred from the field.
            desc = view.findViewById(R.id.tv_desc)
            copy = view.findViewById<View>(R.id.iv_view) as TextView
            status = view.findViewById<View>(R.id.iv_status) as TextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.winner_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {

        // Fields are joined as name, " #", rank, so {"name":"Team","rank":"2"} gives "Team #2"; a
        // missing key reads as an empty string, giving "Team #" with no rank.
        holder.title.text=modelArrayList.optJSONObject(position).optString("name")+" #"+modelArrayList.optJSONObject(position).optString("rank")
        holder.status.text=modelArrayList.optJSONObject(position).optString("prize")
        // The badge style is the same for every row and is set again on each bind.
        holder.status.setBackgroundResource(R.drawable.yellow_button)
        holder.status.setTextColor(context.resources.getColor(R.color.white))
        holder.desc.setText(modelArrayList.optJSONObject(position).optString("title"))

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }
}

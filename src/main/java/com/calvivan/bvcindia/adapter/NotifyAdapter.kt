/*
 * Shows notification rows from a JSONArray, putting each object's "title" into a TextView and its
 * "description" into a ReadMoreTextView. Rows are inflated from notify_item and filled by
 * position, and their number equals the array length. A tap on a row passes the object and its
 * index to the NotifyOnClickListener, which is the only way the adapter reports interaction.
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
import org.json.JSONObject

class NotifyAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: NotifyOnClickListener) :
    RecyclerView.Adapter<NotifyAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.notify_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.cardView.setOnClickListener {
            // The position captured at bind time lets the listener tell which notification in the
            // array was tapped.
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position),position)
        }
        holder.title.text = modelArrayList.optJSONObject(position).optString("title");
        // A missing "description" shows as empty text, because optString returns an empty string
        // for absent keys.
        holder.desc.setText(modelArrayList.optJSONObject(position).optString("description"))

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var desc: ReadMoreTextView = view.findViewById(R.id.tv_desc)
    }

    /**
     * The caller implements this to react to row taps.
     */
    interface NotifyOnClickListener {
        fun associateItemClick(operation: JSONObject,pos:Int)
    }
}

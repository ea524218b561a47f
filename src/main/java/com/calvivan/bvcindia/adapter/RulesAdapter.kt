/*
 * Shows a JSONArray of plain strings, one rule per row, by inflating rules_item and putting each
 * string into its title. Entries are read as strings, not objects, and the row count equals the
 * array length. This adapter takes no listener, even though it declares a StoreOnClickListener.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.R

import org.json.JSONArray
import org.json.JSONObject

class RulesAdapter(private val context: Context, private val modelArrayList: JSONArray) : RecyclerView.Adapter<RulesAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var title: TextView = view.findViewById(R.id.tv_title)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.rules_item,parent,false)
        return MyViewHolder(mView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // optString converts the element at this index to text, so a number 3 in the array shows
        // as "3".
        holder.title.setText(modelArrayList.optString(position))
    }

    override fun getItemCount(): Int {
        return  modelArrayList.length()
    }
    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject, pos: Int)
    }

}

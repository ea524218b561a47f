/*
 * Lists JSON objects as rows inflated from lucky_item, each with a background image, a title and
 * an amount. onBindViewHolder reads "card_bg", "title" and "entry_fee" from the object at the
 * bound position. Only the button in each row, not the whole row, reports a tap. A tap hands the
 * object, without its index, to the StoreOnClickListener passed in.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData

import org.json.JSONArray
import org.json.JSONObject

class LuckyAdapter(private val context: Context, private val modelArrayList: JSONArray, private val studioItemClick: StoreOnClickListener) :
    RecyclerView.Adapter<LuckyAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.lucky_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.sub.setOnClickListener {
            // Only the object goes to the callback, so the listener must find anything it needs
            // about its place in the list from the object itself.
            studioItemClick.associateItemClick(modelArrayList.optJSONObject(position))
        }
        // "card_bg" is joined to the image base URL, and no placeholder is set, so a recycled row
        // may show its old image until the load finishes.
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(position).optString("card_bg"))
            .optionalCenterInside()
            .into(holder.image)

        holder.title.setText(modelArrayList.optJSONObject(position).optString("title"));

        // The amount is the R.string.rupees text, then a space, then entry_fee, so an entry_fee of
        // "50" shows as that text followed by " 50".
        holder.desc.setText((context.resources.getString(R.string.rupees))+" "+modelArrayList.optJSONObject(position).optString("entry_fee"));

    }

    override fun getItemCount(): Int {
        return modelArrayList.length()
    }

    /**
     * Each row's views are resolved once here, and binding then only sets their content.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
        internal var sub: Button = view.findViewById(R.id.tv_subscrip)
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var desc: TextView = view.findViewById(R.id.tv_amount)
        internal var image: ImageView = view.findViewById(R.id.iv_image)
    }

    /**
     * The caller implements this to learn which row's button was tapped.
     */
    interface StoreOnClickListener {
        fun associateItemClick(operation: JSONObject)
    }


}

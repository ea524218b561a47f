/*
 * Handles the slot-list API response for AssociateDetail2Activity. It parses data into SlotModel
 * objects, then builds one tappable time chip per slot title inside the activity's timepicker. It
 * switches visibility between timepicker and noSlot depending on the result. It writes straight
 * into the activity's public fields, so those views and lists must already exist when a response
 * arrives. Tapping a chip records the chip's index and resets the quantity and amount fields
 * before calling selectButton.
 */
package com.calvivan.bvcindia.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.SlotModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SlotListCallback(private val activity: AssociateDetail2Activity) : Callback<JsonObject> {

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

        // Any value of isVisible other than true drops the response, so no views are touched.
        if(activity.isVisible != true)return

        // setDialog(false) runs before parsing, so it happens on every branch below, including the
        // JSON error path.
        activity.setDialog(false)

        try {

            if (response.body() != null) {

                val result = response.body()!!.toString()

                val jsonObject = JSONObject(result)
                val status = jsonObject.optString("status")
                val message = jsonObject.optString("message")

                if (status.equals("success", ignoreCase = true)) {

                    // A missing or non-array data field throws a JSONException, which is caught at
                    // the end and shown as a toast.
                    val dataArray = jsonObject.getJSONArray("data")
                    if (dataArray != null && dataArray.length() > 0) {

                        //type token
                        activity.slotList = Gson().fromJson(dataArray.toString(), SlotListTypeToken().type)

                        // times is appended to and never cleared, and chips are only added, never
                        // removed. Chip index i lines up with slotList[i] only while times and
                        // timepicker start empty.
                        for (timeArgs in activity.slotList) {
                            activity.times.add(timeArgs.title!!)
                        }

                        if (activity.times != null && activity.times!!.size > 0) {

                            val combinedObjSize = activity.times!!.size

                            // Builds one chip per title, in slotList order.
                            for (i in 0 until combinedObjSize) {

                                val view = LayoutInflater.from(activity).inflate(R.layout.radio_item, null)
                                val rdbtn = view.findViewById<TextView>(R.id.rb_radio)
                                rdbtn.text = activity.times!![i]

                                val drawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.time_off, null)
                                ViewCompat.setBackground(rdbtn, drawable!!)

                                rdbtn.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {

                                        // Each listener captures its own i; for example, tapping
                                        // the third chip sets selectedTimePos to 2 and shows
                                        // slotList[2].qty_available.
                                        activity.selectedTimePos = i
                                        // Changing the slot resets the chosen quantity and amount
                                        // to zero, shown as "0" and as the rupee string plus " 0".
                                        activity.selectedQty = 0
                                        activity.currentCount!!.text = "0"
                                        activity.availableCount!!.text = activity.slotList[i].qty_available
                                        activity.selectedAmount = 0.0
                                        activity.finalAmount!!.text = activity.resources.getString(R.string.rupees) + " 0"

                                        activity.selectButton(rdbtn)

                                    }
                                })
                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                // setMargins takes pixels, so each chip gets a 6 px gap on its
                                // right.
                                params.setMargins(0, 0, 6, 0)
                                view.layoutParams = params
                                activity.timepicker!!.addView(view)
                            }

                        }
                        // A success response with a non-empty array shows the picker and hides
                        // noSlot.
                        activity.noSlot!!.visibility = View.GONE
                        activity.timepicker!!.visibility = View.VISIBLE

                    } else {
                        activity.timepicker!!.visibility = View.GONE
                        activity.noSlot!!.visibility = View.VISIBLE
                    }
                } else {
                    // A non-success status shows noSlot together with the server's message.
                    activity.noSlot!!.visibility = View.VISIBLE
                    activity.toast(message)
                }
            } else {
                // An empty body shows noSlot without any toast.
                activity.noSlot!!.visibility = View.VISIBLE
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            activity.toast(e.message!!)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {

        if(activity.isVisible != true)return

        activity.setDialog(false)
        // A network failure shows the throwable's message, or a fixed fallback text when that
        // message is null.
        activity.toast(t.message ?: "Something went wrong")
    }

}

/*
 * Retrofit callback for the slot list request of AssociateDetailActivity. On a response it closes
 * the progress dialog and parses the body with org.json. It stores the decoded slots and their
 * titles on the activity, then inflates one tappable item per title into the timepicker container.
 * Tapping an item resets the chosen quantity and amount and shows that slot's available count. The
 * noSlot view is shown instead whenever the body, status or data gives nothing to list. Both the
 * response and failure paths do nothing unless the activity reports isVisible as true.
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
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AssociateDetailActivitySlotListCallback(private val activity: AssociateDetailActivity) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        // A null or false isVisible drops the response entirely, so no views are touched after the
        // screen is gone.
        if (activity.isVisible == true) {
            activity.setDialog(false)
            try {
                if (response.body() != null) {
                    // The Gson JsonObject is turned back into JSON text and re-parsed so
                    // org.json's optString and getJSONArray can be used.
                    val jsonObject = JSONObject(response.body().toString())
                    val status = jsonObject.optString("status")
                    val message = jsonObject.optString("message")
                    // The comparison ignores case, so "Success" or "SUCCESS" also takes the
                    // success path.
                    if (status!!.equals("success", ignoreCase = true)) {
                        val data = jsonObject.getJSONArray("data")
                        if (data != null && data.length() > 0) {
                            // This replaces slotList wholesale with the decoded array.
                            activity.slotList = Gson().fromJson(data.toString(), object : TypeToken<ArrayList<SlotModel?>?>() {}.type)
                            for (obj in activity.slotList) {
                                // Titles are appended to times, and the loop below indexes both
                                // times and slotList with the same i.
                                activity.times.add(obj!!.title!!)
                            }
                            if (activity.times != null && activity.times.size > 0) {
                                for (i in activity.times.indices) {
                                    val view = LayoutInflater.from(activity).inflate(R.layout.radio_item, null)
                                    val rb = view.findViewById<TextView>(R.id.rb_radio)
                                    rb.text = activity.times[i]
                                    val drawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.time_off, null)
                                    ViewCompat.setBackground(rb, drawable!!)
                                    // Each listener captures its own i. Tapping the third item,
                                    // for example, sets selectedTimePos to 2, zeroes quantity and
                                    // amount, and shows slotList[2].qty_available.
                                    rb.setOnClickListener { v: View? ->
                                        activity.selectedTimePos = i
                                        activity.selectedQty = 0
                                        activity.currentCount.text = "0"
                                        activity.availableCount.text = activity.slotList[i].qty_available
                                        activity.selectedAmount = 0.0
                                        activity.finalAmount!!.text = activity.resources.getString(R.string.rupees) + " 0"
                                        activity.selectButton(rb)
                                    }
                                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                    // setMargins takes pixels, so items get a 6-pixel gap on their
                                    // right side.
                                    params.setMargins(0, 0, 6, 0)
                                    view.layoutParams = params
                                    activity!!.timepicker!!.addView(view)
                                }
                            }
                            // This is reached only on a success status with a non-empty data
                            // array.
                            activity!!.noSlot!!.visibility = View.GONE
                            activity!!.timepicker!!.visibility = View.VISIBLE
                        } else {
                            activity!!.timepicker!!.visibility = View.GONE
                            activity!!.noSlot!!.visibility = View.VISIBLE
                        }
                    } else {
                        // On a non-success status, the empty-state view is shown alongside the
                        // server's message.
                        activity!!.noSlot!!.visibility = View.VISIBLE
                        activity.toast(message!!)
                    }
                } else {
                    activity!!.noSlot!!.visibility = View.VISIBLE
                }
            } catch (e: JSONException) {
                // Only JSONException is caught here; its message is shown as a toast.
                e.printStackTrace()
                activity.toast(e.message!!)
            }
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        if (activity.isVisible == true) {
            activity.setDialog(false)
            // The fallback text is used when the throwable carries no message.
            activity.toast(t.message ?: "Something went wrong")
        }
    }

}

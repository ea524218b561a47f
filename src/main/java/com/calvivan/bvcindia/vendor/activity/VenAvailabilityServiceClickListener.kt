/*
 * Shows the activity's services as a tappable list in a bottom sheet. Each entry in the activity's
 * JSON service array becomes a TextView labelled with its "title". Tapping an entry stores its
 * "id" as the selected service and shows its title on the selector. If a date is also chosen, the
 * availability list is reloaded, and then the sheet closes. When the array is null or empty, only
 * a toast appears.
 */
package com.calvivan.bvcindia.vendor.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvivan.bvcindia.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class VenAvailabilityServiceClickListener(private val activity: VenAvailabilityActivity) : View.OnClickListener{
    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        if (activity.serviceArray!=null && activity.serviceArray!!.length()>0) {
            val dialog = BottomSheetDialog(activity, R.style.BottomDialogs)
            val view = LayoutInflater.from(activity).inflate(R.layout.ven_services_list, null)
            val ivClose = view.findViewById(R.id.iv_close) as ImageView
            val l = view.findViewById(R.id.ll_services) as LinearLayout
            val serviceArray = ArrayList<String>()
            for (i in 0 until activity.serviceArray!!.length()){
                serviceArray.add(activity.serviceArray!!.optJSONObject(i).optString("title"))
                val t = TextView(activity)
                t.setPadding(6,10,6,10)
                t.setTextColor(Color.BLACK)
                // setTextAppearance without a Context argument exists only from API 23, so on
                // older devices the entries keep the default text style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    t.setTextAppearance(android.R.style.TextAppearance_Medium)
                t.setBackgroundResource(R.drawable.border_bottom_grey)
                t.text = activity.serviceArray!!.optJSONObject(i).optString("title")
                t.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Each listener captures its own loop index i and reads that element from
                        // the activity's array when the entry is tapped.
                        activity.selectedService = activity.serviceArray!!.optJSONObject(i).optString("id")
                        activity.selectService!!.text = activity.serviceArray!!.optJSONObject(i).optString("title")
                        // The list reloads only when a date has also been picked, mirroring the
                        // date listener, which reloads only when a service is set.
                        if (activity.selectedService!=null && activity.selectedDate!=null)
                            activity.getAvailabilityList(activity.selectedDate!!, activity.selectedService!!)
                        dialog.dismiss()
                    }
                })
                l.addView(t)
            }
            ivClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })
            // Being cancelable lets a back press or a tap outside dismiss the sheet, as well as
            // the close icon.
            dialog.setCancelable(true)
            dialog.setContentView(view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            dialog.show()
        }else{
            activity.toast("Service list empty")
        }
    }
}

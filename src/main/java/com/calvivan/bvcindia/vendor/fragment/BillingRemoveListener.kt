/*
 * Deletes a billing row when its remove icon is tapped and recomputes the tax and total over the
 * rows that remain. It uses the same sum and 18% rule as BillingPriceWatcher.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.iterator

import com.calvivan.bvcindia.R

import org.json.JSONObject

internal class BillingRemoveListener(
    private val add: BillingAddListener
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is the remove icon, whose parent is the whole row inside services;
        // removing that row first keeps it out of the sum.
        val parent = v!!.parent as ViewGroup
        add.services.removeView(parent)

        // With no rows left, or no row having both a quantity above 0 and a price, tax and total
        // both reset to the rupees string with 0.
        if (add.services.childCount > 0) {
            var total: Int = 0
            add.services.iterator().forEach {
                JSONObject()
                val any = it as RelativeLayout
                val items = any.getChildAt(0) as LinearLayout
                val pm = items.getChildAt(1) as RelativeLayout
                val sp = items.getChildAt(0) as EditText
                val quantity = pm.getChildAt(1) as TextView
                val aa = any.getChildAt(1) as LinearLayout
                val pp = aa.getChildAt(0) as EditText
                val qq = aa.getChildAt(1) as TextView
                val quan = quantity.text.toString().toInt()
                if (quan > 0 && pp != null) {
                    if (pp.text.toString().trim().isNotEmpty()) {
                        total += (quan * pp.text.toString().toInt())
                    }
                }
            }

            if (total > 0) {
                // For example, rows totalling 250 give a tax of 45.0, displayed as 45.000, and a
                // grand total of 295.0.
                val tx = (total * 18) / 100.0
                val grandTotal = total + (tx)
                add.tax.text =
                    add.fragment.resources.getString(R.string.rupees) + " " + String.format(
                        "%.3f",
                        tx
                    )
                add.total.text =
                    add.fragment.resources.getString(R.string.rupees) + " " + grandTotal.toString()
            } else {
                add.tax.text = add.fragment.resources.getString(R.string.rupees) + " 0"
                add.total.text = add.fragment.resources.getString(R.string.rupees) + " 0"
            }
        } else {
            add.tax.text = add.fragment.resources.getString(R.string.rupees) + " 0"
            add.total.text = add.fragment.resources.getString(R.string.rupees) + " 0"
        }
    }
}

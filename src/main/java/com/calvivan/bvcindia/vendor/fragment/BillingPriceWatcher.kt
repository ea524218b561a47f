/*
 * Recomputes one row's amount whenever its price text changes, then sums every row in the services
 * list and shows an 18% tax and the grand total. The row is reached from its remove icon, so the
 * billing_item layout must keep the child order these casts expect, or they throw
 * ClassCastException.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.iterator

import com.calvivan.bvcindia.R

import org.json.JSONObject

internal class BillingPriceWatcher(
    private val add: BillingAddListener,
    private val remove: ImageView
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // From the remove icon's parent row, child 0 holds the plus/minus group whose child 1 is
        // the quantity, and child 1 holds the price field and the amount text.
        val parent = remove.parent as RelativeLayout
        val other = parent.getChildAt(0) as LinearLayout
        val plusMinus = other.getChildAt(1) as RelativeLayout
        val qty = plusMinus.getChildAt(1) as TextView
        val servicePrice = parent.getChildAt(1) as LinearLayout
        val price = servicePrice.getChildAt(0) as EditText
        val amount = servicePrice.getChildAt(1) as TextView

        var amt = qty.text.toString().toInt()

        // Quantity and price must parse as Int or toInt throws; for example, price 120 with
        // quantity 3 shows the rupees string followed by 360, and an empty price shows 0.
        if (s != null && s.isNotEmpty()) {
            qty.text = amt.toString()
            amt = s.toString().toInt() * qty.text.toString().toInt()
            amount.text = add.fragment.resources.getString(R.string.rupees) + " " + amt.toString()
        } else {
            amount.text = add.fragment.resources.getString(R.string.rupees) + " 0"
        }

        // Only rows with a quantity above 0 and a non-blank price add to the total, so a row whose
        // price was cleared contributes nothing.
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
                // Multiplies before dividing by 100.0: a total of 7 gives a tax of 1.26, shown as
                // 1.260 with three decimals, and a grand total of 8.26.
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

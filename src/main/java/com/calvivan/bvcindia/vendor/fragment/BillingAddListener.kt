/*
 * Adds one billing row when the add-service control is clicked: it inflates the row, gives its
 * plus, minus, price and remove controls their listeners, and appends the row to the services
 * list. Each listener receives this object, so all of them share the same fragment, services
 * container, tax view and total view. The row's remove icon is the anchor from which they find the
 * row's other views.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.calvivan.bvcindia.R

internal class BillingAddListener(
    val fragment: VenBookingFragment,
    val services: LinearLayout,
    val tax: TextView,
    val total: TextView,
    private val scroll: ScrollView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The row is inflated with a null parent and only gets layout params when addView attaches
        // it below.
        val billItem = LayoutInflater.from(fragment.activity!!).inflate(R.layout.billing_item, null)
        val name: EditText = billItem.findViewById(R.id.et_name)
        val price: EditText = billItem.findViewById(R.id.et_price)
        val plus: ImageView = billItem.findViewById(R.id.iv_plus)
        val minus: ImageView = billItem.findViewById(R.id.iv_minus)
        val count: TextView = billItem.findViewById(R.id.tv_count)
        val amount: TextView = billItem.findViewById(R.id.tv_final_amount)
        val remove: ImageView = billItem.findViewById(R.id.iv_remove)
        amount.text = fragment.resources.getString(R.string.rupees) + " 0"
        plus.setOnClickListener(IncrementClickListener(this, remove))
        minus.setOnClickListener(DecrementClickListener(this, remove))
        price.addTextChangedListener(BillingPriceWatcher(this, remove))
        remove.setOnClickListener(BillingRemoveListener(this))
        // The remove icon's id is the row's index among services at the moment it is added.
        remove.id = services.childCount
        fragment.toast(services.childCount.toString())
        services.addView(billItem)
        // Scrolls to the bottom so the new row is visible.
        scroll.fullScroll(View.FOCUS_DOWN)
    }
}

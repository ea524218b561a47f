/*
 * Handles a tap on a row's plus icon in the billing list. It raises that row's quantity by one and
 * rewrites the row's subtotal from price and the new quantity. It then recomputes tax and total
 * over every row in outer.services. Views are reached by the same fixed child indices as
 * DecrementClickListener, so both listeners depend on one row layout.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.iterator
import com.calvivan.bvcindia.R
import org.json.JSONObject

internal class IncrementClickListener(private val outer: BillingAddListener,private val add: ImageView) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The icon's parent is the row; quantity sits under row child 0, then child 1, then child
        // 1, and price and subtotal are children 0 and 1 of row child 1.
        val relativeLayout: RelativeLayout = add.parent as RelativeLayout
        val linearLayout: LinearLayout = relativeLayout.getChildAt(0) as LinearLayout
        val rootLayout: RelativeLayout = linearLayout.getChildAt(1) as RelativeLayout
        val txtquantity: TextView = rootLayout.getChildAt(1) as TextView

        val relativeLayoutPrice: LinearLayout = relativeLayout.getChildAt(1) as LinearLayout
        val txt: EditText = relativeLayoutPrice.getChildAt(0) as EditText
        val subtotal: TextView = relativeLayoutPrice.getChildAt(1) as TextView

        // No upper bound is applied; the quantity text must already hold an integer, since an
        // empty or non-numeric value makes toInt throw before anything else changes.
        txtquantity.text = (txtquantity.text.toString().toInt()+1).toString()

        // A blank price gives a subtotal of rupees 0; otherwise, e.g., price 150 with quantity
        // raised from 1 to 2 shows rupees 300.
        if (txt.text.toString().trim().length>0) {
            val subtotalval = txt.text.toString()
                .toInt() * txtquantity.text.toString().toInt()
            subtotal.text = outer.fragment.resources.getString(R.string.rupees)+" "+subtotalval.toString()
        }else {
            subtotal.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
        }

        val vg: LinearLayout = outer.services
        if(vg.childCount>0)
        {
            // Same recomputation as the minus listener: every row's price times quantity, skipping
            // rows with quantity 0 or a blank price.
            var grandtotal = 0
            for (v in vg){
                val serviceJSON = JSONObject()

                val relativeLayoutservice: RelativeLayout = v as RelativeLayout
                val linearLayoutquantityprice: LinearLayout = relativeLayoutservice.getChildAt(0) as LinearLayout
                val relativeLayoutquantity: RelativeLayout = linearLayoutquantityprice.getChildAt(1) as RelativeLayout


                val linearLayoutprice: LinearLayout = relativeLayoutservice.getChildAt(1) as LinearLayout

                val txtprice: EditText = linearLayoutquantityprice.getChildAt(0) as EditText
                val txtquantity: TextView = relativeLayoutquantity.getChildAt(1) as TextView

                val txtsubtotal: EditText =
                    linearLayoutprice.getChildAt(0) as EditText
                val txtsubtotalval: TextView = linearLayoutprice.getChildAt(1) as TextView

                val quantity : Int = txtquantity.text.toString().toInt()
                if (quantity>0) {
                    if (txtsubtotal.text.toString().trim().length>0){
                        val subtotal = quantity * txtsubtotal.text.toString().toInt()
                        grandtotal = grandtotal + subtotal

                    }

                }

            }
            if (grandtotal>0){
                // 18% GST on the grand total
                val gst = grandtotal*18/100.0
                // Worked case: rows of 2 x 150 and 1 x 100 give grandtotal 400 and gst 7200/100.0
                // = 72.0, so tax reads 72.000 and total reads 472.0.
                outer.tax.text = outer.fragment.resources.getString(R.string.rupees)+" "+String.format("%.3f", gst)
                outer.total.text = outer.fragment.resources.getString(R.string.rupees)+" "+(grandtotal+gst).toString()
            }else{
                // Tax and total reset to rupees 0 when the sum is zero, and also when services has
                // no rows.
                outer.tax.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
                outer.total.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
            }

        }else{
            outer.tax.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
            outer.total.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
        }
    }
}

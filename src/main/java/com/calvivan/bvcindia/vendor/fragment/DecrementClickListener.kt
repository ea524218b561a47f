/*
 * Handles a tap on a row's minus icon in the billing list. It lowers that row's quantity by one
 * while it is above zero and rewrites the row's subtotal as price times the new quantity. It then
 * recomputes tax and total over every row in outer.services. The row's views are reached through
 * fixed child indices, so every service row must share one layout shape.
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

/**
 * remove must be the minus icon placed directly inside a row RelativeLayout; outer supplies the
 * fragment resources, the services container and the tax and total views written below.
 */
internal class DecrementClickListener(private val outer: BillingAddListener,private val remove: ImageView) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Assumed row shape: child 0 is a LinearLayout whose child 1 holds the quantity TextView
        // at index 1, and child 1 is a LinearLayout with the price EditText at 0 and the subtotal
        // TextView at 1; any other shape throws ClassCastException.
        val relativeLayout: RelativeLayout = remove.parent as RelativeLayout
        val linearLayout: LinearLayout = relativeLayout.getChildAt(0) as LinearLayout
        val rootLayout: RelativeLayout = linearLayout.getChildAt(1) as RelativeLayout
        val txtquantity: TextView = rootLayout.getChildAt(1) as TextView

        val relativeLayoutPrice: LinearLayout = relativeLayout.getChildAt(1) as LinearLayout
        val txt: EditText = relativeLayoutPrice.getChildAt(0) as EditText
        val subtotal: TextView = relativeLayoutPrice.getChildAt(1) as TextView

        // An empty quantity skips the row update, but the totals below are still recomputed.
        if (txtquantity.text.toString().length>0) {
            val quantity = txtquantity.text.toString().toInt()
            // Quantity never drops below zero: at 0 the text stays unchanged and the subtotal is
            // reset to rupees 0.
            if (quantity > 0) {
                txtquantity.text = (quantity - 1).toString()

                if (txt.text.toString().trim().length > 0) {
                    // Uses the already lowered quantity, e.g. price 120 with quantity going from 3
                    // to 2 shows rupees 240; the price must be a whole number for toInt.
                    val subtotalval = txt.text.toString()
                        .toInt() * txtquantity.text.toString().toInt()
                    subtotal.text = outer.fragment.resources.getString(R.string.rupees) +" "+ subtotalval.toString()
                } else {
                    subtotal.text = outer.fragment.resources.getString(R.string.rupees)+ " 0"
                }
            }else{
                subtotal.text = outer.fragment.resources.getString(R.string.rupees)+ " 0"
            }
        }
        val vg: LinearLayout = outer.services
        if(vg.childCount>0)
        {
            // Sums quantity times price over every row, and rows with quantity 0 or a blank price
            // add nothing; each row's quantity text must parse as an integer, since this loop has
            // no empty check.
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
                // gst is grandtotal*18 as an integer, then divided by 100.0, e.g. 500 gives 90.0,
                // so tax reads 90.000 and total reads 590.0; String.format uses the default
                // locale, so its decimal separator may differ from total's.
                outer.tax.text = outer.fragment.resources.getString(R.string.rupees)+" "+String.format("%.3f", gst)
                outer.total.text = outer.fragment.resources.getString(R.string.rupees)+" "+(grandtotal+gst).toString()
            }else{
                // A zero sum, from all quantities at 0 or blank prices, shows both tax and total
                // as rupees 0.
                outer.tax.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
                outer.total.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
            }

        }else{
            // With no service rows at all, tax and total are likewise reset to rupees 0.
            outer.tax.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
            outer.total.text = outer.fragment.resources.getString(R.string.rupees)+" 0"
        }
    }
}

package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One extra service billed on a booking: its name, unit price, count and amount.
 */
class AdditionalServiceListModel : Serializable {

    /**
     * All values are kept as the strings sent; parse them before any arithmetic. amount is not
     * worked out here from price and qty.
     */
    @SerializedName("name")
    var name: String? = null

    @SerializedName("price")
    var price: String? = null

    @SerializedName("qty")
    var qty: String? = null

    @SerializedName("amount")
    var amount: String? = null
}

/*
 * Holds one transaction as Gson fills it from JSON keys; every field is a nullable string, the
 * amount and timestamp included, so a missing key leaves null.
 */
package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One wallet transaction, newest first in the wallet list.
 */
class TxnHistoryModel : Serializable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("amount")
    var amount: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("created_at")
    var created_at: String? = null
}

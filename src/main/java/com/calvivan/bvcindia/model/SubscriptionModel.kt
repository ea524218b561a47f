/*
 * Describes a subscription plan record parsed by Gson, which User nests under its subscription
 * key. Every value, including amounts, day counts and dates, is kept as a nullable String and left
 * null when its key is missing.
 */
package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SubscriptionModel:Serializable {

    @SerializedName("id")
    var id:String?=null

    @SerializedName("title")
    var title:String?=null

    /**
     * Amounts stay strings, so callers must parse them before doing arithmetic.
     */
    @SerializedName("amount")
    var amount:String?=null

    /**
     * validity_days is a string as well, not a number.
     */
    @SerializedName("validity_days")
    var validity_days:String?=null

    @SerializedName("card_bg")
    var card_bg:String?=null

    @SerializedName("card_number")
    var card_number:String?=null

    @SerializedName("plan_id")
    var plan_id:String?=null

    @SerializedName("subscription_date")
    var subscription_date:String?=null

    @SerializedName("expiry_date")
    var expiry_date:String?=null

    @SerializedName("amc")
    var amc:String?=null

    @SerializedName("amc_date")
    var amc_date:String?=null

    @SerializedName("amc_required")
    var amc_required:String?=null

    @SerializedName("dsa_amc_amount")
    var dsa_amc_amount:String?=null

    @SerializedName("amc_description")
    var amc_description:String?=null

    @SerializedName("amc_image")
    var amc_image:String?=null
}

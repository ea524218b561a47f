/*
 * Describes one booking as Gson parses it from JSON. Each field is a nullable String left null
 * when its key is absent, except additional_services, which nests an AdditionalServiceModel.
 * Because the class implements Serializable, a parsed booking can go through Java serialization.
 */
package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class BookingModel:Serializable {

    @SerializedName("id")
    var id:String?=null

    @SerializedName("service_id")
    var service_id:String?=null

    @SerializedName("title")
    var title:String?=null

    @SerializedName("vendor_name")
    var vendor_name:String?=null

    @SerializedName("user_id")
    var user_id:String?=null

    @SerializedName("booked_date")
    var booked_date:String?=null

    @SerializedName("booked_time")
    var booked_time:String?=null

    @SerializedName("slot_id")
    var slot_id:String?=null

    @SerializedName("created_at")
    var created_at:String?=null

    @SerializedName("status")
    var status:String?=null

    @SerializedName("remarks")
    var remarks:String?=null

    @SerializedName("otp")
    var otp:String?=null

    /**
     * This is a nested object, not a string, and it must stay Serializable for a whole booking to
     * serialize.
     */
    @SerializedName("additional_services")
    var additional_services:AdditionalServiceModel?=null

    @SerializedName("additional_amount")
    var additional_amount:String?=null

    @SerializedName("additional_amount_status")
    var additional_amount_status:String?=null

}

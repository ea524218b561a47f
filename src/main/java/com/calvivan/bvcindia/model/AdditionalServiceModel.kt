/*
 * Holds a Gson-mapped list of extra services with their total, GST and subtotal amounts, each
 * amount kept as a nullable string.
 */
package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AdditionalServiceModel:Serializable {

     @SerializedName("services")
     var services:ArrayList<AdditionalServiceListModel>?=null

     @SerializedName("amount_total")
     var amount_total:String?=null


     @SerializedName("amount_gst")
     var amount_gst:String?=null

     @SerializedName("amount_sub_total")
     var amount_sub_total:String?=null


}

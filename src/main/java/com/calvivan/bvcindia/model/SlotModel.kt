package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A bookable slot of a service on a date, with the quantity still available.
 */
class SlotModel(
        @SerializedName("id") var id: String?,
        @SerializedName("vendor_id") var vendor_id: String?,
        @SerializedName("room_id") var room_id: String?,
        @SerializedName("date") var date: String?,
        @SerializedName("time_slot") var time_slot: String?,
        @SerializedName("status") var status: String?,
        @SerializedName("remarks") var remarks: String?,
        @SerializedName("created_datetime") var created_datetime: String?,
        @SerializedName("title") var title: String?,
        @SerializedName("qty_available") var qty_available: String?
) : Serializable

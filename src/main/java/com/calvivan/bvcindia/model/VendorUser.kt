/*
 * Holds one vendor account record that Gson fills from JSON and that Java serialization can save
 * and restore. Gson builds the object with the no-argument constructor Kotlin supplies, then sets
 * each field whose @SerializedName key appears in the JSON. No code here checks or converts a
 * value, so callers get raw strings and must handle null for every field.
 */
package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implementing Serializable lets the whole record be written and restored by Java object
 * serialization, and every field is a String or null.
 */
class VendorUser : Serializable {

    /**
     * Each annotation fixes the JSON key apart from the Kotlin name, so renaming a property keeps
     * the wire format, but editing the string changes which key is read. A key missing from the
     * JSON leaves the field at its null default.
     */
    @SerializedName("aadhaar_copy")
     var aadhaar_copy: String? = null
    @SerializedName("aadhaar_number")
     var aadhaar_number: String? = null

    /**
     * aadhar is read from its own key, separate from aadhaar_copy and aadhaar_number, and no value
     * is copied between these three.
     */
    @SerializedName("aadhar")
    var aadhar: String? = null
    @SerializedName("address")
    var address: String? = null
    @SerializedName("alter_phone")
    var alter_phone: String? = null
    @SerializedName("auth")
    var auth: String? = null
    @SerializedName("auth_sign")
    var auth_sign: String? = null
    @SerializedName("bank_account_name")
    var bank_account_name: String? = null

    @SerializedName("bank_account_number")
    var bank_account_number: String? = null

    @SerializedName("bank_account_type")
    var bank_account_type: String? = null
    @SerializedName("bank_branch")
    var bank_branch: String? = null

    @SerializedName("bank_ifsc")
    var bank_ifsc: String? = null

    @SerializedName("bank_name")
    var bank_name: String? = null

    @SerializedName("bank_passbook_copy")
    var bank_passbook_copy: String? = null

    @SerializedName("brand_name")
    var brand_name: String? = null

    @SerializedName("building_name")
    var building_name: String? = null

    @SerializedName("bvcnumber")
    var bvcnumber: String? = null

    @SerializedName("bvcnumber_status")
    var bvcnumber_status: String? = null

    @SerializedName("childrens")
    var childrens: String? = null

    @SerializedName("childrens_18yrs")
    var childrens_18yrs: String? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("contact_person")
    var contact_person: String? = null

    /**
     * Dates such as created_at, dob and wedding_date stay as the server's text, so any format
     * check or parsing is left to the caller.
     */
    @SerializedName("created_at")
    var created_at: String? = null

    @SerializedName("customerId")
    var customerId: String? = null

    @SerializedName("dob")
    var dob: String? = null

    @SerializedName("door_no")
    var door_no: String? = null

    @SerializedName("edu_qualification")
    var edu_qualification: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("father_name")
    var father_name: String? = null

    @SerializedName("gender")
    var gender: String? = null

    @SerializedName("gst")
    var gst: String? = null

    @SerializedName("gst_exept")
    var gst_exept: String? = null

    /**
     * Gson's String adapter also accepts a JSON number here, so an id sent as 42 is stored as
     * "42".
     */
    @SerializedName("id")
    var id: String? = null

    @SerializedName("id_proof1")
    var id_proof1: String? = null

    @SerializedName("id_proof2")
    var id_proof2: String? = null

    /**
     * lan and lat are plain text, so numeric use needs parsing that handles null or non-numeric
     * values.
     */
    @SerializedName("lan")
    var lan: String? = null

    @SerializedName("landline_number")
    var landline_number: String? = null

    @SerializedName("lat")
    var lat: String? = null

    @SerializedName("marital_status")
    var marital_status: String? = null

    @SerializedName("mother_name")
    var mother_name: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("nominee_dob")
    var nominee_dob: String? = null

    @SerializedName("nominee_name")
    var nominee_name: String? = null

    @SerializedName("nominee_relationship")
    var nominee_relationship: String? = null

    @SerializedName("occupation")
    var occupation: String? = null

    @SerializedName("office_address")
    var office_address: String? = null

    @SerializedName("office_building_name")
    var office_building_name: String? = null

    @SerializedName("office_city")
    var office_city: String? = null

    @SerializedName("office_door_no")
    var office_door_no: String? = null

    @SerializedName("office_pincode")
    var office_pincode: String? = null

    @SerializedName("office_state")
    var office_state: String? = null

    @SerializedName("pan")
    var pan: String? = null

    @SerializedName("pan_copy")
    var pan_copy: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("photo")
    var photo: String? = null

    @SerializedName("pincode")
    var pincode: String? = null

    @SerializedName("referral_code")
    var referral_code: String? = null

    /**
     * A count sent as 3 is stored as "3", so compare counts after parsing them, because as strings
     * "10" sorts before "9".
     */
    @SerializedName("referral_count")
    var referral_count: String? = null

    @SerializedName("senka_id")
    var senka_id: String? = null

    @SerializedName("sponsor_link")
    var sponsor_link: String? = null

    @SerializedName("spouse_dob")
    var spouse_dob: String? = null

    @SerializedName("spouse_name")
    var spouse_name: String? = null

    @SerializedName("state")
    var state: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("subscription_id")
    var subscription_id: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("userType")
    var userType: String? = null

    /**
     * A balance sent as 150.5 arrives as "150.5", and any arithmetic needs parsing that guards
     * against null or empty text.
     */
    @SerializedName("wallet_balance")
    var wallet_balance: String? = null

    @SerializedName("weblink")
    var weblink: String? = null

    @SerializedName("wedding_date")
    var wedding_date: String? = null

    /**
     * When Gson writes this object back out with its default settings, fields left null are
     * omitted from the JSON rather than sent as null.
     */
    @SerializedName("whatsapp_number")
    var whatsapp_number: String? = null
}

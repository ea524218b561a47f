/*
 * Represents a user profile as Gson builds it from JSON, covering identity, addresses, family,
 * bank, KYC document and wallet details. Each field is a nullable String matched to its JSON key
 * by @SerializedName, so a missing key leaves null, and a renamed Kotlin property still maps as
 * long as the annotation stays. The one nested object, subscription, is a SubscriptionModel. Since
 * both classes implement Serializable, a whole User, subscription included, can go through Java
 * serialization.
 */
package com.calvivan.bvcindia.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class User : Serializable {

    @SerializedName("id")
    var id:String?=null

    /**
     * auth is a plain nullable string like the rest, and nothing here checks or formats it.
     */
    @SerializedName("auth")
    var auth:String?=null

    /**
     * This JSON key is camelCase while most keys are snake_case, so the annotation must match the
     * incoming spelling exactly.
     */
    @SerializedName("userType")
    var userType:String?=null

    @SerializedName("senka_id")
    var senka_id:String?=null

    @SerializedName("name")
    var name:String?=null

    @SerializedName("phone")
    var phone:String?=null

    @SerializedName("whatsapp_number")
    var whatsapp_number:String?=null

    @SerializedName("email")
    var email:String?=null

    @SerializedName("dob")
    var dob:String?=null

    @SerializedName("gender")
    var gender:String?=null

    @SerializedName("address")
    var address:String?=null

    @SerializedName("door_no")
    var door_no:String?=null

    @SerializedName("building_name")
    var building_name:String?=null

    @SerializedName("city")
    var city:String?=null

    @SerializedName("state")
    var state:String?=null

    @SerializedName("pincode")
    var pincode:String?=null

    @SerializedName("edu_qualification")
    var edu_qualification:String?=null

    @SerializedName("occupation")
    var occupation:String?=null

    @SerializedName("father_name")
    var father_name:String?=null

    @SerializedName("mother_name")
    var mother_name:String?=null

    @SerializedName("office_door_no")
    var office_door_no:String?=null

    @SerializedName("office_address")
    var office_address:String?=null

    @SerializedName("office_building_name")
    var office_building_name:String?=null

    @SerializedName("office_city")
    var office_city:String?=null

    @SerializedName("office_state")
    var office_state:String?=null

    @SerializedName("office_pincode")
    var office_pincode:String?=null

    @SerializedName("spouse_name")
    var spouse_name:String?=null

    @SerializedName("spouse_dob")
    var spouse_dob:String?=null

    @SerializedName("wedding_date")
    var wedding_date:String?=null

    /**
     * Children counts arrive as strings, not numbers, so they need parsing before any comparison.
     */
    @SerializedName("childrens")
    var childrens:String?=null

    @SerializedName("childrens_18yrs")
    var childrens_18yrs:String?=null

    @SerializedName("subscription_id")
    var subscription_id:String?=null

    @SerializedName("sponsor_link")
    var sponsor_link:String?=null

    @SerializedName("status")
    var status:String?=null

    @SerializedName("marital_status")
    var marital_status:String?=null

    @SerializedName("created_at")
    var created_at:String?=null

    /**
     * referral_count and wallet_balance are strings too, so parse them before any arithmetic.
     */
    @SerializedName("referral_count")
    var referral_count:String?=null

    /**
     * This is the only non-string field. Gson builds a SubscriptionModel from the nested JSON
     * object and leaves null when the key is absent or null.
     */
    @SerializedName("subscription")
    var subscription:SubscriptionModel?=null

    @SerializedName("wallet_balance")
    var wallet_balance:String?=null

    @SerializedName("bank_name")
    var bank_name:String?=null

    @SerializedName("bank_account_number")
    var bank_account_number:String?=null

    @SerializedName("bank_ifsc")
    var bank_ifsc:String?=null

    @SerializedName("bank_branch")
    var bank_branch:String?=null

    @SerializedName("bank_account_name")
    var bank_account_name:String?=null

    @SerializedName("pan")
    var pan:String?=null

    @SerializedName("aadhaar_number")
    var aadhaar_number:String?=null

    @SerializedName("nominee_name")
    var nominee_name:String?=null

    @SerializedName("nominee_relationship")
    var nominee_relationship:String?=null

    @SerializedName("nominee_dob")
    var nominee_dob:String?=null

    @SerializedName("referral_code")
    var referral_code:String?=null

    /**
     * These document fields hold whatever string the JSON gives, and this class neither loads nor
     * checks them.
     */
    @SerializedName("pan_copy")
    var pan_copy:String?=null

    @SerializedName("aadhaar_copy")
    var aadhaar_copy:String?=null

    @SerializedName("id_proof1")
    var id_proof1:String?=null

    @SerializedName("id_proof2")
    var id_proof2:String?=null

    @SerializedName("bank_passbook_copy")
    var bank_passbook_copy:String?=null

    /**
     * This is another camelCase key, alongside userType.
     */
    @SerializedName("customerId")
    var customerId:String?=null

    @SerializedName("photo")
    var photo:String?=null
}

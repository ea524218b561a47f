/*
 * Declares the app's HTTP calls for a Retrofit client. Each method maps to one POST on
 * user_app.php or vendor_app.php, and a query parameter such as do, get, auth_get, auth_do,
 * auth_add, auth_update or auth_delete names the server action. Calling a method only builds a
 * Call; nothing is sent until the caller executes or enqueues it, and a Call can run once, so a
 * retry needs a clone. Every reply is read as a Gson JsonObject, so the Retrofit instance must
 * have a converter that yields that type. Form methods send url-encoded pairs, multipart methods
 * send named text parts plus file parts, and Retrofit leaves out any field, part or header whose
 * argument is null.
 */
package com.calvivan.bvcindia.utils;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The relative paths resolve against the Retrofit base URL, so the base must end in a slash and
 * point at the folder that holds both scripts. The static query in each path goes out unchanged.
 * Every auth_ action below takes the Authorization header as its first parameter.
 */
public interface ApiService {

    /**
     * Takes no Authorization header, so it can run before any session exists. Both values go in
     * the form body as username=...&password=..., not in the URL query.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=user_login")
    Call<JsonObject> login
            (
                    @Field("username") String username,
                    @Field("password") String password
            );

    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=recent_lottery_winners")
    Call<JsonObject> getWinnerList
            (
                    @Header("Authorization") String authorization

            );

    /**
     * Sends the device's messaging token as fcm_token. A null token drops the field, which leaves
     * an empty form body.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_update=fcm_token")
    Call<JsonObject> saveToken
            (@Header("Authorization") String authorization,
             @Field("fcm_token") String fcm_token

            );

    /**
     * Registers through user_app.php without a header. dob and referral_code are plain strings, so
     * the caller decides their format. A null referral_code is left out of the body rather than
     * sent as an empty value.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=user_registration")
    Call<JsonObject> signup
            (
                    @Field("name") String name,
                    @Field("email") String email,
                    @Field("phone") String phone,
                    @Field("password") String password,
                    @Field("dob") String dob,
                    @Field("referral_code") String referral_code
            );


    /**
     * Sends the same fields as signup except that type replaces dob. It posts to vendor_app.php
     * under the same do=user_registration action name, so the choice of script, not the action,
     * separates the two sign-ups.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?do=user_registration")
    Call<JsonObject> venSignup
            (
                    @Field("name") String name,
                    @Field("email") String email,
                    @Field("phone") String phone,
                    @Field("password") String password,
                    @Field("type") String type,
                    @Field("referral_code") String referral_code
            );

    /**
     * Same body as login, but sent to vendor_app.php. Both scripts share the action name, so
     * picking this method rather than login is what selects the vendor side.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?do=user_login")
    Call<JsonObject> venLogin
            (
                    @Field("username") String username,
                    @Field("password") String password
            );

    /**
     * Fetches the signed-in user's profile using only the header; the reply shape is whatever the
     * server returns, read as a JsonObject.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=profile")
    Call<JsonObject> getProfile
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Vendor counterpart of getProfile; the two requests differ only in the script.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=profile")
    Call<JsonObject> venGetProfile
            (
                    @Header("Authorization") String authorization
            );


    /**
     * User-side slides come from user_app.php; venGetSlide asks vendor_app.php for the same action
     * name.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=app_slides")
    Call<JsonObject> getSlide
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Notification list for the session named by the header; nothing else is sent.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=app_notifications")
    Call<JsonObject> getNotifiy
            (
                    @Header("Authorization") String authorization
            );


    /**
     * Uses the bare get= action rather than auth_get, yet still passes the Authorization header.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?get=our_brands")
    Call<JsonObject> getBrand
            (
                    @Header("Authorization") String authorization
            );


    /**
     * getReferral further down sends an identical request: same script, same action, header only.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=summary_dashboard")
    Call<JsonObject> getDashboard
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Vendor dashboard on vendor_app.php; getVenReferral builds an identical request.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=summary_dashboard")
    Call<JsonObject> getVenDashboard
            (
                    @Header("Authorization") String authorization
            );


    /**
     * Same action name as getSlide, but on vendor_app.php.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=app_slides")
    Call<JsonObject> venGetSlide
            (
                    @Header("Authorization") String authorization
            );

    /**
     * User bookings take no date or filter field, unlike the vendor list below.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=my_bookings")
    Call<JsonObject> getHistory
            (
                    @Header("Authorization") String authorization
            );

    /**
     * The vendor booking list sends booked_date as a form field. Passing null omits the field
     * entirely, leaving an empty form body.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=bookings")
    Call<JsonObject> venGetHistory
            (
                    @Header("Authorization") String authorization,
                    @Field("booked_date") String booked_date
            );

    /**
     * Same path as getSubCategory; this form sends no category_id at all.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=services")
    Call<JsonObject> venMyServices
            (
                    @Header("Authorization") String authorization
            );
    /**
     * Slots are looked up per service and date, both as strings. The caller picks the date format,
     * and it has to be one the server parses.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=service_slots")
    Call<JsonObject> venMyAvailabilityList
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("service_date") String service_date
            );

    /**
     * The only auth_delete action here. It sends slot_id alone, with no service or date, so that
     * id by itself has to identify the slot.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_delete=service_slot")
    Call<JsonObject> removeAvailability
            (
                    @Header("Authorization") String authorization,
                    @Field("slot_id") String slot_id
            );

    /**
     * Vendor transaction list; the user-side list is getWalletTraxHistory on user_app.php.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=txns")
    Call<JsonObject> venGetWallet
            (
                    @Header("Authorization") String authorization
            );

    /**
     * The vendor's top-up: addToWallet's request, posted to vendor_app.php.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=wallet_topup")
    Call<JsonObject> venAddToWallet
            (
                    @Header("Authorization") String authorization,
                    @Field("txn_id") String txn_id,
                    @Field("amount") String amount
            );

    /**
     * amount travels as a String, so no numeric check or rounding happens in this call. For
     * example, "250" is sent as amount=250.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=withdraw")
    Call<JsonObject> venWithdraw
            (
                    @Header("Authorization") String authorization,
                    @Field("amount") String amount
            );


    /**
     * Lists coupons redeemed at this vendor; getRedeemedCoupon asks user_app.php for the same
     * action name.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=redeemed_coupons")
    Call<JsonObject> venGetCouponHistory
            (
                    @Header("Authorization") String authorization
            );
    /**
     * Reads the vendor's offer requests; venUploadOffer adds to the same list name through
     * auth_add.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=offer_requests")
    Call<JsonObject> venGetOffer
            (
                    @Header("Authorization") String authorization
            );

    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_add=offer_requests")
    Call<JsonObject> venUploadOffer
            (
                    @Header("Authorization") String authorization,
                    @Part("title") RequestBody title,
                    @Part("description") RequestBody description,
                    @Part MultipartBody.Part image
            );

    /**
     * Authenticated category list from vendor_app.php. getCategory instead asks for vendor_types
     * and takes no header.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=categories")
    Call<JsonObject> getCategoryInSide
            (
                    @Header("Authorization") String authorization
            );


    /**
     * Header-only coupon list; getYourCoupon_ventor_type posts to the same action with one more
     * field.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=available_coupons")
    Call<JsonObject> getYourCoupon
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Same action as getYourCoupon plus a vendor_type form field. With a null vendor_type the form
     * body is empty, so the request differs from getYourCoupon only in its content type.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=available_coupons")
    Call<JsonObject> getYourCoupon_ventor_type
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_type") String vendor_type
            );


    /**
     * Sends both vendor_id and vendor_category_id; either may be null, which drops that key from
     * the body.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=bvc_available_coupons")
    Call<JsonObject> getYourCoupon_Additional
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_id") String vendor_id,
                    @Field("vendor_category_id") String vendor_category_id
            );

    /**
     * Differs from getYourCoupon_Additional only in the action name, bvc_available_coupons1; the
     * two form keys are the same.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=bvc_available_coupons1")
    Call<JsonObject> getYourCoupon_Additional_all
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_id") String vendor_id,
                    @Field("vendor_category_id") String vendor_category_id
            );


    /**
     * Takes no arguments at all, so it sends no header and an empty body and can be called before
     * any login.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?get=vendor_types")
    Call<JsonObject> getCategory();


    /**
     * General offers for the signed-in user; getOffer asks for vendor_offers on the same script.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=general_offers")
    Call<JsonObject> getGeneralOffer
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Header-only. Claiming an offer goes through getApplyOffer with an offer_id.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_offers")
    Call<JsonObject> getOffer
            (
                    @Header("Authorization") String authorization
            );

    /**
     * User wallet history on user_app.php; the vendor counterpart is venGetWallet.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=wallet_txns")
    Call<JsonObject> getWalletTraxHistory
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Same action as searchVendor, but with no search or type fields.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendors")
    Call<JsonObject> getAssociate
            (
                    @Header("Authorization") String authorization
            );


    /**
     * Vendor-side list of service requests. Accepting one goes through AccetServices with a
     * request_id.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=services_requests")
    Call<JsonObject> services_Requests
            (
                    @Header("Authorization") String authorization
            );

    /**
     * search and type can each be null and are then dropped. With both null, the body is empty and
     * the request matches getAssociate apart from its content type.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendors")
    Call<JsonObject> searchVendor
            (
                    @Header("Authorization") String authorization,
                    @Field("search") String search,
                    @Field("type") String type

            );

    /**
     * The Java parameter is named category_id, but the form key is vendor_category_id. Only the
     * annotation's key reaches the server.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_services")
    Call<JsonObject> getAssociateDetails
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_category_id") String category_id
            );


    /**
     * The Java name venid maps to the vendor_id key. Only that one field is sent.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_details")
    Call<JsonObject> getAssociateService
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_id") String venid

            );

    /**
     * Uses the vendor_details1 action and sends vendor_category_id alongside vendor_id, unlike
     * getAssociateService.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_details1")
    Call<JsonObject> getAssociateService_get
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_id") String vendor_id,
                    @Field("vendor_category_id") String vendor_category_id


            );


    /**
     * Slides for one vendor, chosen by vendor_id; the Java name venid maps to that key.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_slides")
    Call<JsonObject> getAssociateSlide
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_id") String venid

            );

    /**
     * coupon_amount is a Double, so Retrofit turns it into text, by default with toString: a value
     * of 50 becomes coupon_amount=50.0, and a null Double drops the field. qty stays a String, for
     * example "2", and is sent as given.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=service_booking")
    Call<JsonObject> bookNow
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("slot_id") String slot_id,
                    @Field("qty") String qty,
                    @Field("coupon_amount") Double coupon_amount
            );


    /**
     * Carries the full booking context, slot and qty included. applyOfferCode sends only the
     * category, code and service.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=redeem_coupon")
    Call<JsonObject> applyCoupon
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_category_id") String vendor_category_id,
                    @Field("code") String code,
                    @Field("service_id") String service_id,
                    @Field("slot_id") String slot_id,
                    @Field("qty") String qty
            );

    /**
     * Uses a do= action, like login and signup, yet this one still sends the Authorization header.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=apply_referral_code")
    Call<JsonObject> applyReferral
            (
                    @Header("Authorization") String authorization,
                    @Field("referral_code") String referral_code
            );


    /**
     * Posts to auth_do=apply_coupon with three fields. applyCoupon uses redeem_coupon and adds
     * slot and qty.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=apply_coupon")
    Call<JsonObject> applyOfferCode
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_category_id") String vendor_category_id,
                    @Field("code") String code,
                    @Field("service_id") String service_id

            );

    /**
     * The parameter order is service_id then code, the reverse of applyOfferCode's code then
     * service_id. A swapped call still compiles, since both are Strings, but each value then goes
     * out under the other key.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=user_apply_coupon")
    Call<JsonObject> applyBvcOfferCode
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("code") String code

            );

    /**
     * slots is a JSONArray in a form field. Retrofit stringifies it, by default through toString,
     * so the whole array travels as one URL-encoded JSON text value; two slot objects arrive as a
     * single slots value starting with [. The date range and save_slots are plain strings.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_add=service_slots")
    Call<JsonObject> submitAvailabilityNew
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("slots") JSONArray slots,
                    @Field("start_date") String start_date,
                    @Field("end_date") String end_date,
                    @Field("save_slots") String save_slots
            );

    /**
     * Adds one slot as a single start_at/end_at pair with a title and qty_total. It posts to
     * service_slot, not the plural service_slots that submitAvailabilityNew uses.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_add=service_slot")
    Call<JsonObject> submitAvailability
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("start_at") String start_at,
                    @Field("end_at") String end_at,
                    @Field("title") String title,
                    @Field("qty_total") String qty_total
            );


    /**
     * Posts to auth_get=services like venMyServices, adding a category_id field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=services")
    Call<JsonObject> getSubCategory
            (
                    @Header("Authorization") String authorization,
                    @Field("category_id") String category_id
            );

    /**
     * User-side slot lookup. It takes the same service_id and service_date pair as
     * venMyAvailabilityList, but uses the vendor_service_slots action on user_app.php.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_service_slots")
    Call<JsonObject> getTimeSlot
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("service_date") String service_date
            );


    /**
     * Multipart profile update with one file part. The caller wraps name, email, phone and dob as
     * RequestBody, each with a media type it chooses.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_update=profile")
    Call<JsonObject> updateIdProof1
            (
                    @Header("Authorization") String authorization,
                    @Part("name") RequestBody Customer_name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody mobileno,
                    @Part("dob") RequestBody dob,
                    @Part MultipartBody.Part idproof

            );

    /**
     * Same path and parts as updateIdProof1 and as the multipart updateProfile overload; the three
     * build the same request.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_update=profile")
    Call<JsonObject> updateIdProof2
            (
                    @Header("Authorization") String authorization,
                    @Part("name") RequestBody Customer_name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody mobileno,
                    @Part("dob") RequestBody dob,
                    @Part MultipartBody.Part idproof

            );

    /**
     * Form overload of updateProfile. Java chooses between it and the multipart overload by
     * argument types at compile time: String arguments select this one, RequestBody arguments the
     * other. Null fields are omitted, so only the values supplied reach the server.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_update=profile")
    Call<JsonObject> updateProfile
            (
                    @Header("Authorization") String authorization,
                    @Field("name") String Customer_name,
                    @Field("email") String email,
                    @Field("phone") String mobileno,
                    @Field("dob") String dob,
                    @Field("occupation") String occupation,
                    @Field("father_name") String father_name,
                    @Field("mother_name") String mother_name,
                    @Field("spouse_name") String spouse_name,
                    @Field("spouse_dob") String spouse_dob,
                    @Field("address") String address,
                    @Field("office_address") String office_address,
                    @Field("childrens") String childrens,
                    @Field("wedding_date") String wedding_date,
                    @Field("door_no") String door_no,
                    @Field("building_name") String building_name,
                    @Field("city") String city,
                    @Field("state") String state,
                    @Field("office_door_no") String office_door_no,
                    @Field("office_building_name") String office_building_name,
                    @Field("office_city") String office_city,
                    @Field("office_state") String office_state,
                    @Field("marital_status") String marital_status,
                    @Field("childrens_18yrs") String childrens_18yrs

            );


    /**
     * User wallet top-up on user_app.php. The same two fields, txn_id and amount, are passed
     * through as given, for example amount "500" becomes amount=500.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=wallet_topup")
    Call<JsonObject> addToWallet
            (
                    @Header("Authorization") String authorization,
                    @Field("txn_id") String txn_id,
                    @Field("amount") String amount

            );

    /**
     * Multipart overload of updateProfile. With a null idproof, the body carries only the four
     * text parts.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_update=profile")
    Call<JsonObject> updateProfile
            (
                    @Header("Authorization") String authorization,
                    @Part("name") RequestBody Customer_name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody mobileno,
                    @Part("dob") RequestBody dob,
                    @Part MultipartBody.Part idproof

            );

    /**
     * Carries fourteen text parts plus pic. The door, building, city and state fields, their
     * office versions and childrens_18yrs, which the form updateProfile sends, are absent here.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_update=profile")
    Call<JsonObject> updateProfileWithpic
            (
                    @Header("Authorization") String authorization,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part("dob") RequestBody dob,
                    @Part("occupation") RequestBody occupation,
                    @Part("father_name") RequestBody father_name,
                    @Part("mother_name") RequestBody mother_name,
                    @Part("spouse_name") RequestBody spouse_name,
                    @Part("spouse_dob") RequestBody spouse_dob,
                    @Part("address") RequestBody address,
                    @Part("office_address") RequestBody office_address,
                    @Part("childrens") RequestBody childrens,
                    @Part("wedding_date") RequestBody wedding_date,
                    @Part("marital_status") RequestBody marital_status,
                    @Part MultipartBody.Part pic
            );


    /**
     * Form version with only name, email and phone. The fuller vendor fields go through the
     * multipart methods below.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfile
            (
                    @Header("Authorization") String authorization,
                    @Field("name") String name,
                    @Field("email") String email,
                    @Field("phone") String phone
            );


    /**
     * Nineteen text parts followed by one file part. lat and lan are sent as text, so the caller
     * decides their precision and format. The password part travels in the same update body.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithpic
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic
            );

    /**
     * Same nineteen text parts with two file parts. Unnamed MultipartBody.Part values carry their
     * own form names, so each pic has to be built with the key the server expects for it.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithpic3
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic1,
                    @Part MultipartBody.Part pic2
            );

    /**
     * Same nineteen text parts with three file parts, each built by the caller with its own part
     * name.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithpic4
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic1,
                    @Part MultipartBody.Part pic2,
                    @Part MultipartBody.Part pic3
            );

    /**
     * Same nineteen text parts with four file parts. Any null pic is skipped, so fewer files can
     * still be sent.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithpic5
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic1,
                    @Part MultipartBody.Part pic2,
                    @Part MultipartBody.Part pic3,
                    @Part MultipartBody.Part pic4
            );

    /**
     * Nineteen text parts and no file. The multipart encoding is kept even without a file, so the
     * server gets the same body format as in the picture variants.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithoutpic
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone
            );

    /**
     * Same parts as venUpdateProfileWithpic: the nineteen text parts and one file part.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithoutpic3
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic

            );

    /**
     * Same parts as venUpdateProfileWithpic3: the nineteen text parts and two file parts.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithoutpic4
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic1,
                    @Part MultipartBody.Part pic2

            );

    /**
     * Same parts as venUpdateProfileWithpic4: the nineteen text parts and three file parts.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_update=profile")
    Call<JsonObject> venUpdateProfileWithoutpic5
            (
                    @Header("Authorization") String authorization,
                    @Part("lat") RequestBody lat,
                    @Part("lan") RequestBody lan,
                    @Part("merchant_name") RequestBody merchant_name,
                    @Part("address") RequestBody address,
                    @Part("auth_sign") RequestBody auth_sign,
                    @Part("contact_person") RequestBody contact_person,
                    @Part("alter_phone") RequestBody alter_phone,
                    @Part("gst") RequestBody gst,
                    @Part("gst_exept")  RequestBody gst_exept,
                    @Part("weblink") RequestBody weblink,
                    @Part("bank_name") RequestBody bank_name,
                    @Part("bank_account_name") RequestBody bank_account_name,
                    @Part("account_type") RequestBody account_type,
                    @Part("bank_account_number") RequestBody bank_account_number,
                    @Part("bank_ifsc") RequestBody bank_ifsc,
                    @Part("password") RequestBody password,
                    @Part("name") RequestBody name,
                    @Part("email") RequestBody email,
                    @Part("phone") RequestBody phone,
                    @Part MultipartBody.Part pic1,
                    @Part MultipartBody.Part pic2,
                    @Part MultipartBody.Part pic3

            );


    /**
     * Four-String overload. The two-String overload below posts to the same action without slot_id
     * and qty, and the number of arguments decides which one a call binds to.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=user_redeem_coupon")
    Call<JsonObject> user_applyCoupon
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("code") String code,
                    @Field("slot_id") String slot_id,
                    @Field("qty") String qty
            );

    /**
     * Shorter overload that sends only service_id and code to user_redeem_coupon.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=user_redeem_coupon")
    Call<JsonObject> user_applyCoupon
            (
                    @Header("Authorization") String authorization,
                    @Field("service_id") String service_id,
                    @Field("code") String code

            );

    /**
     * Vendor support message with four form fields; sendSupport sends the same keys to
     * user_app.php.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_add=support_query")
    Call<JsonObject> venSendSupport
            (
                    @Header("Authorization") String authorization,
                    @Field("name") String name,
                    @Field("phone") String phone,
                    @Field("email") String email,
                    @Field("message") String message

            );

    /**
     * Registers one slot per call, identified by slot_code.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=register_lottery_slot")
    Call<JsonObject> buyLuckyList
            (
                    @Header("Authorization") String authorization,
                    @Field("slot_code") String slot_code
            );

    /**
     * getLuckyList builds an identical request.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=lotteries")
    Call<JsonObject> getLuckyDraw
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Same script, action and header as getLuckyDraw.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=lotteries")
    Call<JsonObject> getLuckyList
            (
                    @Header("Authorization") String authorization
            );

    /**
     * The user plan subscription sends only plan_id, while venSubscripNow also carries
     * referral_code.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=subscribe_to_plan")
    Call<JsonObject> getSubscripNow
            (
                    @Header("Authorization") String authorization,
                    @Field("plan_id") String plan_id
            );

    /**
     * A null referral_code is dropped, leaving plan_id as the only field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=subscribe_to_plan")
    Call<JsonObject> venSubscripNow
            (
                    @Header("Authorization") String authorization,
                    @Field("plan_id") String plan_id,
                    @Field("referral_code") String referral_code
            );

    /**
     * getUpgradeSubscription builds an identical request.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=subscription_plans")
    Call<JsonObject> getSubscription
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Vendor plan list; same action name as getSubscription, but on vendor_app.php.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=subscription_plans")
    Call<JsonObject> getVenSubscription
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Same request as getSubscription.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=subscription_plans")
    Call<JsonObject> getUpgradeSubscription
            (
                    @Header("Authorization") String authorization
            );

    /**
     * bvc_coupon_list, user_coupon and vendor_coupon_list each take a single subscription_id and
     * differ only in the action name.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=bvc_coupon_list")
    Call<JsonObject> getBvcCoupon_additional
            (
                    @Header("Authorization") String authorization,
                    @Field("subscription_id") String subscription_id
            );

    /**
     * Takes the same single subscription_id field as getBvcCoupon_additional, under the
     * user_coupon action.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=user_coupon")
    Call<JsonObject> getBvcCoupon
            (
                    @Header("Authorization") String authorization,
                    @Field("subscription_id") String subscription_id
            );


    /**
     * Same one-field form as the two calls above, under vendor_coupon_list.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=vendor_coupon_list")
    Call<JsonObject> getVendorAdditionalCoupon
            (
                    @Header("Authorization") String authorization,
                    @Field("subscription_id") String subscription_id
            );

    /**
     * The action is named auth_get, but it posts coupon_id, subscription_id and an explicit
     * user_id alongside the Authorization header.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=buynow_additional_coupon")
    Call<JsonObject> additionalcouponAdd
            (
                    @Header("Authorization") String authorization,
                    @Field("coupon_id") String coupon_id,
                    @Field("subscription_id") String subscription_id,
                    @Field("user_id") String user_id
            );

    /**
     * The form key here is category_id, whereas getAssociateDetails uses vendor_category_id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=user_vendor_services")
    Call<JsonObject> getAssociateDetails_bvc
            (
                    @Header("Authorization") String authorization,
                    @Field("vendor_id") String vendor_id,
                    @Field("category_id") String category_id
            );

    /**
     * User support message; the field keys and their order match venSendSupport.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_add=support_query")
    Call<JsonObject> sendSupport
            (
                    @Header("Authorization") String authorization,
                    @Field("name") String name,
                    @Field("phone") String phone,
                    @Field("email") String email,
                    @Field("message") String message

            );


    /**
     * Starts the phone OTP steps without a header. verifyOTP and forgotpasswordResend each send an
     * otp_key with their value, and forgotpasswordReset then posts username and the new password.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=send_phone_otp")
    Call<JsonObject> forgotpassword1
            (
                    @Field("phone") String phone
            );




    /**
     * Sends otp and otp_key as two form fields and no header.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=verify_phone_otp")
    Call<JsonObject> verifyOTP
            (
                    @Field("otp") String otp,
                    @Field("otp_key") String otp_key
            );


    /**
     * Resend takes the phone again together with the same otp_key field used by verifyOTP.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=resend_phone_otp")
    Call<JsonObject> forgotpasswordResend
            (
                    @Field("phone") String phone,
                    @Field("otp_key") String otp_key
            );

    /**
     * Sends username and password as its only fields, with no header.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?do=user_reset_password")
    Call<JsonObject> forgotpasswordReset
            (
                    @Field("username") String username,
                    @Field("password") String password
            );


    /**
     * Vendor counterpart of forgotpasswordReset: the same two fields on vendor_app.php.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?do=user_reset_password")
    Call<JsonObject> vendorResetPassword
            (
                    @Field("username") String username,
                    @Field("password") String password
            );


    /**
     * The form key is coupon_code, whereas the user-side coupon calls use code.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=redeem_coupon")
    Call<JsonObject> venredeemCoupon
            (
                    @Header("Authorization") String authorization,
                    @Field("coupon_code") String coupon_code

            );

    /**
     * Identical request to getDashboard.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=summary_dashboard")
    Call<JsonObject> getReferral
            (
                    @Header("Authorization") String authorization
            );


    /**
     * Identical request to getVenDashboard.
     */
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_get=summary_dashboard")
    Call<JsonObject> getVenReferral
            (
                    @Header("Authorization") String authorization
            );

    /**
     * User-side redeemed coupons; venGetCouponHistory asks vendor_app.php for the same action
     * name.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_get=redeemed_coupons")
    Call<JsonObject> getRedeemedCoupon
            (
                    @Header("Authorization") String authorization
            );

    /**
     * The Java parameter and the form key are both request_id here, while startService and
     * completeService map their request_id parameter to booking_id.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=service_booking_confirm")
    Call<JsonObject> AccetServices
            (
                    @Header("Authorization") String authorization,
                    @Field("request_id") String request_id
            );

    /**
     * additional_services is a JSONObject that becomes one field's text, the same way slots does
     * in submitAvailabilityNew. additional_amount stays a String, so a value such as 150.50 is
     * sent exactly as typed.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=complete_service")
    Call<JsonObject> completeService
            (
                    @Header("Authorization") String authorization,
                    @Field("booking_id") String request_id,
                    @Field("additional_services") JSONObject additional_services,
                    @Field("additional_amount") String additional_amount,
                    @Field("remarks") String remarks

            );

    /**
     * Sends the booking_id together with the otp given; the Java name request_id maps to the
     * booking_id key.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("vendor_app.php?auth_do=start_service")
    Call<JsonObject> startService
            (
                    @Header("Authorization") String authorization,
                    @Field("booking_id") String request_id,
                    @Field("otp") String otp

            );

    /**
     * Marks an amount on the booking named by booking_id; only that one field is sent.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=additional_amount_paid")
    Call<JsonObject> paidAdditionalAmount
            (
                    @Header("Authorization") String authorization,
                    @Field("booking_id") String request_id

            );

    /**
     * No arguments and the get=settings action, so it can run without a session.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?get=settings")
    Call<JsonObject> getAppVersion();

    /**
     * amcSubmit builds an identical request.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=renew_amc")
    Call<JsonObject> getAmc
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Form variant of renew_amc carrying referral_code. With a null code, the form body is empty
     * and the request differs from amcSubmit only in its content type.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=renew_amc")
    Call<JsonObject> amcSubmitWithReferral
            (
                    @Header("Authorization") String authorization,
                    @Field("referral_code") String referral_code
            );


    /**
     * Same header-only request as getAmc.
     */
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=renew_amc")
    Call<JsonObject> amcSubmit
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Claims one offer by offer_id, for example an id from the getOffer or getGeneralOffer lists.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user_app.php?auth_do=claim_offer")
    Call<JsonObject> getApplyOffer
            (
                    @Header("Authorization") String authorization,
                    @Field("offer_id") String offer_id
            );

}

/*
 * Shows a two-column grid of offers passed in as a JSON array string, and decides where a tapped
 * offer leads based on the user's subscription. onCreate reads the stored user from DbHelper
 * through Gson, wires the views and adapter, then calls getProfile. getProfile fetches the profile
 * over Retrofit using the stored auth token, loads the photo and caches the subscription's AMC
 * fields. generalOfferItemClick reads those cached fields, so a tap made before the profile
 * response arrives is routed to SubscriptionActivity. The isVisible flag keeps the async callback
 * from touching the UI after onDestroy.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.GeneralOfferAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ViewAllGeneralOfferActivity : AppCompatActivity(), GeneralOfferAdapter.StoreOnClickListener {
    internal var title: TextView? = null
    internal var recyclerView: RecyclerView? = null
    internal var back: ImageView? = null
    /**
     * Set to true in onCreate and false in onDestroy; the network callback checks it before
     * showing toasts or loading images.
     */
    private var isVisible: Boolean? = null
    private var dialog: AlertDialog? = null
    private var restService: ApiService? =null
    internal var profilepic: CircularImageView? = null
    private var dbHelper: DbHelper? = null
    var user: User? = null
    var profileData: User? = null
    /**
     * These four stay null until getProfile succeeds; amc, amcImage and amcDescription are filled
     * only when amc_required equals "Yes".
     */
    var amc: String? = null
    var amcImage: String? = null
    var amcDescription: String? = null
    var amcRequired: String? = null
    /**
     * Parsed from the "array" extra; each element is a JSONObject that the adapter renders and
     * hands back on click.
     */
    private var associateArray: JSONArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_offer)
        isVisible = true
        restService = (this@ViewAllGeneralOfferActivity.application as MainApplication).client
        val builder = AlertDialog.Builder(this@ViewAllGeneralOfferActivity)
        builder.setView(this@ViewAllGeneralOfferActivity.layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // The stored user is a JSON string; its auth field is later sent as the bearer token.
        val userData_string = dbHelper!!.getuserData()
        if (userData_string != null && userData_string.isNotEmpty()) {
            val userType = object : TypeToken<User>() {

            }.type
            user = Gson().fromJson(userData_string, userType)
        }
        title = findViewById<View>(R.id.tv_title2) as TextView
        title!!.text = "Today Offer"
        back = findViewById<View>(R.id.iv_back) as ImageView
        profilepic = findViewById<View>(R.id.iv_profile) as CircularImageView
        recyclerView = findViewById<View>(R.id.rv_list) as RecyclerView

        profilepic!!.setOnClickListener {
            val intent = Intent(this@ViewAllGeneralOfferActivity.baseContext, ProfileActivity::class.java)
            startActivity(intent)
        }
        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            val userType = object : TypeToken<User>() {

            }.type
            user = Gson().fromJson(userData, userType)
        }
        val extras = intent.extras
        if (extras != null) {
            val catListStr = extras.getString("array")
            // Parsing a malformed string throws JSONException here, which onCreate does not catch.
            associateArray = JSONArray(catListStr)
        }

        back!!.setOnClickListener { onBackPressed() }

        // An empty or absent array leaves the RecyclerView without an adapter, so the screen shows
        // only the header.
        if (associateArray != null && associateArray!!.length() > 0) {
            recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
            val generalOfferAdapter = GeneralOfferAdapter(applicationContext,
                    associateArray!!, this)
            recyclerView!!.adapter = generalOfferAdapter
        }

        getProfile()
    }


    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    private fun getProfile() {
        try {
            // A missing stored user makes user!! throw before any request is sent; the catch below
            // absorbs it and no profile is loaded.
            restService!!.getProfile("Bearer " + user!!.auth)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            // Responses arriving after the activity is destroyed are dropped
                            // entirely.
                            if (isVisible == true) {
                                try {
                                    // A null body means the server returned a non-2xx code or the
                                    // body could not be converted to JsonObject.
                                    if (response.body() == null) {
                                        toast("Something went wrong")
                                        return
                                    }
                                    val `object` = JSONObject(response.body()!!
                                            .toString())
                                    val status = `object`.optString("status")
                                    val message = `object`.optString("message")

                                    // The comparison ignores case, so "SUCCESS" and "Success" both
                                    // count; any other status shows the server's message.
                                    if (status.equals("success", ignoreCase = true)) {
                                        val startupJsonObj = `object`.getJSONObject("data")

                                        if (startupJsonObj != null) {
                                            profileData = Gson().fromJson(startupJsonObj.toString(),
                                                    object : TypeToken<User>() {

                                                    }.type)
                                            if (profileData != null) {
                                                if (profileData!!.photo != null)
                                                    Glide.with(applicationContext).load(profileData!!.photo).into(profilepic!!)
                                            }
                                            // getJSONObject throws JSONException when
                                            // "subscription" is missing. The catch below then
                                            // leaves the AMC fields unset, though the photo has
                                            // already been requested.
                                            val subscriptionObj = startupJsonObj.getJSONObject("subscription")
                                            amcRequired = subscriptionObj.getString("amc_required")
                                            // Only a case-insensitive "Yes" reads the AMC details;
                                            // "No" leaves amc, amcImage and amcDescription at
                                            // their earlier values.
                                            if (amcRequired != null && amcRequired.equals("Yes", ignoreCase = true)) {
                                                amc = subscriptionObj.getString("amc")
                                                amcImage = subscriptionObj.getString("amc_image")
                                                amcDescription = subscriptionObj.getString("amc_description")
                                            }
                                        }


                                    } else {
                                        toast(message)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            if (isVisible == true) {

                            }
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    private fun setDialog(show: Boolean) {
        if (show) {
            dialog?.show()
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * optString returns "" for a missing "message", so a failed status without a message shows "No
     * Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty())
            mes = "No Data found"
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Routing: a user without a subscription_id goes to SubscriptionActivity. With a subscription,
     * amc_required "Yes" sends them to AmcActivity, and anything else sends the offer's vendor to
     * AssociateServicesActivity. A null profileData, for example before getProfile returns, counts
     * as not subscribed.
     */
    override fun generalOfferItemClick(operation: JSONObject, pos: Int) {
        if (profileData != null && profileData!!.subscription_id != null && profileData!!.subscription_id!!.isNotEmpty()) {
            if (amcRequired != null && amcRequired.equals("Yes", ignoreCase = true)) {
                val intent = Intent(baseContext, AmcActivity::class.java)
                // AmcActivity receives the three values cached by getProfile; any of them may be
                // null if the profile lacked them.
                intent.putExtra("amc", amc)
                intent.putExtra("amc_image", amcImage)
                intent.putExtra("amc_description", amcDescription)
                startActivity(intent)
            } else {
                val intent = Intent(baseContext, AssociateServicesActivity::class.java)
                // The vendor id travels under the "json" key; optString yields "" when the offer
                // has no vendor_id.
                intent.putExtra("json", operation.optString("vendor_id"))
                if (profileData!!.photo != null)
                    // The "profile" extra is added only when a photo URL exists, so the receiver
                    // must handle its absence.
                    intent.putExtra("profile", profileData!!.photo)
                startActivity(intent)
            }
        } else {
            // The toast is shown after startActivity so the prompt appears as the subscription
            // screen opens.
            val intent = Intent(baseContext, SubscriptionActivity::class.java)
            startActivity(intent)
            toast("Subscribe now to view")
        }

    }
}

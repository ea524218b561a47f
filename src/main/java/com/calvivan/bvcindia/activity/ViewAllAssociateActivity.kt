/*
 * Shows a list of associates passed in as a JSON array string, and sends a tap on any row to a
 * subscription, AMC or services screen depending on the signed-in user's profile. onCreate decodes
 * the stored user from DbHelper, builds the list from the "array" extra and then calls getProfile.
 * getProfile fetches the profile with the user's auth token and fills profileData and the amc
 * fields, which associateItemClick reads later. A tap before that response arrives finds
 * profileData null and is routed to the subscription screen. isVisible is cleared in onDestroy so
 * the asynchronous callback stops touching the dialog and views.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.AssociateListAdapter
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

import java.lang.reflect.Type

class ViewAllAssociateActivity : AppCompatActivity(), AssociateListAdapter.StoreOnClickListener {
    internal var back: ImageView? = null
    internal var profilepic: CircularImageView? = null
    internal var recyclerView: RecyclerView? = null
    private var dialog: AlertDialog? = null
    /**
     * Set true in onCreate and false in onDestroy; the Retrofit callbacks check it before
     * dismissing the dialog or showing toasts.
     */
    private var isVisible: Boolean? = null
    /**
     * Parsed from the "array" extra and handed to the adapter as the row data.
     */
    private var associateArray: JSONArray? = null
    /**
     * Image URL from the "profile" extra; it is also forwarded to AssociateServicesActivity when a
     * row is tapped.
     */
    private var pic: String? = null
    private var restService: ApiService? = null
    /**
     * Decoded from the "data" object of a successful profile response; it stays null until then.
     */
    var profileData: User? = null
    /**
     * Copied from subscription.amc_required; only when it equals "Yes" (ignoring case) are amc,
     * amcImage and amcDescription read, and a tap then opens AmcActivity.
     */
    var amcRequired: String? = null
    var amc: String? = null
    var amcImage: String? = null
    var amcDescription: String? = null
    private var dbHelper: DbHelper? = null
    /**
     * Stored user decoded from DbHelper's JSON; its auth field supplies the bearer token in
     * getProfile.
     */
    var user: User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_associate)
        isVisible = true
        restService = (application as MainApplication).client
        // The progress dialog is built once from a custom layout and only shown or dismissed
        // afterwards through setDialog.
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        builder.setView(inflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        back = findViewById(R.id.iv_back)
        profilepic = findViewById(R.id.iv_profile)
        recyclerView = findViewById(R.id.rv_list)
        profilepic!!.setOnClickListener {
            val intent = Intent(baseContext, ProfileActivity::class.java)
            startActivity(intent)
        }
        dbHelper = DbHelper(applicationContext)
        val str = dbHelper!!.getuserData()
        // When nothing is stored, user stays null; getProfile then fails on user!! inside its try
        // block, and the catch only dismisses the dialog.
        if (str != null && str.isNotEmpty()) {

            val gson = Gson()
            val listType: Type = object : TypeToken<User?>() {}.type
            user = gson.fromJson(str, listType)

        }
        val sentData = intent
        val bundle = sentData.extras

        // Placeholder choice: the "profile" URL when present and non-empty, otherwise the person
        // drawable; a server photo may replace it once the profile loads.
        if (bundle != null) {
            val associateData = bundle.getString("array")
            associateArray = JSONArray(associateData)
            if (bundle.containsKey("profile")) {
                pic = bundle.getString("profile")
                if (pic != null && pic!!.isNotEmpty()) {
                    Glide.with(applicationContext).load(pic).into(profilepic!!)
                } else {
                    Glide.with(applicationContext).load(R.drawable.person).into(profilepic!!)
                }
            } else {
                Glide.with(applicationContext).load(R.drawable.person).into(profilepic!!)
            }
        } else {
            Glide.with(applicationContext).load(R.drawable.person).into(profilepic!!)
        }

        back!!.setOnClickListener {
            onBackPressed()
        }
        recyclerView!!.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        val adapter = AssociateListAdapter(applicationContext, associateArray!!, this)
        recyclerView!!.adapter = adapter

        // Called last so that profilepic and the adapter already exist when the response updates
        // them.
        getProfile()
    }

    private fun getProfile() {
        try {
            setDialog(true)
            // The token is sent as an Authorization-style value, for example auth "abc" becomes
            // "Bearer abc".
            var response = restService!!.getProfile("Bearer " + user!!.auth)
            response.enqueue(object : Callback<JsonObject> {
                // A network failure only hides the dialog; no message is shown and the amc fields
                // stay unset.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                    }
                }
                override fun onResponse(
                    call: Call<JsonObject>, response: Response<JsonObject>
                ) {

                    // Ignore the result once the activity has been destroyed
                    if (isVisible == true) {
                        try {

                            setDialog(false)
                            if (response.body() != null) {
                                var json = response.body()!!.toString()
                                var obj = JSONObject(json)
                                val status = obj.optString("status")
                                val mes = obj.optString("message")
                                // The status is compared ignoring case, so "SUCCESS" also passes;
                                // any other status shows the server message through toast.
                                if (status.equals("success", true)) {
                                    var data = obj.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        val listType: Type = object : TypeToken<User?>() {}.type
                                        profileData = gson.fromJson(data.toString(), listType)
                                        if (profileData != null) {
                                            if (profileData!!.photo != null) {
                                                Glide.with(applicationContext)
                                                    .load(profileData!!.photo).into(profilepic!!)
                                            }
                                        }

                                        // getJSONObject and getString throw JSONException when a
                                        // key is missing; the catch below swallows it, leaving
                                        // profileData set but the amc fields as they were.
                                        var subscription = data.getJSONObject("subscription")
                                        amcRequired = subscription.getString("amc_required")
                                        if (amcRequired != null && amcRequired!!.equals(
                                                "Yes",
                                                true
                                            )
                                        ) {
                                            amc = subscription.getString("amc")
                                            amcImage = subscription.getString("amc_image")
                                            amcDescription =
                                                subscription.getString("amc_description")

                                        }
                                    }
                                } else {
                                    toast(mes)
                                }


                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            // Catches failures while building or queuing the call, such as a null user or
            // restService, and hides the dialog.
            setDialog(false)
            ex.printStackTrace()
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Safe calls make this a no-op if the dialog was never created.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    private fun toast(mes: String) {
        var msg = mes
        // An empty server message is replaced, so a toast never appears blank.
        if (msg.length == 0) {
            msg = "No Data found"
        }
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Routing order: no profile or a null or empty subscription_id opens SubscriptionActivity with
     * a toast; otherwise an AMC requirement opens AmcActivity with the same three extras whatever
     * row was tapped; otherwise the row's "id" goes to AssociateServicesActivity.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int) {
        if (profileData != null && profileData!!.subscription_id != null && profileData!!.subscription_id!!.length > 0) {
            if (amcRequired != null && amcRequired.equals("Yes", true)) {
                val bundle = Intent(baseContext!!, AmcActivity::class.java)
                bundle.putExtra("amc", amc)
                bundle.putExtra("amc_image", amcImage)
                bundle.putExtra("amc_description", amcDescription)
                startActivity(bundle)
            } else {
                val bundle = Intent(baseContext, AssociateServicesActivity::class.java)
                // optString returns an empty string when the row has no "id", so the extra is
                // always present.
                bundle.putExtra("json", operation.optString("id"))
                if (pic != null) {
                    bundle.putExtra("profile", pic)
                }
                startActivity(bundle)
            }
        } else {
            startActivity(Intent(baseContext, SubscriptionActivity::class.java))
            toast("Subscribe now to view")
        }
    }
}

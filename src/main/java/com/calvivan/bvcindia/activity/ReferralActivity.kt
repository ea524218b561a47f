/*
 * Shows the signed-in user's referrals as a list that a spinner filters into All, Paid and Unpaid,
 * and lets the user share their referral code. onCreate reads the stored user JSON for its auth
 * token, wires the views, then starts two asynchronous requests. getProfile fills profileData,
 * which the share button needs. getReferal fills the three JSON arrays that the spinner listener
 * later swaps between. isVisible is true from onCreate until onDestroy, and every callback and
 * catch block checks it before touching views, the dialog or toasts.
 */
package com.calvivan.bvcindia.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.ReferralAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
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

class ReferralActivity : AppCompatActivity() {
    internal var back: ImageView? = null
    internal var profilepic: CircularImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var viewHistory: Button? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    var user: User? = null
      var profileData: User? = null
    internal var spinner1: Spinner? = null
    internal var noitem: TextView? = null
    var option1List = ArrayList<String>()
    /**
     * The three arrays stay null until getReferal parses a successful response, so any filter
     * chosen before then shows "No Referrals found".
     */
    private var couponArray: JSONArray? = null
    private var paidarray: JSONArray? = null
    private var unpaidarray: JSONArray? = null
    /**
     * The flag is nullable and always compared with == true, so a null value counts as not
     * visible.
     */
    private var isVisible:Boolean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        isVisible = true

        restService = (application as MainApplication).client
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()
        dbHelper = DbHelper(applicationContext)
        // If no user row is stored, user stays null and the user!! in getProfile and getReferal
        // throws inside their try blocks, where the catch handlers turn it into a toast.
        val userdata = dbHelper?.getuserData()
        if (userdata != null && userdata.isNotEmpty()) {
            user = Gson().fromJson(userdata, object : TypeToken<User>() {}.type)
        }
        back = findViewById(R.id.iv_back)
        noitem = findViewById(R.id.tv_title2)
        profilepic = findViewById(R.id.iv_profile)
        recyclerView = findViewById(R.id.rv_list)
        viewHistory = findViewById(R.id.tv_viewhistory)
        spinner1 = findViewById(R.id.sp_option1)
        // Insertion order fixes the spinner positions: 0 is All, 1 is Paid and 2 is Unpaid,
        // matching the three branches of onItemSelected.
        option1List.add("All")
        option1List.add("Paid")
        option1List.add("Unpaid")
        if (option1List.size > 0) {
            spinner1?.adapter = ArrayAdapter(this, R.layout.textview_white, option1List)
        }
        // Android usually reports the initial selection, position 0, once the spinner is laid out,
        // which can arrive before getReferal has filled couponArray.
        this.spinner1?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position == 0) {
                    // The adapter is cleared first so that picking a filter whose array is empty
                    // leaves an empty list instead of the previous filter's rows.
                    recyclerView?.adapter = null
                    if (couponArray != null && couponArray!!.length() > 0) {
                        recyclerView?.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = ReferralAdapter(applicationContext, couponArray!!)
                        recyclerView!!.adapter = adapter
                        noitem?.text = "All Referrals"
                    } else {
                        noitem?.text = "No Referrals found"
                    }
                } else if (position == 1) {
                    recyclerView?.adapter = null
                    if (paidarray != null && paidarray!!.length() > 0) {
                        recyclerView?.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = ReferralAdapter(applicationContext, paidarray!!)
                        recyclerView!!.adapter = adapter
                        noitem?.text = "Paid Referrals"
                    } else {
                        noitem?.text = "No Referrals found"
                    }
                } else if (position == 2) {
                    recyclerView?.adapter = null
                    if (unpaidarray != null && unpaidarray!!.length() > 0) {
                        recyclerView?.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = ReferralAdapter(applicationContext, unpaidarray!!)
                        recyclerView!!.adapter = adapter
                        // Each branch follows one pattern: a non-empty array gets a fresh vertical
                        // LinearLayoutManager, a new ReferralAdapter and a heading; a missing or
                        // empty array only sets the "No Referrals found" text.
                        noitem?.text = "Upaid Referrals"
                    } else {
                        noitem?.text = "No Referrals found"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        profilepic?.setOnClickListener {
            val i = Intent(baseContext, ProfileActivity::class.java)
            startActivity(i)

        }
        // Sharing depends on profileData from getProfile, so a tap before that response arrives,
        // or after it failed, shows "User details not found, try later". The network is checked
        // before the chooser opens.
        viewHistory?.setOnClickListener {
            if(profileData!=null && profileData!!.referral_code!=null){
              if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                // For a referral code ABC12 the shared text is "Hi, use my referral code ABC12"
                // followed by the store link built from this app's package name.
                var shareBody = "Hi, use my referral code ${profileData!!.referral_code} https://play.google.com/store/apps/details?id=$packageName"
                var sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.setType("text/plain")
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject")

                sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody )
                startActivity(Intent.createChooser(sharingIntent, "Share via"))
            }else{
                toast("No internet connection")
            }
            }else{
                toast("User details not found, try later")
            }

        }
        // Glide is called only when the intent has extras: a non-empty "profile" URL is loaded,
        // and an empty or missing one loads R.drawable.person. With no extras at all, the view
        // keeps whatever image its layout gives it.
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("profile")) {
                val profile_image = bundle.getString("profile")
                if (profile_image != null && profile_image.isNotEmpty()) {
                    Glide.with(applicationContext).load(profile_image).into(profilepic!!)
                } else {
                    Glide.with(applicationContext).load(R.drawable.person).into(profilepic!!)
                }
            } else {
                Glide.with(applicationContext).load(R.drawable.person).into(profilepic!!)

            }
        }
        // Both requests start together and may finish in either order, so profileData and the
        // referral arrays fill independently.
        getProfile()
        getReferal()
        back?.setOnClickListener {
            onBackPressed()
        }
    }
    /**
     * Shows the progress dialog, then dismisses it on response, failure or a thrown exception, but
     * only while isVisible is true.
     */
    private fun getProfile(){
        try {
            setDialog(true)
            restService!!.getProfile("Bearer " +user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible==true){
                        try {
                            setDialog(false)
                            if (response.body() != null) {
                                // The Gson JsonObject body is turned back into a string and parsed
                                // again with org.json, so the fields are read through JSONObject.
                                val responseString = response.body().toString()
                                val jsonObject = JSONObject(responseString)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // optString returns an empty string for a missing key, so a body
                                // without "status" takes the else branch. With no "message"
                                // either, toast then shows "No Data found".
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws JSONException when "data" is absent.
                                    // That exception is caught below and only printed, so the
                                    // dialog is already dismissed but no toast appears.
                                    val profiledata = jsonObject.getJSONObject("data")
                                    if (profiledata != null) {
                                        val gson = Gson()
                                        profileData = gson.fromJson(profiledata.toString(), object : TypeToken<User>() {}.type)
                                    }

                                } else {
                                    toast(message)

                                }
                            } else {
                                toast("Something went wrong")

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible==true){
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")

                    }

                }
            })
        }catch (e:Exception){
            e.printStackTrace()
            if(isVisible==true){
                setDialog(false)
                toast("something went wrong")

            }

        }

    }
    /**
     * Runs without the progress dialog. It expects data.referrals to hold three arrays named
     * total, paid and unpaid.
     */
    private fun getReferal(){
        try {
            restService!!.getReferral("Bearer " +user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible==true){

                        try {
                            if (response.body() != null) {
                                val responseString = response.body().toString()
                                val jsonObject = JSONObject(responseString)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val data = jsonObject.getJSONObject("data")
                                    val responseobject = data.getJSONObject("referrals")

                                    // The arrays are assigned in order. If "paid" is missing,
                                    // couponArray is already set when the JSONException jumps to
                                    // the catch, and paidarray and unpaidarray keep their earlier
                                    // values.
                                    couponArray=responseobject.getJSONArray("total")
                                    paidarray=responseobject.getJSONArray("paid")
                                    unpaidarray=responseobject.getJSONArray("unpaid")
                                    // Renders the "total" array the same way the spinner's
                                    // position-0 branch does, without changing the spinner's
                                    // selection.
                                    if (couponArray != null && couponArray!!.length() > 0) {
                                        recyclerView?.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                                        val adapter = ReferralAdapter(applicationContext, couponArray!!)
                                        recyclerView!!.adapter = adapter
                                        noitem?.text = "All Referrals"
                                    } else {
                                        noitem?.text = "No Referrals found"
                                    }

                                } else {
                                    noitem?.text = "No Referrals found"

                                }
                            } else {
                                noitem?.text = "No Referrals found"
                                toast("Something went wrong")

                            }
                        } catch (e: JSONException) {
                            // Any missing key in the referral structure ends here, so the heading
                            // shows "No Referrals found" and no toast appears.
                            noitem?.text = "No Referrals found"
                            e.printStackTrace()
                        }


                    }

                }

                // There is no dialog to dismiss here, because getReferal never shows one.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible==true){

                        toast(t.message ?: "Something went wrong")

                    }
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
            if(isVisible==true){

                // toast() falls back to a default text for an empty message
                toast(e.message ?: "")
            }

        }

    }
    /**
     * Null-safe in both directions, since the callbacks call it even when dialog was never
     * created.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    private fun toast(mes: String) {
        var message = mes
        if (message.isEmpty()) {
            message = "No Data found"
        }
        // applicationContext is used, so the toast does not hold a reference to this activity.
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }
    override fun onDestroy() {
        // The flag is cleared before super.onDestroy. The enqueued calls are not cancelled, so
        // their callbacks may still run, but they find isVisible false and skip all UI work.
        isVisible = false
        super.onDestroy()
    }
}

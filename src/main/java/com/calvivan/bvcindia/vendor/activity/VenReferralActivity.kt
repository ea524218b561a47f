/*
 * Shows a vendor's referrals in a list that a spinner filters into all, paid and unpaid, and lets
 * the vendor share a referral code. onCreate reads the stored user as JSON from DbHelper and
 * builds the progress dialog and views. It then either takes a referral array from the intent
 * extras or calls getReferal, and in both cases calls getProfile. The network callbacks fill
 * couponArray, paidarray, unpaidarray and profileData, which the spinner listener and the share
 * button read later. isVisible is true from onCreate until onDestroy, and every callback checks it
 * before touching views or showing a toast.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.adapter.CouponHistoryAdapter
import com.calvivan.bvcindia.vendor.adapter.VenCouponListAdapter as CouponListAdapter
import com.calvivan.bvcindia.adapter.ReferralAdapter
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements NotifyOnClickListener so that it can be passed as the listener to CouponListAdapter
 * in onCreate; the callback itself does nothing.
 */
class VenReferralActivity : AppCompatActivity(), CouponListAdapter.NotifyOnClickListener {
    internal lateinit var back: ImageView
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var noitem: TextView
    internal lateinit var profilepic: CircularImageView
    internal lateinit var viewHistory: Button
    internal lateinit var spinner1: Spinner
    /**
     * Positions 0, 1 and 2 of this list match the All, Paid and Unpaid branches of the spinner
     * listener.
     */
    var option1List: ArrayList<String> = arrayListOf()
    /**
     * Progress dialog built once in onCreate and shown or hidden only through setDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * Parsed from the stored user JSON and used only for its auth token. If nothing is stored it
     * stays null, and getProfile and getReferal then throw on user!!.auth before enqueuing, ending
     * in their catch blocks.
     */
    var user: VendorUser? = null
    /**
     * Set only by a successful getProfile response; until then the share button shows "User
     * details not found, try later".
     */
    var profileData: VendorUser? = null
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    /**
     * Nullable and compared with == true, so a null value counts as not visible.
     */
    private var isVisible:Boolean?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        isVisible =true
        restService = (this.application as MainApplication).client

        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()

        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        // A null or empty stored string leaves user null instead of handing it to Gson.
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson(
                userData, object : TypeToken<VendorUser>() {}.type
            )
        }
        noitem = findViewById(R.id.tv_title2)
        back = findViewById(R.id.iv_back)
        profilepic = findViewById(R.id.iv_profile)
        recyclerView = findViewById(R.id.rv_list)
        viewHistory = findViewById(R.id.tv_viewhistory)
        spinner1 = findViewById(R.id.sp_option1)

        option1List.add("All")
        option1List.add("Paid")
        option1List.add("Unpaid")

        if (option1List.size > 0) {
            spinner1.adapter = ArrayAdapter(
                this, R.layout
                    .textview_white, option1List
            )
        }

        // Each branch first clears the adapter and then rebuilds the list from its own array. If
        // that array is null or empty, the list stays empty and the title reads "No Referrals
        // found". The arrays are filled asynchronously by getReferal, so a selection made before
        // the response arrives shows the empty message.
        spinner1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position == 0) {
                    recyclerView.adapter = null
                    // When the referrals came from the extras, only couponArray is set, so Paid
                    // and Unpaid always fall through to "No Referrals found".
                    if (couponArray != null && couponArray!!.length() > 0) {
                        recyclerView.layoutManager =
                            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = ReferralAdapter(
                            applicationContext,
                            couponArray!!
                        )
                        recyclerView.adapter = adapter
                        noitem.text = "All Referrals"
                    } else {
                        noitem.text = "No Referrals found"
                    }
                } else if (position == 1) {
                    recyclerView.adapter = null
                    if (paidarray != null && paidarray!!.length() > 0) {
                        recyclerView.layoutManager =
                            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = ReferralAdapter(
                            applicationContext,
                            paidarray!!
                        )
                        recyclerView.adapter = adapter
                        noitem.text = "Paid Referrals"
                    } else {
                        noitem.text = "No Referrals found"
                    }
                } else if (position == 2) {
                    recyclerView.adapter = null
                    if (unpaidarray != null && unpaidarray!!.length() > 0) {
                        recyclerView.layoutManager =
                            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = ReferralAdapter(
                            applicationContext,
                            unpaidarray!!
                        )
                        recyclerView.adapter = adapter
                        noitem.text = "Upaid Referrals"
                    } else {
                        noitem.text = "No Referrals found"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // The profile picture opens VenProfileActivity.
        profilepic.setOnClickListener {
            val i = Intent(baseContext, VenProfileActivity::class.java)
            startActivity(i)
        }

        // This button shares a referral code rather than showing history. It needs profileData
        // with a non-null referral_code, which only a successful getProfile supplies, and it
        // checks for a network connection before opening the chooser.
        viewHistory.setOnClickListener {
            if (profileData != null && profileData!!.referral_code!=null) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    // The share text embeds the vendor's referral code and this app's packageName.
                    val shareBody ="Hi, use my referral code ${profileData!!.referral_code} https://play.google.com/store/apps/details?id=$packageName"
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject")
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                    startActivity(Intent.createChooser(sharingIntent, "Share via"))
                } else {
                    toast("No internet connection")
                }
            } else {
                toast("User details not found, try later")
            }
        }

        // Referrals handed over by the caller; without extras they are fetched from the server
        val myIntent = intent
        val bundle = myIntent.extras
        if (bundle != null) {
            // The caller passes the referrals as a JSON array string under "array", which is
            // parsed straight into couponArray.
            val array = bundle.getString("array")
            couponArray = JSONArray(array)
            // The profile image URL is loaded with Glide. A missing or empty "profile" extra falls
            // back to R.drawable.person. In the network path no image is loaded here.
            if (bundle.containsKey("profile")) {
                val imageurl = bundle.getString("profile")
                if (imageurl != null && imageurl.isNotEmpty()) {
                    Glide.with(applicationContext).load(imageurl).into(profilepic)
                } else {
                    Glide.with(applicationContext).load(R.drawable.person).into(profilepic)
                }
            } else {
                Glide.with(applicationContext).load(R.drawable.person).into(profilepic)
            }
        } else {
            getReferal()
        }

        back.setOnClickListener { onBackPressed() }
        // couponArray is non-null here only in the extras path, because getReferal returns before
        // its response arrives. This list uses CouponListAdapter with this activity as its
        // listener, while the spinner and getReferal use ReferralAdapter.
        if (couponArray != null) {
            if (couponArray!!.length() > 0) {
                recyclerView.layoutManager =
                    LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                val adapter = CouponListAdapter(
                    applicationContext,
                    couponArray!!,
                    this
                )
                recyclerView.adapter = adapter
            }
        }
        // Runs in both paths, so the share button can work whether the referrals came from extras
        // or from the server.
        getProfile()
    }

    /**
     * Fetches the vendor profile so that the share button has a referral_code. It shows no
     * progress dialog and does not change the list.
     */
    private fun getProfile() {
        try {
            // The stored auth token is sent as "Bearer <auth>".
            restService!!.venGetProfile("Bearer ${user!!.auth}")
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>)
                    {
                        // A response that arrives after onDestroy is dropped without touching
                        // views.
                        if(isVisible==true) {
                            try {
                                if (response.body() != null) {
                                    val gsonObj = response.body()!!
                                    val obj = JSONObject(gsonObj.toString())
                                    val status = obj.optString("status")
                                    val message = obj.optString("message")
                                    // Statuses are matched case-insensitively. Here auth_required
                                    // only shows the message, whereas getRedeemedCoupon also
                                    // deletes the user data and restarts at SplashActivity_kotlin.
                                    if (status.equals("auth_required", true)) {
                                        toast(message)
                                    } else if (status.equals("success", true)) {
                                        // getJSONObject throws JSONException when "data" is
                                        // missing; the catch below turns that into a toast of the
                                        // exception message.
                                        val userdata = obj.getJSONObject("data")
                                        if (userdata != null) {
                                            val gson = Gson()
                                            profileData = gson.fromJson(
                                                userdata.toString(),
                                                object : TypeToken<VendorUser>() {}.type
                                            )
                                        }
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast(e.message!!)
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if(isVisible==true) {
                            // The toast helper replaces an empty message with "No Data found".
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            // Reached on synchronous failures before enqueue, such as a null restService or user.
            e.printStackTrace()
            if(isVisible==true) {
                toast("something went wrong")
            }
        }
    }

    override fun associateItemClick(operation: JSONObject, pos: Int) {}

    /**
     * Loads the vendor's referrals from the server and shows the total list. The progress dialog
     * is shown before the call and dismissed first thing in onResponse or in the failure handlers.
     */
    private fun getReferal() {
        try {
            setDialog(true)
            restService!!.getVenReferral("Bearer ${user!!.auth}")
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>)
                    {
                        if(isVisible==true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val gsonObj = response.body()!!
                                    val obj = JSONObject(gsonObj.toString())
                                    val status = obj.optString("status")
                                    obj.optString("message")
                                    // Any status other than success shows nothing and leaves the
                                    // arrays unchanged.
                                    if (status.equals("success", true)) {
                                        // Expects data.referrals with arrays "total", "paid" and
                                        // "unpaid". The arrays are assigned one at a time, so a
                                        // missing key throws part-way through. For example, if
                                        // "unpaid" is absent, couponArray and paidarray already
                                        // hold the new data, unpaidarray keeps its old value, and
                                        // the list is not refreshed.
                                        val dt = obj.getJSONObject("data")
                                        val referrals = dt.getJSONObject("referrals")
                                        couponArray = referrals.getJSONArray("total")
                                        paidarray = referrals.getJSONArray("paid")
                                        unpaidarray = referrals.getJSONArray("unpaid")
                                        // Shows the total list straight away, matching what the
                                        // spinner's position 0 branch builds. An empty total
                                        // leaves the list and title as they were.
                                        if (couponArray != null && couponArray!!.length() > 0) {
                                            recyclerView.layoutManager =
                                                LinearLayoutManager(
                                                    applicationContext,
                                                    LinearLayoutManager.VERTICAL,
                                                    false
                                                )
                                            val adapter = ReferralAdapter(
                                                applicationContext,
                                                couponArray!!
                                            )
                                            recyclerView.adapter = adapter
                                            noitem.text = "All Referrals"
                                        }
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast(e.message!!)
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if(isVisible==true) {
                            toast(t.message ?: "Something went wrong")
                            setDialog(false)
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible==true) {
                toast(e.message ?: "Something went wrong")
                setDialog(false)
            }
        }
    }

    /**
     * Fetches the redeemed coupon history and opens it in a bottom sheet. On auth_required it
     * deletes the stored user and starts SplashActivity_kotlin with NEW_TASK and CLEAR_TASK, which
     * removes this activity from the back stack. Here "data" is read as an array, unlike the
     * object in getReferal, and an empty array only shows "Not found".
     */
    private fun getRedeemedCoupon()
    {
        try {
            setDialog(true)
            restService!!.getRedeemedCoupon("Bearer ${user!!.auth}").enqueue(object :
                Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>)
                {
                    if(isVisible==true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val gsonObj = response.body()!!
                                val obj = JSONObject(gsonObj.toString())
                                val status = obj.optString("status")
                                val message = obj.optString("message")
                                if (status.equals("auth_required", true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    startActivity(
                                        Intent(baseContext, SplashActivity_kotlin::class.java)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    )
                                } else if (status.equals("success", true)) {
                                    val dataarry = obj.getJSONArray("data")
                                    if (dataarry != null && dataarry.length() > 0) {
                                        detailDialog(dataarry)
                                    } else {
                                        toast("Not found")
                                    }
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("failed to update")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible==true) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible==true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * couponArray holds either the server's "total" list or the array passed in the extras.
     * paidarray and unpaidarray are filled only by getReferal.
     */
    private var couponArray: JSONArray? = null
    private var paidarray: JSONArray? = null
    private var unpaidarray: JSONArray? = null


    /**
     * Builds a new BottomSheetDialog on each call, listing the given array through
     * CouponHistoryAdapter. The sheet is cancelable and its back icon also dismisses it. Its
     * content view fills the width and wraps its height.
     */
    private fun detailDialog(array: JSONArray) {
        val dialog = BottomSheetDialog(this, R.style.BottomDialogs)
        val layout_bottom_gallery_dialog: View =
            LayoutInflater.from(this).inflate(R.layout.view_redeemed_coupon, null)
        val iv_back_btn: ImageView = layout_bottom_gallery_dialog.findViewById(R.id.iv_back)
        val rv_list: RecyclerView = layout_bottom_gallery_dialog.findViewById(R.id.rv_list)
        dialog.setCancelable(true)
        rv_list.layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        val adapter = CouponHistoryAdapter(
            applicationContext,
            array
        )
        rv_list.adapter = adapter
        iv_back_btn.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(
            layout_bottom_gallery_dialog,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        dialog.show()
    }

    /**
     * Null-safe, so a call before onCreate has built the dialog does nothing.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Empty text is replaced with "No Data found" so that no blank toast appears. The toast uses
     * applicationContext.
     */
    private fun toast(mes:String){
        var mess:String=mes
        if (TextUtils.isEmpty(mes)){
            mess="No Data found"
        }
        Toast.makeText(applicationContext, mess, Toast.LENGTH_SHORT).show()
    }

    /**
     * Clearing the flag before super.onDestroy makes every pending callback skip its UI work. The
     * requests themselves are not cancelled and still complete.
     */
    override fun onDestroy() {
        isVisible=false
        super.onDestroy()
    }
}

/*
 * Shows the signed-in user's dashboard. It reads the stored user from DbHelper as JSON, then uses
 * that user's auth token with the app's ApiService to fetch dashboard figures (wallet, coupons,
 * referrals) and the profile (name, photo). Both requests start in onCreate and again from the
 * refresh icon. Only the dashboard request shows and hides the shared progress dialog. Both
 * callbacks check isVisible, which is true from onCreate until onDestroy, before touching views,
 * and each navigation icon checks the network at click time and toasts when there is none.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity() {
    /**
     * Filled only when DbHelper holds non-empty user JSON. While it is null, both requests throw
     * at user!! before anything is sent, and their catch blocks show the toast.
     */
    var user: User? = null
    private var restService: ApiService? = null
    internal var close: ImageView? = null
    /**
     * Built once in onCreate from the progressdialog layout and shown or dismissed only through
     * setDialog.
     */
    private var dialog: AlertDialog?=null
    /**
     * Null before onCreate and false after onDestroy. Callbacks compare it with == true, so both
     * cases count as not visible and late responses leave views and the dialog alone.
     */
    private var isVisible: Boolean?=null
    private var dbHelper: DbHelper? = null
    internal var refresh: ImageView? = null

    internal var name: TextView? = null
    internal var viewProfile: TextView? = null
    internal var profilePic: CircularImageView? = null
    internal var wallet: TextView? = null
    internal var viewWallet: ImageView? = null
    internal var totalCoupon: ProgressBar? = null
    internal var totalCouponCount: TextView? = null
    internal var usedCoupon: ProgressBar? = null
    internal var usedCouponCount: TextView? = null
    internal var pendingCoupon: ProgressBar? = null
    internal var pendingCouponCount: TextView? = null
    internal var viewCoupon: TextView? = null

    internal var totalReferrals: ProgressBar? = null
    internal var totalReferralsCount: TextView? = null
    internal var paidReferrals: ProgressBar? = null
    internal var paidReferralsCount: TextView? = null
    internal var unpaidReferrals: ProgressBar? = null
    internal var unpaidReferralsCount: TextView? = null
    internal var viewReferrals: TextView? = null

    /**
     * Replaced on each successful profile response and read only inside that response handler.
     */
    var profileData: User? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        isVisible = true
        // The Retrofit service is the shared instance held by MainApplication, not one built per
        // screen.
        restService = (application as MainApplication).client
        val alert = AlertDialog.Builder(this)
        val layout = layoutInflater.inflate(R.layout.progressdialog, null);
        alert.setView(layout)
        dialog = alert.create()
        dbHelper = DbHelper(applicationContext)
        // A null or empty result skips parsing and leaves user null.
        var userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson(userData, object : TypeToken<User>() {}.type)
        }
        refresh = findViewById(R.id.iv_reload)
        close = findViewById(R.id.iv_open_nav)
        name = findViewById(R.id.tv_name)
        viewProfile = findViewById(R.id.tv_view_profile)
        profilePic = findViewById(R.id.iv_profile_nv)
        wallet = findViewById(R.id.tv_wallet_amount)
        viewWallet = findViewById(R.id.iv_view_wallet)
        totalCoupon = findViewById(R.id.pb_yc_1)
        totalCouponCount = findViewById(R.id.tv_total_yc_count)
        usedCoupon = findViewById(R.id.pb_yc_2)
        usedCouponCount = findViewById(R.id.tv_used_count)
        pendingCoupon = findViewById(R.id.pb_yc_3)
        pendingCouponCount = findViewById(R.id.tv_pending_count)
        viewCoupon = findViewById(R.id.tv_view_coupon)
        totalReferrals = findViewById(R.id.pb_yr_1)
        totalReferralsCount = findViewById(R.id.tv_total_yr_count)
        paidReferrals = findViewById(R.id.pb_yr_2)
        paidReferralsCount = findViewById(R.id.tv_paid_count)
        unpaidReferrals = findViewById(R.id.pb_yr_3)
        unpaidReferralsCount = findViewById(R.id.tv_unpaid_count)
        viewReferrals = findViewById(R.id.tv_view_referal)

        // Each navigation listener checks connectivity when it is clicked, not when it is set up.
        viewProfile!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(NetworkUtil().isNetworkAvailable(applicationContext)){
                    startActivity(Intent(baseContext, ProfileActivity::class.java))
                }else{
                    toast("No internet connection")
                }
            }
        })

        viewWallet!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(NetworkUtil().isNetworkAvailable(applicationContext)){
                    startActivity(Intent(baseContext, WalletActivity::class.java))
                }else{
                    toast("No internet connection")
                }
            }
        })

        viewCoupon!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(NetworkUtil().isNetworkAvailable(applicationContext)){
                    startActivity(Intent(baseContext, ViewAllCouponActivity::class.java))
                }else{
                    toast("No internet connection")
                }
            }
        })

        viewReferrals!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(NetworkUtil().isNetworkAvailable(applicationContext)){
                    startActivity(Intent(baseContext, InviteActivity::class.java))
                }else{
                    toast("No internet connection")
                }
            }

        })

        // Shown until a successful dashboard response writes the real balance.
        wallet!!.text = getString(R.string.rupees)+" 000"

        close!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // onBackPressed only calls super, so this icon acts like the system back key.
                onBackPressed()
            }

        })

        refresh!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(NetworkUtil().isNetworkAvailable(applicationContext)){
                    // Runs both requests again. Only getDashboard raises the progress dialog, so a
                    // slower profile response can still arrive after it has gone.
                    getDashboard()
                    getProfile()
                }else{
                    toast("No internet connection")
                }
            }

        })

        // The first load has no connectivity check, so an offline start reaches onFailure and
        // toasts the exception message.
        getDashboard()
        getProfile()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Cleared before super so that any callback arriving from here on skips all view work.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Shows the dialog, then enqueues the dashboard call. The callback dismisses the dialog, and
     * on a "success" status copies the wallet balance, coupon counts and referral array lengths
     * into their views. Any other status toasts the server message.
     */
    private fun getDashboard(){
        try {
            setDialog(true)
            // The token is sent as a bearer header, e.g. auth "abc" becomes "Bearer abc".
            val call = restService!!.getDashboard("Bearer "+ user!!.auth)
            call.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    // The dialog is dismissed only inside this check, so nothing touches it once
                    // the activity is destroyed.
                    if (isVisible == true) {
                        setDialog(false)
                        if (response.body() != null) {
                            try {
                                // The Gson JsonObject body is turned into text and parsed again
                                // with org.json so the opt/get helpers below can be used.
                                val loginObj: JSONObject =
                                    JSONObject(response.body().toString())
                                val status = loginObj.optString("status")
                                val msg = loginObj.optString("message")
                                // The check ignores case, so "SUCCESS" also passes. An empty
                                // message reaches toast, which shows "No Data found" instead.
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws JSONException when "data" is missing or
                                    // is not an object. The catch below only logs it, so no view
                                    // changes.
                                    val data = loginObj.getJSONObject("data")
                                    if (data != null) {
                                        // optString returns "" for a missing key, so the view then
                                        // shows the rupee string followed by a space only.
                                        wallet!!.text = getString(R.string.rupees)+" "+data.optString("wallet_balance")

                                        // optJSONObject returns null when the key is absent, and
                                        // the counts from it are then null and left as they were.
                                        val couponObj = data.optJSONObject("coupons")
                                        // getString never returns null. It throws when the key is
                                        // missing from a coupons object that is there.
                                        val totalC = couponObj?.getString("total")
                                        val usedC = couponObj?.getString("used")
                                        val pendingC = couponObj?.getString("pending")

                                        val referralsObj = data.optJSONObject("referrals")
                                        // Referrals come as arrays, and only their sizes are
                                        // shown. For example, a "total" array of 3 entries shows
                                        // "3", and a missing array leaves its count unchanged.
                                        val plus = referralsObj?.optJSONArray("total")
                                        val paids = referralsObj?.optJSONArray("paid")
                                        val unpaids = referralsObj?.optJSONArray("unpaid")

                                        if(totalC!=null)
                                            totalCouponCount!!.text = totalC
                                        if(usedC!=null)
                                            usedCouponCount!!.text = usedC
                                        if(pendingC!=null)
                                            pendingCouponCount!!.text = pendingC

                                        if(plus!=null)
                                            totalReferralsCount!!.text = plus.length().toString()
                                        if(paids!=null)
                                            paidReferralsCount!!.text = paids.length().toString()
                                        if(unpaids!=null)
                                            unpaidReferralsCount!!.text = unpaids.length().toString()


                                    }
                                } else {
                                    toast(msg)
                                }
                            } catch (e: JSONException) {
                                // The dialog was already dismissed above, so a malformed body ends
                                // with a logged trace and no message to the user.
                                e.printStackTrace()
                            }
                        } else {
                            // Retrofit gives a null body for non-2xx responses, so server errors
                            // land here.
                            toast("Something went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        // A connection failure shows the exception's message, or the generic text
                        // when the message is null.
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            // Only exceptions thrown before or while enqueuing reach this block, e.g. a null user
            // or restService. The dialog opened above is closed here.
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("something went wrong")
            }
        }

    }

    /**
     * Same request pattern as getDashboard, but without the progress dialog. On success it maps
     * "data" into a User and sets the greeting and profile photo.
     */
    private fun getProfile(){
        try {

            val call = restService!!.getProfile("Bearer "+ user!!.auth)
            call.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true) {
                        if (response.body() != null) {
                            try {
                                val loginObj: JSONObject =
                                    JSONObject(response.body().toString())
                                val status = loginObj.optString("status")
                                val msg = loginObj.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val data = loginObj.getJSONObject("data")
                                    if (data != null) {
                                        val mapper = Gson()
                                        // Gson fills the User fields from the "data" object.
                                        // Fields absent from the JSON stay null and are skipped
                                        // below.
                                        profileData = mapper.fromJson(
                                            data.toString(),
                                            object : TypeToken<User>() {}.type
                                        )

                                        profileData?.let {
                                            if (it.name != null)
                                                // A name "A" shows "Hello, A". A null name keeps
                                                // whatever the view already showed.
                                                name!!.text = "Hello, " + it.name
                                            if (it.photo != null)
                                                // Glide is started with the application context, so
                                                // the image load is not bound to this activity's
                                                // lifecycle.
                                                Glide.with(applicationContext)
                                                    .load(it.photo)
                                                    .into(profilePic!!)

                                        }
                                    }
                                } else {
                                    toast(msg)
                                }
                            } catch (e: JSONException) {
                                // Parse errors are only logged, and the greeting and photo keep
                                // their previous contents.
                                e.printStackTrace()
                            }
                        } else {
                            toast("Something went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            // Reached when user or restService is null, since the !! throws before the call is
            // enqueued.
            e.printStackTrace()
            if (isVisible == true) {
                toast("something went wrong")
            }
        }
    }



    /**
     * Replaces an empty message with "No Data found" so a toast never shows blank. Uses
     * baseContext and a short duration.
     */
    private fun toast(mes: String) {
        var msg = mes
        if (msg.isEmpty()) {
            msg = "No Data found"
        }
        Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
    }

    private fun setDialog(show:Boolean){
        // Safe calls make this a no-op if the dialog was never built.
        if (show) dialog?.show() else dialog?.dismiss()
    }
}

/*
 * Runs the vendor dashboard screen. It reads the stored vendor record from DbHelper to get an auth
 * token, then sends two Retrofit requests, one for dashboard figures and one for the profile, when
 * the screen is created and again on each reload tap. The dashboard response fills in the wallet
 * balance and the referral counts. The profile response fills in the greeting and the photo. Both
 * callbacks check isVisible, which is set to true in onCreate and to false in onDestroy, so a
 * response that arrives after the screen is destroyed changes nothing.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.VendorUser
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

class VenDashboardActivity : AppCompatActivity() {
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    /**
     * Filled from the profile response, separately from user, which comes from the local database.
     */
    var profileData: VendorUser? = null
    /**
     * A nullable flag that is only tested with == true, so null counts the same as not visible.
     */
    private var isVisible: Boolean? = null
    /**
     * The progress dialog, built once in onCreate. Only getDashboard shows and dismisses it;
     * getProfile runs without it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Parsed from the stored user data. Its auth field builds the Bearer header for both requests.
     * It stays null when nothing is stored.
     */
    var user: VendorUser? = null
    internal var close: ImageView? = null
    internal var refresh: ImageView? = null
    internal var name: TextView? = null
    internal var viewProfile: TextView? = null
    internal var profilePic: CircularImageView? = null
    internal var wallet: TextView? = null
    internal var viewWallet: ImageView? = null
    internal var viewEarning: TextView? = null
    internal var totalEarning: TextView? = null
    internal var monthlyEarning: TextView? = null
    internal var todatEarning: TextView? = null
    internal var todayOrder: TextView? = null
    internal var monthlyOrder: TextView? = null
    internal var totalOrder: TextView? = null
    internal var viewOrders: TextView? = null
    internal var totalReferral: TextView? = null
    internal var paidReferral: TextView? = null
    internal var unpaidReferral: TextView? = null
    internal var viewReferral: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ven_dashboard)
        // Set before the first requests are sent, because every callback skips its work unless
        // this is true.
        isVisible = true
        // The cast works only when the application class is MainApplication. The shared client
        // comes from there.
        restService = (getApplication() as MainApplication).client
        val alertInflater = layoutInflater
        // The progressdialog layout is inflated once and wrapped in a single AlertDialog that
        // setDialog reuses.
        val alertLayout = alertInflater.inflate(R.layout.progressdialog, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(alertLayout)
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // A stored JSON string. When it is null or empty the parse is skipped and user stays null.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            val gson = Gson()
            // An anonymous TypeToken subclass keeps the VendorUser type so Gson can build the
            // object.
            user = gson.fromJson<VendorUser>(userData, object : TypeToken<VendorUser>() {

            }.type)
        }
        refresh = findViewById(R.id.iv_reload)
        close = findViewById(R.id.iv_open_nav)
        name = findViewById(R.id.tv_name)
        viewProfile = findViewById(R.id.tv_view_profile)
        profilePic = findViewById(R.id.iv_profile_nv)

        wallet = findViewById(R.id.tv_wallet_amount)
        viewWallet = findViewById(R.id.iv_view_wallet)

        viewEarning = findViewById(R.id.tv_view_earning)
        todatEarning = findViewById(R.id.tv_today_earning)
        monthlyEarning = findViewById(R.id.tv_earning_monthly)
        totalEarning = findViewById(R.id.tv_total_earning)

        viewOrders = findViewById(R.id.tv_view_booking)
        todayOrder = findViewById(R.id.tv_today_booking)
        totalOrder = findViewById(R.id.tv_total_booking)
        monthlyOrder = findViewById(R.id.tv_monthly_booking)

        viewReferral = findViewById(R.id.tv_view_referral)
        totalReferral = findViewById(R.id.tv_today_referral)
        paidReferral = findViewById(R.id.tv_paid)
        unpaidReferral = findViewById(R.id.tv_unpaid)


        // Each navigation tap checks the network first and only shows a toast when offline.
        viewProfile!!.setOnClickListener({
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                startActivity(Intent(baseContext, VenProfileActivity::class.java))
            } else {
                toast("No internet connection")
            }
        })

        // Sends an implicit broadcast with action set_wallet and then closes this screen. The
        // earning link below sends the same action.
        viewWallet!!.setOnClickListener({
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val i = Intent().setAction("set_wallet")
                sendBroadcast(i)
                finish()
            } else {
                toast("No internet connection")
            }
        })

        viewEarning!!.setOnClickListener({
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val i = Intent().setAction("set_wallet")
                sendBroadcast(i)
                finish()
            } else {
                toast("No internet connection")
            }
        })
        // Same pattern as the wallet link, but the broadcast action is set_booking.
        viewOrders!!.setOnClickListener({
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val i = Intent().setAction("set_booking")
                sendBroadcast(i)
                finish()
            } else {
                toast("No internet connection")
            }
        })

        viewReferral!!.setOnClickListener({
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                startActivity(Intent(baseContext, VenReferralActivity::class.java))
            } else {
                toast("No internet connection")
            }
        })

        // Shows the rupee sign followed by 000 until a successful dashboard response writes
        // wallet_balance over it.
        wallet!!.text = getString(R.string.rupees) + " " + "000"
        close!!.setOnClickListener({
            onBackPressed()
        })

        // Reload sends both requests again. Only this path checks the network; the two calls at
        // the end of onCreate go out without a check and report problems through onFailure.
        refresh!!.setOnClickListener({
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                getDashboard()
                getProfile()
            } else {
                toast("No internet connection")
            }
        })
        getDashboard()
        getProfile()
    }

    /**
     * Only delegates to the default behaviour, which the close icon also triggers.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Cleared before super.onDestroy so that callbacks still pending see the screen as gone.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Shows the dialog and queues the dashboard request. The dialog is dismissed in every outcome:
     * response, failure, or an exception thrown before queuing while the screen is visible.
     */
    private fun getDashboard() {

        try {
            setDialog(true)
            restService!!.getVenDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is turned into text and parsed again as an
                                // org.json JSONObject, so the opt and get methods below can be
                                // used.
                                val resp = response.body()!!.toString()
                                val obj = JSONObject(resp)
                                // optString returns an empty string when the key is missing.
                                // toast() then shows "No Data found" instead of a blank message.
                                val status = obj.optString("status")
                                val message = obj.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws JSONException when data is missing.
                                    // That is caught below and leaves every view unchanged.
                                    val data = obj.getJSONObject("data")
                                    if (data != null) {
                                        // Written before the referral fields are read. If
                                        // referrals or one of its arrays is missing, the wallet is
                                        // already updated while the counts keep their old text.
                                        wallet!!.text = getString(R.string.rupees) + " " + data.optString("wallet_balance")
                                        val coupon = data.optJSONObject("coupons")
                                        val referral = data.getJSONObject("referrals")
                                        val totalRef = referral.getJSONArray("total")
                                        val paidRef = referral.getJSONArray("paid")
                                        val unpaidRef = referral.getJSONArray("unpaid")
                                        // The counts are array lengths, not numeric fields. For
                                        // example, a total array of 3 entries with 1 paid and 2
                                        // unpaid shows 3, 1 and 2.
                                        totalReferral!!.text = totalRef.length().toString()
                                        paidReferral!!.text = paidRef.length().toString()
                                        unpaidReferral!!.text = unpaidRef.length().toString()

                                    }
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            // Parse errors here are only printed; no toast is shown.
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        // A network or conversion failure shows the throwable's message, or a
                        // generic text when the message is null.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown while building or queuing the call, such as a null user or
            // restService. The callbacks never run in that case.
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("something went wrong")
            }
        }
    }

    /**
     * Queues the profile request without the progress dialog. The responses are handled in the
     * same order of checks as getDashboard: a visibility guard, then a null body, then the status.
     */
    private fun getProfile() {
        try {

            restService!!.venGetProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (isVisible == true) {
                        try {

                            if (response.body() != null) {
                                val resp = response.body()!!.toString()
                                val obj = JSONObject(resp)
                                val status = obj.optString("status")
                                val message = obj.optString("message")
                                // auth_required is checked before success, but it only shows the
                                // server's message and does nothing else.
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    val data = obj.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        // The whole data object is mapped onto VendorUser, so the
                                        // greeting and photo depend on Gson matching the field
                                        // names.
                                        profileData = gson.fromJson<VendorUser>(data.toString(), object : TypeToken<VendorUser>() {

                                        }.type)
                                        if (profileData != null) {
                                            // Each field is applied only when present, so a
                                            // profile without a name keeps the layout's default
                                            // text.
                                            if (profileData!!.name != null)
                                                name!!.text = "Hello, ${profileData!!.name}"
                                            if (profileData!!.photo!= null) {
                                                // Glide loads the photo URL into the circular view
                                                // using the application context rather than the
                                                // activity.
                                                Glide.with(applicationContext).load(profileData!!.photo).into(profilePic!!)
                                            }
                                        }
                                    }
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            // Unlike getDashboard, a parse error here also reaches the user as a
                            // toast.
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        // No dialog to dismiss here, so a failure only produces a toast.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast("something went wrong")
            }
        }
    }

    /**
     * Shows a short toast. An empty message, for example a status of "error" with no message key,
     * becomes "No Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty())
            mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }
    /**
     * Null-safe on the dialog, so it does nothing if called before onCreate has built it.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else dialog?.dismiss()
    }

}

/*
 * Shows a vendor's coupon screen, where the vendor can redeem a typed coupon code or view their
 * redemption history. Both actions go through the API client held by the application and
 * authenticate with the vendor user stored in the local database. Each action is a getter-only
 * property that enqueues an asynchronous Retrofit call when read. The callbacks branch on the
 * reply's "status" field, and on "auth_required" they delete the stored user and restart at the
 * splash screen. A shared isVisible flag, set true in onCreate and false in onDestroy, gates every
 * callback so views are touched only while the activity is alive. Redeeming blocks the screen with
 * a modal progress dialog, while history uses the inline progress bar and ends in a bottom sheet.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.adapter.VenCouponListAdapter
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

class VenCouponActivity : AppCompatActivity(),
    VenCouponListAdapter.NotifyOnClickListener {
    internal var back: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var profilepic: CircularImageView? = null
    internal var progressBar2: ProgressBar? = null
    internal var empty: TextView? = null
    internal var editText: EditText? = null
    internal var apply: Button? = null
    internal var viewHistory: Button? = null
    /**
     * Lifecycle flag read by every async callback; callbacks compare it with == true, so the
     * initial null counts the same as not visible.
     */
    private var isVisible: Boolean? = null
    private var couponArray: JSONArray? = null
    /**
     * Parsed in onCreate from the JSON string kept by DbHelper; both requests read user!!.auth
     * inside their try blocks, so a missing user ends in the generic catch rather than a crash.
     */
    var user: VendorUser? = null
    private var restService: ApiService? = null
    /**
     * Modal progress dialog built once in onCreate; it is shown and dismissed only through
     * setDialog.
     */
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_coupon)
        isVisible = true
        // Shared Retrofit service created by the application class, so this screen makes no client
        // of its own.
        restService = (application as MainApplication).client
        val builder = AlertDialog.Builder(this)
        // The progress layout is inflated with no parent because an AlertDialog supplies its own
        // container.
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        // Only a non-empty stored string is parsed; otherwise user stays null.
        if (userData != null && userData.isNotEmpty()) {
            val gson = Gson()
            user = gson.fromJson(userData, object : TypeToken<VendorUser>() {}.type)
        }
        back = findViewById(R.id.iv_back)
        profilepic = findViewById(R.id.iv_profile)
        recyclerView = findViewById(R.id.rv_list)
        progressBar2 = findViewById(R.id.progress3)
        empty = findViewById(R.id.tv_empty)
        editText = findViewById(R.id.et_coupon)
        apply = findViewById(R.id.btn_apply)
        viewHistory = findViewById(R.id.tv_viewhistory)
        apply!!.setOnClickListener { }
        profilepic!!.setOnClickListener {
            val intent = Intent(
                baseContext,
                VenProfileActivity::class.java
            )
            startActivity(intent)
        }
        // A missing extras bundle, a missing "profile" key and an empty URL all fall back to the
        // bundled person drawable.
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("profile")) {
                val str = extras.getString("profile")
                if (str != null && str.isNotEmpty()) {
                    Glide.with(
                        applicationContext
                    ).load(str).into(profilepic!!)
                } else {
                    Glide.with(applicationContext)
                        .load(R.drawable.person)
                        .into(profilepic!!)
                }
            } else {
                Glide.with(applicationContext)
                    .load(R.drawable.person).into(
                        profilepic!!
                    )
            }
        } else {
            Glide.with(applicationContext)
                .load(R.drawable.person).into(
                    profilepic!!
                )
        }
        back!!.setOnClickListener { onBackPressed() }
        // Replaces the empty listener set above. The blank check trims the input, but the code
        // sent to the server is the untrimmed text.
        apply!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (editText!!.getText().toString()
                        .trim().isEmpty()
                ) {
                    toast("Enter Coupon Code")
                } else {
                    // Reading the property runs its getter, which starts the redeem request; the
                    // value itself is Unit.
                    applyCoupon
                }
            } else {
                toast("No internet connection")
            }
        }
        viewHistory!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                // Reading this property starts the history request and, on a non-empty result,
                // opens the bottom sheet.
                coupon
            } else {
                toast("No internet connection")
            }
        }
    }

    /**
     * Sends the entered code to the redeem endpoint with the stored bearer token. The progress
     * dialog shown first is dismissed on every visible outcome: response, network failure, or an
     * exception thrown while building the call.
     */
    private val applyCoupon: Unit
        get() {
            try {
                setDialog(true)
                restService!!.venredeemCoupon(
                    "Bearer " + user!!.auth,
                    editText!!.getText().toString()
                ).enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            progressBar2!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {
                                    // The Gson JsonObject is turned back into text and reparsed
                                    // with org.json, so a malformed body goes to the JSONException
                                    // catch.
                                    val jsonObject = JSONObject(response.body()!!.toString())
                                    val st = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    // Clearing the stored user and starting the splash screen with
                                    // NEW_TASK and CLEAR_TASK removes this task's activities, so
                                    // Back cannot return to this screen.
                                    if (st.equals("auth_required", ignoreCase = true)) {
                                        toast(message)
                                        DbHelper(applicationContext)
                                            .deleteUserData()
                                        val intent = Intent(
                                            baseContext,
                                            SplashActivity_kotlin::class.java
                                        )
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                    } else if (st.equals("success", ignoreCase = true)) {
                                        val builder =
                                            AlertDialog.Builder(
                                                this@VenCouponActivity,
                                                R.style.AlertDialogTheme
                                            )
                                        // Not cancelable, so only Okay closes it, and Okay also
                                        // clears the input field for the next code.
                                        builder.setCancelable(false).setMessage(message)
                                            .setPositiveButton(
                                                "Okay"
                                            ) { dialog, _ ->
                                                dialog.dismiss()
                                                editText!!.text.clear()
                                            }.show()
                                    } else {
                                        // Any other status shows the server's message; an empty
                                        // message becomes "No Data found" in toast.
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast("Something went wrong")
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        if (isVisible == true) {
                            toast("Something went wrong")
                            setDialog(false)
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                if (isVisible == true) {
                    toast("Something went wrong")
                    setDialog(false)
                }
            }
        }

    /**
     * The null-safe calls make this a no-op if the dialog has not been built yet.
     */
    fun setDialog(show: Boolean) {
        if (show) {
            dialog?.show()
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Fetches the vendor's redemption history using the inline progress bar rather than the modal
     * dialog. The request succeeds only when the status is "success" and "data" holds a non-empty
     * array.
     */
    private val coupon: Unit
        get() {
            try {
                progressBar2!!.visibility = View.VISIBLE
                restService!!.venGetCouponHistory("Bearer " + user!!.auth)
                    .enqueue(object : Callback<JsonObject?> {
                        override fun onResponse(
                            call: Call<JsonObject?>,
                            response: Response<JsonObject?>
                        ) {
                            if (isVisible == true) {
                                progressBar2!!.visibility = View.GONE
                                try {
                                    if (response.body() != null) {
                                        val jsonObject = JSONObject(response.body()!!.toString())
                                        val st = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        if (st.equals("auth_required", ignoreCase = true)) {
                                            toast(message)
                                            DbHelper(applicationContext)
                                                .deleteUserData()
                                            val intent = Intent(
                                                baseContext,
                                                SplashActivity_kotlin::class.java
                                            )
                                            intent.flags =
                                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            startActivity(intent)
                                        } else if (st.equals("success", ignoreCase = true)) {
                                            // getJSONArray throws when "data" is missing or not an
                                            // array, so that case shows the exception text through
                                            // the catch below.
                                            val array = jsonObject.getJSONArray("data")
                                            if (array != null && array.length() > 0) {
                                                detailDialog(array)
                                            } else {
                                                // A status other than "success" or "auth_required"
                                                // falls through with only the progress bar hidden,
                                                // and no message is shown.
                                                toast("Not found")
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

                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                            if (isVisible == true) {
                                // Shows the transport error text, for example a timeout message,
                                // falling back to a fixed text when it has none.
                                toast(t.message ?: "Something went wrong")
                                progressBar2!!.visibility = View.GONE
                            }
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
                if (isVisible == true) {
                    toast(e.message ?: "Something went wrong")
                    progressBar2!!.visibility = View.GONE
                }
            }
        }

    /**
     * Lists the history entries in a bottom sheet, with CouponHistoryAdapter rendering the
     * JSONArray as a vertical list. The sheet closes through its back icon or, since it is
     * cancelable, through Back or an outside tap.
     */
    private fun detailDialog(array: JSONArray) {
        val dialog = BottomSheetDialog(this@VenCouponActivity, R.style.BottomDialogs)
        val view = LayoutInflater.from(this@VenCouponActivity)
            .inflate(R.layout.view_redeemed_coupon, null)
        val imageView = view.findViewById<ImageView>(R.id.iv_back)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_list)
        dialog.setCancelable(true)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        recyclerView.adapter = CouponHistoryAdapter(applicationContext, array)
        imageView.setOnClickListener { dialog.dismiss() }
        // The layout parameters give the sheet full width and a height that wraps the list.
        dialog.setContentView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        dialog.show()
    }

    /**
     * Shows a short toast using the application context, so it stays valid even when called from a
     * late callback.
     */
    fun toast(mes: String) {
        var mes = mes
        // org.json optString returns an empty string for a missing "message", so such replies
        // still show this fallback text.
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Cleared before super so callbacks that arrive after destruction skip all view work; the
        // pending calls themselves keep running.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Required by VenCouponListAdapter.NotifyOnClickListener; item clicks have no effect on this
     * screen.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int) {}
}

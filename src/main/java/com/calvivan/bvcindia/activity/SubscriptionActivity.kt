/*
 * Lets a signed-in user pick a membership plan and pay for it from the wallet balance. onCreate
 * reads the stored user, then getProfile loads the profile and getSub fills the list with plans.
 * onResume calls getDashboard, which refreshes walletBalance and reopens the popup for the last
 * plan clicked. Clicking a plan runs sub: its popup checks coupon and referral codes, then calls
 * subNow when the balance covers the amount, or opens AddToWalletActivity for the shortfall.
 * Network callbacks act only while isVisible is true, and an auth_required status wipes the stored
 * user and restarts at SplashActivity_kotlin with a cleared task.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.SubscriptionAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives plan clicks from SubscriptionAdapter through associateItemClick. Every request goes
 * through the ApiService taken from MainApplication and sends the stored user's auth value as a
 * Bearer header.
 */
class SubscriptionActivity : AppCompatActivity(), SubscriptionAdapter.StoreOnClickListener {
    /**
     * Id of the plan in the latest popup, set by sub. subNow reads it with !!, so calling subNow
     * before any sub throws inside its try and ends in a toast.
     */
    private var subscriptionId: String? = null
    internal var back: ImageView? = null
    internal var title: TextView? = null
    internal var recyclerView: RecyclerView? = null
    internal var empty: TextView? = null
    private var restService: ApiService? = null
    /**
     * Set only in associateItemClick. Reading it before the first plan click throws
     * UninitializedPropertyAccessException, which the try around sub in getDashboard catches.
     */
    lateinit var jsonobj : JSONObject
    /**
     * Decoded from DbHelper in onCreate. When nothing is stored it stays null, and each request
     * then throws on user!! inside its own try, ending in a toast.
     */
    var user: User? = null
    /**
     * Filled only by a successful getProfile; generateHashInputString reads its email with !!.
     */
    var profileData: User? = null
    internal var progressBar: ProgressBar? = null
    /**
     * True from onCreate until onDestroy; every callback checks it so that no dialog, view or
     * toast is touched after the activity is gone.
     */
    private var isVisible = false
    private var dbHelper: DbHelper? = null
    private var walletBalance: String? = null
    private var associateArray: JSONArray? = null
    /**
     * One modal progress dialog shared by getProfile, getDashboard, applyCupon, applyReferral and
     * subNow. Because it is a single instance, the first of two overlapping calls to finish hides
     * it for both.
     */
    private var dialog: AlertDialog? = null
    /**
     * Referral code the server accepted in applyReferral; reset to null when a later attempt is
     * rejected or returns no body.
     */
    private var refCode: String? = null
    /**
     * Coupon code the server accepted in applyCupon, with the same reset rules as refCode.
     */
    private var cuponCode: String? = null
    /**
     * Point at views inside the most recently built popup, because sub rebinds both on every call,
     * so a late callback marks the popup currently open.
     */
    internal var refferalApplied: TextView? = null
    internal var couponApplied: TextView? = null
    private var PERMISSION_CODE: Int? = 1001;    private var hash = ""
    private var udf1: String? = ""
    private var udf2: String? = ""
    private var udf3: String? = ""
    private var udf4: String? = ""
    private var udf5: String? = ""
    private var udf6: String? = ""
    private var udf7: String? = ""
    private var udf8: String? = ""
    private var udf9: String? = ""
    private var udf10: String? = ""
    private var salt = "YOUR_SALT"
    private var merchant_id = "YOUR_MERCHANT_ID"

    /**
     * Order matters: the progress dialog is built before getProfile can show it, and user is
     * decoded before any request reads user!!.auth.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_subscription)
        isVisible = true
        restService = (application as MainApplication).client

        //dialog
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()

        //initialise
        dbHelper = DbHelper(applicationContext)
        // getuserData returns the user as JSON text; a null or empty value leaves user null.
        val temp = dbHelper!!.getuserData()
        if (temp != null && temp.isNotEmpty()) {
            val gSon = Gson()
            val type = object : TypeToken<User?>() {}.type
            user = gSon.fromJson(temp, type)
        }
        title = findViewById(R.id.tv_title)
        title!!.text = "Select Membership"
        back = findViewById(R.id.iv_back)
        progressBar = findViewById(R.id.progress2)
        empty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.rv_list)
        // The inline progress bar starts hidden and is shown only by getSub.
        progressBar!!.visibility = View.GONE
        back!!.setOnClickListener { onBackPressed() }
        recyclerView!!.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        // Only the profile request is gated on connectivity; getSub below always runs, and offline
        // it ends in its onFailure toast.
        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            getProfile()
        } else {
            network()
        }
        getSub()
    }

    /**
     * Uses ?. so a call made before the dialog is built does nothing.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            dialog?.show()
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Close finishes the activity. Try Again retries only getProfile, and only when the network is
     * back; otherwise it shows a toast.
     */
    private fun network() {
        AlertDialog.Builder(this)
            .setTitle("No internet")
            .setMessage("No internet connection, check your internet connection")
            .setPositiveButton("close") { dialog, _ ->
                finish()
                dialog.dismiss()
            }
            .setNegativeButton("Try Again") { dialog: DialogInterface, _: Int ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    getProfile()
                    dialog.dismiss()
                } else {
                    toast("No internet connection")
                }
            }
            .show()
    }

    /**
     * Loads the full profile into profileData for later use; the result shows nothing on screen
     * except toasts.
     */
    private fun getProfile() {
        try {
            setDialog(true)
            // The outer try catches failures raised before the request is queued, such as a null
            // user; the callback handles the asynchronous result.
            restService!!.getProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val body = response.body()!!
                                val `object` = JSONObject(body.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                // The server signals an expired session with auth_required. The
                                // stored user is deleted and the splash screen opens in a fresh
                                // task, so Back cannot return here.
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(msg)
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    val obj2 = `object`.getJSONObject("data")
                                    if (obj2 != null) {
                                        // Only a success status with a data object replaces
                                        // profileData; any other status just shows the server
                                        // message.
                                        profileData = Gson().fromJson(obj2.toString(), object : TypeToken<User?>() {}.type)
                                    }
                                } else {
                                    toast(msg)
                                }
                            } else toast("Something went wrong")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Shows the parser's message, so a missing data object surfaces as a
                            // JSON error toast.
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible) {
                setDialog(false)
                toast("something went wrong")
            }
        }
    }

    /**
     * Uses the inline progress bar instead of the shared dialog, so it runs alongside getProfile
     * without either hiding the other's indicator.
     */
    private fun getSub() {
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.getSubscription("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible) {
                        progressBar!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                val body = response.body()!!
                                val `object` = JSONObject(body.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // getJSONArray throws JSONException when data is absent, which
                                    // lands in the catch below and toasts the parser message.
                                    val arr = `object`.getJSONArray("data")
                                    if (arr != null && arr.length() > 0) {
                                        // A non-empty array becomes a new adapter with this
                                        // activity as the click listener; an empty one leaves the
                                        // list as it was and shows tv_empty instead.
                                        recyclerView!!.adapter = SubscriptionAdapter(applicationContext, arr, this@SubscriptionActivity)
                                        empty!!.visibility = View.GONE
                                    } else {
                                        empty!!.visibility = View.VISIBLE
                                    }
                                } else {
                                    toast(msg)
                                }
                            } else toast("Something went wrong")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible) {
                        progressBar!!.visibility = View.GONE
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible) {
                progressBar!!.visibility = View.GONE
                toast("Something went wrong")
            }
        }
    }

    /**
     * Builds a fresh full-screen popup for one plan on every call; nothing is reused, so calls
     * from both a click and getDashboard each open their own dialog.
     */
    fun sub(ope: JSONObject) {
        val bottomsheet = Dialog(this, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.subscription_popup, null)
        val title = view.findViewById<TextView>(R.id.tv_title)
        val price = view.findViewById<TextView>(R.id.tv_amount)
        val desc = view.findViewById<TextView>(R.id.tv_desc)
        val payment_name = view.findViewById<TextView>(R.id.txtpayment_name)
        val next = view.findViewById<LinearLayout>(R.id.ll_next)
        val back = view.findViewById<ImageView>(R.id.iv_back)
        val coupon = view.findViewById<EditText>(R.id.et_coupon)
        val btnCoupon = view.findViewById<Button>(R.id.btn_apply)
        // Rebinding the shared label fields here is what lets the coupon and referral callbacks
        // update this popup.
        couponApplied = view.findViewById(R.id.tv_coupon_applied)
        val refer = view.findViewById<EditText>(R.id.et_refferal)
        val btnRefer = view.findViewById<Button>(R.id.btn_apply_refferal)
        refferalApplied = view.findViewById(R.id.tv_refferal_applied)
        refferalApplied!!.visibility = View.GONE
        couponApplied!!.visibility = View.GONE
        title.text = ope.optString("title")
        // FROM_HTML_MODE_COMPACT exists from API 24; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            desc.text = Html.fromHtml(ope.optString("description"), Html.FROM_HTML_MODE_COMPACT)
        } else {
            desc.text = Html.fromHtml(ope.optString("description"))
        }

        // For amount "499" and validity_days "30" this reads the rupee string, then "499 / 30".
        price.text = resources.getString(R.string.rupees) + " " + ope.optString("amount") + " / " + ope.optString("validity_days")

        btnCoupon.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val code = coupon.text.toString().trim()
                // Blank or whitespace-only input is rejected locally without a request.
                if (code.isNotEmpty()) {
                    applyCupon(coupon.text.toString())
                } else toast("Enter Coupon code")
            } else toast("No internet connection")
        }
        btnRefer.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val code = refer.text.toString().trim()
                if (code.isNotEmpty()) {
                    applyReferral(refer.text.toString())
                } else toast("Enter refferal code")
            } else toast("No internet connection")
        }
        back.setOnClickListener { bottomsheet.dismiss() }

        val amount = ope.optString("amount").toDouble()
        subscriptionId = ope.optString("id")
        // The label changes only when the balance covers the price; otherwise the layout's own
        // text stays.
        if (walletBalance != null && walletBalance!!.toDouble() >= amount) {
            payment_name.text = "Click here to Subscribe the plan"
        }

        // A sufficient balance pays at once through subNow. Otherwise the user is sent to top up,
        // and onResume then reloads the balance and reopens this plan.
        next.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (walletBalance != null) {
                    if (walletBalance!!.toDouble() >= amount) {
                        subNow()
                    } else {
                        toast("Add money to wallet")
                        val intent = Intent(baseContext, AddToWalletActivity::class.java)
                        // Passes only the shortfall as a String: with balance "200" and amount
                        // 499.0 the extra is "299.0", together with the function tag and the plan
                        // id.
                        startActivity(intent.putExtra("amount", (amount - walletBalance!!.toDouble()).toString()).putExtra("function", "subscription").putExtra("subscriptionId", subscriptionId))
                    }
                } else {
                    toast("Add money to wallet")
                    // With no known balance, the full amount is passed as a Double extra and no
                    // subscriptionId is sent.
                    startActivity(Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount", amount).putExtra("function", "subscription"))
                }
            } else toast("No internet connection")
            // The popup closes after every tap, including the offline case.
            bottomsheet.dismiss()
        }
        bottomsheet.setContentView(view)
        if (bottomsheet.window != null) {
            // Stretches the window to fill the screen, as the dialog would otherwise wrap its
            // content.
            bottomsheet.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        bottomsheet.show()
    }

    /**
     * The parameter shadows the cuponCode field, so the field is written through
     * this@SubscriptionActivity. The code is checked through restService.applyReferral.
     */
    private fun applyCupon(cuponCode: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth, cuponCode).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val body = response.body()!!
                                val `object` = JSONObject(body.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // Shows the applied label in the current popup and keeps the
                                    // accepted code.
                                    couponApplied?.visibility = View.VISIBLE
                                    this@SubscriptionActivity.cuponCode = cuponCode
                                } else {
                                    this@SubscriptionActivity.cuponCode = null
                                    couponApplied?.visibility = View.GONE
                                    toast(msg)
                                }
                            } else {
                                // With no body the code is cleared but the label keeps its last
                                // state.
                                this@SubscriptionActivity.cuponCode = null
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("failed to update")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Same request and flow as applyCupon, but the accepted code is kept in refCode and shown with
     * refferalApplied.
     */
    private fun applyReferral(cuponCode: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth, cuponCode).enqueue(object : Callback<JsonObject?> {

                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val body = response.body()!!
                                val `object` = JSONObject(body.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    refferalApplied?.visibility = View.VISIBLE
                                    refCode = cuponCode
                                } else {
                                    refCode = null
                                    refferalApplied?.visibility = View.GONE
                                    toast(msg)
                                }
                            } else {
                                refCode = null
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("failed to update")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Asks the server to subscribe to subscriptionId from the wallet. It is reached from the
     * popup's Next button and from a successful result in onActivityResult, and either way the
     * plan comes from the latest sub call.
     */
    private fun subNow() {
        try {
            setDialog(true)
            restService!!.getSubscripNow(
                "Bearer " + user!!.auth,
                subscriptionId!!
            ).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val body = response.body()!!
                                val `object` = JSONObject(body.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // Only an explicit success status opens the confirmation; any
                                    // other status shows the server message.
                                    success()
                                } else {
                                    toast(msg)
                                }
                            } else toast("Something went wrong")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("failed to update")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Shows the confirmation. Its button goes to MainActivity in a cleared task, but only while
     * online; offline it toasts and leaves the dialog open.
     */
    fun success() {
        try {
            val successDialog = Dialog(this, R.style.AlertDialogTheme)
            val layout_dialog = LayoutInflater.from(this).inflate(R.layout.subscription_success_alert, null)
            val btnok = layout_dialog.findViewById<TextView>(R.id.btnok)
            btnok!!.setOnClickListener {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    successDialog.dismiss()
                    val intent = Intent(baseContext, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else toast("No internet connection")
            }
            // Any failure while inflating or showing the dialog is reported as a toast of its
            // message.
            successDialog.setContentView(layout_dialog, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            successDialog.show()
        } catch (e: Exception) {
            toast(e.message.toString())
        }
    }

    /**
     * Shows a cancelable bottom sheet telling the user the payment was declined; Close only
     * dismisses it.
     */
    fun failed() {
        val bottomSheet = BottomSheetDialog(this, R.style.BottomDialogs)

        val view = layoutInflater.inflate(R.layout.failed_popup, null)

        val close = view.findViewById<TextView>(R.id.tv_close)
        val success = view.findViewById<TextView>(R.id.tv_success)
        success.text = "Payment has been Declined"

        close.text = "Close"

        close.setOnClickListener {
            bottomSheet.dismiss()
        }


        bottomSheet.setContentView(view)
        bottomSheet.setCancelable(true)
        if (bottomSheet.window != null) {
            bottomSheet.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        bottomSheet.show()
    }

    /**
     * Digests the UTF-8 bytes of hashString with the algorithm named by type and returns lowercase
     * hex, two digits per byte. If the algorithm is unknown, the empty catch leaves the buffer
     * untouched and the method returns an empty string.
     */
    private fun hashCal(type: String, hashString: String): String {
        val HashBytes2: ByteArray = hashString.toByteArray(Charsets.UTF_8)
        val hash = StringBuffer()
        val messageDigest: MessageDigest
        try {
            messageDigest = MessageDigest.getInstance(type)
            messageDigest.reset()
            var i = 0
            messageDigest.update(HashBytes2)
            val mdbytes = messageDigest.digest()
            while (i < mdbytes.size) {
                // The 0xff mask turns a signed byte into 0..255, so byte -1 gives "ff" rather than
                // a run of f's.
                val hex = Integer.toHexString(0xff and mdbytes[i].toInt())
                // Pads single digits: byte 10 gives "a", stored as "0a", keeping the output at
                // twice the digest length.
                if (hex.length == 1) hash.append('0')
                hash.append(hex)
                i++
            }
        } catch (nsae: NoSuchAlgorithmException) {
        }
        return hash.toString()
    }

    /**
     * Joins the fields with pipes in the order key, trxnId, amount, productInfo, firstName, email,
     * udf1 to udf10, salt, key. The email slot is read from profileData, not from emailId, so a
     * successful getProfile is required first or !! throws.
     */
    private fun generateHashInputString(
        trxnId: String, amount: Double, productInfo: String?, firstName: String?, emailId: String?, key: String?,
        udf1: String?, udf2: String?, udf3: String?, udf4: String?, udf5: String?, udf6: String?, udf7: String?,
        udf8: String?, udf9: String?, udf10: String?, salt: String?
    ): String {
        // amount is a Double, so 499.0 is written as "499.0". Null key, productInfo or firstName
        // appear as the text "null".
        var str = key + "|" + trxnId + "|" + amount + "|" + productInfo + "|" + firstName + "|" + profileData!!.email + "|"
        // A null udf leaves its slot empty but keeps the separator. With every udf empty, the
        // email is followed by eleven pipes and then the salt.
        if (udf1 != null) {
            str += udf1
        }
        str += "|"
        if (udf2 != null) {
            str += udf2
        }
        str += "|"
        if (udf3 != null) {
            str += udf3
        }
        str += "|"
        if (udf4 != null) {
            str += udf4
        }
        str += "|"
        if (udf5 != null) {
            str += udf5
        }
        str += "|"
        if (udf6 != null) {
            str += udf6
        }
        str += "|"
        if (udf7 != null) {
            str += udf7
        }
        str += "|"
        if (udf8 != null) {
            str += udf8
        }
        str += "|"
        if (udf9 != null) {
            str += udf9
        }
        str += "|"
        if (udf10 != null) {
            str += udf10
        }
        str += "|$salt"
        str += "|" + key
        return str
    }


    /**
     * Forwards the result to every attached fragment first, then handles only request code 100
     * when both the result and the payment_response extras are present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
        if (data != null && requestCode == 100) {
            val result = data.getStringExtra("result")
            val paymentResponse = data.getStringExtra("payment_response")
            if (result != null && paymentResponse != null) {
                try {
                    //payment successful
                    if (result == "payment_successful" || result == "payment_successfull") {

                        // Finishes the purchase through the wallet using the plan id from the last
                        // popup.
                        subNow()
                    } else {
                        toast(result)
                        failed()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * optString yields an empty string for a missing message, so blank server messages show as "No
     * Data found".
     */
    private fun toast(mes: String) {
        var message = mes
        if (mes.isEmpty()) message = "No Data found"
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * sub reads its argument, not jsonobj, so the order of these two lines does not matter.
     * jsonobj is kept so that getDashboard can reopen the same plan.
     */
    override fun associateItemClick(operation: JSONObject) {
        sub(operation)
        jsonobj = operation
    }

    /**
     * Runs after onCreate and each time the user comes back, for example from AddToWalletActivity,
     * so the wallet balance is always refreshed.
     */
    override fun onResume() {
        super.onResume()
        getDashboard()

    }

    override fun onDestroy() {
        // Cleared before super so callbacks arriving after destruction skip all UI work.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Fetches the dashboard only for its wallet balance, then reopens the popup for the last
     * clicked plan so the payment decision uses the fresh balance.
     */
    private fun getDashboard() {
        try {
            setDialog(true)
            restService!!.getDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {

                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val body = response.body()!!
                                val `object` = JSONObject(body.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val obj2 = `object`.getJSONObject("data")
                                    if (obj2 != null) {
                                        // Keeps the server's text as it is. If wallet_balance is
                                        // missing, getString throws JSONException, which the outer
                                        // catch only logs.
                                        if (obj2.getString("wallet_balance") != null) walletBalance = obj2.getString("wallet_balance")
                                        try {

                                            // Before any plan click, jsonobj is uninitialized and
                                            // this throws; the catch swallows that, so no popup
                                            // opens on the first resume.
                                            sub(jsonobj)

                                        } catch (e: Exception) {
                                            e.printStackTrace()

                                        }
                                    }
                                } else {
                                    toast(msg)
                                }
                            } else toast("Something went wrong")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible) {
                setDialog(false)
                toast("something went wrong")
            }
        }
    }

}

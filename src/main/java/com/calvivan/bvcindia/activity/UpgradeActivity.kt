/*
 * Shows the upgrade subscription plans, lets the user apply coupon and referral codes, and buys
 * the chosen plan from the wallet balance. onCreate reads the stored user, loads the profile and
 * the plan list, and onResume reloads the wallet balance, so the balance is fresh each time the
 * screen comes back to the front. Tapping a plan reaches sub() through the adapter's listener. Its
 * next button compares the balance with the plan price, then either calls subNow or opens
 * AddToWalletActivity for the shortfall. Every network callback first checks isVisible, which
 * onDestroy clears, so late replies do nothing. A result with request code 100 from another
 * activity can also trigger subNow or the failure sheet.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.UpgradeAdapter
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
 * The activity passes itself to UpgradeAdapter as the StoreOnClickListener, so taps on a plan row
 * come back through associateItemClick. All network calls share one bearer token from user and
 * report through toasts, the shared progress dialog or the progress bar.
 */
class UpgradeActivity : AppCompatActivity(), UpgradeAdapter.StoreOnClickListener {
    internal var recyclerView: RecyclerView? = null
    internal var back: ImageView? = null
    internal var progressBar: ProgressBar? = null
    private var restService: ApiService? = null
    /**
     * Parsed from the JSON that DbHelper stores. Its auth value builds the "Bearer " header for
     * every request, so each request method needs it to be non-null.
     */
    var user: User? = null
    /**
     * Filled only when getProfile gets a success reply; generateHashInputString reads the email
     * from here instead of from its own parameter.
     */
    var profileData: User? = null
    /**
     * Holds the last referral code the server accepted; applyReferral clears it on any rejection
     * or empty body.
     */
    private var refCode: String? = null
    /**
     * Reassigned to the view in the newest popup each time sub() runs, so coupon replies change
     * the popup that is currently open.
     */
    internal var couponApplied: TextView? = null
    /**
     * Holds the last coupon code the server accepted; applyCupon resets it to null on rejection or
     * an empty body.
     */
    private var cuponCode: String? = null
    internal var empty: TextView? = null
    internal var refferalApplied: TextView? = null
    private var associateArray: JSONArray? = null
    /**
     * Set from the plan's "id" in sub() before its next button can be tapped, and sent by subNow;
     * it stays null until a plan is opened.
     */
    private var subscriptionId: String? = null
    private var PERMISSION_CODE: Int? = 1001
    private var hash: String = ""
    private var salt: String = "YOUR_SALT"
    private var udf1 = ""
    private var udf2 = ""
    private var udf3 = ""
    private var udf4 = ""
    private var udf5 = ""
    private var udf6 = ""
    private var udf7 = ""
    private var udf8 = ""
    private var udf9 = ""
    private var udf10 = ""
    private var walletBalance: String? = null
    /**
     * One modal progress dialog used by setDialog for getProfile, getDashboard, the code checks
     * and subNow.
     */
    private var dialog: AlertDialog? = null
    private var merchant_id: String = "YOUR_MERCHANT_ID"
    /**
     * Set to true in onCreate and to false in onDestroy. Callbacks test for == true, so they act
     * only while the activity is alive.
     */
    private var isVisible: Boolean? = null
    private var dbHelper: DbHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        // Must be set before any request starts; otherwise callbacks that arrive would skip their
        // UI updates.
        isVisible = true
        // The Retrofit service comes from the application object, so every request here uses the
        // same client.
        restService = (application as MainApplication).client
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = layoutInflater
        // The view is inflated with a null parent because the AlertDialog supplies its own
        // container.
        val dialogView: View = inflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(dialogView)

        dialog = dialogBuilder.create()
        // The local shadows the field, and the next line stores it so other code can reach the
        // same helper.
        val dbHelper = DbHelper(this@UpgradeActivity.applicationContext)
        this.dbHelper = dbHelper
        val userdata = dbHelper.getuserData()
        // When nothing is stored, user stays null. Each later request then throws at user!! inside
        // its own try, and its catch shows a "something went wrong" toast instead of crashing.
        if (userdata != null && userdata.isNotEmpty()) {
            val gson = Gson()
            val userType = object : TypeToken<User>() {}.type
            user = gson.fromJson(userdata, userType)
        }
        back = findViewById(R.id.iv_back)
        progressBar = findViewById(R.id.progress2)
        empty = findViewById(R.id.tv_empty)
        recyclerView = findViewById(R.id.rv_list)
        // Hidden here; getSub shows it while the plan list loads.
        progressBar!!.visibility = View.GONE
        back!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        // A span count of 1 makes the grid a single column, one plan per row.
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 1)
        // The profile request goes out only when a network is present; otherwise a blocking dialog
        // offers to close the screen or retry.
        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            getProfile()
        } else {
            network()
        }
        // The plan request is sent whether or not a network is present; without one, its onFailure
        // callback reports the error.
        getSub()
    }

    private fun setDialog(show: Boolean){
        // Null-safe, so calls made before onCreate builds the dialog have no effect.
        if(show) dialog?.show() else dialog?.dismiss()
    }
    private fun network() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No internet")
                .setMessage("No internet connection, check your internet connection").setPositiveButton("close", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        finish()
                        dialog?.dismiss()
                    }
                }).setNegativeButton("Try Again", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Retry re-runs only getProfile, and the dialog stays open until a network
                        // is found.
                        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                            getProfile()
                            dialog?.dismiss()
                        } else
                            toast("No internet connection")
                    }
                }).show()
    }

    /**
     * Fetches the user's profile into profileData. A reply with status "auth_required" clears the
     * stored session and restarts at SplashActivity_kotlin. Any other status that is not success
     * is shown as a toast.
     */
    private fun getProfile() {
        try {
            setDialog(true)
            restService!!.getProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // The status compare ignores case, so "AUTH_REQUIRED" matches too;
                                // the server message is toasted before the session is wiped.
                                if (status.equals("auth_required", true)) {
                                    toast(message)
                                    val dbHelper: DbHelper = DbHelper(applicationContext)
                                    dbHelper.deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    // NEW_TASK together with CLEAR_TASK removes this activity and
                                    // the rest of the back stack, so Back cannot return to screens
                                    // that belong to the signed-out user.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    // getJSONObject throws JSONException when "data" is missing or
                                    // not an object; the catch below then toasts the exception
                                    // text and leaves profileData unchanged.
                                    val data = jsonObject.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        val userType = object : TypeToken<User>() {}.type
                                        profileData = gson.fromJson(data.toString(), userType)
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
                    if(isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                toast("something went wrong")
            }
        }
    }

    /**
     * Loads the upgrade plans into the list. This uses the inline progress bar, not the modal
     * dialog, so the list can load while the dialog covers the profile request.
     */
    private fun getSub() {
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.getUpgradeSubscription("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // Unlike getProfile, this branch clears the session and restarts
                                // without a toast.
                                if (status.equals("auth_required", true)) {
                                    val dbHelper: DbHelper = DbHelper(applicationContext)
                                    dbHelper.deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    // A missing or non-array "data" throws JSONException; the
                                    // catch toasts its message, and the list and empty label stay
                                    // as they were.
                                    val plans = jsonObject.getJSONArray("data")
                                    // An empty array shows the "empty" label and keeps any adapter
                                    // that was set before.
                                    if (plans != null && plans.length() > 0) {
                                        // The plan array goes to the adapter as it is; the
                                        // activity receives the row taps.
                                        recyclerView!!.adapter = UpgradeAdapter(applicationContext, plans, this@UpgradeActivity)
                                        empty!!.visibility = View.GONE
                                    } else {
                                        empty!!.visibility = View.VISIBLE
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
                    if(isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                progressBar!!.visibility = View.GONE
                toast("Something went wrong")
            }
        }
    }

    /**
     * Builds a full-screen dialog for one plan with fields title, description, amount,
     * validity_days and id. The coupon and referral buttons check the network and that the input
     * is not blank before calling the server. The next button decides between buying now and
     * topping up the wallet.
     */
    fun sub(ope: JSONObject) {
        var dialog = Dialog(this@UpgradeActivity, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.subscription_popup, null)
        var title = view.findViewById<TextView>(R.id.tv_title)
        var amount = view.findViewById<TextView>(R.id.tv_amount)
        var desc = view.findViewById<TextView>(R.id.tv_desc)
        var next = view.findViewById<LinearLayout>(R.id.ll_next)
        var back = view.findViewById<ImageView>(R.id.iv_back)
        var couponEt = view.findViewById<EditText>(R.id.et_coupon)
        var btnApply = view.findViewById<Button>(R.id.btn_apply)
        // These two fields point at this popup's views so the asynchronous code checks can show or
        // hide the "applied" labels later.
        couponApplied = view.findViewById(R.id.tv_coupon_applied)
        var refferalEt = view.findViewById<EditText>(R.id.et_refferal)
        var btnApplyRefferal = view.findViewById<Button>(R.id.btn_apply_refferal)
        refferalApplied = view.findViewById(R.id.tv_refferal_applied)
        refferalApplied!!.visibility = View.GONE
        couponApplied!!.visibility = View.GONE
        title.text = ope.optString("title")
        // The two-argument fromHtml exists from API 24 (N); older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            desc.text = Html.fromHtml(ope.optString("description"), Html.FROM_HTML_MODE_COMPACT)
        } else {
            desc.text = Html.fromHtml(ope.optString("description"))
        }
        // With amount "499" and validity_days "30" the label reads the rupees string, then " 499 /
        // 30".
        amount.text = resources.getString(R.string.rupees) + " " + ope.optString("amount") + " " + "/" + " " + ope.optString("validity_days")
        btnApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    // Blank or whitespace-only input is rejected, but the text is sent exactly as
                    // typed.
                    if (couponEt.text.toString().trim().length > 0) {
                        var code = couponEt.text.toString()
                        applyCupon(code)
                    } else toast("Enter Coupon code")
                } else toast("No internet connection")
            }
        })
        btnApplyRefferal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    if (refferalEt.text.toString().trim().length > 0) {
                        var code = refferalEt.text.toString()
                        applyReferral(code)
                    } else toast("Enter refferal code")
                } else toast("No internet connection")
            }
        })
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        // Parsed once when the popup opens. subscriptionId is set at the same time, so subNow buys
        // the plan shown in the newest popup.
        var am = ope.optString("amount").toDouble()
        subscriptionId = ope.optString("id")
        next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    // Example: price 499 with balance "200" fails the check, so
                    // AddToWalletActivity opens with "amount" = "299.0". With balance "600",
                    // subNow runs at once. With no balance loaded yet, the full price is passed.
                    if (walletBalance != null) {
                        if (walletBalance!!.toDouble() >= am) {
                            subNow()
                        } else {
                            toast("Add money to wallet")
                            startActivity(Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount", (am - walletBalance!!.toDouble()).toString()))
                        }
                    } else {
                        toast("Add money to wallet")
                        startActivity(Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount", am))
                    }
                    // The popup closes after either branch; coupon and referral state stays in the
                    // fields.
                    dialog.dismiss()
                } else
                    toast("No internet connection")
            }
        })

        dialog.setContentView(view)
        // getWindow can be null before the dialog is attached, so the layout is set only when a
        // window exists; MATCH_PARENT both ways makes the popup fill the screen.
        if (dialog.window != null) {
            dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        dialog.show()
    }

    /**
     * Sends the coupon text with the bearer token. On success it shows the popup's "coupon
     * applied" label and keeps the code in cuponCode. A rejection hides the label, clears the code
     * and toasts the server message.
     */
    private fun applyCupon(coupon: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth, coupon).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", true)) {
                                    val dbHelper: DbHelper = DbHelper(applicationContext)
                                    dbHelper.deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    // couponApplied is null until sub() has run, hence the check
                                    // before the label is changed.
                                    if (couponApplied != null)
                                        couponApplied?.visibility = View.VISIBLE
                                    cuponCode = coupon
                                } else {
                                    cuponCode = null
                                    if (couponApplied != null)
                                        couponApplied?.visibility = View.GONE
                                    toast(message)
                                }
                            } else {
                                cuponCode = null
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            // A body that cannot be parsed leaves cuponCode as it was and shows
                            // only a generic toast.
                            e.printStackTrace()
                            toast("failed to update")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Same reply handling as applyCupon, but the outcome goes to refCode and the referral label.
     */
    private fun applyReferral(code: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth, code).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", true)) {
                                    val dbHelper: DbHelper = DbHelper(applicationContext)
                                    dbHelper.deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    if (refferalApplied != null)
                                        refferalApplied?.visibility = View.VISIBLE
                                    refCode = code
                                } else {
                                    refCode = null
                                    if (refferalApplied != null)
                                        refferalApplied?.visibility = View.GONE
                                    toast(message)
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Sends the purchase for subscriptionId, which sub() must have set. If it is still null, the
     * !! throws inside the try and the catch shows a toast. It is called from the popup's next
     * button and after a successful result for request code 100; a success reply opens the success
     * sheet.
     */
    private fun subNow() {
        try {
            setDialog(true)
            restService!!.getSubscripNow("Bearer " + user!!.auth, subscriptionId!!).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", true)) {
                                    val dbHelper: DbHelper = DbHelper(applicationContext)
                                    dbHelper.deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    // Any other status, including failures, is only toasted; the
                                    // failure sheet is shown only from onActivityResult.
                                    success()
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
                    if(isVisible == true) {
                        setDialog(false)
                        toast("failed to update")
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Shows a bottom sheet that cannot be cancelled, so its close text is the only way out. That
     * starts MainActivity on a cleared task, which removes this screen.
     */
    fun success() {
        val dialog: BottomSheetDialog = BottomSheetDialog(
                this@UpgradeActivity, R.style.BottomDialogs)
        val view: View = layoutInflater.inflate(R.layout.success_popup, null)
        val close: TextView = view.findViewById<TextView>(R.id.tv_close)
        val success: TextView = view.findViewById<TextView>(R.id.tv_success)
        success.setText("Successfully Upgraded")
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent: Intent = Intent(baseContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })

        dialog.setContentView(view)
        dialog.setCancelable(false)
        if (dialog.window != null) {
            dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }

    /**
     * Shows the failure bottom sheet. Unlike the success sheet it can be cancelled, and close only
     * dismisses it, so the user stays on the plan list.
     */
    fun failed() {
        val bottomsheet = BottomSheetDialog(this@UpgradeActivity, R.style.BottomDialogs)
        val view: View = layoutInflater.inflate(R.layout.failed_popup, null)
        val close: TextView = view.findViewById<TextView>(R.id.tv_close)
        val success: TextView = view.findViewById<TextView>(R.id.tv_success)
        success.setText("Upgrade has been Failed")
        close.setText("Close")
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                bottomsheet.dismiss()
            }
        })

        bottomsheet.setContentView(view)
        bottomsheet.setCancelable(true)
        if (bottomsheet.window != null) {
            bottomsheet.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        bottomsheet.show()
    }


    /**
     * Hashes the string's bytes (platform default charset) with the named MessageDigest algorithm
     * and returns lowercase hex, two characters per byte. Example: byte 0x0A gives "a", which is
     * padded to "0a", and byte -1 gives "ff".
     */
    private fun hashCal(type: String, hashString: String): String {
        val hash = hashString.toByteArray()
        val hexString = StringBuffer()
        try {
            val algorithm = MessageDigest.getInstance(type)
            algorithm.reset()
            algorithm.update(hash)
            val messageDigest = algorithm.digest()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255; without it, negative bytes
                // would print as eight hex digits such as "ffffffff".
                val hex = Integer.toHexString(0xFF and aMessageDigest.toInt())
                if (hex.length == 1) hexString.append("0")
                hexString.append(hex)
            }
        } catch (_: NoSuchAlgorithmException) {
        }
        return hexString.toString()
    }

    // Pipe-separated hash input: key|txn|amount|product|name|email|udf1..udf10|salt|key
    private fun generateHashInputString(trxnId: String?, amount: Double, productInfo: String?, firstName: String?, emailId: String?,
                                        key: String?, udf1: String?, udf2: String?, udf3: String?, udf4: String?,
                                        udf5: String?, udf6: String?, udf7: String?, udf8: String?, udf9: String?,
                                        udf10: String?, salt: String?): String {
        // The email part comes from profileData, so getProfile must have succeeded first or the !!
        // throws. The emailId argument is not used. amount is a Double, so 499 prints as "499.0".
        // A null key, trxnId, productInfo or firstName is added as the text "null".
        var str: String = key + '|' + trxnId + '|' + amount + '|' + productInfo + '|' + firstName + '|' + profileData!!.email + '|'
        // A null udf still adds a separator, so the string always has ten udf slots between the
        // email and the salt.
        str = if (udf1 != null) "$str$udf1|" else "$str|"
        str = if (udf2 != null) "$str$udf2|" else "$str|"
        str = if (udf3 != null) "$str$udf3|" else "$str|"
        str = if (udf4 != null) "$str$udf4|" else "$str|"
        str = if (udf5 != null) "$str$udf5|" else "$str|"
        str = if (udf6 != null) "$str$udf6|" else "$str|"
        str = if (udf7 != null) "$str$udf7|" else "$str|"
        str = if (udf8 != null) "$str$udf8|" else "$str|"
        str = if (udf9 != null) "$str$udf9|" else "$str|"
        str = if (udf10 != null) "$str$udf10|" else "$str|"
        // Salt and key follow the last udf separator, with the key again at the very end.
        str += salt;
        str += "|"
        str += "$key"
        return str;
    }

    /**
     * Forwards the result to every attached fragment first, then handles request code 100 here.
     * Both the "result" and "payment_response" extras must be present; otherwise nothing more
     * happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }

        if (data != null) {
            if (requestCode == 100) {
                val result = data.getStringExtra("result")
                val payuResponse = data.getStringExtra("payment_response")
                if (result != null && payuResponse != null) {
                    try {
                        // Both spellings count as success and lead to subNow, which buys the plan
                        // in subscriptionId. Any other value shows the failure sheet and toasts
                        // the raw result.
                        if (result.equals("payment_successful") || result.equals("payment_successfull")) {
                            subNow()
                        } else {
                            failed()
                            toast(result)
                        }
                    } catch (e: Exception) {

                    }

                }
            }
        }

    }

    /**
     * Shows a short toast on the base context. An empty text, such as optString returning "" when
     * the reply has no "message", becomes "No Data found".
     */
    private fun toast(mes: String) {
        var message = mes
        if (message.length == 0) message = "No Data found"
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Called by UpgradeAdapter when a plan row is tapped; the row's JSON object goes straight to
     * the popup.
     */
    override fun associateItemClick(operation: JSONObject) {
        sub(operation)
    }

    /**
     * Runs on first start and every time the screen returns, for example after
     * AddToWalletActivity, so the next button compares the price with a fresh balance.
     */
    override fun onResume() {
        super.onResume()
        getDashboard()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so any callback that arrives afterwards skips toasts and
        // dialog changes for the dead activity.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Reads "wallet_balance" from the dashboard reply into walletBalance. It has no auth_required
     * branch: any status that is not success is only toasted. A missing field throws
     * JSONException, which is only logged, so the earlier balance stays in place.
     */
    private fun getDashboard() {
        try {
            setDialog(true)
            restService!!.getDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", true)) {
                                    val data = jsonObject.getJSONObject("data")
                                    if (data != null && data.getString("wallet_balance") != null) {
                                        walletBalance = data.getString("wallet_balance")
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
                    if(isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                toast("something went wrong")
            }
        }
    }

}

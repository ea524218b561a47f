/*
 * Shows the vendor's subscription plans in a two-column grid, lets the vendor try coupon and
 * referral codes on a chosen plan, then hands payment to the payment kit's PWECouponsActivity and
 * registers the subscription with the server once the payment result reports success. onCreate
 * loads the stored user, whose auth token goes into every request as a Bearer header, then
 * requests the profile and the plan list. A plan tap comes back through associateItemClick into
 * sub, which opens a full-screen popup whose Next button hashes the payment fields with SHA-512
 * and starts the payment activity with request code 100. onActivityResult then calls subNow with
 * the plan id that sub saved in subscriptionId, and every network callback checks isVisible before
 * touching any view.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.UpgradeAdapter
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.easebuzz.payment.kit.PWECouponsActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the adapter's click listener so that each plan card passes its JSON object back here,
 * where associateItemClick forwards it to sub.
 */
class VenSubscriptionActivity : AppCompatActivity(), UpgradeAdapter.StoreOnClickListener {


    internal var back: ImageView? = null

    internal var empty: TextView? = null
    internal var progressBar: ProgressBar? = null
    /**
     * Set to true in onCreate and to false in onDestroy; each response and failure handler tests
     * it with == true, so a null or false value skips all UI work for calls that finish after the
     * activity is gone.
     */
    internal var isVisible: Boolean? = null

    private var PERMISSION_CODE: Int? = 1001
    internal var recyclerView: RecyclerView? = null

    /**
     * Blocking progress dialog built once in onCreate from the progressdialog layout and toggled
     * through setDialog by the profile, coupon, referral and subscribe calls; the plan list uses
     * the inline progressBar instead.
     */
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    /**
     * Login record read from DbHelper in onCreate; its auth field supplies the Bearer token for
     * every request, so each request method expects it to be non-null.
     */
    var user: VendorUser? = null
    /**
     * Filled only by a successful profile response; the Next button and generateHashInputString
     * read name, email and phone from it, so the profile call must succeed before payment can
     * start.
     */
    var profileData: VendorUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        isVisible = true
        // Assigned before any request is made, because every request method dereferences
        // restService with !!.
        restService = ((application) as MainApplication).client

        val builder = AlertDialog.Builder(this@VenSubscriptionActivity)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // getuserData returns stored JSON text; it is parsed into VendorUser only when it is
        // non-null and non-empty, otherwise user stays null.
        val u = dbHelper!!.getuserData()
        if (u != null && u.length != 0) {
            user = Gson().fromJson(u, object : TypeToken<VendorUser>() {

            }.type)
        }



        back = findViewById<View>(R.id.iv_back) as ImageView
        progressBar = findViewById<View>(R.id.progress2) as ProgressBar
        empty = findViewById<View>(R.id.tv_empty) as TextView
        recyclerView = findViewById<View>(R.id.rv_list) as RecyclerView



        progressBar!!.visibility = View.GONE

        back!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        // Two columns of plan cards.
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
        // The profile is requested only when a network is available; otherwise the dialog from
        // network() offers a close or a retry.
        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            getProfile()
        } else {
            network()
        }
        // The plan list is requested whether or not the check above passed; without a connection
        // the call ends in onFailure, which hides the bar and shows the error text.
        getSub()

    }

    /**
     * Shared by the blocking calls: true shows the progress dialog, false dismisses it; the safe
     * call does nothing if the dialog was never built.
     */
    fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    /**
     * Close finishes the activity; Try Again re-checks connectivity and, if online, repeats only
     * getProfile, while the plan list is not requested again; still offline, it only shows a
     * toast.
     */
    private fun network() {
        AlertDialog.Builder(this).setTitle("No internet")
                .setMessage("No internet connection, check your internet connection")
                .setPositiveButton("close", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        finish()
                        dialog.dismiss()
                    }
                }).setNegativeButton("Try Again", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    getProfile()
                    dialog.dismiss()
                } else {
                    toast("No internet connection")
                }
            }
        })
                .show()
    }


    /**
     * Fetches the vendor profile: a "success" status maps the "data" object through Gson into
     * profileData, while "auth_required" and any other status only show the server message. A
     * missing "data" key makes getJSONObject throw JSONException, which is caught and shown as a
     * toast.
     */
    private fun getProfile() {
        try {
            setDialog(true)
            // Exceptions raised while building or enqueueing the call, such as the
            // NullPointerException from user!! when no login is stored, reach the outer catch,
            // which closes the dialog and shows a generic message.
            restService!!.venGetProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response!!.body() != null) {
                                // The Gson JsonObject body is turned back into text and parsed
                                // with org.json, so field access below uses optString and
                                // getJSONObject.
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(msg)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    val data = `object`.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        profileData = gson.fromJson(data.toString(), object : TypeToken<VendorUser>() {

                                        }.type)
                                    }

                                } else {
                                    toast(msg)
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
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("something went wrong")
            }
        }

    }
    /**
     * Loads the plan list, with the inline progress bar shown while the call runs. On "success", a
     * non-empty "data" array becomes a new UpgradeAdapter with this activity as click listener and
     * the empty label is hidden; an empty array shows the empty label instead. "auth_required" is
     * ignored without a message.
     */
    private fun getSub() {
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.getVenSubscription("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        try {

                            if (response!!.body() != null) {
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {

                                } else if (status.equals("success", ignoreCase = true)) {
                                    val array = `object`.getJSONArray("data")

                                    if (array != null && array.length() > 0) {
                                        val adapter = UpgradeAdapter(applicationContext, array, this@VenSubscriptionActivity)
                                        recyclerView!!.adapter = adapter
                                        empty!!.visibility = View.GONE
                                    } else {
                                        empty!!.visibility = View.VISIBLE
                                    }
                                } else {
                                    toast(msg)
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
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar!!.visibility = View.GONE
                toast("Something went wrong")
            }
        }

    }

    /**
     * These two labels point at views inside the most recently opened popup; sub reassigns them
     * each time, so the apply callbacks update the popup currently on screen.
     */
    internal var couponApplied: TextView? = null
    internal var refferalApplied: TextView? = null
    /**
     * Copied from the referral field when Next is pressed.
     */
    private var refferalCode: String? = null
    /**
     * Holds the coupon text after a successful apply and is reset to null on any non-success
     * response or empty body.
     */
    private var cuponCode: String? = null
    /**
     * Set only after a successful referral apply and sent to the server by subNow; sub resets it
     * so a code accepted for an earlier popup is not carried into a new one.
     */
    private var refCode: String? = null

    /**
     * Builds and shows the full-screen plan popup from one plan object, reading its title,
     * description (HTML), amount, validity_days and id.
     */
    fun sub(ope: JSONObject) {
        val bottomsheet = Dialog(this@VenSubscriptionActivity, R.style.BottomDialogs)
        val view: View
        view = layoutInflater.inflate(R.layout.subscription_popup, null)

        val title = view.findViewById<View>(R.id.tv_title) as TextView
        val amount = view.findViewById<View>(R.id.tv_amount) as TextView
        val desc = view.findViewById<View>(R.id.tv_desc) as TextView

        val next = view.findViewById<View>(R.id.ll_next) as LinearLayout
        val back = view.findViewById<View>(R.id.iv_back) as ImageView

        val coupon = view.findViewById<View>(R.id.et_coupon) as EditText
        val applCoupon = view.findViewById<View>(R.id.btn_apply) as Button
        couponApplied = view.findViewById<View>(R.id.tv_coupon_applied) as TextView

        val refferal = view.findViewById<View>(R.id.et_refferal) as EditText
        val applyRefferal = view.findViewById<View>(R.id.btn_apply_refferal) as Button
        refferalApplied = view.findViewById<View>(R.id.tv_refferal_applied) as TextView

        refferalApplied!!.visibility = View.GONE
        // Clears any earlier referral state before this popup is shown.
        refCode = null
        couponApplied!!.visibility = View.GONE
        title.text = ope.optString("title")

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24 (N); older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            desc.text = Html.fromHtml(ope.optString("description"), Html.FROM_HTML_MODE_COMPACT)
        } else {
            desc.text = Html.fromHtml(ope.optString("description"))
        }
        // For amount "499" and validity_days "30" the label reads the rupee string, a space, then
        // "499 / 30".
        amount.text = resources.getString(R.string.rupees) + " " + ope.optString("amount") + " / " + ope.optString("validity_days")
        applCoupon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    // trim { it <= ' ' } removes whitespace and control characters, so a blank
                    // field shows a prompt instead of calling the server; the text is sent
                    // untrimmed.
                    if (coupon.text.toString().trim { it <= ' ' }.length > 0) {
                        applyCupon(coupon.text.toString())
                    } else {
                        toast("Enter Coupon code")
                    }
                } else {
                    toast("No internet connection")
                }
            }
        })
        applyRefferal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    if (refferal.text.toString().trim { it <= ' ' }.length > 0) {
                        applyReferral(refferal.text.toString())
                    } else {
                        toast("Enter refferal code")
                    }
                } else {
                    toast("No internet connection")
                }
            }
        })
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bottomsheet.dismiss()
            }
        })
        val amt = ope.optString("amount").toDouble()
        // Kept in an activity field because onActivityResult, not this popup, finishes the flow
        // after payment.
        subscriptionId = ope.optString("id")

        next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    refferalCode = refferal.text.toString()
                    // Transaction id is a fixed prefix, the current millisecond time and a random
                    // number from 1 to 30000; for example, time 1234 and a draw of 41 give the
                    // prefix followed by "123442".
                    val txnid = "ASDDF" + System.currentTimeMillis() + (Random().nextInt(30000) + 1)
                    val firstnamet = profileData!!.name!!.trim { it <= ' ' }
                    val emailt = profileData!!.email!!.trim { it <= ' ' }
                    // The hash covers the same txnid, amount, product info and merchant key that
                    // are put into the intent below, so those values must stay identical in both
                    // places.
                    val str = generateHashInputString(txnid, amt, "Bvcindia",
                            firstnamet, emailt, merchant_id, udf1, udf2, udf3, udf4, udf5, udf6, udf7, udf8, udf9, udf10, salt)
                    // SHA-512 of the pipe-joined input, stored in the hash field and sent as the
                    // "hash" extra.
                    hash = hashCal("SHA-512", str)
                    val intent = Intent(this@VenSubscriptionActivity, PWECouponsActivity::class.java)
                    // REORDER_TO_FRONT brings an existing instance of the payment activity forward
                    // instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("txnid", txnid)
                    intent.putExtra("amount", amt)
                    intent.putExtra("productinfo", "Bvcindia")
                    intent.putExtra("firstname", firstnamet)
                    // The email is passed untrimmed; generateHashInputString also reads
                    // profileData.email directly, so the hashed email and this extra are the same
                    // text.
                    intent.putExtra("email", profileData!!.email)
                    intent.putExtra("phone", profileData!!.phone)
                    intent.putExtra("key", merchant_id)
                    intent.putExtra("udf1", udf1)
                    intent.putExtra("udf2", udf2)
                    intent.putExtra("udf3", udf3)
                    intent.putExtra("udf4", udf4)
                    intent.putExtra("udf5", udf5)
                    // Fixed address fields follow; no address comes from the profile.
                    intent.putExtra("address1", "Example Street")
                    intent.putExtra("address2", "Chennai")
                    intent.putExtra("city", "Chennai")
                    intent.putExtra("state", "Tamil Nadu")
                    intent.putExtra("country", "India")
                    intent.putExtra("zipcode", "000000")
                    intent.putExtra("hash", hash)
                    intent.putExtra("pay_mode", "production")
                    intent.putExtra("unique_id", "")
                    // Request code 100 is the only one onActivityResult acts on.
                    startActivityForResult(intent, 100)
                    // The popup is closed once the payment activity starts, but the code state
                    // (refCode, subscriptionId) stays in the activity fields.
                    bottomsheet.dismiss()
                } else {
                    toast("No internet connection")
                }


            }
        })

        bottomsheet.setContentView(view)
        val window = bottomsheet.window
        // MATCH_PARENT on both sides makes the styled dialog cover the whole screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        bottomsheet.show()

    }


    /**
     * Sends the coupon text with the Bearer token through restService.applyReferral. On "success"
     * it shows the coupon-applied label and stores the text in cuponCode; on any other status
     * except "auth_required" it clears cuponCode, hides the label and shows the message; network
     * failure only shows "failed to update".
     */
    private fun applyCupon(s: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth, s).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response!!.body() != null) {
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {

                                } else if (status.equals("success", ignoreCase = true)) {
                                    // The label exists only after sub has run, so it is
                                    // null-checked before use.
                                    if (couponApplied != null) {
                                        couponApplied!!.visibility = View.VISIBLE
                                    }
                                    cuponCode = s
                                } else {
                                    cuponCode = null
                                    if (couponApplied != null) {
                                        couponApplied!!.visibility = View.GONE
                                    }
                                    toast(msg)
                                }


                            } else {
                                cuponCode = null
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("failed to update")
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("failed to update")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }

    }

    /**
     * Same flow as applyCupon but for the referral field: success stores the code in refCode,
     * which subNow sends to the server, and shows the referral-applied label; a failure status or
     * empty body resets refCode to null.
     */
    private fun applyReferral(s: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth, s).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {

                            if (response!!.body() != null) {
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                } else if (status.equals("success", ignoreCase = true)) {
                                    if (refferalApplied != null) {
                                        refferalApplied!!.visibility = View.VISIBLE
                                    }
                                    refCode = s
                                } else {
                                    refCode = null
                                    if (refferalApplied != null) {
                                        refferalApplied!!.visibility = View.GONE
                                    }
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("failed to update")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }

    }

    /**
     * Registers the paid plan with the server, sending the plan id and refCode (null when no
     * referral was accepted). On "success" a dialog that cannot be cancelled shows the message,
     * and its Close button starts VenMainActivity with NEW_TASK and CLEAR_TASK, which removes this
     * activity and the rest of the back stack.
     */
    private fun subNow(s: String) {
        try {
            setDialog(true)
            restService!!.venSubscripNow("Bearer " + user!!.auth, s, refCode).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response!!.body() != null) {
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val msg = `object`.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                } else if (status.equals("success", ignoreCase = true)) {
                                    AlertDialog.Builder(this@VenSubscriptionActivity, R.style.AlertDialogTheme).setMessage(msg).setCancelable(false).setPositiveButton("Close", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            val i = Intent(baseContext, VenMainActivity::class.java)
                                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            startActivity(i)
                                            dialog.dismiss()
                                        }
                                    }).show()
                                } else {
                                    toast(msg)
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
                    if (isVisible == true) {
                        setDialog(false)
                        toast("failed to update")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }

    }

    /**
     * Hashes the UTF-8 bytes of the input and writes the digest as lowercase hex. Each byte is
     * masked with 0xFF to get 0 to 255 and padded to two digits: byte -1 gives "ff" and byte 10
     * gives "a", padded to "0a". SHA-512 yields 64 bytes, so 128 characters. An unknown algorithm
     * name leaves the buffer empty and returns "".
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
                val hex = Integer.toHexString(0xFF and aMessageDigest.toInt())
                if (hex.length == 1) {
                    hexString.append("0")
                }
                hexString.append(hex)
            }
        } catch (e: NoSuchAlgorithmException) {

        }

        return hexString.toString()
    }

    /**
     * Last computed payment hash, overwritten each time Next is pressed.
     */
    private var hash: String = ""

    /**
     * Goes only into the hash input, just before the final key, and is never put into the intent.
     */
    private var salt = "YOUR_EASEBUZZ_SALT"
    /**
     * The udf values are empty strings, not null, so each adds an empty field between pipes; only
     * udf1 to udf5 are also sent as intent extras.
     */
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
    /**
     * Appears as both the first and the last field of the hash input, and is sent as the "key"
     * extra.
     */
    private var merchant_id = "YOUR_EASEBUZZ_KEY"
    /**
     * Plan id saved by sub and read by onActivityResult to call subNow.
     */
    private var subscriptionId: String? = null

    // Pipe-separated hash input: key|txnid|amount|productinfo|firstname|email|udf1..udf10|salt|key
    private fun generateHashInputString(txnId: String, amount: Double, productInfo: String, firstName: String, emailId: String, key: String, udf1: String?, udf2: String?, udf3: String?, udf4: String?, udf5: String?, udf6: String?, udf7: String?, udf8: String?, udf9: String?, udf10: String?, salt: String): String {
        // The emailId argument is not used; the email field comes from profileData.email. A null
        // udf still adds a pipe, so the string always has 18 fields and 17 pipes. The Double
        // amount prints in Kotlin form, so 499 becomes "499.0". With every udf empty, the email is
        // followed by eleven pipes and then salt|key.
        var value = ""
        value = key + '|' + txnId + '|' + amount + '|' + productInfo + '|' + firstName + '|' + profileData!!.email + '|'

        value = if (udf1 != null) value + udf1 + "|" else value + "|"
        value = if (udf2 != null) value + udf2 + "|" else value + "|"
        value = if (udf3 != null) value + udf3 + "|" else value + "|"
        value = if (udf4 != null) value + udf4 + "|" else value + "|"
        value = if (udf5 != null) value + udf5 + "|" else value + "|"
        value = if (udf6 != null) value + udf6 + "|" else value + "|"
        value = if (udf7 != null) value + udf7 + "|" else value + "|"
        value = if (udf8 != null) value + udf8 + "|" else value + "|"
        value = if (udf9 != null) value + udf9 + "|" else value + "|"
        value = if (udf10 != null) value + udf10 + "|" else value + "|"

        value += "$salt|$key"
        return value
    }

    /**
     * Retrofit service from MainApplication, set in onCreate.
     */
    private var restService: ApiService? = null
    /**
     * First forwards the result to every attached fragment. It then acts only on request 100 with
     * both a "result" and a "payment_response" extra: either of the two success spellings triggers
     * subNow with the saved plan id, any other result text is shown as a toast, and exceptions
     * raised here are swallowed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }

        if (data != null && requestCode == 100) {
            val result = data.getStringExtra("result")
            val payment_response = data.getStringExtra("payment_response")
            if (result != null && payment_response != null) {
                try {
                    if (result == "payment_successful" || result == "payment_successfull") {
                        subNow(subscriptionId!!)

                    } else {
                        toast(result)
                    }

                } catch (e: Exception) {

                }

            }
        }
    }

    /**
     * optString returns "" for a missing message, so an empty text is replaced with "No Data
     * found" before the toast is shown.
     */
    fun toast(mes: String) {
        var mes = mes
        var toast = Toast.LENGTH_SHORT

        if (mes.length == 0) {
            mes = "No Data found"
            toast = Toast.LENGTH_SHORT
        }
        Toast.makeText(baseContext, mes, toast).show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so that callbacks arriving later skip all view and dialog
        // work.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Adapter callback for a plan tap; it opens the popup for that plan.
     */
    override fun associateItemClick(operation: JSONObject) {
        sub(operation)
    }


}

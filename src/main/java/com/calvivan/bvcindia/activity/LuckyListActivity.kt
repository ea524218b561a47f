/*
 * Shows lucky-draw slots from the server in a two-column grid and lets the signed-in user join one
 * from a full-screen detail dialog. onCreate reads the stored user, then starts the profile
 * request (or a no-internet dialog) and the slot-list request. onResume refreshes the wallet
 * balance through the dashboard request each time the screen returns. A grid tap reaches sub()
 * through the adapter callback, and its join button either calls subNow when the stored balance
 * covers the entry fee or opens the wallet top-up screen. Every Retrofit callback checks isVisible
 * before touching views, and most responses with status auth_required wipe the stored user and
 * restart at the splash screen.
 */
package com.calvivan.bvcindia.activity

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

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.LuckyAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.utils.NetworkUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.warkiz.widget.IndicatorSeekBar

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the adapter's StoreOnClickListener, so LuckyAdapter hands each tapped slot's JSON back
 * through associateItemClick.
 */
class LuckyListActivity : AppCompatActivity() , LuckyAdapter.StoreOnClickListener{

    internal var title: TextView? = null
    internal var back: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var empty: TextView? = null

    /**
     * Holds the last coupon code the server accepted in applyCupon; reset to null when the server
     * answers with another status or with no body.
     */
    private var couponCode: String?= null
    /**
     * Reassigned each time sub() builds a dialog, so the coupon and referral callbacks change the
     * label inside the most recently opened dialog.
     */
    internal var couponApplied: TextView? = null

    /**
     * Holds the last referral code accepted by applyReferral; reset to null on any other status or
     * an empty body.
     */
    private var refCode: String?= null
    internal var refferalApplied: TextView? = null
    /**
     * Null before onCreate, true while the activity lives and false once onDestroy runs. Callbacks
     * compare it with == true, so a response that arrives after destruction changes no views.
     */
    private var isVisible : Boolean? = null




    internal var progressBar: ProgressBar? = null

    /**
     * Slot code of the slot last opened in sub(). onActivityResult reads it with !! to buy that
     * slot after a payment result, so sub() must have run first.
     */
    private var subscriptionId: String? = null

    private var restService: ApiService? = null
    private var associateArray: JSONArray? = null
    private var dbHelper: DbHelper? = null
    /**
     * Parsed from the JSON that DbHelper stores; its auth value builds every Bearer header. If
     * nothing is stored it stays null, and each request's user!! throws inside its try, ending in
     * the generic toast.
     */
    var user: User? = null

    /**
     * One progress dialog shared by getProfile, getDashboard, the two code requests and subNow.
     * onCreate and onResume start two of these requests together, so whichever answers first hides
     * it for both.
     */
    private var dialog: AlertDialog? = null

    /**
     * Raw wallet_balance text from the last successful getDashboard, null until then. sub()
     * displays it, and the join button compares it with the entry fee.
     */
    private var walletBalance: String? = null
    /**
     * Filled by getProfile on a success response; generateHashInputString reads its email with !!.
     */
    var profileData: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_list)
        isVisible = true
        // Retrofit client shared through MainApplication; every request below goes through it.
        restService = (application as MainApplication).client
        val builder = AlertDialog.Builder(this@LuckyListActivity)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        // Only a non-empty stored string is parsed, so user stays null when no one is signed in.
        if (userData != null && userData.length != 0) {
            user = Gson().fromJson(userData, object : TypeToken<User?>() {}.type)
        }

        title = findViewById(R.id.tv_title)
        title!!.text = "Lucky Draw"
        back = findViewById(R.id.iv_back) as ImageView?

        progressBar = findViewById(R.id.progress2) as ProgressBar?
        empty = findViewById(R.id.tv_empty) as TextView?
        recyclerView = findViewById(R.id.rv_list) as RecyclerView?
        progressBar!!.setVisibility(View.GONE)
        back!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)

        // Only the profile request depends on this check. getSub below runs either way, and with
        // no network it ends in onFailure and a toast.
        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            getProfile()
        } else {
            network()
        }


        getSub()

    }


    /**
     * Uses safe calls, so it does nothing while dialog is null.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Close finishes the activity. Try Again re-checks connectivity and, when online, repeats only
     * the profile request; the slot list is not requested again here.
     */
    private  fun network(){
        AlertDialog.Builder(this@LuckyListActivity)
            .setTitle("No internet")
            .setMessage("No internet connection, check your internet connection")
            .setPositiveButton("close",DialogInterface.OnClickListener { dialogInterface, i ->
                finish()
                dialogInterface.dismiss()
            })
            .setNegativeButton("Try Again",DialogInterface.OnClickListener { dialogInterface, i ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)){
                    getProfile()
                    dialogInterface.dismiss()
                }else{
                    toast("No internet connection")
                }
            })
            .show()
    }

    /**
     * Fetches the user's profile with the stored token. On success, data is parsed with Gson into
     * profileData; on auth_required, the message is toasted, the stored user is deleted and the
     * splash screen starts in a new cleared task; any other status toasts the server message. The
     * Gson body is converted back to text and re-parsed with org.json before these checks.
     */
    private fun getProfile() {
        try {
            setDialog(true)
            restService!!.getProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true){
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // auth_required is tested before success, and the comparison
                                // ignores case, so AUTH_REQUIRED also signs the user out.
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws JSONException when data is missing or
                                    // is not an object; the catch below turns that into a toast.
                                    val data = jsonObject.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        profileData = gson.fromJson(
                                            data.toString(),
                                            object : TypeToken<User?>() {}.type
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
                            toast(e.message)

                        }
                    }


                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true){
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true){
                setDialog(false)
                toast("something went wrong")
            }


        }
    }



    /**
     * Loads the slot list, using the inline progress bar instead of the shared dialog. A non-empty
     * data array becomes a LuckyAdapter for the grid and hides the empty label; an empty array
     * shows the empty label. Unlike getProfile, auth_required here signs the user out without a
     * toast.
     */
    private fun getSub() {
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.getLuckyList(
                "Bearer " + user!!.auth
            ).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible== true){
                        progressBar!!.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // getJSONArray throws JSONException if data is absent or not
                                    // an array, which ends in a toast of the exception message.
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        // Passing this activity as the listener routes each item
                                        // tap back through associateItemClick to sub().
                                        val adapter = LuckyAdapter(applicationContext, jsonArray, this@LuckyListActivity)
                                        recyclerView!!.adapter = adapter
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
                            toast(e.message)
                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true){
                        progressBar!!.visibility = View.GONE
                        toast(t.message ?: "Something went wrong")
                    }


                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible== true){
                progressBar!!.visibility = View.GONE
                toast("Something went wrong")
            }

        }
    }
    /**
     * Builds and shows a full-screen dialog for one slot. ope must hold image, rules,
     * target_entries and actual_entries, because getString and getInt throw JSONException for
     * missing keys. It also needs a prizes array, because optJSONArray returns null when that key
     * is absent. entry_fee must parse as a number. Views that later callbacks update are kept in
     * fields; the rest stay local to this dialog.
     */
    fun sub(ope: JSONObject) {


        val bottomsheet = Dialog(this@LuckyListActivity, R.style.BottomDialogs)
        val bottomSheetLayout = layoutInflater.inflate(R.layout.lucky_list_popup, null)
        val title: TextView = bottomSheetLayout.findViewById(R.id.tv_title)
        val amount: TextView = bottomSheetLayout.findViewById(R.id.tv_amount)
        val desc: TextView = bottomSheetLayout.findViewById(R.id.tv_desc)
        val image: ImageView = bottomSheetLayout.findViewById(R.id.iv_image)
        val layout: LinearLayout = bottomSheetLayout.findViewById(R.id.ll_next)
        val back: ImageView = bottomSheetLayout.findViewById(R.id.iv_back)
        val cupon: EditText = bottomSheetLayout.findViewById(R.id.et_coupon)
        val applyCupon: Button = bottomSheetLayout.findViewById(R.id.btn_apply)
        // Kept in a field so the applyCupon and applyReferral callbacks can show or hide it after
        // this method returns.
        couponApplied  = bottomSheetLayout.findViewById(R.id.tv_coupon_applied)
        val refferal: EditText = bottomSheetLayout.findViewById(R.id.et_refferal)
        val applyRefferal: Button = bottomSheetLayout.findViewById(R.id.btn_apply_refferal)
        val wallet: TextView = bottomSheetLayout.findViewById(R.id.tv_wallet_amount)
        val payableAmount: TextView = bottomSheetLayout.findViewById(R.id.tv_payable_amount)
        refferalApplied  = bottomSheetLayout.findViewById(R.id.tv_refferal_applied)

        val seekBar: IndicatorSeekBar = bottomSheetLayout.findViewById(R.id.seekbar)
        seekBar.showBothEndsTickTextsOnly(true)
        // Both "applied" labels start hidden; only a success response from the code requests makes
        // the referral label visible.
        refferalApplied!!.visibility = View.GONE
        couponApplied!!.visibility = View.GONE

        // The coupon and referral inputs start hidden, although their click listeners below are
        // still attached.
        cupon.visibility = View.GONE
        applyCupon.visibility = View.GONE

        refferal.visibility = View.GONE
        applyRefferal.visibility = View.GONE


        // Shows the balance stored by the last getDashboard; if that has not answered yet, the
        // text ends in null.
        wallet.text = getString(R.string.rupees) + " " +walletBalance


        title.text = ope.optString("title")
        // The image path from the slot is appended to GlobalData.IMAGE_BASE_URL and loaded by
        // Glide into the header image.
        if (ope.getString("image") != null)
            Glide.with(applicationContext).load(GlobalData.IMAGE_BASE_URL + ope.optString("image")).into(image)


        // The seek bar serves as a fill meter, ranging from 0 to target_entries with the thumb at
        // actual_entries. For example, a target of 50 with 20 entries puts it 40% along.
        seekBar.setMin(0f)
        seekBar.setMax(ope.getInt("target_entries").toFloat())
        seekBar.setProgress(ope.getInt("actual_entries").toFloat())

        val prizes = ope.optJSONArray("prizes")
        val strBui = StringBuilder()
        val len = prizes.length()
        // Each prize string becomes the text of a new TextView with 10-pixel padding on every
        // side.
        for (i in 0 until len) {
            val value = prizes.getString(i)
            val textView = TextView(this@LuckyListActivity)
            textView.setPadding(10, 10, 10, 10)
            textView.text = value
        }

        // JSON null comes back from getString as the text null, so that value is skipped. On
        // Android N (API 24) and later the compact HTML mode is used; older versions use the
        // one-argument fromHtml.
        if (ope.getString("rules") != null && !ope.getString("rules").equals("null"))
            desc.text =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                    ope.getString(
                        "rules"
                    ), Html.FROM_HTML_MODE_COMPACT
                ) else Html.fromHtml(ope.getString("rules"))
        // The payable amount shown is the raw entry fee; nothing in this method lowers it.
        amount.text = resources.getString(R.string.rupees) + " " + ope.optString("entry_fee")
        payableAmount.text = "Payable Amount : " +resources.getString(R.string.rupees) + " " + ope.optString("entry_fee")


        // Both code buttons require a network connection and reject text that is blank after
        // trimming, but they send the untrimmed text to the server.
        applyCupon.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)){
                if (cupon.text.toString().trim().length > 0){
                    applyCupon(cupon.text.toString())
                }else{
                    toast("Enter Coupon code")
                }
            }else {
                toast("No internet connection")
            }

        }

        applyRefferal.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)){
                if (refferal.text.toString().trim().length > 0){
                    applyReferral(refferal.text.toString())
                }else{
                    toast("Enter referral code")
                }
            } else {
                toast("No internet connection")
            }
        }

        back.setOnClickListener { bottomsheet.dismiss() }

        val amoun = ope.optString("entry_fee").toDouble()
        // Remembered so onActivityResult can buy this slot after a payment result comes back.
        subscriptionId = ope.optString("slot_code")

        // With a connection, the stored balance is compared against the fee. If the balance is at
        // least the fee, subNow buys the slot. Otherwise AddToWalletActivity opens with the
        // shortfall; for example, a fee of 100 with a balance of "40" sends "60.0". When no
        // balance has loaded yet, the whole fee is sent as a Double. The dialog closes in each of
        // these cases but stays open when offline.
        layout.setOnClickListener {

            if (NetworkUtil().isNetworkAvailable(applicationContext)){
                if (walletBalance != null){
                    if (walletBalance!!.toDouble() >= amoun){
                        subNow(ope.optString("slot_code"))
                    }else{

                        toast("Add money to wallet")
                        startActivity(Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount",(amoun-walletBalance!!.toDouble()).toString()))

                    }
                }else{
                    toast("Add money to wallet")

                    startActivity(Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount",amoun))
                }


                bottomsheet.dismiss()
            }else{
                toast("No internet connection")
            }



        }

        // The dialog window is stretched to fill the screen in both directions.
        bottomsheet.setContentView(bottomSheetLayout)
        if (bottomsheet.window != null)
            bottomsheet.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        bottomsheet.show()
    }


    /**
     * Sends the code through restService.applyReferral with the user's token. On success it stores
     * couponCode and shows the refferalApplied label. Any other status clears couponCode, hides
     * that label and toasts the message, and an empty body clears couponCode with a generic toast.
     * JSON errors and network failures only toast "failed to update".
     */
    private fun applyCupon(couponCode: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth,couponCode).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true){
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val res = JSONObject(response.body().toString())

                                val status: String? = res.optString("status")
                                val message: String? = res.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    if (refferalApplied != null)
                                        refferalApplied!!.visibility = View.VISIBLE

                                    this@LuckyListActivity.couponCode = couponCode


                                } else {
                                    this@LuckyListActivity.couponCode = null
                                    if (refferalApplied != null)
                                        refferalApplied!!.visibility = View.GONE
                                   toast(message)
                                }
                            }
                            else {
                                this@LuckyListActivity.couponCode = null
                                toast("Something went wrong")
                            }
                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                            toast("failed to update")
                        }
                    }



                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true){
                        setDialog(false)
                        toast("failed to update")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true){
                setDialog(false)
                toast("Something went wrong")
            }

        }
    }

    /**
     * Sends the referral code with the user's token. On success it stores refCode and shows the
     * refferalApplied label. Any other status clears refCode, hides the label and toasts the
     * server message. An empty body clears refCode without touching the label.
     */
    private fun applyReferral(referralCode: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer " + user!!.auth,referralCode).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true){
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val res = JSONObject(response.body().toString())
                                val status: String? = res.optString("status")
                                val message: String? = res.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    if (refferalApplied != null)
                                        refferalApplied!!.visibility = View.VISIBLE
                                    refCode = referralCode
                                } else {
                                    refCode = null
                                    if (refferalApplied != null)
                                        refferalApplied!!.visibility = View.GONE
                                    toast(message)
                                }
                            }
                            else {
                                refCode = null
                                toast("Something went wrong")
                            }
                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                            toast("failed to update")
                        }
                    }



                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true){
                        setDialog(false)
                        toast("failed to update")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true){
                setDialog(false)
                toast("Something went wrong")
            }

        }
    }

    /**
     * Buys the slot through buyLuckyList. A success status opens the success() sheet. Every other
     * outcome except auth_required opens the failed() sheet with a toast: another status, an empty
     * body, a JSON error, a network failure or an exception thrown before queueing.
     */
    private fun subNow(slot: String) {


        try {
            setDialog(true)
            restService!!.buyLuckyList("Bearer " + user!!.auth,slot).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true){
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    success()
                                } else {
                                    failed()
                                    toast(message)
                                }
                            }
                            else {
                                failed()
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            failed()
                            toast("failed to update")
                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true){
                        setDialog(false)
                        failed()
                        toast("failed to update")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true){
                failed()
                setDialog(false)
                toast("Something went wrong")
            }

        }
    }

    /**
     * The sheet cannot be cancelled. Its only exit, the close text, starts MainActivity with
     * NEW_TASK and CLEAR_TASK, which discards this activity's task.
     */
    fun success() {

        val bottomsheet = BottomSheetDialog(this@LuckyListActivity, R.style.BottomDialogs)
        val bottomSheetLayout = layoutInflater.inflate(R.layout.success_popup, null)
        val close: TextView = bottomSheetLayout.findViewById(R.id.tv_close)
        val success: TextView = bottomSheetLayout.findViewById(R.id.tv_success)

        success.text = "Your subscription successfuly completed"

        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(baseContext, MainActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
            }
        })

        bottomsheet.setContentView(bottomSheetLayout)
        bottomsheet.setCancelable(false)
        if (bottomsheet.window != null)
            bottomsheet.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        bottomsheet.show()
    }

    /**
     * The sheet cannot be cancelled. Close only dismisses it, which leaves the user on the slot
     * list.
     */
    fun failed() {

        val bottomsheet = BottomSheetDialog(this@LuckyListActivity, R.style.BottomDialogs)
        val bottomSheetLayout = layoutInflater.inflate(R.layout.failed_popup, null)
        val close: TextView = bottomSheetLayout.findViewById(R.id.tv_close)
        val success: TextView = bottomSheetLayout.findViewById(R.id.tv_success)

        success.text = "failed to subscribe"
        close.text = "Close"

        close.setOnClickListener { bottomsheet.dismiss() }

        bottomsheet.setContentView(bottomSheetLayout)
        bottomsheet.setCancelable(false)
        if (bottomsheet.window != null)
            bottomsheet.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        bottomsheet.show()
    }

    private var PERMISSION_CODE: Int=1001

    private var hash = ""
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
    private var salt = "YOUR_SALT"
    private var merchant_id = "YOUR_MERCHANT_ID"


    /**
     * Digests the UTF-8 bytes of str with the MessageDigest algorithm named by type and returns
     * lower-case hex with two digits per byte. Masking with 0xFF removes the sign: byte -1 becomes
     * 255, giving "ff", and byte 10 gives "a", padded to "0a". An unknown algorithm name is
     * caught, and the method returns an empty string.
     */
    private fun hashCal(type: String, str: String): String {
        val hashseq = str.toByteArray()
        val hexString = StringBuffer()
        try {
            val algorithm = MessageDigest.getInstance(type)
            algorithm.reset()
            algorithm.update(hashseq)
            val messageDigest = algorithm.digest()
            for (aMessageDigest in messageDigest) {
                val hex = Integer.toHexString(0xFF and aMessageDigest.toInt())
                if (hex.length == 1) hexString.append("0")
                hexString.append(hex)
            }
        } catch (ignored: NoSuchAlgorithmException) {
        }
        return hexString.toString()
    }

    /**
     * Joins the fields with pipes in this order:
     * key|trxnId|amount|productInfo|firstName|email|udf1 to udf10|salt|key. A null udf gives an
     * empty field, and amount uses Double.toString. For example, key K, trxnId T1, amount 5.0,
     * productInfo P, firstName N, email e, all udf null and salt S produce
     * K|T1|5.0|P|N|e|||||||||||S|K. The email comes from profileData rather than emailId, so
     * getProfile must have succeeded or !! throws.
     */
    private fun generateHashInputString(
        trxnId: String, amount: Double,productInfo: String,
        firstName: String, emailId: String, key: String,
        udf1: String?, udf2: String?, udf3: String?, udf4: String?,
        udf5: String?, udf6: String?, udf7: String?, udf8: String?,
        udf9: String?, udf10: String?, salt: String
    ): String {
        var part1 = key + "|"
        part1 += "$trxnId|"
        part1 += "$amount|"
        part1 += "$productInfo|"
        part1 += "$firstName|"
        part1 += profileData!!.email.toString() + "|"
        part1 += if (udf1 != null) udf1 + "|" else "|"
        part1 += if (udf2 != null) udf2 + "|" else "|"
        part1 += if (udf3 != null) udf3 + "|" else "|"
        part1 += if (udf4 != null) udf4 + "|" else "|"
        part1 += if (udf5 != null) udf5 + "|" else "|"
        part1 += if (udf6 != null) udf6 + "|" else "|"
        part1 += if (udf7 != null) udf7 + "|" else "|"
        part1 += if (udf8 != null) udf8 + "|" else "|"
        part1 += if (udf9 != null) udf9 + "|" else "|"
        part1 += if (udf10 != null) udf10 + "|" else "|"
        part1 += "$salt|"
        return part1 + key
    }


    /**
     * Passes every result to the attached fragments first. Then, for request code 100 with both
     * the result and payment_response extras present, a result of payment_successful or
     * payment_successfull buys the remembered slot through subNow; any other result text is
     * toasted. A null subscriptionId throws inside the try and is caught there, so no purchase
     * starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }

        if (data != null && requestCode == 100) {
            val result = data.getStringExtra("result")
            val payment_response = data.getStringExtra("payment_response")
            if (result != null && payment_response != null) {
                try {
                    if (result.equals("payment_successful") || result.equals("payment_successfull")) {
                        subNow(subscriptionId!!)
                    } else {
                        toast(result)
                        return
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Replaces an empty message with "No Data found". The argument must not be null, because me!!
     * throws on null.
     */
    private fun toast(mes: String?) {
        var me = mes
        if (me!!.length == 0) me = "No Data found"
        Toast.makeText(baseContext, me, Toast.LENGTH_SHORT).show()
    }


    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Adapter tap callback; opens the detail dialog for the tapped slot's JSON.
     */
    override fun associateItemClick(operation: JSONObject) {
        sub(operation)
    }

    /**
     * Runs on the first start right after onCreate and again on every return, such as coming back
     * from AddToWalletActivity, so the balance used by the join button stays current.
     */
    override fun onResume() {
        super.onResume()
        getDashboard()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so that callbacks still in flight skip every view update.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Refreshes walletBalance from the dashboard. Only wallet_balance is read. auth_required gets
     * no special handling here and is toasted like any other non-success status. JSON errors are
     * only logged, which leaves the previous balance in place.
     */
    private fun getDashboard() {
        try {
            setDialog(true)
            restService!!.getDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true){
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body().toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val data = jsonObject.getJSONObject("data")
                                    // getString throws JSONException when wallet_balance is
                                    // missing, so a dashboard without it leaves walletBalance
                                    // unchanged.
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

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true){
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true){
                setDialog(false)
                toast("something went wrong")
            }

        }
    }
}

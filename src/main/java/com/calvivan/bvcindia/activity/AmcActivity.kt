/*
 * Runs the membership purchase screen: it shows the plan description and image passed in by the
 * launching screen, loads the stored user, fetches the profile once, and fetches the wallet
 * balance on every resume. Submitting compares that balance with the plan amount. If the balance
 * covers it, the membership is submitted, with a referral code if applyReferral accepted one; if
 * not, the wallet top-up screen opens with the missing amount. Network callbacks share one
 * progress dialog and check isVisible before touching views. Outcomes appear in success or failed
 * bottom sheets, and a payment result arriving with request code 100 can also start the
 * submission.
 */
package com.calvivan.bvcindia.activity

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
import com.calvivan.bvcindia.utils.GlobalData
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

class AmcActivity : AppCompatActivity() {

    /**
     * Created in onCreate and used by the logout handler to delete the stored user data before
     * returning to the splash screen.
     */
    private var dbHelper: DbHelper? = null
    /**
     * Decoded from the JSON that DbHelper stores; its auth token goes into the Bearer header of
     * every request, so every request method depends on onCreate having loaded it first.
     */
    var user: User? = null
    /**
     * Filled only when getProfile returns status "success" with a data object;
     * generateHashInputString reads its email, so it stays null until that response arrives.
     */
    var profileData: User? = null
    private var dialog: AlertDialog? = null
    /**
     * Set true in onCreate and false in onDestroy; each callback checks it so responses arriving
     * after destruction do not touch the dialog or show toasts.
     */
    private var isVisible: Boolean? = null

    internal var logout: Button? = null
    internal var submit: LinearLayout? = null
    internal var applyRefferal: Button? = null
    internal var back: ImageView? = null
    internal var image: ImageView? = null
    internal var editRefferal: EditText? = null
    internal var refferalApplied: TextView? = null

    internal var title: TextView? = null
    internal var couponApplied: TextView? = null
    private var restService: ApiService? = null
    internal var content: TextView? = null

    private var associateArray: JSONArray? = null

    private var amc_description: String? = null
    private var amc_image: String? = null
    private var walletBalance:String? = null
    /**
     * Set only together with making the "referral applied" label visible, and cleared together
     * with hiding it; subNow requires both before choosing the referral request.
     */
    private var refCode:String? = null


    private var PERMISSION_CODE: Int? = 1001

    /**
     * Plan amount parsed from the "amc" extra; stays 0.0 when the activity is started without
     * extras.
     */
    private var am: Double? =0.0
    /**
     * Holds whichever submission call subNow built, so one enqueue path serves both the referral
     * and plain requests.
     */
    internal var amcSubmitCall: Call<JsonObject>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_amc)

        isVisible = true

        // Each API request below goes through this client taken from the application object.
        restService = (application as MainApplication).client

        // One progress dialog is built here and reused by every request; setDialog shows or
        // dismisses this same instance.
        dialog = AlertDialog.Builder(this).apply {
            setView(layoutInflater.inflate(R.layout.progressdialog, null))
        }.create()

        title = findViewById(R.id.tv_title)
        title!!.text = "Select Membership"

        logout = findViewById(R.id.btn_logout)
        back = findViewById(R.id.iv_back)
        submit = findViewById(R.id.ll_next)
        content = findViewById(R.id.tv_content)
        image = findViewById(R.id.iv_image)
        editRefferal =  findViewById(R.id.et_refferal)
        applyRefferal = findViewById(R.id.btn_apply_refferal)
        refferalApplied = findViewById(R.id.tv_refferal_applied)
        // The label starts hidden, and subNow treats its visibility as part of the test for
        // whether a referral code is in effect.
        refferalApplied!!.visibility =View.GONE

        logout!!.setOnClickListener {

            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage("Are you sure to logout?")
                    .setPositiveButton("Yes") { dialog, which ->
                        dbHelper?.deleteUserData()
                        // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it,
                        // so back cannot return to a logged-out session.
                        val intent = Intent(this.baseContext, SplashActivity_kotlin::class.java)
                        intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        dialog.dismiss()
                    }
                    .setNegativeButton("No") { dialog, which ->
                        dialog.dismiss()
                    }.show()
        }


        intent.extras?.let {
            am = intent.extras?.getString("amc")!!.toDouble()
            amc_description = intent.extras?.getString("amc_description")
            amc_image = intent.extras?.getString("amc_image")
        }

        if(amc_description !=null) {
            // API 24 and later take the compact-mode flag; older versions only offer the
            // single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                content!!.text = Html.fromHtml(amc_description, Html.FROM_HTML_MODE_COMPACT)
            } else {
                content!!.text = Html.fromHtml(amc_description)
            }
        }

        if(amc_image !=null) {
            // The extra holds a path that is appended to the image base URL; nothing is loaded
            // when the extra is absent.
            Glide.with(this.applicationContext).load(GlobalData.IMAGE_BASE_URL + amc_image)
                .optionalCenterInside().into(image!!)
        }

        applyRefferal!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                var data = editRefferal!!.text.toString()
                // Whitespace-only input counts as empty; the code sent is the field text as typed.
                if(data.trim().isNotEmpty()){
                    applyReferral(editRefferal!!.text.toString())
                }else{
                    toast("Enter refferal code")
                }

            }
            else {
                toast("No internet connection")
            }
        }

        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        // With no stored user data, user stays null, and the request methods' user!! throws inside
        // their try blocks, which turns into a "something went wrong" toast.
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson(userData, object : TypeToken<User>() {}.type)
        }

        submit!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            if (walletBalance != null) {
                // Example: am 500.0 with walletBalance "320" fails this test and opens the top-up
                // screen with amount "180.0"; "500" or more submits directly.
                if (walletBalance!!.toDouble()>=am!!) {
                    subNow()
                }else{
                    toast("Add money to wallet")
                    // The amount extra is the shortfall as a Double string; when the user comes
                    // back, onResume refreshes walletBalance before another tap.
                    startActivity(
                            Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount",(am!!-walletBalance!!.toDouble()).toString())
                    )
                }
            }else{
                // With no known balance the whole plan amount is requested as a top-up.
                toast("Add money to wallet")
                startActivity(
                        Intent(baseContext, AddToWalletActivity::class.java).putExtra("amount",am!!.toString())
                )
            }
            }else{
                toast("No internet connection")
            }
        }

        back!!.setOnClickListener {
            onBackPressed()
        }

        // Runs after user is loaded above; onResume follows onCreate, so getDashboard also runs
        // with the same user.
        getProfile()
    }

    /**
     * Requests the profile and keeps the "data" object as profileData; a non-success status shows
     * the server message, and a null body or parse error shows a toast.
     */
    private fun getProfile() {
        try {
            setDialog(true)
            restService!!.getProfile("Bearer ${user!!.auth}")
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                                call: Call<JsonObject>,
                                response: Response<JsonObject>
                        ) {
                            if (isVisible == true) {
                                setDialog(false)
                                try {
                                    if (response.body() != null) {
                                        // The Gson JsonObject is turned back into text and
                                        // reparsed with org.json so optString can supply defaults
                                        // for missing fields.
                                        val data = response.body()!!.toString()
                                        val jsonObject = JSONObject(data)
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        if (status.equals("success", ignoreCase = true)) {

                                            // getJSONObject throws JSONException when "data" is
                                            // missing or not an object, which the catch below
                                            // reports.
                                            val profileObj = jsonObject.getJSONObject("data")
                                            if (profileObj != null) {
                                                val gson = Gson()
                                                profileData = gson.fromJson(profileObj.toString(), object : TypeToken<User>() {}.type)

                                            }

                                        }else{
                                            // optString yields an empty string for a missing
                                            // message, and toast then shows "No Data found".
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
     * Both getProfile and getDashboard can be in flight at once on the shared dialog, so the first
     * response to return dismisses it for both.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show() else
            dialog?.dismiss()
    }

    /**
     * Asks the server to accept a referral code; success records the code and shows the label, and
     * any non-success status clears both so a later submission falls back to the plain request.
     */
    private fun applyReferral(referralCode: String) {
        try {
            setDialog(true)
            restService!!.applyReferral("Bearer ${user!!.auth}",referralCode)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                                call: Call<JsonObject>,
                                response: Response<JsonObject>
                        ) {
                            if (isVisible == true) {
                                setDialog(false)
                                try {
                                    if (response.body() != null) {
                                        val data = response.body()!!.toString()
                                        val jsonObject = JSONObject(data)
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        if (status.equals("success", ignoreCase = true)) {
                                            refferalApplied?.visibility = View.VISIBLE
                                            // Stores the argument passed to this call, i.e. the
                                            // text that was sent, not whatever the field holds
                                            // now.
                                            refCode =referralCode
                                        }else{
                                            refCode =null
                                            refferalApplied?.visibility = View.GONE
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
     * Submits the membership with or without the accepted referral code. Every outcome other than
     * status "success" opens the failed sheet: a null body, a parse error, a network failure or an
     * exception while building the call.
     */
    private fun subNow() {
        try {
            setDialog(true)
            // Both conditions are set and cleared together by applyReferral, so either one alone
            // does not select the referral request.
            if(refferalApplied!!.visibility ==View.VISIBLE && refCode!=null) {
                amcSubmitCall=  restService!!.amcSubmitWithReferral("Bearer ${user!!.auth}", refCode!!)
            }else{
                amcSubmitCall=  restService!!.amcSubmit("Bearer ${user!!.auth}")
            }
                    // The call is stored before enqueueing; a Retrofit Call cannot be enqueued
                    // twice, so each retry builds a new one above.
                    amcSubmitCall!!
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                                call: Call<JsonObject>,
                                response: Response<JsonObject>
                        ) {
                            if (isVisible == true) {
                                setDialog(false)
                                try {
                                    if (response.body() != null) {
                                        val data = response.body()!!.toString()
                                        val jsonObject = JSONObject(data)
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        if (status.equals("success", ignoreCase = true)) {
                                            success()

                                        }else{
                                            failed()

                                        }

                                    } else {
                                        failed()
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    failed()
                                }
                            }
                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            if (isVisible == true) {
                                setDialog(false)
                                failed()
                            }
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                failed()
            }
        }
    }



    /**
     * Shows the confirmation sheet; it is not cancelable, so the close button is the only way out,
     * and that button restarts MainActivity in a cleared task.
     */
    fun success() {

        val dialog = BottomSheetDialog(this,R.style.BottomDialogs)
        val bottomsheet = layoutInflater.inflate(R.layout.success_popup, null)

        val close = bottomsheet.findViewById<TextView>(R.id.tv_close)
        val payment = bottomsheet.findViewById<TextView>(R.id.tv_success)
        payment.text = "Your AMC & Payment Confirmed"

        close.setOnClickListener {

            val intent = Intent(this.baseContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        dialog.setContentView(bottomsheet)
        dialog.setCancelable(false)
        if (dialog.window != null) {
            dialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        dialog.show()


    }

    /**
     * Shows the declined sheet; its close button is relabelled "Try again", sends the submission
     * again through subNow and dismisses the sheet. Unlike the success sheet, this one can also be
     * cancelled.
     */
    fun failed() {

        val dialog = BottomSheetDialog(this,R.style.BottomDialogs)
        val bottomsheet = layoutInflater.inflate(R.layout.failed_popup, null)

        val close = bottomsheet.findViewById<TextView>(R.id.tv_close)
        val payment = bottomsheet.findViewById<TextView>(R.id.tv_success)
        payment.text = "Your Payment has been Declined"
        close.text = "Try again"
        close.setOnClickListener {
            subNow()
            dialog.dismiss()
        }
        dialog.setContentView(bottomsheet)
        if (dialog.window != null) {
            dialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        dialog.show()


    }

    private var hash =""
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

    private var salt ="YOUR_PAYMENT_SALT"
    private var merchant_id ="YOUR_MERCHANT_KEY"


    /**
     * Digests the string's bytes with the named algorithm and returns the digest as lowercase hex;
     * if getInstance rejects the name, nothing is appended and an empty string is returned.
     */
    private fun hashCal(type: String, str: String): String {
        val hashString = StringBuffer()
        try {
            val messageDigest = MessageDigest.getInstance(type)
            messageDigest.reset()
            messageDigest.update(str.toByteArray())
            for (b in messageDigest.digest()) {
                // Masking with 255 turns a signed byte into 0..255, e.g. byte -1 becomes "ff"; a
                // single-digit result such as "5" gets a leading 0 below, so every byte gives two
                // characters.
                val hex = Integer.toHexString(b.toInt() and 255)
                if (hex.length == 1) {
                    hashString.append(0)
                }
                hashString.append(hex)
            }
        } catch (e: NoSuchAlgorithmException) {
        }

        return hashString.toString()
    }

    // key|txnid|amount|productinfo|firstname|email|udf1..udf10|salt|key; the email is taken from the loaded profile
    private fun generateHashInputString(
            trxnId: String, amount: Double, productInfo: String, firstName: String, emailId: String, key: String,
            udf1: String?, udf2: String?, udf3: String?, udf4: String?,
            udf5: String?, udf6: String?, udf7: String?, udf8: String?, udf9: String?, udf10: String?, salt: String?): String {

        var stringBuilder = StringBuilder("")

        // The amount is written with Kotlin's Double formatting, so 500.0 becomes "500.0" in the
        // hashed text.
        stringBuilder.append(key + '|')
                .append(trxnId + '|')
                .append("${amount}" + '|')
                .append(productInfo + '|')
                .append(firstName + '|')
                .append(profileData!!.email + '|')

        // A null user-defined field still adds its separator, so the field count between key and
        // salt never changes, e.g. all ten null give ten consecutive pipes after the email
        // segment.
        if (udf1!=null)
            stringBuilder.append(udf1 + '|') else stringBuilder.append('|')

        if (udf2!=null)
            stringBuilder.append(udf2 + '|') else stringBuilder.append('|')

        if (udf3!=null)
            stringBuilder.append(udf3 + '|') else stringBuilder.append('|')

        if (udf4!=null)
            stringBuilder.append(udf4 + '|') else stringBuilder.append('|')

        if (udf5!=null)
            stringBuilder.append(udf5 + '|') else stringBuilder.append('|')

        if (udf6!=null)
            stringBuilder.append(udf6 + '|') else stringBuilder.append('|')

        if (udf7!=null)
            stringBuilder.append(udf7 + '|') else stringBuilder.append('|')

        if (udf8!=null)
            stringBuilder.append(udf8 + '|') else stringBuilder.append('|')

        if (udf9!=null)
            stringBuilder.append(udf9 + '|') else stringBuilder.append('|')

        if (udf10!=null)
            stringBuilder.append(udf10 + '|') else stringBuilder.append('|')


        // Salt is followed by the key with no trailing separator.
        stringBuilder.append( salt + '|')
                .append(key )

        return stringBuilder.toString()
    }






    /**
     * Results are passed on to any attached fragments first, then a request code of 100 with both
     * "result" and "payment_response" extras is handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val fragmentManager = supportFragmentManager
        val fragmentList = fragmentManager.fragments
        for (fragment in fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }


        if (data != null && requestCode==100) {
            val result =data.getStringExtra("result")
            val res =data.getStringExtra("payment_response")

            if(result!= null && res!=null){
                try{
                    // Both spellings of the success value start the membership submission; any
                    // other value is shown as a toast.
                    if(result == "payment_successful" || result == "payment_successfull"){
                        subNow()
                    }else{
                        toast(result)
                    }
                }catch (e:Exception){

                }

            }

        }
    }


    /**
     * An empty message, such as a missing server "message" field, is shown as "No Data found".
     */
    private fun toast(mes: String) {
        val message = if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Refreshing here means the balance is re-read after returning from the top-up screen, so the
     * next submit tap compares against the updated figure.
     */
    override fun onResume() {
        super.onResume()
        getDashboard()
    }

    /**
     * Cleared before the superclass call so callbacks that arrive afterwards skip all UI work.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Reads "wallet_balance" from the dashboard data into walletBalance; a non-success status
     * shows the server message, and a network failure shows the error text.
     */
    private fun getDashboard() {
        try {
            setDialog(true)
            restService!!.getDashboard("Bearer ${user!!.auth}")
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                                call: Call<JsonObject>,
                                response: Response<JsonObject>
                        ) {
                            if (isVisible == true) {
                                setDialog(false)
                                try {
                                    if (response.body() != null) {
                                        val data = response.body()!!.toString()
                                        val jsonObject = JSONObject(data)
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        if (status.equals("success", ignoreCase = true)) {
                                            val profileObj = jsonObject.getJSONObject("data")
                                            // getString throws JSONException when the key is
                                            // missing, so the null check never decides anything;
                                            // the throw lands in the catch below and walletBalance
                                            // keeps its previous value.
                                            if (profileObj != null && profileObj.getString("wallet_balance") != null) {
                                               walletBalance = profileObj.getString("wallet_balance")
                                            }

                                        }else{
                                            toast(message)
                                        }

                                    } else {
                                        toast("Something went wrong")
                                    }
                                } catch (e: JSONException) {
                                    // Parse errors here only print a stack trace, so no toast
                                    // appears and the submit button keeps using the last known
                                    // balance, or the full-amount top-up path if none was ever
                                    // loaded.
                                    e.printStackTrace()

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



}

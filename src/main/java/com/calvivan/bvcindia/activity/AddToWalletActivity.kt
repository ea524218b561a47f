/*
 * Lets a signed-in user top up a wallet by entering an amount, paying in RazorpayActivity and then
 * recording the payment on the server. onCreate loads the stored user JSON from DbHelper and calls
 * getProfile, and the submit button stays hidden until that call succeeds. Submit parses the
 * amount into selectedAmount, and bookingOption launches the payment screen with request code 100.
 * onActivityResult reads the result extras, stores the transaction id and calls bookNow, which
 * posts to addToWallet and then shows either the plain success sheet or the subscription dialog,
 * depending on the "function" extra. Every network callback checks isVisible, which onDestroy
 * clears, so late responses leave the UI alone.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.AmenitiesAdapter
import com.calvivan.bvcindia.adapter.RoomTypeAdapter
import com.calvivan.bvcindia.adapter.RulesAdapter
import com.calvivan.bvcindia.model.SlotModel
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.chipview.ChipCloud
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.paytm.pgsdk.PaytmPaymentTransactionCallback

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddToWalletActivity : AppCompatActivity(),PaytmPaymentTransactionCallback {

    lateinit var pgCloud2: ChipCloud
    internal var submit: Button? = null
    internal var amountEditText: EditText? = null
    internal var fiveEdittext: TextView? = null
    internal var eightEdittext: TextView? = null
    internal var thousandEdittext: TextView? = null
    internal var close: ImageView? = null
    var data: JSONArray? = null
    var slideList: JSONArray? = null
    private var json: JSONObject? = null
    private var planButton: TextView? = null
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private var restService: ApiService? = null;
    private var dialog: AlertDialog? = null
    var profileData: User? = null;
    var roomList = ArrayList<String>()

    /**
     * Set to true in onCreate and to false in onDestroy. It is nullable, so callbacks test it with
     * "== true", which treats null the same as false.
     */
    private var isVisible:Boolean? = null

    private var photo:String? = null

    var amenitiesAdapter: AmenitiesAdapter? = null
    var rulesAdapter: RulesAdapter? = null

    var roomAdapter: RoomTypeAdapter? = null
    private var couponArray: JSONArray? = null;
    private var discount_value: Double? = 0.0

    private var selectedQty: Int? = 0

    private var selectedDate:String? = null
    private var selectedTime:String? = null

    private var selectedTimePos:Int? = -1

    private var dbHelper:DbHelper? = null;

    var selectedRoomPos:Int? = null
    private val times = ArrayList<String>()

    var user:User? = null

    private var slotList = ArrayList<SlotModel>()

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

    /**
     * Starts empty, is filled from the "status" extra of a successful payment result, and is sent
     * with the addToWallet request.
     */
    private var trxnId: String? = ""

    private var salt = "YOUR_SALT"
    private var merchant_id = "YOUR_MERCHANT_ID"

    /**
     * Null until a submit passes parsing. bookNow sends it through toString, so typing "2000" ends
     * up sent as "2000.0".
     */
    private var selectedAmount:Double? = null


    private var refCode:String? = null
    /**
     * The amount passed in by the caller. It is copied into the amount field, but submit still
     * re-parses whatever the field holds at that moment.
     */
    var needToAdd:String? = ""
    private var subscriptionId:String? = null

    /**
     * Read from the intent. When it equals "subscription", a successful top-up shows the
     * subscription dialog instead of the success sheet.
     */
    private var function:String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money_wallet)

        // The stored user must be loaded before getProfile runs, because getProfile reads
        // user.auth for the bearer token.
        dbHelper = DbHelper(applicationContext)
        var userData = dbHelper!!.getuserData()
        // A null or empty stored string leaves user null. getProfile then throws inside its own
        // try, and the catch shows a toast.
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson(userData, object : TypeToken<User>() {}.type)
        }

        isVisible = true
        restService = (application as MainApplication).getClient()

        // Built once here and reused by setDialog, which shows it before the addToWallet call and
        // dismisses it in every callback path.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        close = findViewById<ImageView>(R.id.iv_back)
        amountEditText = findViewById<EditText>(R.id.et_amount)
        fiveEdittext = findViewById<TextView>(R.id.tv_one)
        eightEdittext = findViewById<TextView>(R.id.tv_two)
        thousandEdittext = findViewById<TextView>(R.id.tv_three)
        submit = findViewById<Button>(R.id.btn_next)


        // get details from intent
        val extras = intent.extras

        // "function" is read only when an "amount" key is present, so an intent carrying only
        // "function" leaves it null.
        if (extras != null && extras.containsKey("amount")) {
            needToAdd = extras.getString("amount")
            if (needToAdd != null) {
                amountEditText!!.setText(needToAdd)
            }

            try {
                function = extras.getString("function")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // Each quick-pick view overwrites the amount field with a fixed value. Nothing is parsed
        // until submit is tapped.
        fiveEdittext!!.setOnClickListener {
            amountEditText!!.setText("2000")
        }

        eightEdittext!!.setOnClickListener {
            amountEditText!!.setText("4000")
        }

        thousandEdittext!!.setOnClickListener {
            amountEditText!!.setText("10000")
        }

        close!!.setOnClickListener {
            onBackPressed()
        }


        getProfile()

        // Hidden until getProfile gets a "success" status, which keeps bookingOption from normally
        // running without profileData.
        submit!!.visibility = View.GONE
        submit!!.setOnClickListener {
            if(NetworkUtil().isNetworkAvailable(applicationContext)) {
                // Any text Kotlin can parse as a Double passes this check. For example, " 2000 "
                // is trimmed and becomes 2000.0, while a blank field or "abc" gives null and the
                // "Enter amount" toast.
                if (amountEditText!!.text.toString().trim().toDoubleOrNull() != null) {
                    selectedAmount = amountEditText!!.text.toString().trim().toDouble()
                    bookingOption()
                } else {
                    toast("Enter amount")
                }
            } else {
                toast("No internet connection")
            }
        }

    }

    /**
     * Refuses to continue until profileData is loaded. It then starts the payment screen with the
     * amount extra, using request code 100, which onActivityResult matches on. REORDER_TO_FRONT
     * brings forward an existing payment activity in the task instead of stacking a new one.
     */
    fun bookingOption() {

        if (profileData == null) {
            toast("try later");
            return
        }

        val selectedAmount = selectedAmount
        val i = Intent(this, RazorpayActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        i.putExtra("amount",selectedAmount)
        startActivityForResult(i, 100)
    }



    /**
     * A Bundle returns false from getBoolean when the key holds a String. So any STATUS string
     * other than "TXN_SUCCESS" goes to the failure toast, and a null bundle shows nothing.
     */
    override fun onTransactionResponse(inResponse: Bundle?) {
        Log.e("checksum ", " respon true $inResponse")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (inResponse != null) {
                val status = inResponse.getString("STATUS")
                if (status == "TXN_SUCCESS") {
                    Toast.makeText(applicationContext, "Payment Success", Toast.LENGTH_SHORT).show()
                } else if (!inResponse.getBoolean("STATUS")) {
                    Toast.makeText(applicationContext, "Payment Failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun networkNotAvailable() {
        TODO("Not yet implemented")
    }

    override fun clientAuthenticationFailed(inErrorMessage: String?) {
        TODO("Not yet implemented")
    }

    override fun someUIErrorOccurred(inErrorMessage: String?) {
        TODO("Not yet implemented")
    }

    override fun onErrorLoadingWebPage(iniErrorCode: Int, inErrorMessage: String?, inFailingUrl: String?) {
        TODO("Not yet implemented")
    }

    override fun onBackPressedCancelTransaction() {
        TODO("Not yet implemented")
    }

    override fun onTransactionCancel(inErrorMessage: String?, inResponse: Bundle?) {
        TODO("Not yet implemented")
    }

    /**
     * Sends the stored token and parses the body into a JSONObject. Status "success" deserializes
     * "data" into profileData and reveals submit, and any other status toasts the server message.
     * A null body, which Retrofit gives for non-2xx replies, toasts "Something went wrong".
     */
    private fun getProfile() {
        try {
            restService!!.getProfile("Bearer ${user!!.auth}")
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                                call: Call<JsonObject>,
                                response: Response<JsonObject>
                        ) {
                            if (isVisible == true) {
                                try {
                                    if (response.body() != null) {
                                        val finalResponse = response.body()!!.toString()
                                        val jsonObject = JSONObject(finalResponse)
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        if (status.equals("success", ignoreCase = true)) {
                                            // getJSONObject throws when "data" is missing. The
                                            // catch below only prints that, so submit stays hidden
                                            // and no toast appears.
                                            val data = jsonObject.getJSONObject("data")
                                            if (data != null) {
                                                val gson = Gson()
                                                profileData = gson.fromJson(data.toString(), object : TypeToken<User>() {}.type)
                                            }
                                            submit!!.visibility = View.VISIBLE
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

                        // Covers transport failures. A null throwable message falls back to a
                        // fixed text.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                           if(isVisible == true) {
                               toast(t.message ?: "Something went wrong")
                           }
                        }

                    })
        } catch (e: Exception) {
            // Reached on synchronous throws before the call is queued, such as a null user or
            // restService.
            e.printStackTrace()
            if(isVisible == true) {
                toast("something went wrong")
            }

        }
    }

    /**
     * Shows the progress dialog, then posts trxnId and the amount string. Each callback path that
     * runs while the screen is alive dismisses the dialog before branching on the response.
     */
    private fun bookNow() {
        try {
            setDialog(true)
            restService!!.addToWallet("Bearer ${user!!.auth}",trxnId,selectedAmount.toString())
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                                call: Call<JsonObject>,
                                response: Response<JsonObject>
                        ) {
                            if (isVisible == true) {
                                setDialog(false)
                                try {
                                    if (response.body() != null) {
                                        val finalResponse = response.body()!!.toString()
                                        val jsonObject = JSONObject(finalResponse)
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")
                                        // The server signals an expired session this way. The
                                        // stored user is deleted and the app restarts at the
                                        // splash screen with a cleared task, so back cannot return
                                        // here.
                                        if (status.equals("auth_required", ignoreCase = true)) {
                                            toast(message)
                                            DbHelper(applicationContext).deleteUserData()
                                            var intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                        } else if (status.equals("success", ignoreCase = true)) {
                                            // Broadcasts both wallet actions so other registered
                                            // screens can refresh their balances before the
                                            // confirmation UI appears.
                                            sendBroadcast(Intent().setAction("set_wallet"))
                                            sendBroadcast(Intent().setAction("wallet"))
                                            // The Kotlin equals on a nullable String returns false
                                            // for null, so a missing "function" extra leads to the
                                            // plain success sheet.
                                            if(function.equals("subscription")) {
                                                success_scription()
                                            } else {
                                                success()
                                            }
                                        } else {
                                            toast(message)
                                        }
                                    } else {
                                        toast("Something went wrong")
                                    }
                                } catch (e: JSONException) {
                                    // A body that is not valid JSON, or that JSONObject cannot
                                    // parse, ends here with "failed to update".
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
     * Digests the string's UTF-8 bytes with the named algorithm and writes each byte as two
     * lowercase hex digits. For example, byte 0x0A gives "a", which is padded to "0a", and byte -1
     * masked with 0xFF gives "ff". An unknown algorithm name returns an empty string.
     */
    private fun hashCal(type: String, str: String): String {
        val bytes = str.toByteArray()
        val hexString = StringBuffer()

        try {
            val algorithm = MessageDigest.getInstance(type)
            algorithm.reset()
            algorithm.update(bytes)
            val messageDigest = algorithm.digest()
            for (aMessageDigest in messageDigest) {
                val hex = Integer.toHexString(0xFF and aMessageDigest.toInt())
                if (hex.length == 1)
                    hexString.append("0")
                hexString.append(hex)
            }

        } catch (e: NoSuchAlgorithmException) {
        }

        return hexString.toString()
    }

    /**
     * Joins the fields with "|": key, trxnId, amount, productInfo, firstName and an email, then
     * udf1 to udf10 each followed by "|", then salt, "|" and key. The email comes from
     * profileData, which must be non-null, not from emailId. Null Kotlin string parts such as key
     * print as "null".
     */
    private fun generateHashInputString(
            trxnId: String?, amount: Double, productInfo: String?,
            firstName: String?, emailId: String?, key: String?,
            udf1: String?, udf2: String?, udf3: String?,
            udf4: String?, udf5: String?, udf6: String?, udf7: String?,
            udf8: String?, udf9: String?, udf10: String?, salt: String?
    ): String {
        // The amount uses Double.toString, so 2000.0 is written as "2000.0".
        var str = key + '|' + trxnId + '|' + amount + '|' + productInfo + '|' + firstName + '|' + profileData!!.email + '|'
        // A null udf adds an empty field. With key "k", trxnId "t1", amount 2000.0, productInfo
        // "p", firstName "f", email "e", ten empty udfs and salt "s", the result is
        // "k|t1|2000.0|p|f|e|||||||||||s|k".
        str = if (udf1 != null) {
            str + udf1 + "|"
        } else {
            str + "|"
        }
        str = if (udf2 != null) {
            str + udf2 + "|"
        } else {
            str + "|"
        }
        str = if (udf3 != null) {
            str + udf3 + "|"
        } else {
            str + "|"
        }
        str = if (udf4 != null) {
            str + udf4 + "|"
        } else {
            str + "|"
        }
        str = if (udf5 != null) {
            str + udf5 + "|"
        } else {
            str + "|"
        }
        str = if (udf6 != null) {
            str + udf6 + "|"
        } else {
            str + "|"
        }
        str = if (udf7 != null) {
            str + udf7 + "|"
        } else {
            str + "|"
        }
        str = if (udf8 != null) {
            str + udf8 + "|"
        } else {
            str + "|"
        }
        str = if (udf9 != null) {
            str + udf9 + "|"
        } else {
            str + "|"
        }
        str = if (udf10 != null) {
            str + udf10 + "|"
        } else {
            str + "|"
        }
        str += salt
        str = str + "|" + key
        return str
    }

    /**
     * Forwards the result to every attached fragment before handling its own. It then acts only on
     * request code 100 when both "result" and "payment_response" extras are present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val frragmentList = supportFragmentManager.fragments
        for (fragment in frragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }

        if (data != null) {
            if (requestCode == 100) {
                val result = data.getStringExtra("result")
                val payment_response = data.getStringExtra("payment_response")

                if (result != null && payment_response != null) {
                    try {
                        // Two spellings of the success value are accepted. Any other result text
                        // is toasted and opens the failure sheet.
                        if (!result.equals("payment_successful", ignoreCase = true) &&
                                !result.equals("payment_successfull", ignoreCase = true)) {
                            toast(result)
                            failed()
                        } else {
                            // The field is cleared here, but selectedAmount still holds the paid
                            // amount, and bookNow sends that value.
                            amountEditText!!.text.clear()
                            // The transaction id sent to the server comes from the "status" extra,
                            // not from "payment_response".
                            trxnId = data.getStringExtra("status")

                          bookNow()
                        }
                    } catch (e: Exception) {

                    }
                }
            }
        }


    }
    /**
     * The sheet is not cancelable, so the only way out is the close view. That calls onBackPressed
     * to leave the screen rather than dismissing the sheet.
     */
    fun success() {
        val bottomsheet = BottomSheetDialog(this@AddToWalletActivity, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.success_popup, null)
        val close = view.findViewById<TextView>(R.id.tv_close)
        val message = view.findViewById<TextView>(R.id.tv_success)
        message.text = "Successfully added to wallet"

        close.setOnClickListener { onBackPressed() }
        bottomsheet.setContentView(view)
        bottomsheet.setCancelable(false)
        if (bottomsheet.getWindow() != null) {
            val window = bottomsheet.getWindow()
            window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        bottomsheet.show()
    }

    /**
     * btnok is hidden, so the visible way out is "click here", which needs connectivity and then
     * dismisses the dialog and goes back. The btnok handler would instead restart at MainActivity
     * with a cleared task. Any exception while building the dialog is shown as a toast.
     */
    fun success_scription() {
        try {

            val dialog = Dialog(this@AddToWalletActivity, R.style.AlertDialogTheme)
            val view = LayoutInflater.from(this).inflate(
                    R.layout.subscription_success_alert,
                    null
            )
            val btnok = view.findViewById<TextView>(R.id.btnok)
            val title = view.findViewById<TextView>(R.id.txttitle)
            val clickhere = view.findViewById<TextView>(R.id.txtclickhere)
            val membership = view.findViewById<TextView>(R.id.txtmembership)
            title.text = "Payment Successfully!\nYour Money is added to the Wallet."

            clickhere.visibility = View.VISIBLE
            membership.visibility = View.VISIBLE
            btnok.visibility = View.GONE

            view.findViewById<View>(R.id.btnok).setOnClickListener { v ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    dialog!!.dismiss()
                    val intent = Intent(baseContext, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    toast("No internet connection")
                }
            }
            view.findViewById<View>(R.id.txtclickhere).setOnClickListener { v ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    dialog!!.dismiss()
                    onBackPressed()
                } else {
                    toast("No internet connection")
                }
            }
            dialog.setContentView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            dialog.show()
        } catch (e: Exception) {
            toast(e.message.toString())
        }
    }

    /**
     * The field is not cleared on failure, so "Try Again" re-parses the same amount and calls
     * bookingOption again. The sheet is dismissed after the tap whether or not validation passed.
     */
    fun failed() {
        val bottomsheet = BottomSheetDialog(this@AddToWalletActivity, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.failed_popup, null)
        val close = view.findViewById<TextView>(R.id.tv_close)
        val message = view.findViewById<TextView>(R.id.tv_success)
        message.text = "Payment has been Declined"
        close.text = "Try Again"

        close.setOnClickListener {

            if(NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (amountEditText!!.text.toString().trim().toDoubleOrNull() != null) {
                    selectedAmount = amountEditText!!.text.toString().trim().toDouble()
                    bookingOption()
                } else {
                    toast("Enter amount")
                }
            } else {
                toast("No internet connection")
            }

            bottomsheet.dismiss()
        }
        bottomsheet.setContentView(view)
        bottomsheet.setCancelable(true)
        var window = bottomsheet.window ?: null
        if (window != null) {
            window = bottomsheet.window
            window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        bottomsheet.show()
    }


    /**
     * The flag is cleared before super so that callbacks arriving during or after teardown skip UI
     * work.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * An empty message, such as a server reply with a blank "message", is replaced with "No Data
     * found" so the toast is never blank.
     */
    private fun toast(mes:String) {
        val message:String
        if(mes.isEmpty()) {
            message = "No Data found"
        } else {
            message = mes;
        }
        Toast.makeText(baseContext,message,Toast.LENGTH_SHORT).show()
    }
    /**
     * Both branches tolerate a null dialog, so calls made before onCreate builds it do nothing.
     */
    private fun setDialog(show:Boolean) {
        if(show) {
            if(dialog!=null) {
                dialog!!.show();
            }
        } else {
            if(dialog!=null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * "close" finishes the activity. "Try Again" re-runs getProfile and dismisses the dialog only
     * when the network is available, otherwise it toasts and leaves the dialog open.
     */
    private fun network() {
        AlertDialog.Builder(this)
                .setTitle("No internet")
                .setMessage("No internet connection, check your internet connection")
                .setPositiveButton("close") { di, i ->
                    finish()
                    di.dismiss()

                }
                .setNegativeButton("Try Again") { di, i ->
                    if(NetworkUtil().isNetworkAvailable(applicationContext)) {
                        getProfile()
                        di.dismiss()
                    } else {
                        toast("No internet connection")
                    }
                }
                .show()
    }


}

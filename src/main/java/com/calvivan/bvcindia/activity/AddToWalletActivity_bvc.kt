/*
 * Lets a signed-in user add money to a wallet: an amount comes from the launching intent or the
 * preset buttons, goes to a payment screen, and after a successful result is credited through the
 * wallet API. onCreate loads the stored user, reads the intent extras and starts getProfile. The
 * submit button appears only after the profile loads, and bookingOption refuses to run while
 * profileData is null. The payment result arrives in onActivityResult (request code 100), which
 * stores the transaction id and calls bookNow. A successful credit ends either in the success()
 * sheet or, when function is "Additional_coupon", in Additional_amount, which opens the coupon
 * success screen. Every network callback first checks isVisible, which onDestroy clears, so
 * responses that arrive after the screen is gone are ignored.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddToWalletActivity_bvc : AppCompatActivity() {
    var selectedRoomPos: Int? = null
    var data: JSONArray? = null
    var slideList: JSONArray? = null
    internal var submit: Button? = null
    internal var close: ImageView? = null
    var user: User? = null
    var profileData: User? = null
    internal var thousandEdittext: TextView? = null
    internal var eightEdittext: TextView? = null
    internal var fiveEdittext: TextView? = null
    internal var amountEditText: EditText? = null
    private var subscriptionId: String? = null
    lateinit var pgCloud2: ChipCloud

    /**
     * Copied from the intent extras in onCreate. function selects the path bookNow takes after a
     * credit. strID, planid and userID are sent by Additional_amount, and strcoupon, CategoryID
     * and vendorId are forwarded to the coupon success screen.
     */
    var needToAdd:String? = ""
    var strID:String? = ""
    var function:String? = ""
    var planid:String? = ""
    var userID:String? = ""
    var CategoryID:String? = ""
    var strcoupon:String? = ""
    var vendorId:String? = ""



    /**
     * Progress dialog built once in onCreate and shown or hidden only through setDialog, around
     * the wallet and coupon calls.
     */
    private var dialog: AlertDialog? = null
    private var photo: String? = null
    private var refCode: String? = null
    var roomAdapter: RoomTypeAdapter? = null
    var amenitiesAdapter: AmenitiesAdapter? = null
    var rulesAdapter: RulesAdapter? = null
    /**
     * Taken from the application object in onCreate. Each network method dereferences it with !!,
     * so each one needs onCreate to have run first.
     */
    private var restService: ApiService? = null
    private var json: JSONObject? = null
    private var discount_value: Double? =0.0
    var roomList = ArrayList<String>()
    private var planButton: TextView? = null

    private val times = ArrayList<String>()
    private var selectedTime: String? = null
    private var selectedDate: String? = null
    /**
     * Parsed from the amount field when submit or Try Again is pressed. It is passed as a Double
     * extra to the payment screen and as its toString to addToWallet, so a field text of "2000" is
     * sent as "2000.0".
     */
    private var selectedAmount: Double? = null
    private var slotList: ArrayList<SlotModel> = ArrayList()
    private var selectedTimePos: Int? = -1
    private var selectedQty:Int? = 0
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private var dbHelper: DbHelper? = null
    private var couponArray: JSONArray? = null
    /**
     * Null before onCreate, true until onDestroy, then false. The callbacks test it with != true,
     * so both null and false count as not visible.
     */
    private var isVisible: Boolean? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money_wallet)

        dbHelper = DbHelper(applicationContext)
        // The stored user is parsed only when the saved string is non-empty. Otherwise user stays
        // null, and the user!! in getProfile throws inside its try, so the user sees a toast and
        // submit never appears.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson<User>(userData, object : TypeToken<User>() {}.type)
        }

        isVisible = true
        restService = (application as MainApplication).client
        val alertDialog = AlertDialog.Builder(this@AddToWalletActivity_bvc)
        val view = layoutInflater.inflate(R.layout.progressdialog, null)
        alertDialog.setView(view)
        dialog = alertDialog.create()

        close = findViewById(R.id.iv_back)
        amountEditText = findViewById(R.id.et_amount)
        fiveEdittext = findViewById(R.id.tv_one)
        eightEdittext = findViewById(R.id.tv_two)
        thousandEdittext = findViewById(R.id.tv_three)

        submit = findViewById(R.id.btn_next)

        val extras = intent.extras
        // Extras are read only when the intent has an "amount" key. Without that key every id
        // stays an empty string, so function never matches "Additional_coupon" and a credit ends
        // in the plain success sheet.
        if (extras != null && extras.containsKey("amount")) {
            needToAdd = extras.getString("amount")
            if(needToAdd!=null){
            amountEditText!!.setText(needToAdd)}

            function = extras.getString("function")

            strID = extras.getString("id")
            planid = extras.getString("planid")
            userID = extras.getString("struserID")
            CategoryID = extras.getString("category_id")
            vendorId = extras.getString("vendor_id")
            strcoupon = extras.getString("strcoupon")
        }



        // The preset buttons write fixed amounts into the field. Along with the intent extra, they
        // are the only way to set its text, because the field is made read-only at the end of
        // onCreate.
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
            try {
                onBackPressed()
            } catch (ex: Exception) {
                Toast.makeText(applicationContext, ex.message, Toast.LENGTH_LONG).show()
            }
        }

        // getProfile is asynchronous, so its response handler runs after onCreate has finished,
        // including the step that hides submit.
        getProfile()

        // Submit checks for a network connection first, then for a non-empty amount, and only then
        // parses the amount and starts payment.
        submit!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val mAmount = amountEditText!!.text.toString().trim()
                if (!mAmount.isEmpty()) {
                    selectedAmount = mAmount.toDouble()
                    bookingOption()
                } else
                    toast("Enter amount")
            } else
                toast("No internet connection")
        }
        // Submit stays hidden until the profile has been loaded
        submit!!.visibility = View.GONE
        // Removing the key listener and focus makes the field display-only. Its text changes only
        // through setText calls and the clear after a successful payment.
        amountEditText!!.keyListener = null
        amountEditText!!.isCursorVisible = false
        amountEditText!!.isPressed = false
        amountEditText!!.isFocusable = false
    }



    /**
     * Needs profileData, which getProfile sets. The request code 100 must match the check in
     * onActivityResult, or the payment result is ignored. REORDER_TO_FRONT brings an existing
     * payment activity forward instead of stacking a new one.
     */
    fun bookingOption() {
        if (profileData == null) {
            toast("try later")
            return
        }
        val intent = Intent(this@AddToWalletActivity_bvc, RazorpayActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        intent.putExtra("amount", selectedAmount)
        startActivityForResult(intent, 100)


    }

    /**
     * Sends the stored bearer token. On a case-insensitive "success" status, it converts the
     * "data" object to a User, stores it in profileData, and reveals submit. Any other status
     * shows the server message. A missing "data" key makes getJSONObject throw a JSONException,
     * which is only printed, so submit stays hidden.
     */
    private fun getProfile() {
        try {
            restService!!.getProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Drops the response if the activity has been destroyed, so views and toasts
                    // are not touched afterwards.
                    if (isVisible != true)
                        return
                    try {
                        if (response.body() != null) {
                            val string = response.body()!!.toString()
                            val jsonObject = JSONObject(string)
                            val status = jsonObject.optString("status")
                            val msg = jsonObject.optString("message")

                            if (status.equals("success", ignoreCase = true)) {
                                val jsonProfile = jsonObject.getJSONObject("data")
                                if (jsonProfile != null) {
                                    val gson = Gson()
                                    profileData = gson.fromJson<User>(
                                        jsonProfile.toString(),
                                        object : TypeToken<User>() {

                                        }.type
                                    )
                                }
                                submit!!.visibility = View.VISIBLE

                            } else {
                                // An empty message still produces a toast, because toast()
                                // replaces it with "No Data found".
                                toast(msg)
                            }
                        } else {
                            toast("Something went wrong")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible != true)
                        return
                    toast(t.message ?: "Something went wrong")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible != true)
                return
            toast("something went wrong")
        }

    }

    /**
     * Credits the wallet with trxnId, set in onActivityResult, and selectedAmount. The progress
     * dialog stays up until a response or failure arrives.
     */
    private fun bookNow() {
            try {
                setDialog(true)
                restService!!.addToWallet(
                    "Bearer " + user!!.auth,
                    trxnId,
                    selectedAmount.toString()
                )
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (isVisible != true)
                                return
                            // The dialog is dismissed before parsing, so it closes in every
                            // branch, including the JSONException branch.
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val string = response.body()!!.toString()
                                    val jsonObject = JSONObject(string)
                                    val status = jsonObject.optString("status")
                                    val msg = jsonObject.optString("message")
                                    // An "auth_required" status deletes the stored user and
                                    // restarts at the splash screen. NEW_TASK together with
                                    // CLEAR_TASK removes this screen and its back stack, so the
                                    // user cannot return to it after being signed out.
                                    if (status.equals("auth_required", ignoreCase = true)) {
                                        toast(msg)
                                        DbHelper(applicationContext).deleteUserData()
                                        val loginIntent=Intent(baseContext,SplashActivity_kotlin::class.java )
                                        loginIntent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(loginIntent)
                                    } else if (status.equals("success", ignoreCase = true)) {
                                        // Two broadcasts let registered receivers elsewhere
                                        // refresh wallet data after a successful credit.
                                        sendBroadcast(Intent().setAction("set_wallet"))
                                        sendBroadcast(Intent().setAction("wallet"))

                                        try {
                                            // The comparison is exact and case-sensitive. If the
                                            // selected branch throws, the catch falls back to the
                                            // plain success sheet.
                                            if(function=="Additional_coupon"){
                                               Additional_amount()
                                            }

                                            else{
                                               success()
                                            }
                                        }catch (e: java.lang.Exception) {
                                            e.printStackTrace()
                                            success()
                                        }
                                    } else {
                                        var msg = jsonObject.optString("message")
                                        toast(msg)}
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast("failed to update")
                            }

                        }

                        // A transport failure only hides the dialog and shows a toast. The wallet
                        // is not credited, and trxnId is kept.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            if (isVisible != true)
                                return
                            setDialog(false)
                            toast("failed to update")
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
                if (isVisible != true)
                    return
                setDialog(false)
                toast("Something went wrong")
            }


    }

    private var hash: String = ""
    private var udf1: String = ""
    private var udf2: String = ""
    private var udf3: String = ""
    private var udf4: String = ""
    private var udf5: String = ""
    private var udf6: String = ""
    private var udf7: String = ""
    private var udf8: String = ""
    private var udf9: String = ""
    private var udf10: String = ""
    private var trxnId: String? = ""
    private var salt: String = "YOUR_SALT"

    private var merchant_id: String = "YOUR_MERCHANT_ID"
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
        } catch (e: NoSuchAlgorithmException) {
        }
        return hexString.toString()
    }

    private fun generateHashInputString(
        trxnId: String,
        amount: Double,
        productInfo: String,
        firstName: String,
        emailId: String,
        key: String,
        udf1: String?,
        udf2: String?,
        udf3: String?,
        udf4: String?,
        udf5: String?,
        udf6: String?,
        udf7: String?,
        udf8: String?,
        udf9: String?,
        udf10: String?,
        salt: String
    ): String {
        var string =
            key + "|" + trxnId + "|" + amount + "|" + productInfo + "|" + firstName + "|" + profileData!!.email + "|"
        if (udf1 != null) {
            string += "$udf1|"
        } else
            string += "|"
        if (udf2 != null) {
            string += "$udf2|"
        } else {
            string += "|"
        }
        if (udf3 != null) {
            string += "$udf3|"
        } else
            string += "|"
        if (udf4 != null) {
            string += "$udf4|"
        } else
            string += "|"
        if (udf5 != null) {
            string += "$udf5|"
        } else {
            string += "|"
        }
        if (udf6 != null) {
            string += "$udf6|"
        } else {
            string += "|"
        }
        if (udf7 != null) {
            string += "$udf7|"
        } else {
            string += "|"
        }
        if (udf8 != null) {
            string += "$udf8|"
        } else {
            string += "|"
        }
        if (udf9 != null) {
            string += "$udf9|"
        } else {
            string += "|"
        }
        if (udf10 != null) {
            string += "$udf10|"
        } else {
            string += "|"
        }

        string += "$salt|"
        return string + key
    }

    /**
     * Every attached fragment receives the result first. After that, only results with data and
     * request code 100 are handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
        if (data == null)
            return
        if (requestCode == 100) {
            val result = data.getStringExtra("result")
            val response = data.getStringExtra("payment_response")
            // Both "result" and "payment_response" must be present. The response string is only
            // checked for presence and is not read further.
            if (result == null || response == null)
                return
            try {

                // Both spellings of the success result are accepted, compared without regard to
                // case. For example, "Payment_Successful" matches.
                if (result.equals("payment_successful", true)||result.equals("payment_successfull", true)) {
                    // The field is cleared only after a successful payment. After a decline it
                    // keeps its value, so Try Again in failed() can read it again.
                    amountEditText!!.text.clear()
                    // The payment screen returns the transaction id under "status"
                    trxnId = data.getStringExtra("status")
                    // The payment goes into the wallet first; bookNow's success then buys the
                    // coupon from it (Additional_amount) in the "Additional_coupon" flow.
                    bookNow()
                } else {
                    // Any other result string is shown as a toast, and the decline sheet then
                    // follows.
                    toast(result)
                    failed()
                }


            } catch (ex: Exception) {

            }
        }
    }

    /**
     * The sheet cannot be cancelled, so its close button is the only way out. The button calls
     * onBackPressed, which leaves this screen.
     */
    fun success() {
        val bottomsheet = BottomSheetDialog(this@AddToWalletActivity_bvc, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.success_popup, null)
        val btn_close = view.findViewById<TextView>(R.id.tv_close)
        val btn_msg = view.findViewById<TextView>(R.id.tv_success)
        btn_msg.text="Successfully added to wallet"

        btn_close.setOnClickListener {
            onBackPressed()
        }
        bottomsheet.setContentView(view)

        bottomsheet.setCancelable(false)
        bottomsheet.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        bottomsheet.show()

    }

    /**
     * The sheet can be cancelled. Try Again repeats the submit checks and, if they pass, starts a
     * new payment through bookingOption. The sheet is dismissed in every case, including when a
     * check only shows a toast.
     */
    fun failed() {
        val bottomsheet = BottomSheetDialog(this@AddToWalletActivity_bvc, R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.failed_popup, null)
        val btn_close = view.findViewById<TextView>(R.id.tv_close)
        val btn_msg = view.findViewById<TextView>(R.id.tv_success)

        btn_msg.text="Payment has been Declined"
        btn_close.text="Try Again"

        btn_close.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val mAmount = amountEditText!!.text.toString().trim()
                if (!mAmount.isEmpty()) {
                    selectedAmount = mAmount.toDouble()
                    bookingOption()
                } else
                    toast("Enter amount")
            } else
                toast("No internet connection")
            bottomsheet.dismiss()

        }


        bottomsheet.setContentView(view)
        bottomsheet.setCancelable(true)
        bottomsheet.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        bottomsheet.show()

    }

    override fun onDestroy() {
        // isVisible is cleared before super.onDestroy, so any callback that runs later returns at
        // its isVisible check.
        isVisible = false
        super.onDestroy()
    }

    /**
     * An empty message is replaced with "No Data found", so blank server messages still show a
     * readable toast.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty())
            mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * The safe calls make this do nothing if the dialog was never created.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    private fun network() {
        val dialog = AlertDialog.Builder(this@AddToWalletActivity_bvc)
        dialog.setTitle("No internet")
            .setMessage("No internet connection, check your internet connection")
            .setPositiveButton("close")
            { dialog, _ ->
                finish()
                dialog.dismiss()
            }
            .setNegativeButton("Try Again")
            { dialog, _ ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    getProfile()
                    dialog.dismiss()
                } else
                    toast("No internet connection")

            }.show()

    }


    /**
     * Posts strID, planid and userID to buy the coupon after the wallet credit. It handles
     * "auth_required" the same way bookNow does. Any other status shows the message and keeps the
     * user on this screen.
     */
    private fun Additional_amount() {
        try {
            setDialog(true)
            restService!!.additionalcouponAdd(
                    "Bearer " + user!!.auth,
                    strID,
                    planid,
                    userID
            ).enqueue(object :
                    Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible != true)
                        return
                    setDialog(false)
                    try {
                        if (response.body() != null) {
                            val string = response.body()!!.toString()
                            val jsonObject = JSONObject(string)
                            val status = jsonObject.optString("status")
                            val msg = jsonObject.optString("message")

                            if (status.equals("auth_required", ignoreCase = true)) {
                                toast(msg)
                                DbHelper(applicationContext).deleteUserData()
                                val loginIntent=Intent(baseContext, SplashActivity_kotlin::class.java)
                                loginIntent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(loginIntent)
                            } else if (status.equals("success", ignoreCase = true)) {
                                // Opens the coupon success screen with the coupon, an empty
                                // amount, and the category and vendor ids. finish() then removes
                                // this screen, so pressing back does not return to the payment
                                // form.
                                startActivity(Intent(applicationContext, AdditionalCouponSuccessActivity::class.java).putExtra("strcoupon", strcoupon).putExtra("stramount", "").putExtra("strcatid", CategoryID).putExtra("strvendorid", vendorId))
                                finish()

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

                // A transport failure only hides the dialog and shows a toast. Because the wallet
                // was already credited by bookNow, the money stays in the wallet.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible != true)
                        return
                    setDialog(false)
                    toast("failed to update")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible != true)
                return
            setDialog(false)
            toast("Something went wrong")
        }


    }


}

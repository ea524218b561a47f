/*
 * Adds money to a vendor's wallet by running an Easebuzz payment kit checkout, then reporting the
 * paid transaction to the server. onCreate loads the stored vendor from DbHelper, wires the
 * quick-amount and submit buttons, and starts getProfile, whose response fills profileData. A
 * valid submit calls bookingOption, which needs profileData. It builds trxnId and a SHA-512 hash
 * through generateHashInputString and hashCal, then launches PWECouponsActivity with request code
 * 100. onActivityResult reads the kit's result and, on success, calls bookNow, which posts trxnId
 * and selectedAmount to venAddToWallet. The isVisible flag, cleared in onDestroy, stops late
 * network callbacks from touching the UI.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.AmenitiesAdapter
import com.calvivan.bvcindia.adapter.RoomTypeAdapter
import com.calvivan.bvcindia.adapter.RulesAdapter
import com.calvivan.bvcindia.model.SlotModel
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.chipview.ChipCloud
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.easebuzz.payment.kit.PWECouponsActivity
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

class VenAddToWalletActivity : AppCompatActivity() {
    private var dbHelper: DbHelper? = null
    /**
     * Vendor decoded from local storage; both requests send its auth value as a Bearer header.
     * When nothing is stored it stays null, so user!! throws inside the try blocks and their catch
     * shows a toast.
     */
    var user: VendorUser? = null
    private var refCode: String ?= null
    private var discount_value  = 0.0
    private var couponArray: JSONArray?= null
    internal var close: ImageView? = null
    internal var amountEditText: EditText? = null
    internal var fiveEdittext: TextView? = null
    internal var eightEdittext: TextView? = null
    internal var thousandEdittext: TextView? = null
    internal var submit: Button? = null
    private var restService: ApiService? = null
    private var dialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Set true in onCreate and false in onDestroy; every network callback checks for true before
     * showing toasts or dialogs.
     */
    internal var isVisible: Boolean? = null
    var data: JSONArray? = null
    var slideList: JSONArray? = null
    private var subscriptionId: String? = null
    private var photo: String? = null
    var roomAdapter: RoomTypeAdapter? = null
    var selectedRoomPos: Int? = null
    var roomList: ArrayList<String> = ArrayList()
    var rulesAdapter: RulesAdapter? = null
    private var planButton: TextView? = null
    private val times: ArrayList<String> = ArrayList()
    private var slotList: ArrayList<SlotModel> = ArrayList()
    private var selectedQty: Int?= 0
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private var selectedDate: String ?= null
    private var selectedTime: String ?= null
    /**
     * Set by the submit click just before bookingOption runs. bookingOption sends it as the Double
     * "amount" extra and into the hash; bookNow sends its toString, so 2000 becomes "2000.0".
     */
    private var selectedAmount: Double ?= null
    private var json: JSONObject?= null
    private var selectedTimePos: Int?= -1
    var amenitiesAdapter: AmenitiesAdapter? = null
    /**
     * Null until getProfile succeeds; bookingOption refuses to start a payment while it is null,
     * and generateHashInputString reads its email.
     */
    var profileData: VendorUser? = null

    /**
     * Lowercase hex digest computed in bookingOption and passed to the kit as the "hash" extra.
     */
    private var hash:String = ""
    /**
     * The udf fields stay empty; each still fills one empty pipe-separated slot in the hash input,
     * and udf1 to udf5 are also sent as extras.
     */
    private var udf1:String = ""
    private var udf2:String = ""
    private var udf3:String = ""
    private var udf4:String = ""
    private var udf5:String = ""
    private var udf6:String = ""
    private var udf7:String = ""
    private var udf8:String = ""
    private var udf9:String = ""
    private var udf10:String = ""
    /**
     * Written by bookingOption and read later by bookNow, so bookNow reports the transaction id of
     * the most recent payment launch.
     */
    private var trxnId:String = ""
    /**
     * Used only near the end of the hash input; it is never put into the Intent.
     */
    private var salt = "YOUR_SALT"
    /**
     * Sent as the "key" extra and written both at the start and at the end of the hash input.
     */
    private var merchant_id = "YOUR_MERCHANT_KEY"
    lateinit var pgCloud2: ChipCloud


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money_wallet)
        dbHelper = DbHelper(applicationContext)
        val stringUser = dbHelper!!.getuserData()
        // Decodes only a non-empty stored string; otherwise user keeps its null default.
        if (stringUser != null && stringUser.isNotEmpty()) {
            val userType = object : TypeToken<VendorUser>() {
            }.type
            user = Gson().fromJson(stringUser, userType)
        }
        isVisible = true
        restService = (application as MainApplication).client
        // The progress dialog is built once here and later shown or dismissed only through
        // setDialog.
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        val inflater = layoutInflater
        builder.setView(inflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        this.close = findViewById<View>(R.id.iv_back) as ImageView
        amountEditText = findViewById<View>(R.id.et_amount) as EditText
        this.fiveEdittext = findViewById<View>(R.id.tv_one) as TextView
        this.eightEdittext = findViewById<View>(R.id.tv_two) as TextView
        this.thousandEdittext = findViewById<View>(R.id.tv_three) as TextView
        this.submit = findViewById<View>(R.id.btn_next) as Button
        // The three quick-amount views only fill the amount field (2000, 4000, 10000); the vendor
        // still has to press submit.
        this.fiveEdittext!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@VenAddToWalletActivity.amountEditText!!.setText("2000")
            }
        })
        this.eightEdittext!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@VenAddToWalletActivity.amountEditText!!.setText("4000")
            }
        })
        this.thousandEdittext!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@VenAddToWalletActivity.amountEditText!!.setText("10000")
            }
        })
        this.close!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@VenAddToWalletActivity.onBackPressed()
            }
        })
        // The profile request starts here, so a submit pressed before its response arrives gets
        // the "try later" toast.
        getProfile()
        this.submit!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (NetworkUtil().isNetworkAvailable(this@VenAddToWalletActivity.applicationContext)) {
                    // Trimming drops spaces and control characters, so "1500 " parses to 1500.0,
                    // while "15a" gives null and the "Enter amount" toast.
                    if (this@VenAddToWalletActivity.amountEditText!!.getText().toString().trim { it <= ' ' }.toDoubleOrNull() != null) {
                        this@VenAddToWalletActivity.selectedAmount = this@VenAddToWalletActivity.amountEditText!!.getText().toString().trim { it <= ' ' }.toDouble()
                        bookingOption()
                    } else {
                        this@VenAddToWalletActivity.toast("Enter amount")
                    }
                } else {
                    this@VenAddToWalletActivity.toast("No internet connection")
                }
            }
        })
    }

    /**
     * Starts the payment kit for selectedAmount. It runs only after getProfile has filled
     * profileData, because name, email and phone come from that profile. It fills trxnId and hash
     * on the way, and bookNow later depends on both.
     */
    fun bookingOption() {
        if (profileData == null) {
            toast("try later")
        } else {
            val input = selectedAmount!!
            // Fixed prefix, current milliseconds and a random number from 1 to 30000 inclusive,
            // joined without separators: milliseconds 123456 and random 42 give "ASDDF12345642".
            val attempt = "ASDDF" + System.currentTimeMillis() + (1..30000).random().toString()
            trxnId = attempt
            val profile = profileData!!
            val firstName = profile.name!!.trim()
            val emailId = profile.email!!.trim()
            // The hash covers the same key, txnid, amount, productinfo and first name that the
            // extras below carry. The email comes from profileData inside generateHashInputString.
            hash =
                hashCal("SHA-512", generateHashInputString(attempt, input, "Bvcindia", firstName, emailId, merchant_id,
                        udf1, udf2, udf3, udf4, udf5, udf6, udf7, udf8, udf9, udf10, salt))

            val intent = Intent(this, PWECouponsActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance of the kit's activity forward instead
            // of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("txnid", trxnId) //Device generated unique transaction ID
            intent.putExtra("amount", input)//Transaction Amount
            intent.putExtra("productinfo", "Bvcindia") //Product information
            intent.putExtra("firstname", firstName) //User name
            intent.putExtra("email", profile.email)//Your User's Email Address
            intent.putExtra("phone", profile.phone)//User Phone Number
            intent.putExtra("key", merchant_id)//Merchant key
            intent.putExtra("udf1", udf1)
            intent.putExtra("udf2", udf2)
            intent.putExtra("udf3", udf3)
            intent.putExtra("udf4", udf4)
            intent.putExtra("udf5", udf5)
            intent.putExtra("address1", "Sample Street")
            intent.putExtra("address2", "Sample City")
            intent.putExtra("city", "Sample City")
            intent.putExtra("state", "Sample State")
            intent.putExtra("country", "India")
            intent.putExtra("zipcode", "000000")
            intent.putExtra("hash", hash)//hash
            intent.putExtra("pay_mode", "production")

            intent.putExtra("unique_id", "")
            // Request code 100 is the only code onActivityResult acts on.
            startActivityForResult(intent, 100)
        }
    }

    /**
     * Fetches the vendor profile asynchronously and stores it in profileData. Non-success statuses
     * toast the server message, and network failures toast the throwable's message.
     */
    private fun getProfile() {
        try {
            restService!!.venGetProfile("Bearer " + user!!.auth)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if(isVisible == true) {
                            try {
                                if (response.body() != null) {
                                    // The Gson body is re-parsed through toString into org.json so
                                    // optString can be used. A missing status reads as "" and
                                    // falls to the else branch, where an empty message becomes "No
                                    // Data found" in toast.
                                    val rootObj = JSONObject(response.body().toString())
                                    val status = rootObj.optString("status")
                                    val message = rootObj.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        // getJSONObject throws JSONException when "data" is
                                        // absent, and the catch below only prints it, leaving
                                        // profileData null.
                                        val obj = rootObj.getJSONObject("data")
                                        if (obj != null) {
                                            val gson = Gson()
                                            val userType = object : TypeToken<VendorUser>() {
                                            }.type
                                            this@VenAddToWalletActivity.profileData =
                                                gson.fromJson(obj.toString(), userType)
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
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible == true) {
                toast("something went wrong")
            }
        }
    }

    /**
     * Reports a completed payment to the server with trxnId and selectedAmount, showing the
     * progress dialog until a callback dismisses it. It is called only from onActivityResult after
     * the kit reports success.
     */
    private fun bookNow() {
        try {
            setDialog(true)
            restService!!.venAddToWallet(
                "Bearer " + user!!.auth,
                trxnId,
                selectedAmount.toString()
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if(isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val rootObj = JSONObject(response.body().toString())
                                    val status = rootObj.optString("status")
                                    val message = rootObj.optString("message")
                                    // An expired session wipes the stored user and restarts at
                                    // SplashActivity_kotlin. NEW_TASK together with CLEAR_TASK
                                    // removes this activity and the rest of the back stack.
                                    if (status.equals("auth_required", ignoreCase = true)) {
                                        toast(message)
                                        val dbHelper = DbHelper(applicationContext)
                                        dbHelper.deleteUserData()
                                        val intent =
                                            Intent(baseContext, SplashActivity_kotlin::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                    } else if (status.equals("success", ignoreCase = true)) {
                                        // Both actions are broadcast so any registered receivers
                                        // can refresh wallet data before the confirmation appears.
                                        sendBroadcast(Intent().setAction("set_wallet"))
                                        sendBroadcast(Intent().setAction("wallet"))
                                        AlertDialog.Builder(
                                            this@VenAddToWalletActivity,
                                            R.style.AlertDialogTheme
                                        )
                                            .setMessage(message)
                                            .setPositiveButton(
                                                "Close",
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(
                                                        di: DialogInterface,
                                                        i: Int
                                                    ) {
                                                        di.dismiss()
                                                        // Closing the confirmation also leaves the screen
                                                        // through onBackPressed.
                                                        this@VenAddToWalletActivity.onBackPressed()
                                                    }
                                                })
                                            .show()

                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // A malformed body is treated as a failed update; the dialog was
                                // already dismissed above.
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
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }



    /**
     * Digests str with the named algorithm and returns lowercase hex. For SHA-512 that means 64
     * bytes, or 128 characters. str is encoded with Kotlin's default UTF-8.
     */
    private fun hashCal(type: String, str: String): String {
        var hash: ByteArray? = null
        var hexString = StringBuffer()
        try {
            val md = MessageDigest.getInstance(type)
            md.reset()
            hash = md.digest(str.toByteArray())
            // two lowercase hex digits per byte, high nibble first
            for (aHash in hash) {
                // Masking after ushr drops the sign extension of negative bytes. For byte 0xAF,
                // toInt() is -81, ushr 4 and 0x0F gives 10 ('a'), and the low nibble 0x0F gives 15
                // ('f'), so "af".
                var halfbyte = aHash.toInt() ushr 4 and 0x0F
                var twoHalf = 0

                // twoHalf counts 0 then 1, so the body runs exactly twice per byte: first the high
                // nibble, then the low one.
                do {
                    hexString.append(if (0 <= halfbyte && halfbyte <= 9) ('0'.toInt() + halfbyte).toChar() else ('a'.toInt() + halfbyte - 10).toChar())
                    halfbyte = aHash.toInt() and 0x0F
                } while (twoHalf++ < 1)
            }
        } catch (e: NoSuchAlgorithmException) {
        }

        // If the algorithm is unknown, the exception is swallowed and an empty string is returned.
        return hexString.toString()
    }

    //build the hash input string from salt and all other payment params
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
        salt: String,
    ): String {
        // Fields are joined with '|'. The layout is key, txnid, amount, productInfo, firstName,
        // profile email, udf1 to udf10, salt and key. The amount uses Double formatting, so an
        // input of 2000 appears as "2000.0".
        val hashInput = java.lang.StringBuilder()
        hashInput.append(key).append('|').append(trxnId).append('|').append(amount)
        hashInput.append('|').append(productInfo).append('|').append(firstName).append('|')
            .append(profileData!!.email).append('|')
        // A null udf leaves its slot empty, but the pipe after it is still appended, so the number
        // of separators never changes.
        if (udf1 != null) {
            hashInput.append(udf1)
        }
        hashInput.append("|")
        if (udf2 != null) {
            hashInput.append(udf2)
        }
        hashInput.append("|")
        if (udf3 != null) {
            hashInput.append(udf3)
        }
        hashInput.append("|")
        if (udf4 != null) {
            hashInput.append(udf4)
        }
        hashInput.append("|")
        if (udf5 != null) {
            hashInput.append(udf5)
        }
        hashInput.append("|")
        if (udf6 != null) {
            hashInput.append(udf6)
        }
        hashInput.append("|")
        if (udf7 != null) {
            hashInput.append(udf7)
        }
        hashInput.append("|")
        if (udf8 != null) {
            hashInput.append(udf8)
        }
        hashInput.append("|")
        if (udf9 != null) {
            hashInput.append(udf9)
        }
        hashInput.append("|")
        if (udf10 != null) {
            hashInput.append(udf10)
        }
        hashInput.append("|")
        // After the udf10 slot's pipe come the salt, another pipe and the key again, with no
        // trailing pipe.
        hashInput.append(salt).append('|').append(key)
        return hashInput.toString()
    }

    /**
     * Receives the payment kit's outcome. Only request code 100 with both "result" and
     * "payment_response" extras present leads anywhere: a success string calls bookNow, any other
     * result is toasted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to every attached fragment before this activity handles its own
        // request code.
        for (fragment: Fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
        // A null Intent, such as from a cancelled or finished activity that set no data, is
        // ignored without a message.
        if (data != null) {
            if (requestCode == 100) {
                val transactionDetails = data.getStringExtra("result")
                val generatedHash = data.getStringExtra("payment_response")
                try {
                    if (transactionDetails != null && generatedHash != null) {
                        // Both spellings are accepted, case-insensitively; only these lead to
                        // bookNow.
                        if (transactionDetails.equals("payment_successful",true) || transactionDetails.equals("payment_successfull",true)) {
                            bookNow()
                        }else {
                            toast(transactionDetails)
                        }
                    }
                }catch (e:Exception){

                }
            }
        }
    }



    override fun onDestroy() {
        // Clearing the flag before destruction makes pending getProfile and bookNow callbacks skip
        // their UI work.
        isVisible = false
        super.onDestroy()
    }



     /**
      * Shows a short toast on baseContext; an empty message, like an absent optString value, is
      * replaced with "No Data found".
      */
     infix fun toast(mes: String) {
        val message = if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()

    }

     /**
      * Null-safe, so calls before onCreate builds the dialog do nothing.
      */
     infix fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Offers to leave the screen or retry loading the profile when there is no connection.
     */
    private fun network() {
        AlertDialog.Builder(this)
            .setTitle("No internet")
            .setMessage("No internet connection, check your internet connection")
            .setPositiveButton("close",
                DialogInterface.OnClickListener { di, i ->
                    this@VenAddToWalletActivity.finish()
                    di.dismiss()
                })
            .setNegativeButton("Try Again") { di: DialogInterface, i: Int ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    // Retries only when a network is available; otherwise the dialog stays open
                    // after the toast.
                    getProfile()
                    di.dismiss()
                } else {
                    toast("No internet connection")
                }
            }.show()
    }


}

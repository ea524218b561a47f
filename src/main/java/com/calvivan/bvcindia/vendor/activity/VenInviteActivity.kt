/*
 * Shows a vendor's referral code and a three-box referral count, and lets the vendor copy or share
 * the code. onCreate reads the stored session user from DbHelper, wires the buttons, and then
 * calls getProfile last. getProfile sends the user's auth token to venGetProfile. On success it
 * fills profileData and the code and count views. The copy and invite buttons do nothing until
 * profileData is set. The isVisible flag stops late network callbacks from touching the dialog or
 * views once onDestroy has run.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VenInviteActivity : AppCompatActivity() {

    internal var back: ImageView? = null
    internal var referText: TextView? = null
    internal var referralCode: TextView? = null
    internal var copy: ImageView? = null
    internal var share: ImageView? = null
    internal var referCount1: TextView? = null
    internal var referCount2: TextView? = null
    internal var referCount3: TextView? = null
    /**
     * Session record parsed from the local database. Its auth field supplies the bearer token for
     * getProfile.
     */
    var user: User? = null
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    private var pic: String? = null
    private var dialog: AlertDialog? = null
    private var isVisible: Boolean? = null
    /**
     * Filled only from a successful profile response. The copy and invite handlers stay inert
     * while it is null.
     */
    var profileData: User? = null
    internal var invite: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        // Set before getProfile so that its callbacks act. onDestroy clears it again.
        isVisible = true
        restService = (application as MainApplication).client
        val builder1 = AlertDialog.Builder(this)
        builder1.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder1.create()
        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        // If nothing is stored, user stays null. Then user!!.auth in getProfile throws, and the
        // outer catch there hides the dialog and shows a toast.
        if (userData != null && userData.length != 0) {
            val data = Gson().fromJson<User>(userData, object : TypeToken<User>() {}.type)
            user = data
        }
        back = findViewById(R.id.iv_open_nav)
        referText = findViewById(R.id.tv_desc)
        referralCode = findViewById(R.id.tv_code)
        copy = findViewById(R.id.iv_copy)
        share = findViewById(R.id.iv_share)
        referCount1 = findViewById(R.id.tv_one)
        referCount2 = findViewById(R.id.tv_two)
        referCount3 = findViewById(R.id.tv_three)
        invite = findViewById(R.id.btn_invite)
        // Before the profile has loaded, or when it has no referral code, a tap silently does
        // nothing.
        copy!!.setOnClickListener {
            if (profileData != null) {
                if (profileData!!.referral_code != null) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText(profileData!!.referral_code, profileData!!.referral_code)
                    clipboard.setPrimaryClip(clip)
                    toast("Copied")
                }
            }
        }
        back!!.setOnClickListener { onBackPressed() }
        invite!!.setOnClickListener {
            if (profileData == null) {
                return@setOnClickListener
            }
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, "Subject")
            share.putExtra(
                Intent.EXTRA_TEXT, "Hi, use my referral code "
                        + profileData!!.referral_code
                        + " https://play.google.com/store/apps/details?id="
                        + packageName
            )
            startActivity(Intent.createChooser(share, "Share via"))
        }
        // Called after the views and listeners are bound, because the response handler writes to
        // those views.
        getProfile()
    }

    /**
     * Shows the progress dialog and starts an asynchronous request. Exceptions thrown while
     * building or enqueueing the call are caught by the outer try. Errors inside the callbacks are
     * handled separately.
     */
    private fun getProfile() {
        try {
            setDialog(true)
            restService!!.venGetProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // isVisible is set true in onCreate and false in onDestroy.
                    if (isVisible == true) {
                        try {
                            // The dialog is dismissed before parsing, so a JSONException thrown
                            // below still leaves it hidden.
                            setDialog(false)
                            if (response.body() != null) {
                                val res = response.body()!!
                                // The Gson tree is re-parsed into org.json to use optString. A
                                // missing status gives "", which fails the success check. The
                                // toast helper then turns an empty message into "No Data found".
                                val jsonObject = JSONObject(res.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws when "data" is absent. The catch below
                                    // only prints the stack trace, so the user sees no toast.
                                    val data = jsonObject.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        profileData = gson.fromJson(data.toString(), object : TypeToken<User>() {}.type)
                                        if (profileData != null) {
                                            if (profileData!!.referral_code != null) {
                                                referralCode!!.text = profileData!!.referral_code
                                            }
                                            // Spread the referral count over three digit boxes, padding with zeros
                                            if (profileData!!.referral_count != null) {
                                                // Each box gets one digit, right-aligned. For
                                                // example, "7" gives 0,0,7, "42" gives 0,4,2 and
                                                // "305" gives 3,0,5. An empty string or a count
                                                // longer than three characters leaves all three
                                                // boxes unchanged.
                                                val ref = profileData!!.referral_count
                                                if (ref!!.length == 1) {
                                                    referCount1!!.text = "0"
                                                    referCount2!!.text = "0"
                                                    referCount3!!.text = profileData!!.referral_count
                                                } else if (ref.length == 2) {
                                                    referCount1!!.text = "0"
                                                    referCount2!!.text = ref[0].toString()
                                                    referCount3!!.text = ref[1].toString()
                                                } else if (ref.length == 3) {
                                                    referCount1!!.text = ref[0].toString()
                                                    referCount2!!.text = ref[1].toString()
                                                    referCount3!!.text = ref[2].toString()
                                                }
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
                            e.printStackTrace()
                        }

                    }
                }

                // Shows the throwable's message, or a generic text when that message is null.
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
     * Any empty message is replaced with a fixed placeholder, so a toast never shows blank text.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * The null-safe calls make this a no-op if the dialog was never created.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so a response that arrives later skips the dialog and
        // view updates.
        isVisible = false
        super.onDestroy()
    }
}

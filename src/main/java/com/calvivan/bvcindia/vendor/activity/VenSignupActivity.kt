/*
 * Runs the vendor sign-up flow in four network steps, each through restService with a Retrofit
 * callback. On create it loads the category spinner. A valid form then requests an OTP for the
 * mobile number, and a full-screen OTP dialog sends the code back for checking. Once the code
 * passes, the account is posted, the returned auth token is saved locally and the vendor home
 * screen opens. Each callback checks isVisible before touching the screen, and all requests share
 * one progress dialog. Results appear in blocking alerts from toast.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SuperIntroActivity
import com.calvivan.bvcindia.activity.VendorSlideActivity
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.EditTextPassword
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Only the last step (postData) writes anything locally; the earlier steps only change the screen
 * or pass the OTP key forward as method arguments.
 */
class VenSignupActivity : AppCompatActivity() {

    /**
     * Comes from MainApplication in onCreate; as a lateinit it must be set before getState runs
     * there, or the first request throws.
     */
    private lateinit var restService: ApiService
    /**
     * Starts as an empty VendorUser; postData sets only auth and userType on it before serializing
     * it.
     */
    private var user: VendorUser? = VendorUser()
    internal var close: ImageView? = null
    internal lateinit var username:EditText
    internal lateinit var mobile: EditText
    internal lateinit var email: EditText
    /**
     * The empty check trims this text, but the match check against confirmpassword compares raw
     * text, so spaces count there.
     */
    internal lateinit var password: EditTextPassword
    internal lateinit var confirmpassword: EditTextPassword
    /**
     * Has no adapter until getState succeeds; its first entry is then the "Select Category"
     * placeholder, which the signup check rejects.
     */
    internal lateinit var category: Spinner
    internal lateinit var signup: Button
    internal lateinit var referral: EditText
    internal lateinit var ll_login: LinearLayout
    /**
     * Holds the OTP dialog; otpVerfication replaces it on each call, and a passing verification
     * dismisses it.
     */
    var bottomsheet: Dialog? = null
    private var mobileS: String? = null
    private var mVerificationId: String? = null

    /**
     * The progress dialog built in onCreate; setDialog is the only thing that shows or hides it.
     */
    private var dialog: AlertDialog? = null
    /**
     * True from onCreate until onDestroy; every network callback checks it first, so replies that
     * arrive after the screen is destroyed are dropped.
     */
    private var isVisible: Boolean? = null

    private var progressBarOtp: ProgressBar? = null
    private lateinit var dbHelper: DbHelper
    private var userid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_signup)
        isVisible = true
        // The cast assumes the app's Application class is MainApplication; otherwise onCreate
        // fails here.
        restService = (application as MainApplication).client
        dbHelper=DbHelper (applicationContext)
        // The dialog must exist before getState runs at the end of onCreate, because getState
        // shows it right away.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        close = findViewById(R.id.iv_close)
        signup = findViewById(R.id.btn_signup)

        username = findViewById(R.id.et_username)
        mobile = findViewById(R.id.et_mobile)
        // The email value is read from the view with id et_occupation.
        email = findViewById(R.id.et_occupation)
        referral = findViewById(R.id.et_referral)
        password = findViewById(R.id.et_password)
        confirmpassword = findViewById(R.id.et_confirm_password)
        category = findViewById(R.id.category)
        ll_login = findViewById(R.id.ll_login)

        // Finishing here keeps the signup screen off the back stack behind the login screen.
        ll_login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(baseContext, VenLoginActivity::class.java))
                finish()
            }


        })
        // Goes through onBackPressed, so the close icon also ends on SuperIntroActivity.
        close?.setOnClickListener { onBackPressed() }

        // The network check comes first, then the fields in a fixed order, and only the first
        // failure is reported. For example, with the placeholder still selected the user sees
        // "Select Category" even if every text field is empty. Only when every check passes is an
        // OTP requested.
        signup.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                // selectedItem is null when the category list never loaded, and that case gets the
                // same prompt.
                if (category.selectedItem == null ||
                    category.selectedItem.toString().equals("Select Category", ignoreCase = true)
                ) {
                    toast("Select Category")
                } else if (username.text.toString().trim().isEmpty()) {
                    toast("Enter username")
                } else if (mobile.text.toString().trim().isEmpty()) {
                    toast("Enter Mobile")
                } else if (email.text.toString().trim().isEmpty()) {
                    toast("Enter Email")
                } else if (password.text.toString().trim().isEmpty()) {
                    toast("Enter Password")
                } else if (!password.text.toString().equals(
                        confirmpassword.text.toString()
                    )
                ) {
                    toast("Enter Password & Confirm password not matching")
                } else {
                    // The mobile text passed here travels through the OTP steps unchanged and
                    // becomes the number sent by postData.
                    mobileS = mobile.text.toString()
                    verifyPhone(mobile.text.toString())
                }

            } else {
                toast("No internet connection")
            }
        }

        // Runs on every onCreate, so the category list is fetched again each time the screen is
        // created.
        getState()
    }

    /**
     * The default handling runs first and then SuperIntroActivity is started. So back always lands
     * on that screen, not on whatever came before.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(baseContext, SuperIntroActivity::class.java))
        finish()
    }

    /**
     * Sends the mobile number, and on "success" takes data.otp_key and opens the OTP dialog with
     * it. Any other status shows the server's message. The key is kept only as an argument passed
     * along the later calls.
     */
    private fun verifyPhone(username: String) {
        try {
            setDialog(true)
            val call = restService.forgotpassword1(username)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Skips the whole reply, including hiding the progress dialog, once the
                    // activity is destroyed.
                    if(isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject is turned back into text so org.json can
                                // parse it.
                                val body = response.body().toString()
                                val jsonObject = JSONObject(body)
                                // optString gives an empty string when a key is missing; toast
                                // then shows "No Data found" for an empty message.
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws if "data" is missing or not an object;
                                    // the catch below then shows that exception's message.
                                    val jsonObjectData = jsonObject.getJSONObject("data")
                                    if (jsonObjectData != null) {
                                        val otp = jsonObjectData.optString("otp_key")
                                        otpVerfication(otp, username)
                                    } else {
                                        toast(message)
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

                // Network or conversion failures arrive here; a missing message falls back to a
                // generic text.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                if (e.message != null)
                    toast(e.message!!)
            }
        }

    }

    /**
     * Builds a full-screen OTP dialog with submit, back and resend actions, plus a 30 second
     * countdown started at once. key is the otp_key from verifyPhone. It is passed unchanged to
     * both reSendOtp and verifyVerificationCode, so they all refer to the same OTP request.
     */
    fun otpVerfication(key: String, mobile: String) {
        bottomsheet = Dialog(this, R.style.BottomDialogs)
        val sheetView = layoutInflater.inflate(R.layout.otp_popup, null)
        val otpEdittext = sheetView.findViewById<EditText>(R.id.et_otp)
        val submit = sheetView.findViewById<Button>(R.id.btn_submit)

        val timer = sheetView.findViewById<TextView>(R.id.tv_timer)
        val back = sheetView.findViewById<ImageView>(R.id.iv_back)
        val resend = sheetView.findViewById<TextView>(R.id.tv_resend)
        // Resend stays hidden until the first countdown ends.
        resend.visibility = View.GONE

        // Restarts the same 30 second countdown and asks for a new OTP using the original key and
        // number.
        resend.setOnClickListener {
            resend.visibility = View.GONE
            timer.visibility = View.VISIBLE
            // Runs for 30000 ms and ticks each 1000 ms. The label shows whole seconds left by
            // integer division, so 12400 ms left reads "Resend in 12".
            object : CountDownTimer(30000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (timer != null) {
                        timer.visibility = View.VISIBLE
                        timer.text = "Resend in " + millisUntilFinished / 1000
                    }
                }

                /**
                 * At the end the label is hidden and resend shown, so the user can ask again.
                 */
                override fun onFinish() {
                    if (timer != null) {
                        timer.text = "done!"
                        resend.visibility = View.VISIBLE
                        timer.visibility = View.GONE
                    }
                }
            }.start()
            reSendOtp(key, mobile)
        }

        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (timer != null) {
                    timer.visibility = View.VISIBLE
                    timer.text = "Resend in " + millisUntilFinished / 1000
                }
            }

            override fun onFinish() {
                if (timer != null) {
                    timer.text = "done!"
                    resend.visibility = View.VISIBLE
                    timer.visibility = View.GONE
                }
            }
        }.start()

        // Asks first. "Yes" closes both the question and the OTP dialog, leaving the form as
        // filled; "No" keeps the OTP dialog open.
        back.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this@VenSignupActivity)
                .setMessage("Are you sure to cancel OTP verification?")
                .setPositiveButton("Yes") { di, i ->
                    bottomsheet!!.dismiss()
                    di.dismiss()
                }
                .setNegativeButton("No") { di, i ->
                    di.dismiss()
                }.show()
        }

        // Needs a network and a non-blank code; the code is sent as typed, without trimming.
        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    if (otpEdittext.text.toString().trim().isNotEmpty()) {
                        verifyVerificationCode(otpEdittext.text.toString(), key, mobile)
                    } else {
                        toast("Enter OTP")
                    }

                } else {
                    toast("No internet connection")
                }

            }


        })


        bottomsheet!!.setContentView(sheetView)
        // Because the dialog can't be cancelled, the back key and outside touches don't close it.
        // Only the back icon or a passing verification does.
        bottomsheet!!.setCancelable(false)
        if (bottomsheet != null) {
            if (bottomsheet!!.window != null) {
                // Stretches the dialog window to fill the screen in both directions.
                bottomsheet!!.window!!.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
            }
        }
        bottomsheet!!.show()

    }


    /**
     * Posts the number and the original key. Whatever the status, it only shows the server's
     * message and reads no new key from the reply, so later checks still use the first key.
     */
    internal fun reSendOtp(key: String, username: String?) {
        try {
            setDialog(true)
            val call = restService.forgotpasswordResend(username, key)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                val body = response.body().toString()
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    toast(message)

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
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                if (e.message != null)
                    toast(e.message!!)
            }
        }

    }

    /**
     * Sends the typed code with the key. On "success" it closes the OTP dialog if it is showing
     * and moves on to postData with the number. Any other status leaves the dialog open, so the
     * user can try again.
     */
    private fun verifyVerificationCode(otp: String, key: String, mobile: String) {
        try {
            setDialog(true)
            val call = restService.verifyOTP(otp, key)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true) {
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                val body = response.body().toString()
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    if (bottomsheet != null) {
                                        if (bottomsheet!!.isShowing)
                                            bottomsheet!!.dismiss()
                                    }

                                    // The number passed here is the one the OTP was sent to, not
                                    // the current text of the mobile field.
                                    postData(mobile)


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
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true) {
                setDialog(false)
                if (e.message != null)
                    toast(e.message!!)
            }
        }


    }

    /**
     * Reads username, email, password, category and referral from the views at the moment it is
     * called. Only the mobile number comes from the OTP steps.
     */
    private fun postData(mobileS: String) {

        try {
            setDialog(true)
            // category.selectedItem is not null here, because the signup check already refused a
            // missing selection.
            val call = restService.venSignup(
                username.text.toString(),
                email.text.toString(),
                mobileS,
                password.text.toString(),
                category.selectedItem.toString(),
                referral.text.toString()
            )
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true){
                        setDialog(false)
                        try {

                            if (response.body() != null) {
                                val body = response.body().toString()
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    // Both getJSONObject and getString throw if data or auth_token
                                    // is missing. The catch then shows the exception message, and
                                    // nothing is saved.
                                    val dataObj = jsonObject.getJSONObject("data")
                                    val auth_token = dataObj.getString("auth_token")
                                    user!!.auth=auth_token
                                    user!!.userType="ven"
                                    // The user object is serialized with its full VendorUser type,
                                    // and the JSON text is what insertUserData stores.
                                    val je: JsonElement =
                                        Gson().toJsonTree(user, object : TypeToken<VendorUser>() {}.type)
                                    dbHelper.insertUserData(je.toString())
                                    val intent = Intent(baseContext, VendorSlideActivity::class.java)
                                    // Clearing the task removes this screen and those before it,
                                    // so back from the vendor home does not return to sign-up.
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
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
                    if(isVisible == true){
                        setDialog(false)
                        // Logs the request line on failure, to help trace which request failed.
                        Log.e("dd", call.request().toString())
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true){
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }

    /**
     * Fetches the category names and fills the spinner. The list keeps server order behind a
     * placeholder: data ["A","B"] gives ["Select Category","A","B"]. A non-success status, or a
     * missing or empty array, shows the message and leaves the spinner without an adapter.
     */
    private fun getState() {
        try {
            setDialog(true)
            val call = restService.getCategory()
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible == true){
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val body = response.body().toString()
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    // optJSONArray returns null instead of throwing when "data" is
                                    // absent or not an array, and that case is handled just below.
                                    val data = jsonObject.optJSONArray("data")
                                    if (data != null) {
                                        if (data.length() > 0) {

                                            val categories = ArrayList<String>()
                                            categories.add("Select Category")
                                            val size=data.length()
                                            for (i in 0 until size) {
                                                val item = data.getString(i)
                                                categories.add(item)
                                            }
                                            if (categories.size > 0) {
                                                val dataAdapter = ArrayAdapter(
                                                    this@VenSignupActivity,
                                                    R.layout.spinner_item,
                                                    categories
                                                )
                                                // The closed spinner uses spinner_item and the open
                                                // list uses spinner_item_down.
                                                dataAdapter.setDropDownViewResource(R.layout.spinner_item_down)
                                                category.adapter = dataAdapter
                                            }
                                        } else {
                                            toast(message)
                                        }

                                    } else {
                                        toast(message)
                                    }

                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Somthing went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }


                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if(isVisible == true){
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible == true){
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }

        }

    }

    /**
     * All requests share one dialog. If two are pending at once, such as the category load and an
     * OTP request, the first reply hides it while the other is still running.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show()
        else dialog?.dismiss()
    }

    /**
     * The flag is cleared before the rest of teardown, so any callback that arrives later skips
     * the UI.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Shows a non-cancelable alert with one OK button that only closes it, rather than a transient
     * toast. An empty message becomes "No Data found".
     */
    private fun toast(mes: String) {

        val mess = if (mes.isEmpty()) "No Data found" else mes
        val builder = AlertDialog.Builder(this)
        builder.setMessage(mess).setCancelable(false)
            .setPositiveButton("OK") { dialog, id -> }
        val alert = builder.create()
        alert.show()

    }
}

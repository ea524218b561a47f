/*
 * Runs the signup screen: it collects a name, a date of birth, a mobile number, an email, a
 * password and a referral, then checks them locally. Once they pass, it runs a chain of server
 * calls: verifyPhone asks for an OTP for the mobile number, otpVerfication shows a full-screen
 * code dialog with a 30-second resend timer, verifyVerificationCode checks the code, and postData
 * sends the form. On success the auth token is saved as a serialized User through DbHelper and the
 * app moves to CustomerSlideActivity. All calls share one progress dialog, and the isVisible flag
 * lets callbacks that arrive after onDestroy be ignored.
 */
package com.calvivan.bvcindia.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.EditTextPassword
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.melvivel.senka.view.SupportedDatePickerDialog
import java.text.DecimalFormat
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnDateSetListener so that the SupportedDatePickerDialog opened by dobDialog reports
 * the chosen date back through onDateSet.
 */
class SignupActivity : AppCompatActivity(), SupportedDatePickerDialog.OnDateSetListener {
    /**
     * Single progress dialog shared by every network call; setDialog(true) shows it before each
     * enqueue and each callback dismisses it.
     */
    private var dialog: AlertDialog? = null
    internal var close: ImageView? = null
    internal var signup: Button? = null
    internal var username: EditText? = null
    internal var mobile: EditText? = null
    internal var fathername: EditText? = null
    /**
     * dateBox, monthBox and yearBox hold the day, month and year as separate texts, which postData
     * joins as year-month-day; edtdob shows the same date as day-month-year.
     */
    internal var dateBox: EditText? = null
    internal var edtdob: EditText? = null
    internal var monthBox: EditText? = null
    internal var yearBox: EditText? = null
    /**
     * Bound to the et_occupation view, but its text is validated as the email and sent as the
     * email argument of signup.
     */
    internal var email: EditText? = null
    internal var referral: EditText? = null
    internal var ll_login: LinearLayout? = null
    internal var password: EditTextPassword? = null
    internal var confirmpassword: EditTextPassword? = null
    /**
     * Starts as an empty User; only auth and userType are set before it is serialized into the
     * database.
     */
    private var user: User? = User()
    /**
     * Set when validation passes; postData does not read this field and uses its own parameter of
     * the same name, passed down from verifyPhone.
     */
    private var mobileS: String? = null
    private var userid: String? = null
    private var mVerificationId: String? = null


    private var bottomsheet: Dialog? = null
    /**
     * Captured once at creation, so the picker always opens on this date rather than on the date
     * chosen last.
     */
    private val currentDate = Calendar.getInstance()
    /**
     * Pads numbers to two digits, for example 3 becomes "03" and 12 stays "12".
     */
    var formatter = DecimalFormat("00")
    /**
     * True from onCreate until onDestroy; callbacks compare it with true, so both false and null
     * make them skip all UI work.
     */
    private var isVisible: Boolean? = null
    private var progressBarOtp: ProgressBar? = null

    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        isVisible = true
        // Shared API client from the application object, used for all four requests on this
        // screen.
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        // Builds the progress dialog once from the progressdialog layout; it is reused for every
        // request.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        close = findViewById<View>(R.id.iv_close) as ImageView?
        signup = findViewById<View>(R.id.btn_signup) as Button?
        username = findViewById<View>(R.id.et_username) as EditText?
        mobile = findViewById<View>(R.id.et_mobile) as EditText?
        fathername = findViewById<View>(R.id.et_fathername) as EditText?
        dateBox = findViewById<View>(R.id.et_date) as EditText?
        edtdob = findViewById<View>(R.id.edtdob) as EditText?
        monthBox = findViewById<View>(R.id.et_month) as EditText?
        yearBox = findViewById<View>(R.id.et_year) as EditText?
        email = findViewById<View>(R.id.et_occupation) as EditText?
        referral = findViewById<View>(R.id.et_referral) as EditText?
        password = findViewById<View>(R.id.et_password) as EditTextPassword?
        confirmpassword = findViewById<View>(R.id.et_confirm_password) as EditTextPassword?
        ll_login = findViewById<View>(R.id.ll_login) as LinearLayout?
        ll_login!!.setOnClickListener {
            // The login link replaces this screen with LoginActivity, and finish keeps Back from
            // returning to the form.
            val intent = Intent(baseContext, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Every date field opens the same picker, whether by click, long-press or gaining focus,
        // so the boxes are filled only through onDateSet.
        dateBox!!.setOnClickListener { dobDialog() }

        edtdob!!.setOnClickListener { dobDialog() }

        // Returns false, so the long-press is not marked as consumed.
        dateBox!!.setOnLongClickListener {
            dobDialog()
            false
        }

        dateBox!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                dobDialog()
        }
        monthBox!!.setOnClickListener { dobDialog() }
        monthBox!!.setOnLongClickListener {
            dobDialog()
            false
        }

        monthBox!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                dobDialog()
        }
        yearBox!!.setOnClickListener { dobDialog() }
        yearBox!!.setOnLongClickListener {
            dobDialog()
            false
        }
        yearBox!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                dobDialog()
        }

        // The cast to ImageView? yields null if the layout has no iv_close; the close icon then
        // gets no handler.
        if (close != null) {
            close!!.setOnClickListener { onBackPressed() }
        }


        // Checks the network first, then each field in order; the first failure shows its message
        // and stops. Emptiness checks trim, so "   " counts as empty, but the password match does
        // not: "abc " and "abc" are reported as not matching. Referral is never checked, so it may
        // be empty.
        signup!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (username!!.text.toString().trim().isEmpty()) {
                    toast("Enter username")
                } else if (dateBox!!.text.toString().trim().isEmpty()) {
                    toast("Enter date")
                } else if (monthBox!!.text.toString().trim().isEmpty()) {
                    toast("Enter month")
                } else if (yearBox!!.text.toString().trim().isEmpty()) {
                    toast("Enter year")
                } else if (mobile!!.text.toString().trim().isEmpty()) {
                    toast("Enter Mobile")
                } else if (email!!.text.toString().trim().isEmpty()) {
                    toast("Enter Email")
                } else if (password!!.text.toString().trim().isEmpty()) {
                    toast("Enter Password")
                } else if (password!!.text.toString() != confirmpassword!!.text.toString()) {
                    toast("Enter Password & Confirm password not matching")
                } else {
                    mobileS = mobile!!.text.toString()
                    // Starts the OTP chain with the untrimmed mobile text; that same string later
                    // becomes postData's mobile argument.
                    verifyPhone(mobile!!.getText().toString())
                }
            } else {
                toast("No internet connection")
            }
        }
    }

    private fun dobDialog() {
        val year = currentDate[Calendar.YEAR]
        val month = currentDate[Calendar.MONTH]
        val day = currentDate[Calendar.DAY_OF_MONTH]
        // Starts the picker on the date captured in currentDate, styled with
        // SpinnerDatePickerDialogTheme.
        SupportedDatePickerDialog(this, R.style.SpinnerDatePickerDialogTheme, this, year, month, day).show()

    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // The picker's month is zero-based, hence the +1. Picking 5 March 2001 gives month 2, so
        // the boxes get "05", "03" and "2001", edtdob shows "05-03-2001", and postData sends
        // "2001-03-05".
        val monthMan = month + 1
        val dob_month = formatter.format(monthMan)
        val dob_day = formatter.format(dayOfMonth)

        dateBox!!.setText(dob_day.toString())
        monthBox!!.setText(dob_month.toString())
        yearBox!!.setText(year.toString())
        edtdob!!.setText("$dob_day-$dob_month-$year")


    }

    /**
     * Sends the mobile number to forgotpassword1. A "success" status (any case) with a data object
     * leads to otpVerfication with that object's otp_key. Any other status shows the server
     * message.
     */
    private fun verifyPhone(username: String) {
        try {
            setDialog(true)

            restService!!.forgotpassword1(username)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    // Turns the Gson JsonObject into an org.json JSONObject
                                    // through its string form, so optString and getJSONObject can
                                    // be used.
                                    val obj = JSONObject(response.body()!!.toString())
                                    // optString returns an empty string when a key is absent;
                                    // toast then shows "No Data found" instead of a blank message.
                                    var status = obj.optString("status")
                                    var message = obj.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        // getJSONObject throws JSONException when data is missing
                                        // or is not an object; the catch below shows that
                                        // exception's message.
                                        val profileObj = obj.getJSONObject("data")
                                        if (profileObj != null) {
                                            var key = profileObj.optString("otp_key")
                                            otpVerfication(key,username)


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

                    // Called for transport-level failures such as no connection or a timeout; HTTP
                    // error codes reach onResponse with a null body instead.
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
                if (e.message != null)
                    toast(e.message!!)
            }

        }

    }

    /**
     * Builds a new full-screen OTP dialog on every call and stores it in bottomsheet, replacing
     * any earlier one. The key and mobile are captured by the submit and resend handlers.
     */
    fun otpVerfication(key: String, mobile: String) {
        bottomsheet = Dialog(this, R.style.BottomDialogs)
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.otp_popup, null)
        val otp_edittext = layout.findViewById<EditText>(R.id.et_otp)
        val btn_submit = layout.findViewById<Button>(R.id.btn_submit)
        val timer = layout.findViewById<TextView>(R.id.tv_timer)
        val back = layout.findViewById<ImageView>(R.id.iv_back)
        val resend = layout.findViewById<TextView>(R.id.tv_resend)
        // Resend stays hidden until the first countdown finishes.
        resend.visibility = View.GONE
        // A resend click hides the link, starts a fresh 30-second countdown and requests a new OTP
        // with the same key.
        resend.setOnClickListener {
            resend.visibility = View.GONE
            timer.visibility = View.VISIBLE
            // Counts 30000 ms with 1000 ms ticks and shows whole seconds by integer division, so
            // 29500 ms remaining displays "Resend in 29".
            object : CountDownTimer(30000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (timer != null) {
                        timer.visibility = View.VISIBLE
                        timer.setText("Resend in " + millisUntilFinished / 1000)
                    }
                }

                override fun onFinish() {
                    if (timer != null) {
                        timer.setText("done!")
                        resend.visibility = View.VISIBLE
                        timer.visibility = View.GONE

                    }
                }
            }.start()
            reSendOtp(key, mobile)
        }

        // The first countdown starts while the dialog is being built, so the resend link appears
        // only after about 30 seconds.
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (timer != null) {
                    timer.visibility = View.VISIBLE
                    timer.setText("Resend in " + millisUntilFinished / 1000)
                }
            }

            override fun onFinish() {
                if (timer != null) {
                    timer.setText("done!")
                    resend.visibility = View.VISIBLE
                    timer.visibility = View.GONE

                }
            }
        }.start()
        // Asks for confirmation; Yes closes both the prompt and the OTP dialog, returning to the
        // filled form, from where Sign up starts the chain again.
        back.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage("Are you sure to cancel OTP verification?")
                .setPositiveButton("Yes") { dialog, which ->
                    bottomsheet!!.dismiss()
                    dialog.dismiss()
                }
                .setNegativeButton("No") { dialog, which ->
                    dialog.dismiss()
                }
                .show()

        }
        // Requires a network and a non-blank code, then sends the untrimmed text along with the
        // key and mobile captured here.
        btn_submit.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if(otp_edittext.text.toString().trim().isNotEmpty()) {
                    verifyVerificationCode(otp_edittext.text.toString(), key, mobile)
                }else{
                    toast("Enter OTP")
                }
            } else {
                toast("No internet connection")
            }
        }

        // Not cancelable, so the Back key and outside touches do not close the dialog; only the
        // back icon or a successful verification does.
        bottomsheet!!.setContentView(layout)
        bottomsheet!!.setCancelable(false)
        if (bottomsheet?.getWindow() != null)
            bottomsheet!!.getWindow()!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        bottomsheet!!.show()

    }

    /**
     * Sends the mobile and key to forgotpasswordResend. Both success and failure only show the
     * server message, so the OTP dialog stays open either way.
     */
    internal fun reSendOtp(key: String, username: String) {
        try {
            setDialog(true)

            restService!!.forgotpasswordResend(username, key)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val obj = JSONObject(response.body()!!.toString())
                                    var status = obj.optString("status")
                                    var message = obj.optString("message")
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
                if (e.message != null)
                    toast(e.message!!)
            }

        }

    }

    /**
     * Sends the entered code and key to verifyOTP. Success closes the OTP dialog and goes on to
     * postData; any other status shows the message and leaves the dialog open for another try.
     */
    private fun verifyVerificationCode(otp: String, key: String, mobile: String) {
        try {
            setDialog(true)

            restService!!.verifyOTP(otp, key)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val obj = JSONObject(response.body()!!.toString())
                                    var status = obj.optString("status")
                                    var message = obj.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        if (bottomsheet != null && bottomsheet!!.isShowing) {
                                            bottomsheet!!.dismiss()
                                        }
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
                if (e.message != null)
                    toast(e.message!!)
            }

        }

    }

    /**
     * Reads the form fields at call time and sends them with the verified mobile; the date is
     * assembled from the padded boxes as year-month-day.
     */
    private fun postData(mobileS: String) {

        try {
            setDialog(true)
            restService!!.signup(
                username!!.text.toString(),
                email!!.text.toString(),
                mobileS,
                password!!.text.toString(),
                yearBox!!.text.toString() + "-" + monthBox!!.text.toString() + "-" + dateBox!!.text.toString(),
                referral!!.text.toString()

            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val obj = JSONObject(response.body()!!.toString())
                                    var status = obj.optString("status")
                                    var message = obj.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {

                                        // getJSONObject and getString throw JSONException when
                                        // data or auth_token is missing; the catch below shows
                                        // that message instead of completing signup.
                                        val profileObj = obj.getJSONObject("data")

                                        val token = profileObj.getString("auth_token")
                                      // Only the token and a fixed "customer" type are put on the
                                      // user before it is stored.
                                      user!!.auth = token
                                        user!!.userType = "customer"

                                        val gson = Gson()
                                        // The anonymous TypeToken subclass captures User as the
                                        // type for Gson.
                                        val typeToken = object : TypeToken<User>() {

                                        }
                                        val jsonElement = gson.toJsonTree(user, typeToken.type)

                                        // Stores the user as a JSON string, for example
                                        // {"auth":"…","userType":"customer"} plus any other User
                                        // fields Gson writes.
                                        dbHelper!!.insertUserData(jsonElement.toString())
                                        val intent = Intent(baseContext, CustomerSlideActivity::class.java)
                                        // NEW_TASK with CLEAR_TASK clears the back stack, so Back
                                        // from the next screen does not return here.
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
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
                        if (isVisible == true) {
                            setDialog(false)
                            // Logs the request description under the tag "dd" before showing the
                            // error.
                            Log.e("dd", call.request().toString())
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }

        }

    }

    /**
     * Shows or dismisses the shared progress dialog; the null checks make it a no-op before
     * onCreate builds it.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) {
                dialog!!.show()
            }
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so any callback that arrives later skips its dialog and
        // UI work.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Despite its name, shows a non-cancelable AlertDialog with an OK button, not a Toast; an
     * empty message becomes "No Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.length == 0) {
            mes = "No Data found"
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(mes)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
        val alert = builder.create()
        alert.show()
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes this activity, and SuperIntroActivity is then started in
        // its place; the close icon routes here too.
        super.onBackPressed()
        startActivity(Intent(baseContext, SuperIntroActivity::class.java))
        finish()
    }
}

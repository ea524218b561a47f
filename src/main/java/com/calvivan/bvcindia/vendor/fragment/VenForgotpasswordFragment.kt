/*
 * Runs a vendor's forgot-password flow in three server steps, all through the ApiService taken
 * from MainApplication. A mobile number entered here goes to forgotpassword1; on success the
 * returned otp_key opens a full-screen OTP dialog with a 30-second resend countdown. Submitting a
 * code calls verifyOTP with that key, and on success the reset-password fragment is pushed with
 * the mobile number. Every request shows the same shared progress dialog and hides it in its
 * callback. Callbacks act only while isVisible is true, which onDestroy clears.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.activity.VenForgotPassActivity
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Must be hosted by VenForgotPassActivity, because onViewCreated casts the host activity to that
 * type and reads its application as MainApplication.
 */
class VenForgotpasswordFragment : Fragment() {
    internal var mobile: EditText? = null
    internal var submit: Button? = null
    // Set to false in onDestroy so late network callbacks do not touch the UI
    private var isVisible: Boolean? = null
    /**
     * A single progress dialog, built once in onViewCreated and shared by all three requests
     * through setDialog.
     */
    private var dialog: AlertDialog? = null
    lateinit var progressBar: ProgressBar
    lateinit var close: ImageView
    /**
     * Obtained in onViewCreated, so no request method may run before the view has been created.
     */
    private var restService: ApiService? = null
    private var activity: VenForgotPassActivity? = null
    /**
     * Holds the OTP dialog so the back-icon confirmation and a successful verification can dismiss
     * it later.
     */
    private var bottomsheet: Dialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ven_fragment_forgotpassword, container, false)
    }

    /**
     * Sets isVisible before any listener is attached, so callbacks from requests started here can
     * pass their isVisible check.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible=true
        this.activity = getActivity() as VenForgotPassActivity?

        val application = if (this.activity != null) this.activity!!.getApplication() else null
        // The client comes from the application object rather than being created here, so every
        // screen that uses MainApplication shares it.
        this.restService = (application as MainApplication).getClient()

        val builder = AlertDialog.Builder(this.activity)
        // The progress layout is inflated without a parent because the dialog owns it.
        builder.setView(this.layoutInflater.inflate(R.layout.progressdialog, null))

        this.dialog = builder.create()
        this.progressBar = view.findViewById(R.id.progressbar) as ProgressBar
        mobile=view.findViewById(R.id.et_mobile)
        submit=view.findViewById(R.id.btn_submit)
        close=view.findViewById(R.id.iv_close)

        // The close icon goes back through the host activity, which pops or finishes as that
        // activity decides.
        close.setOnClickListener {
            activity?.onBackPressed()
        }

        submit?.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity)) {
                // Only a completely empty field is rejected, so input of only spaces is sent as
                // typed.
                if (mobile?.text.toString().length == 0) {
                    Toast.makeText(activity, "Enter Mobile", Toast.LENGTH_SHORT).show()
                } else {
                    forgotPassword(mobile?.text.toString())
                }

            } else {
                toast("No internet connection")
            }
        }
    }

    /**
     * Reads status and message from the JSON reply, and opens the OTP dialog only when status is
     * success. Every other outcome ends in a toast.
     */
    private fun forgotPassword(username: String) {

        try {
            setDialog(true)
            // enqueue runs the request asynchronously, so this method returns at once and the
            // dialog stays up until a callback dismisses it.
            this.restService!!.forgotpassword1(username).enqueue(object:
                Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    // The reply is handled only while isVisible is true, so no dialog or toast is
                    // touched after onDestroy.
                    if(isVisible==true){
                        setDialog(false)
                    try {
                        if (response.body() != null) {
                            // The Gson body is turned back into text and reparsed with org.json,
                            // so parse errors surface as JSONException and are caught below.
                            val jObject = JSONObject(response.body()!!.toString())
                            val status = jObject.optString("status")
                            val message = jObject.optString("message")
                            // The comparison ignores case, so "SUCCESS" also counts. If message is
                            // absent, optString returns "" and toast shows "No Data found"
                            // instead.
                            if (status.equals("success", ignoreCase = true)) {
                                val data = jObject.getJSONObject("data")
                                if (data != null) {
                                     // The key is passed unchanged to both resend and verify,
                                     // tying later calls to this request.
                                     val otpkey = data.optString("otp_key")
                                    otpVerfication(otpkey,username)

                                } else {
                                    toast(message)
                                }
                            } else {
                                toast(message)
                            }

                        } else {
                            toast("Something went wrong")
                        }
                    } catch (exp: JSONException) {
                        exp.printStackTrace()
                        toast(exp.message!!)
                    }
                    }
                }
                // Network or conversion failures also end in a toast, with a fixed text when the
                // throwable has no message.
                override fun onFailure(
                    call: Call<JsonObject>,
                    t: Throwable)
                {
                    if(isVisible==true){
                    setDialog(false)
                    toast(t.message ?: "Something went wrong")
                    }
                }

            })
        } catch (ex: Exception) {
            // Only exceptions thrown while building or enqueuing the call land here, such as a
            // null restService. Errors after enqueue arrive through onFailure.
            ex.printStackTrace()
            if(isVisible==true){
            setDialog(false)
            if (ex.message != null) {
                toast(ex.message!!)
            }
            }
        }
    }

    /**
     * Builds the OTP dialog each time it is called. It starts a 30-second countdown and wires
     * resend, back and submit, with key and mobile captured for the later requests.
     */
    fun otpVerfication(key: String, mobile: String) {
        // Uses activity!!, so this must only run while the fragment is attached.
        this.bottomsheet = Dialog(activity!!, R.style.BottomDialogs)

        val view = this.layoutInflater.inflate(R.layout.otp_popup, null)
        val otpEdittext = view.findViewById(R.id.et_otp) as EditText
        val button = view.findViewById<View>(R.id.btn_submit) as Button
        val timer = view.findViewById<View>(R.id.tv_timer) as TextView
        val back = view.findViewById<View>(R.id.iv_back) as ImageView
        val resend = view.findViewById(R.id.tv_resend) as TextView
        // Resend stays hidden until the first countdown's onFinish shows it.
        resend.setVisibility(View.GONE)
        resend.setOnClickListener(View.OnClickListener {
            resend.setVisibility(View.GONE)
            timer.setVisibility(View.VISIBLE)
            // Each resend click starts a fresh 30-second timer. Integer division means 12400 ms
            // left displays "Resend in 12".
            object : CountDownTimer(30000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (timer != null) {
                        timer.setVisibility(View.VISIBLE)
                        timer.setText("Resend in " + millisUntilFinished / 1000)
                    }
                }

                override fun onFinish() {
                    if (timer != null) {
                        timer.setText("done!")
                        resend.setVisibility(View.VISIBLE)
                        timer.setVisibility(View.GONE)
                    }
                }
            }.start()
            // The resend request goes out at once, in parallel with the new countdown.
            reSendOtp(key, mobile)
        })

        // The initial countdown: it ticks every 1000 ms for 30000 ms, then hides the timer and
        // reveals resend.
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (timer != null) {
                    timer.setVisibility(View.VISIBLE)
                    timer.setText("Resend in " + millisUntilFinished / 1000)
                }
            }

            override fun onFinish() {
                if (timer != null) {
                    timer.setText("done!")
                    resend.setVisibility(View.VISIBLE)
                    timer.setVisibility(View.GONE)
                }
            }
        }.start()
        // Asks for confirmation first, and Yes dismisses both the confirmation and the OTP dialog.
        back.setOnClickListener(View.OnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(activity!!)
                .setMessage("Are you sure to cancel OTP verification?")
                .setPositiveButton("Yes") { di, i ->
                    bottomsheet!!.dismiss()
                    di.dismiss()
                }
                .setNegativeButton("No") { di, i -> di.dismiss() }
                .show()
        })
        // Checks connectivity before validating the code, so offline taps never reach
        // verifyVerificationCode.
        button.setOnClickListener(View.OnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity!!)) {
                val otpstring = otpEdittext.getText().toString()
                // Trimming characters up to space rejects codes made only of whitespace or control
                // characters.
                if (otpstring.trim { it <= ' ' }.length == 0) {
                    toast("Enter OTP")
                } else {
                    // The untrimmed text is sent, so surrounding spaces reach the server.
                    verifyVerificationCode(otpEdittext.getText().toString(), key, mobile)
                }
            } else {
                toast("No internet connection")
            }
        })
        bottomsheet!!.setContentView(view)
        // With cancelable false, the back key and outside taps do nothing, leaving the back icon
        // and a successful verification as the ways to close it.
        bottomsheet!!.setCancelable(false)
        if (bottomsheet?.window != null) {
            // Stretches the dialog to fill the screen, and only does so when it has a window.
            bottomsheet!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        bottomsheet!!.show()
    }

    /**
     * Requests a new OTP for the same key and username. Success and error replies both just show
     * the server's message.
     */
    fun reSendOtp(key: String, username: String) {

        try {
            setDialog(true)
            this.restService!!.forgotpasswordResend(username, key).enqueue(object:
                Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if(isVisible==true){
                        setDialog(false)
                    try {
                        if (response.body() != null) {
                            val jObject = JSONObject(response.body()!!.toString())
                            val status = jObject.optString("status")
                            val message = jObject.optString("message")
                            // Both branches show the server message, so the status only decides
                            // nothing further here.
                            if (status.equals("success", ignoreCase = true)) {
                                toast(message)
                            } else {
                                toast(message)
                            }

                        } else {
                            toast("Something went wrong")
                        }
                    } catch (exp: JSONException) {
                        exp.printStackTrace()
                        toast(exp.message!!)
                    }
                    }
                }
                override fun onFailure(
                    call: Call<JsonObject>,
                    t: Throwable)
                {
                    if(isVisible==true){
                    setDialog(false)
                    toast(t.message ?: "Something went wrong")
                    }
                }

            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible==true){
            setDialog(false)
            if (ex.message != null) {
                toast(ex.message!!)
            }
            }
        }
    }

    /**
     * Sends the entered code with the key from forgotPassword. The mobile number is not sent and
     * is only handed to the reset screen.
     */
    private fun verifyVerificationCode(otp: String, key: String, mobile: String) {
        try {
            setDialog(true)
            this.restService!!.verifyOTP(otp, key).enqueue(object:
                Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if(isVisible==true){
                    setDialog(false)
                    try {
                        if (response.body() != null) {
                            val jObject = JSONObject(response.body()!!.toString())
                            val status = jObject.optString("status")
                            val message = jObject.optString("message")
                            if (status.equals("success", ignoreCase = true)) {
                                if ( bottomsheet!= null) {
                                    if (bottomsheet!!.isShowing) {
                                        bottomsheet!!.dismiss()
                                    }
                                }
                                // The reset screen receives the number under the "mobile"
                                // argument.
                                val resetpassword = VenResetPasswordFragment()
                                val bundle1 = Bundle()
                                bundle1.putString("mobile", mobile)
                                resetpassword.setArguments(bundle1)

                                val fragmentManager = activity!!.supportFragmentManager
                                val mFragmentTransaction = fragmentManager.beginTransaction()
                                // add keeps this fragment underneath, and addToBackStack lets back
                                // pop the reset screen and return here.
                                mFragmentTransaction.add(R.id.framlayout, resetpassword, "HOME")
                                mFragmentTransaction.addToBackStack(null)
                                // commitAllowingStateLoss lets the commit go through even after
                                // the activity saved its state, accepting that this transaction
                                // may be lost on restore.
                                mFragmentTransaction.commitAllowingStateLoss()
                            } else {
                                toast(message)
                            }

                        } else {
                            toast("Something went wrong")
                        }
                    } catch (exp: JSONException) {
                        exp.printStackTrace()
                        toast(exp.message!!)
                    }
                    }
                }

                override fun onFailure(
                    call: Call<JsonObject>,
                    t: Throwable)
                {
                    if(isVisible==true){
                    setDialog(false)
                    toast(t.message ?: "Something went wrong")
                    }
                }

            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            if(isVisible==true){
            setDialog(false)
            if (ex.message != null) {
                toast(ex.message!!)
            }
            }
        }
    }
    /**
     * Null-safe, so calls made before the dialog is built do nothing.
     */
    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }
    /**
     * Clearing the flag before super lets pending callbacks see the fragment as gone.
     */
    override fun onDestroy() {
        isVisible=false
        super.onDestroy()
    }

    private fun toast(mes: String){
        val msg: String
        // Empty strings, such as a missing server message read with optString, become "No Data
        // found".
        if (mes.length == 0) msg = "No Data found"
        else msg = mes
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Shows a vendor password reset form, checks for a network and that the two password fields match,
 * then sends the mobile number and new password to the API and reports the result. onViewCreated
 * binds the views, reads the "mobile" argument and builds a progress dialog, and the submit
 * listener calls reset. reset shows that dialog, queues the request and hides the dialog again in
 * its callbacks. The viewVisible flag is set true in onViewCreated and false in onDestroy, and it
 * gates the UI work done after a request ends. A "success" status opens a non-cancelable dialog
 * whose button restarts the app at the splash screen.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.activity.VenForgotPassActivity
import com.calvivan.bvcindia.view.EditTextPassword
import com.calvivan.bvcindia.view.MyPasswordTransformationMethod
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class VenResetPasswordFragment: Fragment() {

    /**
     * Null until onViewCreated runs; the callbacks compare it with true, so both null and false
     * stop them from touching the UI.
     */
    var viewVisible : Boolean? = null
    var forgotPassActivity : VenForgotPassActivity? = null
    private var mobile: String? = null
    /**
     * Taken from the application in onViewCreated; reset dereferences it with !!, so a null here
     * throws inside reset's try and ends in its catch block.
     */
    private var restService: ApiService? = null
    internal var otp: EditText? = null
    internal var submit: Button? = null
    internal var password: EditTextPassword? = null
    internal var confirmPassword: EditTextPassword? = null
    lateinit var progressBar: ProgressBar
    internal var resendOtp: TextView? = null
    /**
     * Framework dialog holding the progressdialog layout, shown while a reset request is in
     * flight; it is separate from the androidx AlertDialog used for the success message.
     */
    private var dialog: android.app.AlertDialog? = null
    lateinit var close: ImageView


    private var mVerificationId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ven_fragment_resetpassword, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewVisible = true
        // The cast throws ClassCastException if the host is any other activity; only a null
        // activity passes through as null.
        forgotPassActivity = activity as VenForgotPassActivity?
        restService = (forgotPassActivity?.application as MainApplication).client
        val builder = android.app.AlertDialog.Builder(forgotPassActivity)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        val args = arguments
        if (args != null) {
            // Without arguments mobile stays null, and reset sends it unchanged.
            mobile = args.getString("mobile")
        }
        (forgotPassActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow((forgotPassActivity?.getCurrentFocus())?.getWindowToken(), 0)

        otp = view.findViewById(R.id.et_otp)
        password = view.findViewById(R.id.et_password)
        confirmPassword = view.findViewById(R.id.et_confirmpassword)
        resendOtp = view.findViewById(R.id.tv_resend)
        submit = view.findViewById(R.id.btn_submit)
        progressBar = view.findViewById(R.id.progressbar)
        close = view.findViewById(R.id.iv_close)


        password!!.setTransformationMethod(MyPasswordTransformationMethod())
        confirmPassword!!.setTransformationMethod(MyPasswordTransformationMethod())

        // Hands off to the activity's back handling, so closing behaves like pressing back.
        close.setOnClickListener {
            forgotPassActivity?.onBackPressed()
        }

        resendOtp?.visibility = View.GONE

        submit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checks run in order: network, then empty password, then match, and reset
                // runs only if all pass. For example, "abc" and "abd" show the mismatch toast,
                // while an empty password shows "Enter password" whatever the confirm field holds.
                if (NetworkUtil().isNetworkAvailable(forgotPassActivity)) {
                    if (password?.text.toString().isEmpty()) {
                        Toast.makeText(forgotPassActivity, "Enter password", Toast.LENGTH_SHORT).show()
                    } else if (password?.text.toString() != confirmPassword?.text.toString()
                    ) {
                        Toast.makeText(forgotPassActivity, "Password & confirm password not match", Toast.LENGTH_SHORT).show()
                    } else {
                        reset(password!!.text.toString())
                    }
                } else {
                    toast("No internet connection")
                }
            }
        })
    }



    private fun reset(password: String) {
        try {
            // The dialog is shown before the request; onResponse, onFailure and the catch block
            // each hide it, but only while viewVisible is true.
            setDialog(true)
            val call = restService!!.vendorResetPassword(mobile, password)
            call?.enqueue(object : retrofit2.Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    // The callback can arrive after the fragment is destroyed; the flag check
                    // keeps it from showing dialogs or toasts then.
                    if (viewVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson object is turned back into text and parsed with
                                // org.json. optString returns "" for a missing key, so a reply
                                // with no status takes the else branch, and an empty message there
                                // becomes "No Data found" in toast.
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // Matching ignores case, so "SUCCESS" and "Success" also count as
                                // success.
                                if (status.equals("success", ignoreCase = true)) {
                                    if (forgotPassActivity != null) {
                                        var builder = AlertDialog.Builder(forgotPassActivity!!)
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("Close",
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(di: DialogInterface, i: Int) {
                                                        // Restart from the splash screen on a fresh task
                                                        val intent = Intent(forgotPassActivity, SplashActivity_kotlin::class.java)
                                                        // CLEAR_TASK removes the existing task's activities,
                                                        // so back from the splash screen cannot return to
                                                        // the reset screen.
                                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                        startActivity(intent)
                                                        di.dismiss()
                                                    }
                                                })
                                        builder.show()
                                    }

                                } else {
                                    toast(message)
                                }
                            } else {
                                // With Retrofit, body() is null for non-2xx responses as well as
                                // for empty bodies, so server errors also end up here.
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (viewVisible == true) {
                        setDialog(false)
                        // Falls back to a fixed text when the throwable has no message.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (viewVisible == true) {
                setDialog(false)
                if (e.message != null) toast(e.message!!)
            }
        }
    }

    internal fun setDialog(show: Boolean) {
        // The safe calls make this do nothing if onViewCreated has not built the dialog yet.
        if (show) dialog?.show() else dialog?.dismiss()
    }

    private fun timer() {
        if (mobile != null) {
            val millisInFuture: Long = 30 * 1000
            val countDownInterval: Long = 1000
            object : CountDownTimer(millisInFuture, countDownInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    if (resendOtp != null) {
                        resendOtp?.setTextColor(Color.DKGRAY)
                        resendOtp?.setText("Resend in " + millisUntilFinished / 1000)
                    }
                }

                override fun onFinish() {
                    if (resendOtp != null) {
                        resendOtp?.setText("Resend")
                        resendOtp?.setTextColor(Color.parseColor("#f4670d"))
                    }
                }
            }.start()
        }
    }

    override fun onDestroy() {
        // Setting the flag to false here makes any later network callback skip its dialog and
        // toast work.
        viewVisible = false
        super.onDestroy()
    }

    fun toast(mes: String) {
        var mes = mes
        // An empty message is swapped for a default; for example, a server reply with message ""
        // shows "No Data found".
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(forgotPassActivity, mes, Toast.LENGTH_SHORT).show()
    }

}

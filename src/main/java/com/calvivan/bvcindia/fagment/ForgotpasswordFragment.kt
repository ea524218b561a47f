/*
 * Runs a forgot-password flow in three network steps. First the typed mobile is sent and the
 * server returns an otp_key. Then a full-screen OTP dialog collects the code and can ask for a
 * resend. A verified code then opens ResetPasswordFragment for the same mobile. Each request uses
 * the ApiService taken from MainApplication, shows one shared progress dialog while pending,
 * re-parses the Gson body with org.json to read "status" and "message", and touches the UI only
 * while isVisible is true. onViewCreated must run before any request, since it sets restService
 * and the progress dialog.
 */
package com.calvivan.bvcindia.fagment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import com.calvivan.bvcindia.activity.ForgotPassActivity
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.NetworkUtil
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotpasswordFragment : Fragment() {
    lateinit var progressBar:ProgressBar
    private var activity: ForgotPassActivity? = null
    /**
     * Progress dialog built once in onViewCreated; setDialog shows it before each request and
     * hides it in every callback branch and catch block.
     */
    private var dialog: AlertDialog? = null
    private var restService: ApiService? = null
    internal var mobile: EditText? = null
    /**
     * OTP dialog, created anew on each otpVerfication call; verifyVerificationCode dismisses it
     * after a successful check.
     */
    private var bottomsheet: Dialog?=null
    internal var submit: Button? = null
    // Set to false in onDestroy so late network callbacks don't touch the UI
    private var isVisible: Boolean?=null
    lateinit var close: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.fragment_forgotpassword, container, false)
          return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible=true
        // Cached host activity; dialogs, toasts, network checks and the fragment transaction all
        // use this reference.
        activity = getActivity() as ForgotPassActivity?
        val app = (if (activity != null) activity!!.application else null) as MainApplication
        // The three request methods dereference restService with !!, so they rely on this
        // assignment having already run.
        restService = app.client
        val dialogBuilder = AlertDialog.Builder(activity)
        // The progress layout is inflated here but stays hidden until setDialog(true).
        dialogBuilder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = dialogBuilder.create()

        mobile=view.findViewById(R.id.et_mobile)
        submit=view.findViewById(R.id.btn_submit)
        progressBar=view.findViewById(R.id.progressbar)
        close=view.findViewById(R.id.iv_close)

        close.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }

        })

        submit?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Connectivity is checked before the field, so an empty field while offline shows
                // "No internet connection" rather than "Enter Mobile".
                if (NetworkUtil().isNetworkAvailable(activity)) {
                    // Only an empty field is rejected; unlike the OTP check there is no trim, so "
                    // " (length 2) is sent as is.
                    if (mobile?.text.toString().length == 0) {
                        Toast.makeText(activity,"Enter Mobile",Toast.LENGTH_SHORT).show()
                    } else {
                        forgotPassword(mobile?.text.toString())
                    }
                } else {
                    toast("No internet connection")
                }
            }

        })


      }
    /**
     * On a "success" status, reads data.otp_key and opens the OTP dialog with both the key and the
     * original input, since resend and the reset screen both need them.
     */
    private fun forgotPassword(mobile_email:String) {
        try {
            // Shown before enqueue; onResponse, onFailure and the catch below each hide it again,
            // but only while the fragment is still visible.
            setDialog(true)
            restService!!.forgotpassword1(mobile_email).enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // optString returns "" for a missing key, which toast then shows
                                // as "No Data found".
                                val r = response.body()!!.toString()
                                val json = JSONObject(r)
                                val status = json.optString("status")
                                val typeMessage = json.optString("message")
                                // Matching ignores case, so "SUCCESS" or "Success" also count as
                                // success.
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws JSONException when "data" is missing or
                                    // not an object; the catch below then shows that exception's
                                    // message.
                                    val jsonObject = json.getJSONObject("data")
                                    if (jsonObject != null){
                                        val otpkey = jsonObject.optString("otp_key")
                                        otpVerfication(otpkey,mobile_email)
                                    }else{
                                        toast(typeMessage)
                                    }
                                } else {
                                    toast(typeMessage)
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

                // Transport-level failure (no response at all); falls back to a generic text when
                // the throwable has no message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            // Catches exceptions raised synchronously while building or enqueuing the call, such
            // as restService still being null; a toast appears only if the exception has a
            // message.
            e.printStackTrace()
            if (isVisible==true) {
                setDialog(false)

                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }
    /**
     * Builds the OTP dialog from otp_popup and wires its views. Resend stays hidden and a 30
     * second timer starts at once. Submitting a code calls verifyVerificationCode with the otp_key
     * from forgotPassword.
     */
    fun otpVerfication(otpkey:String, mobiel_emal:String) {
        bottomsheet = Dialog(activity!!,R.style.BottomDialogs)
        val view_otp = layoutInflater.inflate(R.layout.otp_popup, null)

        val edt_otp = view_otp.findViewById<EditText>(R.id.et_otp)
        val btn_submit = view_otp.findViewById<Button>(R.id.btn_submit)
        val tv_timer = view_otp.findViewById<TextView>(R.id.tv_timer)
        val iv_back=view_otp.findViewById<ImageView>(R.id.iv_back)
        val resend=view_otp.findViewById<TextView>(R.id.tv_resend)
        resend.visibility=View.GONE

        resend.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                resend.visibility=View.GONE
                tv_timer.visibility=View.VISIBLE
                // Each resend click starts a fresh 30 second timer ticking every second; with
                // 29,400 ms left the integer division shows "Resend in 29".
                object : CountDownTimer(30000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        if (tv_timer!=null) {
                            tv_timer.visibility = View.VISIBLE
                            tv_timer.setText("Resend in " + millisUntilFinished / 1000)
                        }
                    }

                    override fun onFinish() {
                        if (tv_timer!=null) {
                            tv_timer.setText("done!")
                            resend.visibility = View.VISIBLE
                            tv_timer.visibility = View.GONE
                        }
                    }
                }.start()
                // The resend request reuses the otp_key from the first response; reSendOtp never
                // replaces it, so verification keeps using the same key.
                reSendOtp(otpkey,mobiel_emal)
            }
        })

        // Resend stays hidden until the first 30 second countdown ends
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (tv_timer!=null) {
                    tv_timer.visibility = View.VISIBLE
                    tv_timer.setText("Resend in " + millisUntilFinished / 1000)
                }
            }

            override fun onFinish() {
                if (tv_timer!=null) {
                    tv_timer.setText("done!")
                    resend.visibility = View.VISIBLE
                    tv_timer.visibility = View.GONE
                }
            }
        }.start()

        iv_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Yes closes both the confirmation and the OTP dialog; No closes only the
                // confirmation and leaves OTP entry open.
                androidx.appcompat.app.AlertDialog.Builder(activity!!)
                    .setMessage("Are you sure to cancel OTP verification?")
                    .setPositiveButton("Yes", DialogInterface.OnClickListener { di, i ->
                        bottomsheet!!.dismiss()
                        di.dismiss()
                    }).setNegativeButton("No",DialogInterface.OnClickListener { di, i ->
                        di.dismiss()
                    }).show()


            }
        })

        btn_submit.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {

                if (NetworkUtil().isNetworkAvailable(activity!!)) {

                    // Whitespace-only input counts as empty here, but the untrimmed text is what
                    // gets sent, so " 1234" goes out with its leading space.
                    if (edt_otp.text.toString().trim().length == 0) {
                        toast("Enter OTP")
                    } else {
                        verifyVerificationCode(edt_otp.text.toString(),otpkey,mobiel_emal)
                    }
                } else {
                    toast("No internet connection")
                }

            }
        })


        bottomsheet!!.setContentView(view_otp)
        // Back key and outside touches cannot close the OTP dialog; iv_back's confirmation and a
        // successful verification are the ways it closes.
        bottomsheet!!.setCancelable(false)
        if (bottomsheet!!.window != null){
            // The dialog window is stretched to fill the screen in both directions.
            bottomsheet!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }

        bottomsheet!!.show()

    }
    /**
     * Sends the input and the stored otp_key to forgotpasswordResend; success and failure statuses
     * both just toast the server's message.
     */
    internal fun reSendOtp(otpkey: String,mobiel_emal: String) {
        try {
            setDialog(true)
            restService!!.forgotpasswordResend(mobiel_emal,otpkey).enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val r = response.body()!!.toString()
                                val json = JSONObject(r)
                                val status = json.optString("status")
                                val typeMessage = json.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    toast(typeMessage)
                                } else {
                                    toast(typeMessage)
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
            if (isVisible==true) {
                setDialog(false)

                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    /**
     * Sends the typed code with the otp_key; on "success" closes the OTP dialog and adds
     * ResetPasswordFragment, otherwise toasts the server message.
     */
    private fun verifyVerificationCode(otp:String,key:String,emailphone:String) {
        try {
            setDialog(true)
            restService!!.verifyOTP(otp,key).enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val r = response.body()!!.toString()
                                val json = JSONObject(r)
                                val status = json.optString("status")
                                val typeMessage = json.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    // The isShowing check keeps dismiss from running on a dialog
                                    // that is already closed.
                                    if (bottomsheet!=null && bottomsheet!!.isShowing){
                                        bottomsheet!!.dismiss()
                                    }
                                        val fragment = ResetPasswordFragment()
                                        val bundle = Bundle()
                                        // The reset screen gets the value under the key "mobile",
                                        // whatever the user typed in the first field.
                                        bundle.putString("mobile", emailphone)
                                        fragment.arguments = bundle
                                        val fragmentManager = activity!!.supportFragmentManager
                                        val fragmentTransaction = fragmentManager.beginTransaction()
                                        // add rather than replace keeps this fragment under the
                                        // new one, and addToBackStack lets back return to it.
                                        fragmentTransaction.add(R.id.framlayout, fragment, "HOME")
                                        fragmentTransaction.addToBackStack(null)
                                        // Allowing state loss stops the commit from throwing when
                                        // the response arrives after the activity has saved its
                                        // state.
                                        fragmentTransaction.commitAllowingStateLoss()


                                } else {
                                    toast(typeMessage)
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
            if (isVisible==true) {
                setDialog(false)

                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }
    /**
     * Null-safe on dialog, so calls made before onViewCreated do nothing.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }
    override fun onDestroy() {
        // Set before super.onDestroy so any network callback arriving later skips the UI work.
        isVisible=false
        super.onDestroy()
    }
    private fun toast(mes: String) {
        // Maps an empty text, such as a missing "message" field read with optString, to a fixed
        // fallback instead of an empty toast.
        val msg = if (mes.length == 0) "No Data found" else mes
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}

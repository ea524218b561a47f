/*
 * Lets a user set a new password. The submit button checks the network, then that the password is
 * not empty, then that both fields match, and then sends the "mobile" argument with the new
 * password. A progress dialog covers the request, and enqueueAnswer handles the answer only while
 * viewVisible is true. On success the server's message is shown in a dialog that cannot be
 * cancelled, and its Close button restarts the app at the splash with a cleared task.
 */
package com.calvivan.bvcindia.fagment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.utils.enqueueAnswer
import com.calvivan.bvcindia.view.EditTextPassword
import com.calvivan.bvcindia.view.MyPasswordTransformationMethod

/**
 * The customer's new password after the OTP step of ForgotpasswordFragment: sends it for the
 * "mobile" argument and, once reset, restarts at the splash.
 */
class ResetPasswordFragment : Fragment() {

    /**
     * Set true when the view is built and false in onDestroy; answers that arrive after that are
     * dropped.
     */
    private var viewVisible = false
    /**
     * Null when no "mobile" argument was given, and passed on as null.
     */
    private var mobile: String? = null
    private var dialog: AlertDialog? = null
    internal var password: EditTextPassword? = null
    internal var confirmPassword: EditTextPassword? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ven_fragment_resetpassword, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewVisible = true
        mobile = arguments?.getString("mobile")
        dialog = AlertDialog.Builder(activity).setView(layoutInflater.inflate(R.layout.progressdialog, null)).create()
        password = view.findViewById(R.id.et_password)
        confirmPassword = view.findViewById(R.id.et_confirmpassword)
        password!!.transformationMethod = MyPasswordTransformationMethod()
        confirmPassword!!.transformationMethod = MyPasswordTransformationMethod()
        view.findViewById<View>(R.id.tv_resend).visibility = View.GONE
        view.findViewById<View>(R.id.iv_close).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.btn_submit).setOnClickListener {
            // The checks run in this order, so only the first failure is shown; the password is
            // compared as typed, without trimming, and only an empty one is refused.
            if (!NetworkUtil().isNetworkAvailable(activity)) toast("No internet connection")
            else if (password!!.text.toString().isEmpty()) toast("Enter password")
            else if (password!!.text.toString() != confirmPassword!!.text.toString()) toast("Password & confirm password not match")
            else reset(password!!.text.toString())
        }
    }

    private fun reset(password: String) {
        // An auth_required answer is only toasted here, like any other error; onDone dismisses the
        // dialog before the answer is sorted.
        dialog?.show()
        (activity!!.application as MainApplication).client.forgotpasswordReset(mobile, password)
            .enqueueAnswer({ viewVisible }, ::toast, ::toast, { dialog?.dismiss() }) { _, message ->
                AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                    .setPositiveButton("Close") { di, _ ->
                        val intent = Intent(activity, SplashActivity_kotlin::class.java)
                        // Clearing the task removes this screen and the rest of the
                        // forgot-password flow from the back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        di.dismiss()
                    }.show()
            }
    }

    override fun onDestroy() {
        viewVisible = false
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // An empty message, such as a failure with no text, shows as "No Data found".
        Toast.makeText(activity, if (mes.isEmpty()) "No Data found" else mes, Toast.LENGTH_SHORT).show()
    }
}

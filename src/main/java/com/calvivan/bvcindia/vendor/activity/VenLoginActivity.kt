/*
 * Runs the vendor login screen. It checks for a network connection and non-blank fields, shows a
 * progress dialog, then sends the credentials through ApiService.venLogin. On a "success" status
 * it puts the returned auth token into a VendorUser, saves it as Gson JSON through DbHelper, hands
 * the username (or an empty string) to GlobalData.saveLoginVen, and opens VendorSlideActivity as a
 * fresh task. The isVisible flag is cleared in onDestroy, so late network callbacks leave the UI
 * alone once the activity is gone.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SuperIntroActivity
import com.calvivan.bvcindia.activity.VendorSlideActivity
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.EditTextPassword
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VenLoginActivity : AppCompatActivity() {
    internal var username: EditText? = null
    internal var password: EditTextPassword? = null
    internal var login: Button? = null
    internal var remember: CheckBox? = null
    internal var forgotpass: TextView? = null
    private var ll_register: LinearLayout? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null

    /**
     * Nullable flag that is always compared with == true, so a null value counts as not visible.
     */
    private var isVisible: Boolean? = null

    /**
     * Only auth and userType are filled in before this object is serialized and stored.
     */
    private var user: VendorUser? = VendorUser()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_login)
        isVisible = true
        // Throws ClassCastException unless the application class is MainApplication.
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        login = findViewById(R.id.btn_login)
        remember = findViewById(R.id.cb_save)
        forgotpass = findViewById(R.id.tv_forgot)
        username = findViewById(R.id.et_username_ven)
        password = findViewById(R.id.et_password_ven)
        ll_register = findViewById(R.id.ll_register)



        // Replaces login with signup; finish() drops this screen from the back stack.
        ll_register!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(baseContext, VenSignupActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
        // Prefill the form with the remembered username
        val sharedPreferences = getSharedPreferences("remember", Context.MODE_PRIVATE)
        val email = sharedPreferences.getString("email_ven", "")

        // The "" default makes a missing key look empty; a saved email prefills the field and
        // ticks the checkbox, so a login with the box still ticked saves the name again.
        if (email!!.isNotEmpty()) {
            username!!.setText(email)
            remember!!.isChecked =true
        }


        login?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkUtil()!!.isNetworkAvailable(applicationContext)) {
                    // Whitespace-only input counts as empty here, but postData sends the untrimmed
                    // text.
                    if (username!!.text.toString().trim().length == 0) {
                        toast("Enter Email")
                    } else if (password!!.getText().toString().trim().length == 0) {
                        toast("Enter Password")
                    } else {
                        postData()
                    }
                } else {
                    toast("No internet connection")
                }
            }
        })

        forgotpass?.setOnClickListener { startActivity(Intent(baseContext, VenForgotPassActivity::class.java)) }
    }

    /**
     * Back opens SuperIntroActivity and closes this screen, instead of just returning to the
     * previous one.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(baseContext, SuperIntroActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun postData() {
        try {
            // Shown before the request is queued; every callback and catch path that runs while
            // visible dismisses it.
            setDialog(true)
            val call = restService!!.venLogin(username!!.text.toString(), password!!.getText().toString())
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Skips all UI work if onDestroy has already run, because the callback can
                    // arrive after the activity is gone.
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // Turns the Gson JsonObject into an org.json JSONObject by
                                // round-tripping it through its string form.
                                val obj = JSONObject(response.body()!!.toString())
                                val status = obj.optString("status")
                                val message = obj.optString("message")
                                // The status match ignores case, so "SUCCESS" also passes; any
                                // other status shows the server message, and an empty one becomes
                                // "No Data found".
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject and getString throw JSONException when "data"
                                    // or "auth_token" is missing, and the catch below shows that
                                    // exception's message.
                                    val jo = obj.getJSONObject("data")
                                    val token = jo.getString("auth_token")
                                    user!!.auth = token
                                    user!!.userType = "ven"
                                    // The anonymous TypeToken subclass passes the full VendorUser
                                    // type to Gson for the tree conversion.
                                    val user1 = Gson().toJsonTree(user, object : TypeToken<VendorUser>() {
                                    }.type)
                                    if (remember!!.isChecked) {
                                        GlobalData.saveLoginVen(applicationContext, username!!.text.toString())
                                    } else {
                                        GlobalData.saveLoginVen(applicationContext, "")
                                    }
                                    dbHelper!!.insertUserData(user1.toString())
                                    val intent = Intent(baseContext, VendorSlideActivity::class.java)
                                    // CLEAR_TASK with NEW_TASK empties the back stack, so pressing
                                    // back from the vendor screen cannot return to login.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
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
                        // A Throwable with no message falls back to the generic text.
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

    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so any callback that runs afterwards sees false and
        // returns early.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Despite its name, this shows a modal AlertDialog that cannot be cancelled and must be closed
     * with OK; an empty message is replaced with "No Data found".
     */
    private fun toast(mes: String) {
        var message = mes
        if (message.length == 0)
            message = "No Data found"
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
        val alert = builder.create()
        alert.show()
    }


}

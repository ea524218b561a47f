/*
 * Runs the login screen. onCreate binds the views, fills in the remembered email and checks the
 * network, email and password before calling postData. postData sends the credentials through the
 * application's ApiService client and reads a JSON reply that has status, message and data fields.
 * On success it puts the auth token into a User, stores it through DbHelper as Gson JSON, and
 * opens CustomerSlideActivity as a new task. The isVisible flag is set in onCreate and cleared in
 * onDestroy, and it keeps late callbacks away from dialogs once the activity is gone.
 */
package com.calvivan.bvcindia.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import com.calvivan.bvcindia.model.User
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

class LoginActivity : AppCompatActivity() {
    internal var login: Button? = null
    internal var forgotpass: TextView? = null
    internal var remember: CheckBox? = null
    internal var username: EditText? = null
    internal var password: EditTextPassword? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    /**
     * Nullable on purpose: every check uses == true, so null before onCreate counts the same as
     * not visible.
     */
    private var isVisible: Boolean? = null
    /**
     * One User instance per activity; only auth and userType are set here before it is serialized.
     */
    private var user: User = User()
    internal var ll_register:LinearLayout?=null
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        isVisible = true
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        // Progress dialog built once with the inflated layout; it is only shown or dismissed
        // through setDialog.
        dialog = builder.create()
        login = findViewById<View>(R.id.btn_login) as Button?
        remember = findViewById<View>(R.id.cb_save) as CheckBox?
        forgotpass = findViewById<View>(R.id.tv_forgot) as TextView?
        username = findViewById<View>(R.id.et_username) as EditText?
        password = findViewById<View>(R.id.et_password) as EditTextPassword?
        ll_register = findViewById<View>(R.id.ll_register) as LinearLayout?
        ll_register!!.setOnClickListener {
            val intent = Intent(baseContext, SignupActivity::class.java)
            startActivity(intent)
            // Finishing takes the login screen off the back stack, so it is not resumed underneath
            // the signup screen.
            finish()
        }
        // Prefill the saved username when "remember" was checked on a previous login
        val sharedPreferences = getSharedPreferences("remember", Context.MODE_PRIVATE)
        val name = sharedPreferences.getString("email", "")
        if (name!!.isNotEmpty()) {
            username!!.setText(name)
            remember!!.isChecked = true
        }
        if (login != null) {
            login!!.setOnClickListener{
                val net = NetworkUtil()
                if (net.isNetworkAvailable(applicationContext)) {
                    // Lengths are checked after trimming, so input of only spaces is rejected, but
                    // postData still sends the untrimmed text.
                    val usernameLength = username!!.text.toString().trim().length
                    if (usernameLength == 0) toast("Enter Email") else {
                        val passwordLength = this.password!!.text.toString().trim().length
                        if (passwordLength == 0) toast("Enter Password") else postData()
                    }
                } else toast("No internet connection")
            }
        }
        if ((forgotpass != null)) {
            forgotpass!!.setOnClickListener {
                startActivity(Intent(baseContext, ForgotPassActivity::class.java))
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After super.onBackPressed() finishes this activity, the intro screen is started in its
        // place.
        startActivity(Intent(baseContext, SuperIntroActivity::class.java))
        finish()
    }

    private fun postData() {
        try {
            setDialog(true)
            // Login runs asynchronously; the progress dialog stays up until either onResponse or
            // onFailure dismisses it.
            val call = restService!!.login(username!!.text.toString(), password!!.text.toString())
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The reply can arrive after onDestroy; the flag skips all dialog work then.
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val obj = response.body()!!
                                val json = JSONObject(obj.toString())
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // The status check ignores case; a missing status gives "" from
                                // optString and falls through to the message branch.
                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject and getString throw JSONException when data or
                                    // auth_token is missing; the catch below shows the error.
                                    val data = json.getJSONObject("data")
                                    val auth_token = data.getString("auth_token")
                                    user.auth = auth_token
                                    user.userType = "customer"
                                    val gsonObject = Gson()
                                    val element = gsonObject.toJsonTree(user, object : TypeToken<User>() {}.type)
                                    // Passes the typed email when remember is checked, or an empty
                                    // string otherwise.
                                    if (remember!!.isChecked) GlobalData.saveLogin(applicationContext, username!!.text.toString()) else GlobalData.saveLogin(applicationContext, "")
                                    dbHelper!!.insertUserData(element.toString())
                                    val intent = Intent(baseContext, CustomerSlideActivity::class.java)
                                    // CLEAR_TASK together with NEW_TASK wipes the existing task,
                                    // so Back from the customer screen does not return to login.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                } else toast(message)
                            } else toast("Something went wrong")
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
                toast(e.message ?: "Something went wrong")
            }
        }
    }

    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) dialog!!.show()
        } else {
            if (dialog != null) dialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        // The flag is cleared before super.onDestroy so callbacks that arrive later see the
        // activity as gone.
        isVisible = false;super.onDestroy()
    }

    private fun toast(mes: String) {
        var mes = mes
        // An empty message, such as a blank "message" field in the reply, is shown as "No Data
        // found".
        if (mes.isEmpty()) mes = "No Data found"
        val builder = AlertDialog.Builder(this)
        builder.setMessage(mes).setCancelable(false)
                .setPositiveButton("OK") { dialog: DialogInterface?, id: Int -> }
        val alert = builder.create()
        alert.show()
    }
}

/*
 * Shows the stored customer's profile as the back end returns it and keeps the last reply as JSON.
 * Edit hands that JSON to EditprofileActivity, so the button does nothing until the first reply
 * arrives. The receiver reloads the profile after an "update_profile" broadcast, and an
 * "auth_required" reply clears the stored user and restarts at the splash screen.
 */
package com.calvivan.bvcindia.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.enqueueAnswer
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The signed-in customer's profile; Edit opens EditprofileActivity with it, and the
 * "update_profile" broadcast that an edit sends reloads it.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Read once in onCreate; only its auth token is used, for the header.
     */
    private var user: User? = null
    /**
     * The last "data" object received, which Edit passes on as a string.
     */
    private var profile: JSONObject? = null
    /**
     * Replies that arrive after onDestroy are dropped through this flag.
     */
    private var isVisible = false

    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getProfile()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        isVisible = true
        // The stored JSON is parsed without a check for an empty or missing value.
        user = Gson().fromJson(DbHelper(applicationContext).getuserData(), User::class.java)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            if (profile != null) startActivity(Intent(this, EditprofileActivity::class.java).putExtra("profile", profile.toString()))
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(updateReceiver, IntentFilter("update_profile"))
        getProfile()
    }

    private fun getProfile() {
        (application as MainApplication).client.getProfile("Bearer " + user?.auth).enqueueAnswer({ isVisible }, ::toast, {
            // Same logout as MainActivity: forget the user, then clear the task and open the
            // splash screen.
            DbHelper(applicationContext).deleteUserData()
            val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }) { json, _ -> show(json.getJSONObject("data")) }
    }

    private fun show(data: JSONObject) {
        // Kept as raw JSON so that Edit passes exactly what the back end sent.
        profile = data
        val shown = Gson().fromJson(data.toString(), User::class.java)
        findViewById<TextView>(R.id.tv_name).text = shown.name
        findViewById<TextView>(R.id.tv_email).text = shown.email
        findViewById<TextView>(R.id.tv_phone).text = shown.phone
        findViewById<TextView>(R.id.tv_dob).text = shown.dob
        findViewById<TextView>(R.id.tv_referral_code).text = shown.referral_code
        // "None" is shown when there is no subscription.
        findViewById<TextView>(R.id.tv_subscription).text = shown.subscription?.title ?: "None"
        // The photo is loaded as given, without the image base URL that the coupon screens
        // prepend.
        Glide.with(applicationContext).load(shown.photo).placeholder(R.drawable.person).into(findViewById<CircularImageView>(R.id.iv_profile))
    }

    override fun onDestroy() {
        isVisible = false
        unregisterReceiver(updateReceiver)
        super.onDestroy()
    }

    private fun toast(mes: String) {
        Toast.makeText(baseContext, if (mes.isEmpty()) "No Data found" else mes, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Entry screen for vendors that sends them to login or signup. Tapping the login row always opens
 * VenLoginActivity. Tapping the signup button opens VenSignupActivity only when NetworkUtil
 * reports a connection, and otherwise shows a long toast.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.NetworkUtil

class VenIntroActivity : AppCompatActivity() {

    internal var linearLayout: LinearLayout? = null
    internal var singup: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_intro)
        linearLayout = findViewById(R.id.ll_login)
        singup = findViewById(R.id.btn_signup)
        linearLayout!!.setOnClickListener {
            val intent = Intent(baseContext, VenLoginActivity::class.java)
            startActivity(intent)
        }
        singup!!.setOnClickListener {

            // The network check guards only the signup path. The login row opens its screen with
            // no check.
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                val intent = Intent(baseContext, VenSignupActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(applicationContext, "No internet connection", Toast.LENGTH_LONG).show()
            }
        }
    }
}

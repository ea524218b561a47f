/*
 * Lets the visitor pick customer or vendor sign-in: tv_signup opens LoginActivity and tv_login
 * opens VenLoginActivity.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.vendor.activity.VenLoginActivity

class SuperIntroActivity : AppCompatActivity() {
    internal var coustomer: TextView? = null
    internal var vendor: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_super_intro)

        coustomer = findViewById(R.id.tv_signup)
        vendor = findViewById(R.id.tv_login)

        // Neither listener finishes this activity, so pressing back on a login screen returns
        // here.
        coustomer!!.setOnClickListener {
            val intent = Intent(baseContext, LoginActivity::class.java)
            startActivity(intent)
        }

        vendor!!.setOnClickListener {
            val intent = Intent(baseContext, VenLoginActivity::class.java)
            startActivity(intent)
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // finishAffinity also closes the activities beneath this one in the task, so pressing back
        // here leaves the app.
        finishAffinity()
    }
}

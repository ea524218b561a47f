/*
 * Landing screen with two paths: tapping the ll_login row opens LoginActivity, and the btn_signup
 * button opens SignupActivity. Either way this activity finishes, so pressing back on the next
 * screen does not return here.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R

class IntroActivity : AppCompatActivity() {

    internal var linearLayout: LinearLayout?=null
    internal var singup: Button?=null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        linearLayout=findViewById<LinearLayout>(R.id.ll_login)
        singup=findViewById<Button>(R.id.btn_signup);
        // The !! assumes both ids exist in activity_intro; if either is missing, this throws.
        linearLayout!!.setOnClickListener {
            val i = Intent(baseContext, LoginActivity::class.java)
            startActivity(i)
            finish()
        }
        singup!!.setOnClickListener {
            val i = Intent(baseContext, SignupActivity::class.java)
            startActivity(i)
            finish()
        }

    }

}

/*
 * Sets the forgot-password layout and adds VenForgotpasswordFragment to the framlayout container
 * under the tag "HOME". The transaction is committed directly in onCreate.
 */
package com.calvivan.bvcindia.vendor.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.vendor.fragment.VenForgotpasswordFragment

/**
 * Hosts VenForgotpasswordFragment in framlayout; the reset step is added over it.
 */
class VenForgotPassActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgotpass)
        supportFragmentManager.beginTransaction().add(R.id.framlayout, VenForgotpasswordFragment(), "HOME").commit()
    }
}

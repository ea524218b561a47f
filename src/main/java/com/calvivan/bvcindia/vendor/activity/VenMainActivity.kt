package com.calvivan.bvcindia.vendor.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson

/**
 * The vendor home.
 */
class VenMainActivity : AppCompatActivity() {

    /**
     * The signed-in vendor, as stored at login.
     */
    var user_2: VendorUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_main)
        val userData = DbHelper(applicationContext).getuserData()
        if (userData != null && userData.isNotEmpty()) user_2 = Gson().fromJson(userData, VendorUser::class.java)
    }
}

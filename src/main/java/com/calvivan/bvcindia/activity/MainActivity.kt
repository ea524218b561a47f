package com.calvivan.bvcindia.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson

/**
 * The customer home.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The signed-in customer, as stored at login.
     */
    var user_2: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val userData = DbHelper(applicationContext).getuserData()
        if (userData != null && userData.isNotEmpty()) user_2 = Gson().fromJson(userData, User::class.java)
    }
}

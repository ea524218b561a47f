package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.CustomerSplashSlideAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Onboarding slideshow: a ViewPager backed by CustomerSplashSlideAdapter, with a TabLayout as page
 * indicator. The Next button moves through pages 0 to 4 and then behaves like Skip. skip records
 * the slide status through GlobalData and opens MainActivity as a fresh task. On creation, the
 * activity also reads the stored user JSON from DbHelper into user.
 */
class CustomerSlideActivity : AppCompatActivity() {
    lateinit var viewpager: ViewPager
    lateinit var radiogroup: TabLayout
    lateinit var skip: TextView
    lateinit var next: TextView

    private var dbHelper: DbHelper? = null
    private var user: User? = null
    private var pincode: String? = null
    private var latitude: String? = null
    private var longitude: String? = null
    private var address: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences("slider", MODE_PRIVATE)
        sharedPreferences.getString("slider", null)
        setContentView(R.layout.activity_slide_customer)
        viewpager = findViewById(R.id.view_pager)
        radiogroup = findViewById(R.id.tlImage)
        skip = findViewById(R.id.tv_skip)
        next = findViewById(R.id.tv_next)
        skip.setOnClickListener { v: View? -> skip() }
        // Each tap advances one page while the current page is 0 to 3; from page 4 onward it calls
        // skip.
        next.setOnClickListener {
            if (viewpager.currentItem == 0) {
                viewpager.currentItem = 1
            } else if (viewpager.currentItem == 1) {
                viewpager.currentItem = 2
            } else if (viewpager.currentItem == 2) {
                viewpager.currentItem = 3
            } else if (viewpager.currentItem == 3) {
                viewpager.currentItem = 4
            } else {
                skip()
            }
        }
        val customAdapter = CustomerSplashSlideAdapter(applicationContext)
        viewpager!!.adapter = customAdapter
        // Keeps up to five pages on each side alive, so swiping back and forth does not recreate
        // slides.
        viewpager.offscreenPageLimit = 5
        // Creates one tab per adapter page and keeps the tab selection in step with the pager.
        radiogroup.setupWithViewPager(viewpager)
        dbHelper = DbHelper(applicationContext)
        val userStr = dbHelper!!.getuserData()
        // User is parsed only when a non-empty stored string exists; otherwise it stays null.
        if (userStr != null && userStr.isNotEmpty()) user = Gson().fromJson(userStr, object : TypeToken<User?>() {}.type)
        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
            }
        })
    }

    /**
     * On page 4 this opens MainActivity without recording slide status. On any other page it
     * records the status and moves forward one page.
     */
    fun next() {
        if (viewpager.currentItem == 4) {
            val intent = Intent(baseContext, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from MainActivity
            // cannot return to the slides.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            GlobalData.setSlideStatus(baseContext)
            viewpager.currentItem = viewpager.currentItem + 1
        }
    }

    fun skip() {
        // The status is recorded before leaving, so it is set whether the user skips early or
        // finishes via Next.
        GlobalData.setSlideStatus(baseContext)
        val intent = Intent(baseContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}

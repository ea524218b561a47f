/*
 * Runs the intro slides: a swipeable pager with tab indicators, ending at a home screen chosen
 * from the stored user. onCreate first checks the "slider" preference and, when it holds non-empty
 * text, starts SplashActivity_kotlin and finishes. It then loads the user from DbHelper as Gson
 * JSON, which skip() relies on, and wires the Next and Skip buttons. Both skip() and next() call
 * GlobalData.setSlideStatus before leaving or advancing.
 */
package com.calvivan.bvcindia.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.SplashSlideAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.CubeInScalingTransformation
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SlideshowActivity : AppCompatActivity() {

    lateinit var viewpager: ViewPager
    lateinit var radiogroup: TabLayout

    lateinit var next: TextView
    lateinit var skip: TextView

    /**
     * Stays null when DbHelper returns null or empty text, and skip() then treats the visitor as
     * signed out.
     */
    private var user: User? = null

    private var dbHelper: DbHelper? = null
    private var pincode: String? = null
    private var latitude: String? = null
    private var longitude: String? = null
    private var address: String? = null




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences("slider", Context.MODE_PRIVATE)

        // A missing key gives null, so both null and "" keep the intro on screen.
        val intro = sharedPreferences.getString("slider", null)
        if (intro  != null && intro.isNotEmpty()) {
            val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
            startActivity(intent)
            finish()
        }
        setContentView(R.layout.activity_slideshow)
        viewpager = findViewById(R.id.view_pager)
        radiogroup = findViewById(R.id.tlImage)
        skip = findViewById(R.id.tv_skip)
        next = findViewById(R.id.tv_next)


        skip.setOnClickListener({ skip() })
        // Positions 0 to 2 each step forward by one page. From position 3 on, the click falls
        // through to skip(), so on the fourth slide Next acts as Skip.
        next.setOnClickListener{
            if(viewpager.currentItem == 0){
                viewpager.setCurrentItem(1)
            }
            else if(viewpager.currentItem == 1){
                viewpager.setCurrentItem(2)
            }
            else if(viewpager.currentItem == 2)
                viewpager.setCurrentItem(3)
            else
                skip()
        }

        viewpager.adapter = SplashSlideAdapter(applicationContext)
        viewpager.setPageTransformer(true, CubeInScalingTransformation())
        // A limit of 4 keeps up to four pages on each side of the current one built while swiping.
        viewpager.setOffscreenPageLimit(4)
        radiogroup.setupWithViewPager(viewpager)


        dbHelper = DbHelper(applicationContext)
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson<User>(userData, object : TypeToken<User>() {

            }.type)
        }

        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
            }
        })
    }

    /**
     * Unlike the Next listener, this leaves for SuperIntroActivity at position 2 instead of
     * advancing. At any other position it moves one page on.
     */
    operator fun next() {
        if (viewpager.currentItem == 2) {
            GlobalData.setSlideStatus(baseContext)

            val intent = Intent(baseContext, SuperIntroActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            GlobalData.setSlideStatus(baseContext)
            viewpager.setCurrentItem(viewpager.currentItem + 1)
        }
    }

    fun skip() {
        GlobalData.setSlideStatus(baseContext)

        // Signed in means the user was parsed and has a non-null auth. A userType of "customer" in
        // any letter case opens MainActivity and any other value opens VenMainActivity. No user,
        // or a null auth, opens SuperIntroActivity.
        if (user != null && user!!.auth != null) {
            if (user!!.userType.equals("customer", ignoreCase = true)){
                val intent = Intent(baseContext, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
            else{
                val intent = Intent(baseContext, VenMainActivity::class.java)
                startActivity(intent)
                finish()
            }
        } else {
            val intent = Intent(baseContext, SuperIntroActivity::class.java)
            startActivity(intent)
            finish()
        }

    }


}

/*
 * Runs a vendor onboarding slider: a ViewPager fed by VendorSplashSlideAdapter, with a TabLayout
 * tied to it as the page indicator. The Next button steps forward one page at a time through pages
 * 0 to 4. From any other page it calls skip(), which records the slide status through GlobalData
 * and opens VenMainActivity as the root of a new task. The stored user record is read from
 * DbHelper and parsed with Gson into the user field.
 */
package com.calvivan.bvcindia.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.VendorSplashSlideAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class VendorSlideActivity : AppCompatActivity() {

    private var dbHelper: DbHelper? = null
    lateinit var viewpager: ViewPager
    private var user: User? = null
    lateinit var skip: TextView
    lateinit var next: TextView
    lateinit var radiogroup: TabLayout
    private var latitude: String? = null
    private var longitude: String? = null
    private var address: String? = null
    private var pincode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)

        val sp = getSharedPreferences("slider", Context.MODE_PRIVATE)
        val status = sp.getString("slider", null)

        setContentView(R.layout.activity_slide_customer)

            viewpager = findViewById<View>(R.id.view_pager) as ViewPager
            radiogroup = findViewById<View>(R.id.tlImage) as TabLayout
            skip = findViewById<View>(R.id.tv_skip) as TextView
            next = findViewById<View>(R.id.tv_next) as TextView


            skip.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    skip()
                }
            })

            next.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Each branch moves one page forward, so Next walks pages 0 through 5. On page
                    // 5, or any position other than 0 to 4, the else branch ends the slider.
                    if (viewpager.getCurrentItem() == 0) {

                        viewpager.setCurrentItem(1)

                    } else if (viewpager.getCurrentItem() == 1) {

                        viewpager.setCurrentItem(2)

                    } else if (viewpager.getCurrentItem() == 2) {
                        viewpager.setCurrentItem(3)

                    } else if (viewpager.getCurrentItem() == 3) {

                        viewpager.setCurrentItem(4)
                    }
                    else if (viewpager.getCurrentItem() == 4) {

                        viewpager.setCurrentItem(5)
                    } else {

                        skip()
                    }

                }
            })


            val customPagerAdapter = VendorSplashSlideAdapter(applicationContext)
            viewpager.setAdapter(customPagerAdapter)
            // Keeps up to six pages on each side of the current one alive, so paging back and
            // forth does not rebuild slides.
            viewpager.setOffscreenPageLimit(6)



            // Links the tabs to the pager, so the indicator follows swipes and tapping a tab
            // changes the page.
            radiogroup.setupWithViewPager(viewpager)

            dbHelper = DbHelper(applicationContext)
            val userjson = dbHelper!!.getuserData()
            // A null or empty string leaves user as null, so Gson is only given non-empty input.
            if (userjson != null && !userjson.isEmpty()) {
                user = Gson().fromJson<User>(userjson, object : TypeToken<User>() {}.type)
            }

            viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                }
            })

    }


    /**
     * On page 5 this opens the vendor home without recording the slide status. On any earlier page
     * it records the status and advances by one, so page 2 becomes page 3.
     */
    fun next() {
        if (viewpager.getCurrentItem() == 5) {
            val hom = Intent(baseContext, VenMainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes the existing task, including this slider,
            // so Back from VenMainActivity does not return here.
            hom.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(hom)

        } else {

            GlobalData.setSlideStatus(baseContext)
            viewpager.setCurrentItem(viewpager.getCurrentItem() + 1)

        }
    }


    fun skip() {

        // The status is saved first, and then the whole task is replaced by VenMainActivity.
        GlobalData.setSlideStatus(baseContext)
        val home = Intent(baseContext, VenMainActivity::class.java)
       home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(home)

    }

}

/*
 * Loads the stored vendor from DbHelper and then runs the bottom navigation. Each tab maps to a
 * fragment that showTab puts into fl_container, and currentTab keeps a tap on the open tab from
 * reloading it. A receiver registered in onCreate and removed in onDestroy can ask for the wallet
 * or booking tab; the request is held in pendingTab and applied at once, or in onResume if
 * fragment state is already saved. Text entries open the other vendor screens, and logout deletes
 * the stored vendor and restarts at the splash.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.vendor.fragment.VenBookingFragment
import com.calvivan.bvcindia.vendor.fragment.VenNotifiationFragment
import com.calvivan.bvcindia.vendor.fragment.VenWalletFragment
import com.calvivan.bvcindia.view.bottomnav.ListenableBottomNavigationView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

/**
 * The vendor home: bookings, wallet and notifications tabs, entries to the other vendor screens, and logout.
 */
class VenMainActivity : AppCompatActivity() {

    /**
     * The signed-in vendor, as stored at login.
     */
    var user: VendorUser? = null

    private var bottomNav: ListenableBottomNavigationView? = null
    /**
     * Menu id of the tab on screen; 0 until the first showTab call or restore.
     */
    private var currentTab: Int = 0
    /**
     * A tab asked for by broadcast but not shown yet; null when nothing is waiting.
     */
    private var pendingTab: Int? = null

    // "set_wallet" / "set_booking" (sent by VenDashboardActivity and the top-up before they close)
    // switch the tab; while this activity is stopped the switch waits for onResume.
    private val tabReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            pendingTab = if (intent?.action == "set_wallet") R.id.nav_wallet else R.id.nav_booking
            // Committing a fragment transaction after state is saved throws, so a request that
            // arrives while the activity is stopped waits for onResume.
            if (!supportFragmentManager.isStateSaved) applyPendingTab()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_main)
        val userData = DbHelper(applicationContext).getuserData()
        // user stays null when nothing is stored.
        if (userData != null && userData.isNotEmpty()) user = Gson().fromJson(userData, VendorUser::class.java)

        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav!!.addOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // A tap on the tab already open does nothing, so its fragment is not rebuilt;
                // returning true keeps the item highlighted.
                if (item.itemId != currentTab) showTab(item.itemId)
                return true
            }
        })
        // A fresh start opens bookings. On recreation only currentTab is recovered, so the
        // restored fragment is kept and not replaced.
        if (savedInstanceState == null) {
            showTab(R.id.nav_booking)
        } else {
            // The fragment manager has already put the last tab's fragment back.
            currentTab = when (supportFragmentManager.findFragmentById(R.id.fl_container)) {
                is VenWalletFragment -> R.id.nav_wallet
                is VenNotifiationFragment -> R.id.nav_notify
                else -> R.id.nav_booking
            }
        }

        val entries = mapOf(
            R.id.tv_dashboard to VenDashboardActivity::class.java,
            R.id.tv_wallet to VenWalletActivity::class.java,
            R.id.tv_topup to VenAddToWalletActivity::class.java,
            R.id.tv_subscription to VenSubscriptionActivity::class.java,
            R.id.tv_availability to VenAvailabilityActivity::class.java,
            R.id.tv_requests to VenNotificationActivity::class.java,
            R.id.tv_coupons to VenCouponActivity::class.java,
            R.id.tv_offers to VenOfferActivity::class.java,
            R.id.tv_invite to VenInviteActivity::class.java
        )
        // Each entry opens its screen on top of this one, which stays in the back stack.
        for ((id, screen) in entries) findViewById<View>(id).setOnClickListener { startActivity(Intent(this, screen)) }
        findViewById<View>(R.id.tv_logout).setOnClickListener {
            // The stored vendor is deleted before the restart, so the restarted app no longer has
            // it.
            DbHelper(applicationContext).deleteUserData()
            val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        val filter = IntentFilter("set_wallet")
        filter.addAction("set_booking")
        // Registered once per activity instance and paired with unregisterReceiver in onDestroy.
        registerReceiver(tabReceiver, filter)
    }

    override fun onResume() {
        super.onResume()
        applyPendingTab()
        // VenWalletFragment listens for "resume" to pick this activity up again.
        sendBroadcast(Intent().setAction("resume"))
    }

    /**
     * Shows the tab a broadcast asked for, with a fresh fragment so its data is reloaded.
     */
    private fun applyPendingTab() {
        // Cleared before showing, so one request is not applied twice, once by the receiver and
        // again in onResume.
        val tab = pendingTab ?: return
        pendingTab = null
        showTab(tab)
        // showTab does not go through the navigation view, so the matching item is checked by hand
        // to keep the bar in step with the fragment.
        bottomNav!!.menu.findItem(tab).isChecked = true
    }

    private fun showTab(tab: Int) {
        // Any id other than wallet or notify, 0 included, gives bookings.
        val fragment: Fragment = when (tab) {
            R.id.nav_wallet -> VenWalletFragment()
            R.id.nav_notify -> VenNotifiationFragment()
            else -> VenBookingFragment()
        }
        currentTab = tab
        // replace drops the previous tab's fragment, so every switch builds a new one that fetches
        // its data again.
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment).commit()
    }

    override fun onDestroy() {
        unregisterReceiver(tabReceiver)
        super.onDestroy()
    }
}

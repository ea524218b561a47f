/*
 * Drives the app's launch path under Robolectric: the slideshow on a first launch, the splash
 * routing on later launches, the intro's two login buttons and the empty-field checks on both
 * login screens. Each test builds real activities with Robolectric.buildActivity(...).setup() and
 * learns where they went by taking the next started Intent from the activity's shadow. A
 * navigation is therefore asserted without launching its target. Preferences and the user store
 * written earlier in a test are still there for later launches in the same test, which lets
 * returningLaunchRoutesThroughTheSplash chain three launches with user rows written in between.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.calvivan.bvcindia.activity.LoginActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.SlideshowActivity
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.activity.SuperIntroActivity
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.vendor.activity.VenLoginActivity
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * A getter rather than a stored value, so every use asks Robolectric for the application of
     * the test now running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so two calls on
     * one activity give successive starts; the !! at call sites turns a missing start into a test
     * failure.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Reads the marker the slideshow stores in the "slider" preference file under the "slider"
     * key; the tests expect "showed" once the slides have been left.
     */
    private fun slideFlag() = app.getSharedPreferences("slider", Context.MODE_PRIVATE).getString("slider", null)

    /** A returning launch: the slideshow hands over to the splash, which routes after its delay. */
    private fun returningLaunch(): String {
        // Marks the slides as seen before the slideshow is built, so its setup forwards to the
        // splash instead of staying on the pages.
        com.calvivan.bvcindia.utils.GlobalData.setSlideStatus(app)
        val slides = Robolectric.buildActivity(SlideshowActivity::class.java).setup().get()
        val toSplash = started(slides)
        assertEquals(SplashActivity_kotlin::class.java.name, toSplash.component!!.className)
        // The splash is built with the very intent the slideshow sent, so whatever that intent
        // carries reaches the splash as it would in a real launch.
        val splash = Robolectric.buildActivity(SplashActivity_kotlin::class.java, toSplash).setup().get()
        // Advances the main looper's clock by two seconds so the splash's delayed routing runs;
        // without this, started(splash) would find no intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Where the splash goes depends on what the user store holds at this moment, which the
        // caller sets up beforehand.
        return started(splash).component!!.className
    }

    @Test
    fun firstLaunchShowsTheSlidesAndSkipRecordsTheFlag() {
        val slides = Robolectric.buildActivity(SlideshowActivity::class.java).setup().get()
        assertEquals(4, slides.viewpager.adapter!!.count)
        // Skip from the first page has to both record the flag and leave for the intro.
        slides.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(SuperIntroActivity::class.java.name, started(slides).component!!.className)
        assertEquals("showed", slideFlag())
    }

    @Test
    fun nextWalksEverySlideThenLeaves() {
        val slides = Robolectric.buildActivity(SlideshowActivity::class.java).setup().get()
        // Pages count from 0, so three presses of Next move the pager to 1, 2 and 3, and the
        // fourth press on the last page leaves instead of moving.
        for (page in 1..3) {
            slides.findViewById<View>(R.id.tv_next).performClick()
            assertEquals(page, slides.viewpager.currentItem)
        }
        slides.findViewById<View>(R.id.tv_next).performClick()
        assertEquals(SuperIntroActivity::class.java.name, started(slides).component!!.className)
        assertEquals("showed", slideFlag())
    }

    @Test
    fun returningLaunchRoutesThroughTheSplash() {
        // With no stored user the splash routes to the intro. A "customer" row then routes it to
        // MainActivity, and a "ven" row routes it to VenMainActivity.
        assertEquals(SuperIntroActivity::class.java.name, returningLaunch())
        DbHelper(app).insertUserData("{\"auth\":\"t1\",\"userType\":\"customer\"}")
        assertEquals(MainActivity::class.java.name, returningLaunch())
        DbHelper(app).insertUserData("{\"auth\":\"t2\",\"userType\":\"ven\"}")
        assertEquals(VenMainActivity::class.java.name, returningLaunch())
    }

    @Test
    fun superIntroOpensBothLogins() {
        val intro = Robolectric.buildActivity(SuperIntroActivity::class.java).setup().get()
        // Because started() removes each intent, the second assertion sees only the intent from
        // the login tap: tv_signup opens LoginActivity and tv_login opens VenLoginActivity.
        intro.findViewById<View>(R.id.tv_signup).performClick()
        assertEquals(LoginActivity::class.java.name, started(intro).component!!.className)
        intro.findViewById<View>(R.id.tv_login).performClick()
        assertEquals(VenLoginActivity::class.java.name, started(intro).component!!.className)
    }

    @Test
    fun loginScreensRefuseEmptyFields() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login).performClick()
        // The alert names only the first missing field: with both fields empty it asks for the
        // email, and once an email is typed the next press asks for the password.
        assertEquals("Enter Email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        login.findViewById<EditText>(R.id.et_username).setText("a@b.c")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("Enter Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // The vendor login is checked only for the empty-email case.
        val venLogin = Robolectric.buildActivity(VenLoginActivity::class.java).setup().get()
        venLogin.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("Enter Email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}

/*
 * Shows the logo, compares the installed version name with the one scraped from the app's Play
 * Store page, and after one second opens the right start screen. The user is read from DbHelper
 * and parsed with Gson before the timer is posted, so the delayed routing sees it. A version
 * mismatch only shows a toast with both values and never blocks the hand-off. Any failure while
 * fetching or parsing is printed and ignored.
 */
package com.calvivan.bvcindia.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.Jsoup

class SplashActivity_kotlin : AppCompatActivity() {

lateinit var activity: Activity
    lateinit var image: ImageView
    private var user: User? = null
    var handler: Handler? = null

    private var dbHelper: DbHelper? = null
    internal  var currentVersion: String? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

            setContentView(R.layout.activity_splash)
            activity = this
            dbHelper = DbHelper(applicationContext)
            val userData = dbHelper!!.getuserData()
            if (userData != null && userData.isNotEmpty()) {
                user = Gson().fromJson<User>(userData, object : TypeToken<User>() {

                }.type)
            }
            image = findViewById<ImageView>(R.id.iv_logo)

            // If the package record is missing, the rest of this block is skipped, including the
            // store check.
            try {
                currentVersion = applicationContext.packageManager
                    .getPackageInfo(packageName, 0).versionName

                // Compare the version listed on the Play Store with the installed one
                var versionInappstore: String? = null
                try {
                    // Jsoup throws on timeout (1000 ms here), an HTTP error or no connection. The
                    // inner catch swallows it, so routing still runs.
                    val document = Jsoup.connect(
                        "https://play.google.com/store/apps/details?id=" + activity.packageName + "&hl=en"
                    )
                        .timeout(1000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                    if (document != null) {
                        val element = document.getElementsContainingOwnText("Current Version")
                        // The loop keeps overwriting versionInappstore, so it ends as the text of
                        // the last sibling of the last matching element. For example, if siblings
                        // A and B follow the match, B's text wins.
                        for (ele in element) {
                            if (ele.siblingElements() != null) {
                                val sibElemets = ele.siblingElements()
                                for (sibElemet in sibElemets) {
                                    versionInappstore = sibElemet.text()
                                }
                            }
                        }

                        // The versions are compared as exact strings, so "1.0" and "1.0.0" count
                        // as different.
                        if (versionInappstore != null && versionInappstore.isNotEmpty() && versionInappstore != currentVersion) {
                            try{
                                Toast.makeText(baseContext, versionInappstore + "  " + currentVersion, Toast.LENGTH_SHORT).show()
                            }catch (e:Exception){
                                Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                           }

                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            // A stored user with a token goes to its home, as SlideshowActivity.skip() sends it.
            handler = Handler(mainLooper)
            // The 1000 ms delay runs on the main looper however the version check ended.
            handler!!.postDelayed({
                val home = if (user?.auth == null) SuperIntroActivity::class.java
                    else if (user!!.userType.equals("customer", ignoreCase = true)) MainActivity::class.java
                    else VenMainActivity::class.java
                startActivity(Intent(baseContext, home))
                finish()
            }, 1000)
        }
}

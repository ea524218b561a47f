/*
 * Hosts the forgot-password screen. onCreate takes the shared ApiService from MainApplication,
 * builds a progress dialog from the progressdialog layout, and adds a ForgotpasswordFragment
 * tagged HOME to the framlayout container. It then loads any stored user JSON from DbHelper into
 * user. Activity results are passed on to every attached fragment. isVisible is true from onCreate
 * until onDestroy.
 */
package com.calvivan.bvcindia.activity

import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.fagment.ForgotpasswordFragment
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson

class ForgotPassActivity : AppCompatActivity() {

    /**
     * This is set in onCreate only when DbHelper returns a non-empty stored string; otherwise it
     * stays null.
     */
    var user: User? = null

    private var restService: ApiService? = null

    /**
     * This is null before onCreate, true after it, and false once onDestroy begins.
     */
    private var isVisible: Boolean? = null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    /**
     * This code identifies the location permission request when its result comes back.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34

    private var locationDialog: Dialog? = null
    internal var framLayout: FrameLayout? = null

    var pincode: String? = null
    var addressS: String? = null


    /**
     * NoPageTransformer is for disable animation to scrolling
     */
    private class NoPageTransformer : ViewPager.PageTransformer {
        /**
         * Each page's scroll offset is its width times its position. For example, width 400 at
         * position -0.5 gives scrollX -200, and at 0.25 gives -400 * -0.25 = 100.
         */
        override fun transformPage(view: View, position: Float) {
            if (position < 0) {
                view.scrollX = (view.width * position).toInt()
            } else if (position > 0) {
                view.scrollX = (-view.width * (-position)).toInt()
            } else {
                view.scrollX = 0
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgotpass)
        isVisible = true
        // The cast throws ClassCastException unless the app runs under MainApplication.
        restService = (application as MainApplication).client

        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        this.framLayout = findViewById(R.id.framlayout)

        //initialize fragments
        val screenSlideTwoFragment = ForgotpasswordFragment()

        //INITIALISING PAGE FRAGMENT
        var transaction = this.supportFragmentManager.beginTransaction()
        // The HOME tag lets the fragment be found later with findFragmentByTag.
        transaction.add(R.id.framlayout, screenSlideTwoFragment, "HOME")
        transaction.commit()

        dbHelper = DbHelper(applicationContext)
        // A null or empty string leaves user null; otherwise Gson reads it using the type supplied
        // by UserTypeToken.
        val userS = dbHelper!!.getuserData()
        if (userS != null && userS.isNotEmpty()) {
            user = Gson().fromJson(userS, UserTypeToken().type)
        }

    }

    override fun onResume() {
        super.onResume()

    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val fragManager = supportFragmentManager

        // Every attached fragment gets every result whatever its request code, so each fragment
        // must check requestCode itself.
        for (fragment in fragManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // This flag is cleared before super.onDestroy, so checks made during teardown already see
        // false.
        isVisible = false
        super.onDestroy()
    }

    private fun requestPermissions() {

        ActivityCompat.requestPermissions(
                this, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)

    }

    /**
     * Return the current state of the permissions needed.
     */
    private fun checkPermissions(): Boolean {

        val permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)

        val permissionState1 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)

        // Both fine and coarse location must be granted; if either is denied, this returns false.
        return (permissionState == PackageManager.PERMISSION_GRANTED && permissionState1 == PackageManager.PERMISSION_GRANTED)
    }

    private fun serviceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for all running services, but since Android 8.0 the list holds
        // only this app's own services.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on an exact class-name string, so a renamed or moved service class
            // would no longer count as running.
            if ("com.manmade.user.service.LocationUpdatesService" == service.service.className) {
                return true
            }
        }
        return false
    }


    override fun onBackPressed() {

        super.onBackPressed()

    }

    private fun toast(mes: String) {
        var mes = mes
        // An empty message is shown as No Data found instead of a blank toast.
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The safe calls make this do nothing if the dialog has not been built yet.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else dialog?.dismiss()
    }

}

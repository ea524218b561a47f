/*
 * Shows a coupon code passed in the intent extras, copies it to the clipboard when tapped, and
 * after a Yes/No dialog opens AssociateDetailActivity. onCreate parses the stored user record with
 * Gson, and getAssociateDetails uses that user's auth token. getAssociateDetails runs from
 * onResume and fills CatObj with the JSON text of data.categories. If the server answers
 * auth_required, the stored user is deleted and the app restarts at the splash screen. CatObj
 * stays empty until a success response arrives, so confirming before then forwards an empty json
 * extra.
 */
package com.calvivan.bvcindia.activity

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdditionalCouponSuccessActivity : AppCompatActivity() {
    private var restService: ApiService? = null
    internal var back: ImageView? = null
    /**
     * These keep their empty defaults unless the extras contain the strcoupon key, because all
     * four are read only inside that one check.
     */
    internal var strcoupon: String? = ""
    internal var stramount: String? = ""
    internal var strcatid: String? = ""
    internal var vendor_id: String? = ""
    private var dbHelper: DbHelper? = null
    internal var txtclickhere: TextView? = null
    internal var txtcuopon: TextView? = null
    var user: User? = null
    /**
     * JSON text of data.categories from the latest successful fetch, forwarded unchanged as the
     * json extra.
     */
    internal var CatObj: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.additional_coupon_success)

        txtcuopon = findViewById<View>(R.id.txtcuopon) as TextView
        txtclickhere = findViewById<View>(R.id.txtclickhere) as TextView

        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        // With no stored record, user stays null and the user!! in getAssociateDetails throws
        // inside its try, so no request is sent.
        val data = dbHelper!!.getuserData()
        if (data != null && data.length > 0) {
            val gson = Gson()
            user = gson.fromJson(data, object : TypeToken<User>() {

            }.type)
        }

        val b = intent.extras
        if (b != null && b.containsKey("strcoupon")) {
            strcoupon = b.getString("strcoupon")
            if (strcoupon != null) {
                // The view shows the coupon only when the extra is non-null; the copy listener
                // copies whatever this view displays.
                txtcuopon!!.text = strcoupon
            }
            stramount = b.getString("stramount")

            strcatid = b.getString("strcatid")
            vendor_id = b.getString("strvendorid")
        }

        txtcuopon!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("BVC App", txtcuopon!!.text)
                clipboard.primaryClip = clip
                Toast.makeText(applicationContext, "Copied", Toast.LENGTH_SHORT).show()
            }
        })

        txtclickhere!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = AlertDialog.Builder(this@AdditionalCouponSuccessActivity)
                builder.setTitle("Have You Copied Your Coupon Code ?")

                // Yes forwards CatObj and the coupon, sends couponArray and profile as empty
                // strings, and finishes this screen so back does not return here.
                builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialogInterface, i ->
                    try {
                        val detailIntent = Intent(baseContext, AssociateDetailActivity::class.java)
                        detailIntent.putExtra("json", CatObj)
                        detailIntent.putExtra("couponArray", "")
                        detailIntent.putExtra("profile", "")
                        detailIntent.putExtra("strcoupon", strcoupon)
                        startActivity(detailIntent)
                        finish()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                })

                // No has an empty handler, so the dialog only closes.
                builder.setNegativeButton("No", DialogInterface.OnClickListener { dialog, which ->
                })
                builder.show()
            }
        })
    }

    override fun onBackPressed() {
        // The super call finishes this activity first, and then MainActivity is started in its
        // place.
        super.onBackPressed()
        val i = Intent(baseContext, MainActivity::class.java)
        startActivity(i)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The fetch repeats on every resume, so CatObj is refreshed each time the user comes back
        // to this screen.
        getAssociateDetails()
    }

    private fun getAssociateDetails() {
        try {
            // The Bearer header comes from the stored user, and the vendor and category ids come
            // from the extras.
            restService!!.getAssociateService_get("Bearer " + user!!.auth, vendor_id, strcatid).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    try {
                        if (response.body() != null) {
                            val result = response.body()!!.toString()
                            val jsonObject = JSONObject(result)
                            val status = jsonObject!!.optString("status")
                            val message = jsonObject!!.optString("message")
                            // On auth_required the stored user is cleared, and the splash screen
                            // opens in a new task that clears the back stack.
                            if (status.equals("auth_required", ignoreCase = true)) {
                                val db = DbHelper(applicationContext)
                                db.deleteUserData()
                                val inte = Intent(baseContext, SplashActivity_kotlin::class.java)
                                inte.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(inte)
                            } else if (status.equals("success", ignoreCase = true)) {
                                // If data or categories is missing, getJSONObject throws a
                                // JSONException, which is caught below, and CatObj keeps its
                                // previous value.
                                val dataJson = jsonObject.getJSONObject("data").getJSONObject("categories")
                                CatObj = dataJson.toString()
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    TODO("Not yet implemented")
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

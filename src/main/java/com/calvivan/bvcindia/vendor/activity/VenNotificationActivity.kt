/*
 * Shows a vendor's list of service requests from the server and sends an accept call for a clicked
 * item. onCreate reads the stored vendor user from DbHelper as JSON, wires the views, then calls
 * getNotification, which fetches the list with the user's token and hands the "data" array to
 * VenServiceBooingAdapter. The adapter calls back into associateItemClick, which posts the item's
 * id and, on success, reloads the list through getNotification. Callbacks touch views only while
 * isVisible is true, which onDestroy clears. An "auth_required" status in any response deletes the
 * stored user and restarts at SplashActivity_kotlin in a cleared task.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.vendor.adapter.VenServiceBooingAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VenNotificationActivity : AppCompatActivity(),
    VenServiceBooingAdapter.NotifyOnClickListener {

    internal var back: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    private var dialog: AlertDialog? = null

    private var dbHelper: DbHelper? = null
    private var restService: ApiService? = null
    internal var progressBar2: ProgressBar? = null
    var user: VendorUser? = null
    /**
     * Holds the "data" array from the latest successful list fetch and is replaced on each one.
     */
    private var couponArray: JSONArray? = null

    /**
     * Null before onCreate, true after it, false after onDestroy. Checks compare with true, so
     * both null and false skip UI work.
     */
    private var isVisible: Boolean? = null
    private var imagespath: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_notification)
        isVisible = true
        restService = (application as MainApplication).getClient()


        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        dbHelper = DbHelper(applicationContext)
        val gson = Gson()
        // When nothing is stored, user stays null. The later user!! in getNotification then throws
        // inside its try and ends as a toast.
        val userString = dbHelper!!.getuserData()
        if (userString != null && userString.isNotEmpty()) {
            // The TypeToken gives Gson the full VendorUser type to build from the stored string.
            val type = object : TypeToken<VendorUser>() {}.type
            user = gson.fromJson(userString, type)
        }


        back = findViewById(R.id.iv_back)
        recyclerView = findViewById(R.id.rv_list)
        progressBar2 = findViewById(R.id.progress3)

        back!!.setOnClickListener { onBackPressed() }

        recyclerView!!.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        // The first fetch must run after the views, restService and user are set, because
        // getNotification dereferences all of them with !!.
        getNotification()
    }


    private fun getNotification() {
        try {
            progressBar2!!.visibility = View.VISIBLE
            // The auth value is sent as "Bearer " followed by the stored token.
            val call = restService!!.services_Requests("Bearer " + user!!.auth)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Retrofit may deliver the response after the activity is destroyed. This
                    // guard keeps the callback off dead views.
                    if (isVisible == true) {
                        progressBar2!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                // The Gson tree is re-parsed through its string form into
                                // org.json, so optString returns "" for missing fields instead of
                                // throwing.
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                // Only "auth_required" and "success" are handled, with case
                                // ignored. "Success" also matches, while any other status just
                                // hides the progress bar and shows nothing.
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // getJSONArray throws JSONException when "data" is missing or
                                    // not an array. The catch below turns that into a toast of the
                                    // exception text.
                                    couponArray = jsonObject.getJSONArray("data")
                                    // An empty array hides the list. Any adapter from an earlier
                                    // fetch stays attached but is not shown.
                                    if (couponArray != null && couponArray!!.length() > 0) {
                                        val adapter = VenServiceBooingAdapter(applicationContext, couponArray!!, this@VenNotificationActivity)
                                        recyclerView!!.adapter = adapter
                                        recyclerView!!.visibility = View.VISIBLE
                                    } else {
                                        recyclerView!!.visibility = View.GONE
                                    }
                                }

                            } else {
                                // Retrofit gives a null body for non-2xx responses, so server
                                // errors end here.
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }

                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        toast(t.message ?: "Something went wrong")
                        progressBar2!!.visibility = View.GONE
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast(e.message ?: "Something went wrong")
                progressBar2!!.visibility = View.GONE
            }
        }

    }

    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null)
                dialog!!.show()
        } else {
            if (dialog != null)
                dialog!!.dismiss()
        }
    }

    /**
     * An empty message becomes "No Data found". For example, a response without "message" yields
     * "" from optString and shows that text.
     */
    private fun toast(mes: String) {
        var msg = mes
        if (msg.isEmpty()) {
            msg = "No Data found"
        }
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }


    override fun onDestroy() {
        // The flag is cleared before super.onDestroy, so any callback arriving afterwards sees
        // false.
        isVisible = false
        super.onDestroy()
    }


    /**
     * Called by the adapter on an item click. Only strID is sent, together with the user's token.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int, strID: String) {
        try {
            progressBar2!!.visibility = View.VISIBLE
            val call = restService!!.AccetServices("Bearer "+user!!.auth, strID)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar2!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // Reloading the list shows the server's state after the
                                    // accept. The new fetch shows and hides the progress bar
                                    // again.
                                    getNotification()
                                    toast("Your Request has been accepted.")
                                } else {
                                    // Any other status shows the server's message, or "No Data
                                    // found" when that message is empty.
                                    toast(message)
                                }

                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }

                    }

                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    toast(t.message ?: "Something went wrong")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}

/*
 * Shows partner brands in a two-column grid, fetched from the server as soon as the screen opens.
 * onCreate loads the stored user, binds the views and sets the grid layout before calling
 * getBrand, because the callbacks write to the progress bar, list and empty view through !!. A
 * "success" status with a non-empty data array becomes an OurVideoAdapter with this activity as
 * its click listener, and an empty array shows the empty view. Other statuses toast the server
 * message, and "auth_required" clears the stored user and restarts at the splash screen.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.OurVideoAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OurPartnerActivity : AppCompatActivity(), OurVideoAdapter.StoreOnClickListener {
    internal var back: ImageView? = null
    internal var refferalApplied: TextView? = null
    internal var couponApplied: TextView? = null
    internal var recyclerView: RecyclerView? = null
    internal var empty: TextView? = null
    /**
     * Loading indicator for getBrand; hidden in onCreate and visible only while the request runs.
     */
    internal var progressBar: ProgressBar? = null
    private var restService: ApiService? = null
    private var isVisible: Boolean?=null
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    private var refCode:String?=null
    private var cuponCode:String?=null
    /**
     * Decoded from the profile JSON held by DbHelper and null when nothing is stored; user!!.auth
     * in getBrand then throws inside the try, and the generic toast appears.
     */
    var user:User?=null
    var profileData: User? = null
    private var associateArray: JSONArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_partner)
        isVisible = true
        restService = (application as MainApplication).client
        val alertDialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.progressdialog, null)
        alertDialogBuilder.setView(layout)
        dialog = alertDialogBuilder.create()
        dbHelper=DbHelper(applicationContext)
        val profile: String? = dbHelper!!.getuserData()
        if (profile != null && profile.isNotEmpty()) {
            val gson = Gson()
            user = gson.fromJson(profile, object : TypeToken<User?>() {}.type)
        }
        back=findViewById(R.id.iv_back)
        progressBar=findViewById(R.id.progress2)
        empty = findViewById(R.id.tv_empty)
        recyclerView=findViewById(R.id.rv_list)
        progressBar!!.visibility=View.GONE
        back!!.setOnClickListener { onBackPressed() }
        // Two items per row; getBrand's adapter fills this grid.
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
        getBrand()
    }






    /**
     * Enqueues the authenticated brand request. The progress bar is shown before the call and
     * hidden in onResponse, in onFailure, or in the catch for errors raised while building the
     * call. For example, {"status":"success","data":[{...}]} binds one grid item and hides the
     * empty view, while "data":[] shows the empty view.
     */
    private fun getBrand(){
        try {
            progressBar!!.visibility=View.VISIBLE
            restService!!.getBrand("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if(isVisible == true) {
                        progressBar!!.visibility=View.GONE
                        try {
                            if (response.body() != null) {
                                val json: String = response.body()!!.toString()
                                val jsonObject = JSONObject(json)
                                val status = jsonObject.optString("status")
                                val msg = jsonObject.optString("message")
                                // The match ignores case, so any capitalisation of the status
                                // takes this branch.
                                if (status.equals("auth_required", true)) {
                                    // Session expired: clear the stored user and restart from the splash screen
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    // A missing or non-array "data" throws JSONException, which
                                    // the catch below handles by toasting its message.
                                    val data = jsonObject.getJSONArray("data")
                                    if (data != null && data.length() > 0) {
                                        // Passing this activity as the listener routes item clicks
                                        // to associateItemClick.
                                        val recyclerViewAdapter = OurVideoAdapter(applicationContext, data, this@OurPartnerActivity)
                                        recyclerView!!.adapter = recyclerViewAdapter
                                        empty!!.visibility=View.GONE
                                    } else {
                                        empty!!.visibility=View.VISIBLE
                                    }
                                } else {
                                    toast(msg)
                                }
                            } else {
                                // Retrofit leaves the body null for unsuccessful HTTP responses,
                                // so error statuses end here.
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                // Covers network errors and response conversion failures; a null message falls
                // back to the generic text.
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if(isVisible == true) {
                        progressBar!!.visibility=View.GONE
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
            if(isVisible == true) {
                progressBar!!.visibility=View.GONE
                toast("Something went wrong")
            }
        }
    }
    override fun associateItemClick(operation: Int) {
    }
    /**
     * Replaces an empty message, such as optString gives for a missing "message", with "No Data
     * found" before showing the short toast.
     */
    private fun toast(mes:String) {
        var mes = mes
        if (mes.length==0)
            mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }


}

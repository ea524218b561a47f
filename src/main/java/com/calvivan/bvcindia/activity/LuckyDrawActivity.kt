/*
 * Shows a lucky draw screen: one button opens LuckyListActivity, and the winner button fetches the
 * winner list from the server and shows it in a bottom sheet. onCreate builds the progress dialog
 * and loads the stored user, and getWinnerList needs both, for setDialog and for the bearer token.
 * A "success" status with a non-empty data array goes to detailDialog. Other statuses end in a
 * toast, and "auth_required" restarts the app at the splash screen. Callbacks check isVisible
 * before touching the UI.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.WinnerAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LuckyDrawActivity : AppCompatActivity() {
    internal var back: ImageView? = null
    internal var register: Button? = null
    internal var winner: Button? = null
    private var restService: ApiService? = null
    /**
     * Set true in onCreate and false in onDestroy; callbacks that arrive after that do nothing.
     */
    private var isVisible: Boolean? = null
    /**
     * Inflated from progressdialog in onCreate; setDialog shows and dismisses this one instance.
     */
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    private var pic: String? = null
    /**
     * Parsed from the profile JSON stored by DbHelper and null when none is stored; getWinnerList
     * then throws on user!! inside its try and shows the generic toast.
     */
    var user: User? = null
    var profileData: User? = null
    /**
     * Spinner entries for the winner sheet; onCreate adds two labels, so detailDialog's size check
     * passes once onCreate has run.
     */
    var option1List: ArrayList<String>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_draw)
        isVisible = true
        // The shared API client comes from the application object, so this cast needs
        // MainApplication as the app's Application class.
        restService = (application as MainApplication).client
        val alertDialogBuilder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = layoutInflater
        val layout: View = inflater.inflate(R.layout.progressdialog, null)
        alertDialogBuilder.setView(layout)
        dialog = alertDialogBuilder.create()
        dbHelper = DbHelper(applicationContext)
        val profile: String? = dbHelper!!.getuserData()
        if (profile != null && profile.isNotEmpty()) {
            val gson = Gson()
            user = gson.fromJson(profile, object : TypeToken<User>() {}.type)
        }
        option1List!!.add("Slot Name")
        option1List!!.add("Winner")
        back = findViewById(R.id.iv_open_nav)
        register = findViewById(R.id.btn_invite)
        winner = findViewById(R.id.tv_winner)
        winner!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val net = NetworkUtil()
                // Checking connectivity first means an offline tap shows a toast and never opens
                // the progress dialog.
                if (net.isNetworkAvailable(applicationContext)) {
                    getWinnerList()
                } else {
                    toast("No internet connection")
                }
            }
        })
        register!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(baseContext, LuckyListActivity::class.java)
                startActivity(intent)
            }
        })
        back!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }

    /**
     * Sends the authenticated winner-list request asynchronously. The dialog is shown before
     * enqueue and dismissed in whichever callback runs, or in the catch if building the call
     * throws. For example, {"status":"success","data":[]} reaches the inner else, and with no
     * "message" key toast turns the empty string into "No Data found".
     */
    private fun getWinnerList() {
        try {
            setDialog(true)
            restService!!.getWinnerList("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val json: String = response.body()!!.toString()
                                val jsonObject = JSONObject(json)
                                val status = jsonObject.optString("status")
                                val msg = jsonObject.optString("message")
                                // Comparisons ignore case, so "SUCCESS" also takes the success
                                // branch.
                                if (status.equals("auth_required", true)) {
                                    // Session expired: clear the stored user and restart from the splash screen
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    // CLEAR_TASK with NEW_TASK removes this activity and the rest
                                    // of the task, so Back cannot return to screens from the old
                                    // session.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", true)) {
                                    // getJSONArray throws JSONException when "data" is missing or
                                    // not an array, and the catch below turns that into a toast.
                                    val jsonArray = jsonObject.getJSONArray("data")
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        detailDialog(jsonArray)
                                    } else {
                                        toast(msg)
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
                            // JSONException always carries a message here.
                            toast(e.message!!)
                        }
                    }
                }

                // Network errors and response conversion failures arrive here; a throwable without
                // a message falls back to the generic text.
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }


    /**
     * Builds a new bottom sheet from winner_popup on each call and lists the array rows through
     * WinnerAdapter in a vertical list; the caller passes only a non-empty array, so array!!
     * holds.
     */
    private fun detailDialog(array: JSONArray?) {
        val dialog = BottomSheetDialog(this@LuckyDrawActivity, R.style.BottomDialogs)
        val inflater: LayoutInflater = LayoutInflater.from(this@LuckyDrawActivity)
        val layout: View = inflater.inflate(R.layout.winner_popup, null)
        val iv_back: ImageView = layout.findViewById(R.id.iv_back)
        val rv: RecyclerView = layout.findViewById(R.id.rv_list)
        val sp_option1: Spinner = layout.findViewById(R.id.sp_option1)
        if (option1List != null && option1List!!.size > 0) {
            sp_option1.adapter = ArrayAdapter(this@LuckyDrawActivity, R.layout.textview_white, option1List!!)
        }
        dialog.setCancelable(true)
        rv.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        val leadDetailAdapter = WinnerAdapter(applicationContext, array!!)
        rv.adapter = leadDetailAdapter
        iv_back.setOnClickListener { dialog.dismiss() }
        // MATCH_PARENT width with WRAP_CONTENT height makes the sheet span the screen width while
        // fitting its height to the content.
        dialog.setContentView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        dialog.show()
    }

    /**
     * An empty string, such as optString returns for a missing "message", is replaced with "No
     * Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty())
            mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * The safe calls make this do nothing if it runs before onCreate has created the dialog.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else dialog?.dismiss()
    }
}

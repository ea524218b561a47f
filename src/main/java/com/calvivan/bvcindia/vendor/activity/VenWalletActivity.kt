/*
 * Shows a vendor's wallet screen with the current balance and a list of past transactions, both
 * fetched from the server using the auth token of the user stored in the local database. onCreate
 * reads that stored user, wires the views, then starts two independent asynchronous requests: one
 * for the transaction history and one for the profile that carries the wallet balance.
 * Pull-to-refresh repeats both requests when the network is available. The isVisible flag is set
 * in onCreate and cleared in onDestroy, and it gates every callback so views are not touched after
 * the screen is destroyed.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.adapter.TxnHistoryAdapter
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.adapter.VenCouponListAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for both adapters; the history adapter receives this activity, but
 * both click callbacks below have empty bodies, so tapping a row has no effect.
 */
class VenWalletActivity : AppCompatActivity(),
        VenCouponListAdapter.NotifyOnClickListener, TxnHistoryAdapter.TxnHisotryOnClickListener {
    lateinit var userProgressBar: ProgressBar
    internal var empty: TextView? = null
    internal var usersEmpty: TextView? = null
    internal var usersLayout: RadioButton? = null
    internal var lastWith: TextView? = null
    internal var withdrawCash: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var progressBar: ProgressBar? = null
    /**
     * Session user decoded from the local database; its auth field becomes the Bearer token for
     * both requests, so it must be set before getTraxHistory or getProfile run.
     */
    var user: VendorUser? = null
    /**
     * Replaced on each successful profile reply; only its wallet_balance is read on this screen.
     */
    var profileData: VendorUser? = null
    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    private var couponArray: JSONArray? = null
    private var accountList: JSONArray? = null
    private var receiverId: String? = null
    private var availableBal: String? = null
    /**
     * Progress dialog built in onCreate; it is shown or dismissed only through setDialog.
     */
    private var dialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Nullable flag, so the callbacks compare it with == true, which treats null the same as not
     * visible.
     */
    private var isVisible: Boolean? = null
    internal var balance: TextView? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    internal var close: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_wallet)
        isVisible = true
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        // The dialog is only created here, not shown.
        var dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        dialogBuilder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = dialogBuilder.create()

        swipeRefreshLayout = findViewById(R.id.swipe)
        close = findViewById(R.id.iv_back)
        empty = findViewById(R.id.tv_empty)
        balance = findViewById(R.id.tv_available_balance)
        lastWith = findViewById(R.id.tv_last_trans)
        withdrawCash = findViewById(R.id.iv_withdraw)
        recyclerView = findViewById(R.id.mypackagelist)
        progressBar = findViewById(R.id.loader)

        withdrawCash!!.setOnClickListener {
        }

        // Reloads both history and profile; without a network connection no callback will run, so
        // the spinner has to be stopped here.
        swipeRefreshLayout!!.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                getTraxHistory()
                getProfile()
            } else {
                swipeRefreshLayout!!.isRefreshing = false
                toast("No internet connection")
            }
        }

        //get user data from local db
        var udata = dbHelper!!.getuserData()
        // If the stored string is null or empty, user stays null; the user!!.auth in each request
        // then throws, and that method's own catch block handles it.
        udata?.let {
            if (it.isNotEmpty()) {
                var gson = Gson()
                user = gson.fromJson(it, object : TypeToken<VendorUser?>() {}.type)
            }
        }
        // Hides the loader at first; getProfile makes it visible again a few lines later.
        progressBar!!.visibility = View.GONE
        var linearLayoutManager = LinearLayoutManager(applicationContext)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = linearLayoutManager

        // Both calls only enqueue and return, so their replies can arrive in either order.
        getTraxHistory()
        getProfile()

        close?.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Requests the vendor profile and writes its wallet_balance into the balance view. The loader
     * is shown before the request and hidden on every path that runs while the screen is visible.
     * For example, a balance of 250 is shown as the rupees string, a space, then 250.
     */
    private fun getProfile() {
        try {
            progressBar!!.visibility = View.VISIBLE
            var call = restService!!.venGetProfile("Bearer ${user!!.auth}")
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        try {
                            if (response!!.body() != null) {
                                // Converts Gson's JsonObject into an org.json object through its
                                // string form, so that optString and getJSONObject can be used.
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject!!.optString("status")
                                val successmsg = jsonObject!!.optString("message")
                                // Here auth_required only shows a toast; the stored user is not
                                // cleared, unlike in getTraxHistory.
                                if (status.equals("auth_required", true)) {
                                    toast(successmsg)
                                } else {
                                    if (status.equals("success", true)) {
                                        // getJSONObject throws JSONException when "data" is
                                        // missing or is not an object, and the catch below turns
                                        // that into a toast.
                                        val data = jsonObject.getJSONObject("data")
                                        if (data != null) {
                                            val gson = Gson()
                                            profileData = gson.fromJson<VendorUser>(
                                                    data.toString(),
                                                    object : TypeToken<VendorUser?>() {}.type
                                            )
                                            if (profileData != null) {
                                                // A null balance leaves whatever text the view
                                                // already had.
                                                if (profileData!!.wallet_balance != null) {
                                                    balance!!.text = getString(R.string.rupees) +" "+ profileData!!.wallet_balance
                                                }
                                            }

                                        }
                                    } else {
                                        toast(successmsg)
                                    }
                                }
                            } else {
                                // Retrofit leaves body() null for unsuccessful HTTP responses, so
                                // those end up here.
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                // Called for network or I/O errors and for replies that cannot be converted to a
                // JsonObject.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar!!.visibility = View.GONE
                toast("something went wrong")
            }
        }
    }


    /**
     * Loads the wallet transactions into the list, using the first entry for the last-transaction
     * line. The swipe spinner is started here and stopped in every callback path that runs while
     * the screen is visible. The callbacks also hide the shared loader, so a history reply can
     * hide it while the profile request is still running.
     */
    private fun getTraxHistory() {
        try {
            swipeRefreshLayout!!.isRefreshing = true
            var call = restService!!.venGetWallet("Bearer ${user!!.auth}")
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout!!.isRefreshing = false
                        }
                        try {
                            if (response!!.body() != null) {
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject!!.optString("status")
                                val successmsg = jsonObject!!.optString("message")
                                // A "false" or "auth_required" status leads on to the auth_required
                                // check; "false" takes the plain toast path.
                                if (status.equals("false", true) || status.equals("auth_required", true)) {

                                    if (jsonObject.optString("status")
                                                    .equals("auth_required", true)) {
                                        toast(successmsg)
                                        // Wipes the stored session before going back to the splash
                                        // screen, so the app does not reuse the rejected token.
                                        DbHelper(applicationContext).deleteUserData()
                                        var intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                        // CLEAR_TASK together with NEW_TASK clears the whole back
                                        // stack, so this screen cannot be returned to.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    } else {
                                        toast(successmsg)
                                    }
                                } else {
                                    if (status.equals("success", true)) {
                                        // Throws JSONException when "data" is missing or is not an
                                        // array; that exception is caught below.
                                        val data = jsonObject.getJSONArray("data")
                                        // When the array is empty, the adapter is not replaced, so
                                        // rows from an earlier load stay visible under the empty
                                        // label.
                                        if (data != null && data.length() > 0) {
                                            var txnHistoryAdapter = TxnHistoryAdapter(
                                                    data,
                                                    applicationContext,
                                                    this@VenWalletActivity
                                            )
                                            recyclerView!!.adapter = txnHistoryAdapter
                                            empty!!.visibility = View.GONE
                                            // Uses element 0, so the server's ordering decides
                                            // which transaction is shown. For example, data
                                            // [{"amount":"500"},{"amount":"200"}] gives "Last
                                            // Transaction - " plus the rupees string and " 500". A
                                            // missing amount field gives an empty value.
                                            lastWith!!.text ="Last Transaction - "+ getString(R.string.rupees) +" "+  data.getJSONObject(0).optString("amount")
                                        } else {
                                            empty!!.visibility = View.VISIBLE
                                        }
                                    } else {
                                        toast(successmsg)
                                    }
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
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout!!.isRefreshing = false
                        }
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar!!.visibility = View.GONE
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout!!.isRefreshing = false
                }
                // An exception without a message shows no toast.
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }
    }

    private fun setDialog(show: Boolean) {
        if (show) dialog?.show()
        else
            dialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun associateItemClick(operation: JSONObject, pos: Int) {

    }

    override fun txnHisotryItemClick(operation: JSONObject) {

    }

    /**
     * A blank message is replaced with "No Data found"; this covers replies whose "message" field
     * is missing, because optString returns an empty string in that case.
     */
    private fun toast(mes: String) {
        if (mes.isEmpty()) {
            Toast.makeText(applicationContext, "No Data found", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
        }
    }


    override fun onDestroy() {
        // Cleared before super, so replies that arrive after destruction skip all view work; the
        // pending calls themselves are not cancelled.
        isVisible = false
        super.onDestroy()

    }
}

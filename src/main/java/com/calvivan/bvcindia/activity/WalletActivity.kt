/*
 * Shows the signed-in user's wallet screen. onCreate reads the stored user from DbHelper, then
 * starts two independent Retrofit calls: one for the transaction list and one for the dashboard
 * that carries the wallet balance. Each call sends the user's auth token as a Bearer header. Every
 * callback touches views only while isVisible is true, and onDestroy clears that flag, so late
 * responses are ignored. Each response is routed by its status field, and auth_required wipes the
 * stored user and restarts at the splash screen; pull-to-refresh repeats both calls when the
 * network is up.
 */
package com.calvivan.bvcindia.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.TxnHistoryAdapter
import com.calvivan.bvcindia.model.TxnHistoryModel
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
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
 * Registers itself as the adapter's item-click listener, but txnHisotryItemClick has an empty
 * body, so tapping a transaction row has no effect.
 */
class WalletActivity : AppCompatActivity(), TxnHistoryAdapter.TxnHisotryOnClickListener {

    lateinit var userProgressBar: ProgressBar

    /**
     * Filled in onCreate from the JSON stored by DbHelper. If nothing is stored it stays null, and
     * the user!!.auth read in either request method then throws inside that method's outer try and
     * lands in its catch Exception block.
     */
    var user: User? = null
    /**
     * Holds the last wallet_balance string from a successful dashboard call. It is reset to null
     * when the dashboard status is something other than false, auth_required or success.
     */
    private var availableBal: String? = null
    private var subscriptionId: String? = null
    private var receiverId: String? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var restService: ApiService? = null
    private var dbHelper: DbHelper? = null
    private var dialog: AlertDialog? = null
    /**
     * Guard read by every network callback and catch block. It is true from onCreate and false
     * from onDestroy, so a response arriving after the activity is gone does no view work.
     */
    private var isVisible: Boolean? = null

    internal var usersLayout: RadioButton? = null
    internal var usersEmpty: TextView? = null

    internal var withdrawCash: LinearLayout? = null
    internal var close: ImageView? = null

    /**
     * Typed copy of the last non-empty transaction array. Only its first element is read, for the
     * last-transaction line, while the adapter receives the raw JSONArray instead.
     */
    private var txnList: ArrayList<TxnHistoryModel>? = null
    private var accountList: JSONArray? = null
    internal var recyclerView: RecyclerView? = null
    internal var progressBar: ProgressBar? = null
    internal var empty: TextView? = null
    internal var balance: TextView? = null
    internal var lastWith: TextView? = null

    private var hash = ""

    private var udf1 = ""
    private var udf2 = ""
    private var udf3 = ""
    private var udf4 = ""
    private var udf5 = ""
    private var udf6 = ""
    private var udf7 = ""
    private var udf8 = ""
    private var udf9 = ""
    private var udf10 = ""

    private var salt = "YOUR_SALT"

    private var merchant_id = "YOUR_MERCHANT_ID"



    /**
     * Wires up views and listeners, restores the user, sets a vertical layout manager, and only
     * then starts both requests. The order matters because both requests read user!!.auth.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        isVisible = true
        restService = (application as MainApplication).client
        dbHelper = DbHelper(applicationContext)
        // Builds a progress dialog from R.layout.progressdialog; setDialog shows or dismisses it.
        val builder = AlertDialog.Builder(this)
        builder.setView(this.layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()


        swipeRefreshLayout = findViewById(R.id.swipe)
        close = findViewById(R.id.iv_back)
        empty = findViewById(R.id.tv_empty)
        balance = findViewById(R.id.tv_available_balance)
        lastWith = findViewById(R.id.tv_last_trans)
        withdrawCash = findViewById(R.id.iv_withdraw)

        recyclerView = findViewById(R.id.mypackagelist)
        progressBar = findViewById(R.id.loader)

        withdrawCash!!.setOnClickListener {
            val intent = Intent(baseContext, AddToWalletActivity::class.java)
            this@WalletActivity.startActivity(intent)
        }

        // A refresh reruns both requests only when the network is available. Otherwise the spinner
        // started by the gesture is stopped here, because no callback will come to stop it.
        swipeRefreshLayout!!.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {

                getTraxHistory()
                getaDashborad()
            } else {
                swipeRefreshLayout!!.isRefreshing = false
                toast("No internet connection")
            }
        }


        // getuserData returns the user as a JSON string. A null or empty value skips parsing and
        // leaves user null.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson(userData, object : TypeToken<User>() {

            }.type)
        }
        // The inline loader is hidden from the start. Loading is shown by the swipe spinner, which
        // each request method switches on.
        progressBar!!.visibility = View.GONE
        val dashboardGridLayout = LinearLayoutManager(applicationContext)
        dashboardGridLayout.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = dashboardGridLayout

        // Both requests run at the same time, and each callback stops the swipe spinner. So the
        // spinner disappears when the first one finishes, even if the other is still pending.
        getTraxHistory()
        getaDashborad()


        if (close != null) {
            close!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
        }
    }


    /**
     * Fetches the transaction history and fills the list. It turns the swipe spinner on and
     * enqueues the call with the Bearer token. When a callback arrives and isVisible is true, it
     * hides the loader and stops the spinner before looking at the body. Exceptions thrown while
     * building or enqueuing the call land in the outer catch, which does the same cleanup and
     * toasts the message if there is one.
     */
    private fun getTraxHistory() {
        try {
            swipeRefreshLayout!!.isRefreshing = true

            restService!!
                    .getWalletTraxHistory("Bearer " + user!!.auth)
                    .enqueue(object : Callback<JsonObject> {
                        @SuppressLint("SetTextI18n")
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (isVisible == true) {
                                progressBar!!.visibility = View.GONE
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout!!.isRefreshing = false
                                }
                                try {
                                    if (response.body() != null) {
                                        // The Gson JsonObject is serialised with toString and
                                        // parsed again as an org.json JSONObject. optString
                                        // returns an empty string for a missing key, so a missing
                                        // message reaches toast as empty and is shown as "No Data
                                        // found".
                                        val jsonObject = JSONObject(response.body().toString())
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")

                                        // The server's status field decides the branch: "false"
                                        // shows the server message, "auth_required" signs out,
                                        // "success" fills the list, and any other value also shows
                                        // the message.
                                        if (status.equals("false", ignoreCase = true) || status.equals("auth_required", ignoreCase = true)) {
                                            // Clears the stored user and opens the splash screen
                                            // with CLEAR_TASK and NEW_TASK, so this activity and
                                            // the rest of its task are removed.
                                            if (jsonObject.optString("status").equals("auth_required", ignoreCase = true)) {
                                                toast(message)
                                                DbHelper(applicationContext).deleteUserData()
                                                val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(intent)
                                            } else {
                                                toast(message)
                                            }
                                        } else if (status.equals("success", ignoreCase = true)) {


                                            // getJSONArray throws JSONException when data is
                                            // absent or is not an array. The catch below turns
                                            // that into a toast of the exception text.
                                            val jsonArray = jsonObject.getJSONArray("data")

                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                val tokenType = object : TypeToken<ArrayList<TxnHistoryModel>>() {

                                                }.type
                                                txnList = Gson().fromJson(jsonArray.toString(), tokenType)
                                                // The first element is shown as the last
                                                // transaction, so the server's ordering decides
                                                // which amount appears. For example, if the first
                                                // element's amount is 500, the line reads "Last
                                                // Transaction Amount", then the rupee string
                                                // resource, a space and 500.
                                                lastWith!!.setText("Last Transaction Amount " + resources.getString(R.string.rupees) + " " + txnList!![0].amount)
                                                // A new adapter is built from the raw JSONArray on
                                                // each successful non-empty response, with this
                                                // activity as its click listener.
                                                val adapter = TxnHistoryAdapter(jsonArray, applicationContext, this@WalletActivity)
                                                recyclerView!!.adapter = adapter
                                                empty!!.visibility = View.GONE
                                            } else {
                                                // When the array is empty only the empty-state text
                                                // is shown. Any adapter set by an earlier response
                                                // stays attached to the RecyclerView.
                                                empty!!.visibility = View.VISIBLE
                                            }
                                        } else {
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

                        // Covers transport or conversion failures. It shows the throwable's
                        // message, or a fallback when that message is null.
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
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }

    }

    /**
     * Fetches the dashboard and displays only its wallet_balance, prefixed with the rupee string
     * resource. For example, a balance of "1500" shows the rupee string, a space, then 1500.
     * Spinner handling, the isVisible guard, status routing and the auth_required sign-out follow
     * the same pattern as getTraxHistory.
     */
    private fun getaDashborad() {
        try {
            swipeRefreshLayout!!.isRefreshing = true

            restService!!
                    .getDashboard("Bearer " + user!!.auth)
                    .enqueue(object : Callback<JsonObject> {
                        @SuppressLint("SetTextI18n")
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (isVisible == true) {
                                progressBar!!.visibility = View.GONE
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout!!.isRefreshing = false
                                }
                                try {
                                    if (response.body() != null) {
                                        val jsonObject = JSONObject(response.body().toString())
                                        val status = jsonObject.optString("status")
                                        val message = jsonObject.optString("message")

                                        if (status.equals("false", ignoreCase = true) || status.equals("auth_required", ignoreCase = true)) {
                                            if (jsonObject.optString("status").equals("auth_required", ignoreCase = true)) {
                                                toast(message)
                                                DbHelper(applicationContext).deleteUserData()
                                                val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(intent)
                                            } else {
                                                toast(message)
                                            }
                                        } else if (status.equals("success", ignoreCase = true)) {

                                            // getJSONObject throws JSONException when data is
                                            // absent, and getString does the same when
                                            // wallet_balance is absent. Either case ends in the
                                            // catch below as a toast.
                                            val jsonObjectAll = jsonObject.getJSONObject("data")
                                            if (jsonObjectAll.getString("wallet_balance") != null) {
                                                availableBal = jsonObjectAll.optString("wallet_balance")
                                                balance!!.text = resources.getString(R.string.rupees) + " " +
                                                        jsonObjectAll.optString("wallet_balance")

                                            }
                                        } else {
                                            // An unrecognised status clears the cached balance but
                                            // leaves the balance text already on screen unchanged.
                                            availableBal = null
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
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }

    }

    /**
     * Shows or dismisses the progress dialog built in onCreate. It does nothing when the dialog is
     * null.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null) {
                dialog!!.show()
            }
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    override fun onResume() {


        super.onResume()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so that any callback delivered afterwards skips all view
        // updates and toasts.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Shows a short toast on the application context, substituting "No Data found" for an empty
     * message.
     */
    private fun toast(mes: String) {
        var mes1 = mes
        if (mes1.isEmpty()) {
            mes1 = "No Data found"
        }

        Toast.makeText(applicationContext, mes1, Toast.LENGTH_SHORT).show()

    }

    override fun txnHisotryItemClick(operation: JSONObject) {

    }
}

/*
 * Shows a vendor's wallet: the balance, the list of past transactions and a withdrawal flow, all
 * loaded through ApiService with a Bearer header built from the user stored in DbHelper.
 * onViewCreated wires up the views and listeners, restores that user, then starts three async
 * requests: history, dashboard and profile. The dashboard reply fills availableBal, which caps the
 * amount in the withdrawal dialog. The profile reply fills profileData, whose bank account number
 * decides whether the withdraw button opens that dialog or a prompt to add a bank account. Every
 * callback except the profile one checks isVisible before touching views, and a successful
 * withdrawal reloads balance and history.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.adapter.NotifyAdapter
import com.calvivan.bvcindia.adapter.TxnHistoryAdapter
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.calvivan.bvcindia.vendor.activity.VenProfileActivity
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

/**
 * Passed as the click listener to TxnHistoryAdapter when the history list is built; the
 * NotifyAdapter listener is implemented only to satisfy its interface.
 */
class VenWalletFragment : Fragment(), NotifyAdapter.NotifyOnClickListener,
    TxnHistoryAdapter.TxnHisotryOnClickListener {
    internal var balance: TextView? = null;
    internal var lastWith: TextView? = null
    internal var withdrawCash: LinearLayout? = null
    private var activity: VenMainActivity? = null
    lateinit var userProgressBar: ProgressBar
    internal var refresh: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var progressBar: ProgressBar? = null
    internal var empty: TextView? = null
    private var availableBal: String? = null
    /**
     * A modal progress dialog built once in onViewCreated and reused; only setDialog shows or
     * hides it, around the withdraw request.
     */
    private var dialog: AlertDialog? = null
    /**
     * Gate for async callbacks: it is set true when the view is created or the receiver fires, and
     * false in onDestroy. Checks compare it with true, so null counts as not visible.
     */
    private var isVisible: Boolean? = null
    private var dbHelper: DbHelper? = null
    private var couponArray: JSONArray? = null
    private var receiverId: String? = null
    private var accountList: JSONArray? = null
    private var restService: ApiService? = null
    /**
     * Session restored from DbHelper JSON; its auth value forms the Bearer header of every request
     * in this class.
     */
    var user: VendorUser? = null
    /**
     * Set only by getProfile's callback, so a tap on withdraw before the profile reply arrives
     * shows the add-bank-account sheet.
     */
    var profileData: VendorUser? = null
    internal var usersEmpty: TextView? = null
    internal var usersLayout: RadioButton? = null
    internal var swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout? = null

    // Re-attaches to the hosting activity when it broadcasts "resume"
    private val mMessageReceiver = object : BroadcastReceiver() {
        // This refetches only the profile; balance and history are not reloaded by the broadcast.
        override fun onReceive(context: Context?, intent: Intent?) {
            activity = getActivity() as VenMainActivity?
            isVisible = true
            getProfile()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ven_fragment_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        // The nullable cast throws ClassCastException if the host is a different activity, so this
        // fragment can only live inside VenMainActivity.
        activity = getActivity() as VenMainActivity?

        restService = (activity?.application as MainApplication).getClient()

        // Built once here so that withdraw can show and dismiss the same instance through
        // setDialog.
        val builder = AlertDialog.Builder(activity!!)
        val dialogView = layoutInflater.inflate(R.layout.progressdialog, null)
        builder.setView(dialogView)

        dialog = builder.create()
        dbHelper = DbHelper(activity!!)
        swipeRefreshLayout = view.findViewById(R.id.swipe)
        empty = view.findViewById(R.id.tv_empty)
        balance = view.findViewById(R.id.tv_available_balance)
        lastWith = view.findViewById(R.id.tv_last_trans)
        withdrawCash = view.findViewById(R.id.ll_withdraw)
        refresh = view.findViewById(R.id.iv_withdraw)
        recyclerView = view.findViewById(R.id.mypackagelist)
        progressBar = view.findViewById(R.id.loader)

        // The refresh icon reloads history and balance but not the profile, and it checks the
        // network first so no request starts offline.
        refresh!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity!!)) {
                getTraxHistory()
                getDashboard()
            } else {
                toast("No internet connection")
            }
        }

        // A profile with a bank account number opens the amount dialog; no profile yet, or a
        // profile without one, opens the prompt sheet from success().
        withdrawCash!!.setOnClickListener(View.OnClickListener {
            if (profileData != null && profileData?.bank_account_number != null) {
                withDialog()
            } else
                success()
        })

        // When offline, the spinner the gesture started has to be cleared here, because no request
        // callback will run to clear it.
        swipeRefreshLayout!!.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(activity!!)) {
                getTraxHistory()
                getDashboard()
            } else {
                swipeRefreshLayout!!.isRefreshing = false
                toast("No internet connection")
            }
        }
        // The user has to be restored before the requests below. If nothing is stored, user stays
        // null, and getTraxHistory and getDashboard fail on user!! inside their try blocks, whose
        // catch branches reset the spinner and toast.
        val userText = dbHelper!!.getuserData()
        if (userText != null && userText.isNotEmpty()) {
            user = Gson().fromJson(userText, object : TypeToken<VendorUser>() {}.type)
        }

        progressBar!!.visibility = View.GONE
        val layoutManager = LinearLayoutManager(activity!!)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView!!.layoutManager = layoutManager
        // All three calls are asynchronous, so their replies can arrive in any order; until the
        // dashboard reply lands, availableBal is still null.
        getTraxHistory();
        getDashboard()
        getProfile()
        // The receiver is registered on the same activity reference that onDestroy later
        // unregisters it from.
        activity!!.registerReceiver(mMessageReceiver, IntentFilter("resume"))
    }

    /**
     * Loads the vendor profile, whose bank account allows a withdrawal.
     */
    private fun getProfile() {
        // profileData changes only when the reply has a "data" field that is a JSON object. Any
        // other reply, or a failure, leaves the previous value in place with no message to the
        // user.
        restService!!.venGetProfile("Bearer ${user?.auth}").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val data = response.body()?.get("data")
                if (data != null && data.isJsonObject) profileData = Gson().fromJson(data, VendorUser::class.java)
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    /**
     * Reuses the success popup layout as a prompt: it replaces the texts, hides the tick image and
     * turns the close button into an "Add" button that opens VenProfileActivity. The sheet stays
     * open after that button is tapped.
     */
    fun success() {
        val sheet = BottomSheetDialog(activity!!, R.style.BottomDialogs)

        val operationsheet = layoutInflater.inflate(R.layout.success_popup, null)
        sheet.setContentView(operationsheet)
        val close = operationsheet.findViewById<TextView>(R.id.tv_close)
        val name = operationsheet.findViewById<TextView>(R.id.tv_success)
        name.text = "Add Bank Account to withdraw"
        close.text = "Add"
        val success_img = operationsheet.findViewById<ImageView>(R.id.iv_tick)
        success_img.visibility = View.GONE

        close.setOnClickListener {
            startActivity(
                Intent(activity!!, VenProfileActivity::class.java)
            )
        }
        sheet.setCancelable(true)
        // The window can be null before the sheet is shown, so the full-width layout is applied
        // only when one exists.
        if (sheet.window != null) {
            sheet.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        sheet.show()
    }

    /**
     * Builds a full-screen withdrawal dialog showing availableBal as the cap; the next button
     * checks the network, a non-empty amount and the cap, in that order, before calling withdraw.
     */
    private fun withDialog() {
        val withdrawDialog = Dialog(activity!!, R.style.BottomDialogs)
        val inflater = LayoutInflater.from(activity!!)
        val withdrawView = inflater.inflate(R.layout.withdraw_popup, null)
        val exit = withdrawView.findViewById<ImageView>(R.id.iv_close)
        val withdrawAmount = withdrawView.findViewById<TextView>(R.id.et_title)
        val next = withdrawView.findViewById<LinearLayout>(R.id.ll_next)
        val amount = withdrawView.findViewById<TextView>(R.id.tv_amount)

        amount.text = "Total withdrawable amount " + getString(R.string.rupees) + " " + availableBal

        exit.setOnClickListener { withdrawDialog.dismiss() }

        next.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(activity!!)) {
                if (withdrawAmount.text.toString().trim().isNotEmpty()) {
                    // Both values are parsed as doubles. For example, with a balance of "500.00",
                    // typing "250" gives 500.0 >= 250.0, so withdraw("250") runs and the dialog
                    // closes; typing "600" shows "Enter max. 500.00" and leaves the dialog open.
                    if (availableBal!!.toDouble() >= withdrawAmount.text.toString().trim()
                            .toDouble()
                    ) {
                        withdraw(withdrawAmount.text.toString())
                        withdrawDialog.dismiss()
                    } else {
                        toast("Enter max. " + availableBal)
                    }
                } else {
                    toast("Enter amount")
                }
            } else {
                toast("No internet connection")
            }
        }

        withdrawDialog.setCancelable(true)
        withdrawDialog.setContentView(withdrawView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        withdrawDialog.show()
    }

    /**
     * Shows the progress dialog, then posts the amount. A status of "auth_required" clears the
     * stored user and restarts at SplashActivity_kotlin; "false" or any other status other than
     * "success" only toasts the message; "success" toasts and reloads the dashboard and history.
     */
    private fun withdraw(am: String) {
        try {
            setDialog(true)
            restService!!.venWithdraw(
                ("Bearer " + user!!.auth),
                am
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // When the fragment is no longer visible, the reply is dropped entirely,
                        // including the step that dismisses the progress dialog.
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val activityJson = JSONObject(response.body()!!.toString())
                                    val status = activityJson.optString("status")
                                    val message = activityJson.optString("message")
                                    if (status.equals("false", ignoreCase = true) || status.equals("auth_required", ignoreCase = true)) {
                                        if (activityJson.optString("status")
                                                .equals("auth_required", ignoreCase = true)
                                        ) {
                                            toast(message)
                                            DbHelper(activity!!).deleteUserData()
                                            val intent = Intent(
                                                activity!!,
                                                SplashActivity_kotlin::class.java
                                            )
                                            // CLEAR_TASK together with NEW_TASK empties the back
                                            // stack, so Back cannot return to vendor screens after
                                            // the stored user is deleted.
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                        } else {
                                            toast(message)
                                        }
                                    } else if (status.equals("success", ignoreCase = true)) {
                                        toast(message)
                                        getDashboard()
                                        getTraxHistory()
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

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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
                if (e.message != null) {
                    toast(e.message!!)
                }
            }
        }

    }

    /**
     * Turns the spinner on, fetches the wallet's transactions and, on "success", hands the "data"
     * array to a new TxnHistoryAdapter. Auth handling matches withdraw. Both callback paths and
     * the catch branch turn the spinner off when visible.
     */
    private fun getTraxHistory() {
        try {
            swipeRefreshLayout!!.isRefreshing = true
            restService!!.venGetWallet(
                ("Bearer " + user!!.auth)
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            progressBar!!.visibility = View.GONE
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout!!.isRefreshing = false
                            }
                            try {
                                if (response.body() != null) {
                                    val activityJson = JSONObject(response.body()!!.toString())
                                    val status = activityJson.optString("status")
                                    val message = activityJson.optString("message")
                                    if (status.equals("false", ignoreCase = true) || status.equals("auth_required", ignoreCase = true)) {
                                        if (activityJson.optString("status")
                                                .equals("auth_required", ignoreCase = true)
                                        ) {
                                            toast(message)
                                            DbHelper(activity!!).deleteUserData()
                                            val intent = Intent(
                                                activity!!,
                                                SplashActivity_kotlin::class.java
                                            )
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                        } else {
                                            toast(message)
                                        }
                                    } else if (status.equals("success", ignoreCase = true)) {
                                        // getJSONArray throws when "data" is missing or not an
                                        // array, which lands in the JSONException branch and shows
                                        // a toast, rather than returning null.
                                        val jsonarr = activityJson.getJSONArray("data")
                                        if (jsonarr != null && jsonarr.length() > 0) {
                                            recyclerView!!.adapter = TxnHistoryAdapter(
                                                jsonarr,
                                                activity!!,
                                                this@VenWalletFragment
                                            )
                                            empty!!.visibility = View.GONE
                                            // The first array element supplies the amount. For
                                            // example, data [{"amount":"150"}, {"amount":"40"}]
                                            // produces "Last Transaction - " followed by the
                                            // rupees string, a space and "150".
                                            lastWith!!.text =
                                                "Last Transaction - " + getString(R.string.rupees) + " " + jsonarr.getJSONObject(0).optString(
                                                    "amount"
                                                )
                                        } else {
                                            // An empty array only shows the empty label; the
                                            // adapter and last-transaction text from an earlier
                                            // load stay as they were.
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
     * Fetches the dashboard and uses only its wallet_balance, which updates both availableBal and
     * the balance label. Unlike the other requests, a JSON parse error is only logged, with no
     * toast.
     */
    private fun getDashboard() {
        try {
            restService!!.getVenDashboard(
                ("Bearer " + user!!.auth)
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            try {
                                if (response.body() != null) {
                                    val activityJson = JSONObject(response.body()!!.toString())
                                    val status = activityJson.optString("status")
                                    val message = activityJson.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {

                                        val jsonData = activityJson.getJSONObject("data")
                                        if (jsonData != null) {
                                            // optString returns an empty string for a missing key,
                                            // so availableBal becomes "" rather than staying null
                                            // in that case.
                                            availableBal = jsonData.optString("wallet_balance")
                                            balance!!.text =
                                                getString(R.string.rupees) + " " + jsonData.optString(
                                                    "wallet_balance"
                                                )
                                        }
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast("something went wrong")
            }
        }

    }

    /**
     * isVisible goes false before unregistering, so any request still in flight skips its UI work
     * when its reply arrives after this point.
     */
    override fun onDestroy() {
        isVisible = false
        activity!!.unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    /**
     * The safe calls make this a no-op if the dialog was never built.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    /**
     * An empty server message is replaced with a fallback: a reply of {"status":"false"} with no
     * message gives optString "" and therefore shows "No Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty())
            mes = "No Data found"
        Toast.makeText(activity, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Required by NotifyAdapter.NotifyOnClickListener; a tap reaching here does nothing.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int) {

    }

    /**
     * Called by TxnHistoryAdapter for a tapped row; the row is currently ignored.
     */
    override fun txnHisotryItemClick(operation: JSONObject) {

    }

}

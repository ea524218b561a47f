/*
 * Shows the signed-in user's notifications in a vertical list, loaded through the API client held
 * by the application. onViewCreated binds the views, wires pull-to-refresh and starts the first
 * load. Each load sends a bearer header built from the user's auth value and queues an
 * asynchronous call. The callback fills the list through NotifyAdapter or shows the empty label,
 * and reports problems as toasts. A visibility flag, cleared in onDestroy, stops late callbacks
 * from touching the views.
 */
package com.calvivan.bvcindia.fagment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.adapter.NotifyAdapter
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.NetworkUtil
import com.google.gson.JsonObject

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifiationFragment : Fragment(), NotifyAdapter.NotifyOnClickListener {

    private var mainActivity: MainActivity? = null
    /**
     * Null until onViewCreated sets it true, and false after onDestroy. Callbacks touch views only
     * while it is true, so a response arriving after destruction is dropped.
     */
    private var isFragmentVisible: Boolean? = null
    private var restService: ApiService? = null
    /**
     * Holds the data array from the latest successful response and is handed to the adapter.
     */
    private var notificationArray: JSONArray? = null
    internal var notifyView: RecyclerView? = null
    internal var progressBar: ProgressBar? = null
    internal var empty: TextView? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isFragmentVisible = true
        // The cast expects a MainActivity host, and the client lookup expects its application to
        // be MainApplication.
        this.mainActivity = activity as MainActivity?
        this.restService = (mainActivity?.application as MainApplication).client

        notifyView = view.findViewById(R.id.rv_notify)
        progressBar = view.findViewById(R.id.progress3)
        empty = view.findViewById(R.id.tv_empty)
        swipeRefreshLayout = view.findViewById(R.id.swipe)
        // The empty label starts hidden and is shown only when a successful response has no items.
        empty!!.visibility = View.GONE
        notifyView!!.layoutManager = LinearLayoutManager(this.mainActivity!!, LinearLayoutManager.VERTICAL, false)
        swipeRefreshLayout!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(mainActivity)) {
                // The swipe spinner stops at once, and the progress bar shown by getNotifiy marks
                // the reload instead.
                swipeRefreshLayout!!.isRefreshing = false
                getNotifiy()
            } else {
                swipeRefreshLayout!!.isRefreshing = false
                // When offline, no request is sent, so the current list stays as it is.
                toast("No internet connection")
            }
        })

        // The first load skips the network check, so a connectivity failure arrives through
        // onFailure as a toast.
        getNotifiy()
    }

    /**
     * Requires mainActivity.user to be set; a null user throws inside the try and is shown as a
     * toast.
     */
    private fun getNotifiy() {
        try {
            progressBar!!.visibility = View.VISIBLE
            // enqueue returns at once, and on Android, Retrofit delivers the callbacks on the main
            // thread, so they may touch views.
            restService!!.getNotifiy("Bearer " + mainActivity?.user!!.auth)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (isFragmentVisible == true) {
                                progressBar!!.visibility = View.GONE
                                try {
                                    // A null body, as on an error status, gives the generic toast.
                                    if (response.body() != null) {
                                        val responseString = response.body()!!.toString()
                                        // The Gson tree is serialised and parsed again with
                                        // org.json because the adapter takes a JSONArray.
                                        val responseJSON = JSONObject(responseString)
                                        val status = responseJSON.optString("status")
                                        val message = responseJSON.optString("message")
                                        // Status is matched ignoring case. If status and message
                                        // are both absent, optString yields empty strings, and
                                        // toast shows No Data found.
                                        if (status.equals("success", ignoreCase = true)) {
                                            // Throws JSONException when data is missing or not an
                                            // array, which ends in the catch below.
                                            notificationArray = responseJSON.getJSONArray("data")

                                            // With zero items, no new adapter is set and the empty
                                            // label is shown.
                                            if (notificationArray != null && notificationArray!!.length() > 0) {
                                                // The adapter is null when mainActivity is null, and
                                                // setting it then clears the list.
                                                val adapter = this@NotifiationFragment.mainActivity?.let {
                                                    NotifyAdapter(it,notificationArray!!,this@NotifiationFragment)
                                                }

                                                notifyView!!.adapter = adapter
                                                empty!!.visibility = View.GONE
                                            } else {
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
                                    val message = e.message!!
                                    toast(message)
                                }

                            }
                        }

                        // Network and conversion failures end here, and the progress bar is hidden
                        // only while the fragment is alive.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            if (isFragmentVisible == true) {
                                toast(t.message ?: "Something went wrong")
                                progressBar!!.visibility = View.GONE
                            }
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isFragmentVisible == true) {
                toast(e.message ?: "Something went wrong")
                progressBar!!.visibility = View.GONE
            }
        }

    }

    override fun onDestroy() {
        isFragmentVisible = false
        super.onDestroy()
    }

    /**
     * Blank messages are replaced so no toast is empty, so toast("") shows No Data found.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(this.mainActivity, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Item clicks from the adapter are accepted but have no effect.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int) {

    }

}

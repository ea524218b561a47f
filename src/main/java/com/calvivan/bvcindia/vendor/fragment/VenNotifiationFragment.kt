/*
 * Shows the signed-in vendor's notifications in a vertical list. Once the view exists,
 * onViewCreated binds the views and takes the API client from the application, then getNotifiy
 * sends one authorized request. Its callback fills notificationArray and hands it to
 * NotifyAdapter, or shows the empty label or a toast. The isVisible flag is true from
 * onViewCreated until onDestroy, and each callback checks it before touching views, so replies
 * that arrive after destruction are dropped. Item clicks from the adapter reach
 * associateItemClick, which does nothing.
 */
package com.calvivan.bvcindia.vendor.fragment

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

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.NotifyAdapter
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.google.gson.JsonObject

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VenNotifiationFragment : Fragment(), NotifyAdapter.NotifyOnClickListener {

    internal var notifyView: RecyclerView? = null
    private var activity: VenMainActivity? = null
    /**
     * Holds the "data" array from the latest successful reply, and is replaced on each success.
     */
    private var notificationArray: JSONArray? = null
    /**
     * Null before onViewCreated and false after onDestroy; checks compare with == true, so null
     * also counts as not visible.
     */
    private var isVisible: Boolean? = null

    private var restService: ApiService? = null
    internal var progressBar: ProgressBar? = null
    internal var empty: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ven_fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        // This host activity supplies the user's auth token, the adapter's context and the toast
        // context.
        activity = getActivity() as VenMainActivity?

        val app = activity?.application as MainApplication
        restService = app.getClient()

        notifyView = view.findViewById(R.id.rv_notify) as RecyclerView
        progressBar = view.findViewById(R.id.progress3) as ProgressBar
        empty = view.findViewById(R.id.tv_empty) as TextView
        // Stays hidden until a reply shows that the list is empty.
        empty!!.setVisibility(View.GONE)
        notifyView!!.setLayoutManager(
            LinearLayoutManager(
                activity!!,
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        // Runs on every view creation, so a recreated view fetches the list again.
        getNotifiy()
    }

    private fun getNotifiy() {
        try {
            progressBar!!.setVisibility(View.VISIBLE)
            // If activity or user is null, the !! throws, and the outer catch turns that into a
            // toast.
            val bearer =
                "Bearer " + activity?.user!!.auth

            // enqueue returns at once, and the callbacks below run later when the reply or failure
            // arrives.
            restService!!.getNotifiy(bearer).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Skips all view updates once the fragment has been destroyed.
                    if (isVisible == true) {
                        progressBar!!.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                // The Gson body is turned back into text and reparsed with
                                // org.json because the adapter and notificationArray work on
                                // JSONObject/JSONArray, not Gson types.
                                val json = JSONObject(response.body()!!.toString())

                                // optString gives "" for a missing key, which toast then shows as
                                // "No Data found".
                                val status = json.optString("status")
                                val message = json.optString("message")
                                // Only a case-insensitive "success" is accepted; any other status
                                // shows the server's message.
                                if (status != null && status.equals("success", ignoreCase = true)) {
                                    // Throws JSONException if "data" is missing or is not an
                                    // array; the catch below shows the message.
                                    notificationArray = json.getJSONArray("data")
                                    // A reply such as {"status":"success","data":[]} shows the
                                    // empty label and sets no adapter.
                                    if (notificationArray != null && notificationArray!!.length() > 0) {
                                        val adapter = this@VenNotifiationFragment.activity?.let {
                                            NotifyAdapter(
                                                it, notificationArray!!,
                                                this@VenNotifiationFragment)
                                        }
                                        // A new adapter is built for each reply, with this
                                        // fragment as its click listener.
                                        notifyView!!.adapter = adapter
                                        empty!!.setVisibility(View.GONE)
                                    } else {
                                        empty!!.setVisibility(View.VISIBLE)
                                    }

                                } else {
                                    toast(message)
                                }
                            } else {
                                // Retrofit gives no body for non-2xx replies, so those also land
                                // here.
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }

                    }
                }

                // Called on network or conversion errors, and shows the throwable's message or a
                // fallback.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        toast(t.message ?: "Something went wrong")
                        progressBar!!.setVisibility(View.GONE)
                    }
                }

            })
        }catch (e:Exception){
            // Catches errors thrown while the request is being built, before any callback runs.
            e.printStackTrace()
            if (isVisible == true) {
                toast(e.message ?: "Something went wrong")
                progressBar!!.setVisibility(View.GONE)
            }
        }
    }

    override fun associateItemClick(operation: JSONObject, pos: Int) {

    }

    override fun onDestroy() {
        // Set before super.onDestroy so that pending callbacks see false.
        isVisible = false
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // A blank message, for example a failed status with no "message", becomes "No Data found".
        val message =if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

}

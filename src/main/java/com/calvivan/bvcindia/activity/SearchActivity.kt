/*
 * Shows a two-column grid of vendor search results from the remote service, filtered by free text
 * and an optional category chosen in a spinner. onCreate reads the stored user, whose auth token
 * goes into every request as a Bearer header. It wires the text box and spinner so that either one
 * re-runs searchApi with the current text and the category field, then starts an unfiltered
 * search, loads the category list and fetches the profile. The profile response fills profileData
 * and the amc fields, which associateItemClick reads when a result is tapped to choose the next
 * screen. Each network callback does its work only while isVisible is true.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.SearchAssociateAdapter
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

/**
 * Implements the adapter's click listener, so each SearchAssociateAdapter built in searchApi
 * reports taps back to associateItemClick.
 */
class SearchActivity : AppCompatActivity(), SearchAssociateAdapter.StoreOnClickListener {

    internal var back: ImageView? = null

    /**
     * Set from MainApplication in onCreate; every request method dereferences it with !!, so none
     * of them can run before onCreate assigns it.
     */
    private var restService: ApiService? = null
    /**
     * Built from the progressdialog layout in onCreate; only getState shows and hides it, through
     * toggleDialog.
     */
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    /**
     * Current category filter sent as the search type; an empty string means no category, which is
     * both the starting value and what spinner position 0 sets.
     */
    private var category: String? = ""
    /**
     * Parsed from DbHelper in onCreate and stays null when nothing is stored; user!!.auth then
     * throws inside each request method's try block, and that method's catch handles it.
     */
    var user: User? = null
    internal var progressBar: ProgressBar? = null
    internal var recyclerView: RecyclerView? = null
    internal var searchBox: EditText? = null
    internal var categorySpinner: Spinner? = null
    /**
     * Spinner entries: onCreate puts the "Category" placeholder at index 0 and getState appends
     * server categories after it, so a spinner position is also an index into this list.
     */
    var arraylist: ArrayList<String> = ArrayList()
    /**
     * Set to true in onCreate and checked by every callback before it updates the screen.
     */
    private var isVisible: Boolean? = null
    internal var empty: LinearLayout? = null
    var associateArray: JSONArray? = null
    /**
     * Profile from getProfile; it stays null until that response is parsed, and associateItemClick
     * treats null like a user without a subscription.
     */
    var profileData: User?=null
    /**
     * Read from the profile's subscription object; amc, amcImage and amcDescription are filled
     * only when this is "Yes", ignoring case.
     */
    var amcRequired: String?=null
    var amc: String?=null
    var amcImage: String?=null
    var amcDescription: String?=null
    private var pic: String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        isVisible = true
        restService = (application as MainApplication).client
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // getuserData gives a JSON string; a null or empty string leaves user as null.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            val gson = Gson()
            // The TypeToken tells Gson which type to build from the stored JSON.
            val type = object : TypeToken<User?>() {}.type
            user = gson.fromJson(userData, type)
        }


        categorySpinner = findViewById(R.id.spinner1)
        back = findViewById(R.id.iv_open_nav)
        searchBox = findViewById(R.id.et_search)
        progressBar = findViewById(R.id.progress)
        recyclerView = findViewById(R.id.recyclerview)
        empty = findViewById(R.id.tv_empty)
        // The arrow goes through onBackPressed, so it behaves like the system back button.
        back!!.setOnClickListener { onBackPressed() }

        searchBox!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Only non-empty text sends a request, so clearing the box keeps the last results on
            // screen until the spinner selection changes.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    searchApi(searchBox!!.text.toString(), category!!)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        categorySpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 is the "Category" placeholder, so it clears the filter and searches
                // the current text across all categories.
                if (position == 0) {
                    category = ""
                    searchApi(searchBox!!.text.toString(), category!!)
                } else {
                    // For example, position 2 selects arraylist[2], the second category appended
                    // by getState, and searches the current text within it.
                    category = arraylist.get(position)
                    searchApi(searchBox!!.text.toString(), category!!)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
        // category is still "" here, so this first request uses an empty key and no category; let
        // would skip it only if category were null.
        category?.let { searchApi("", it) }
        // Added before getState's callback appends the server categories, which keeps the
        // placeholder at index 0.
        arraylist.add("Category")
        getState()
        getProfile()


    }

    /**
     * Fetches the user's profile and stores it, together with the subscription's amc details, for
     * associateItemClick.
     */
    private fun getProfile() {
        try {
            restService!!.getProfile("Bearer " + user!!.auth)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if(isVisible==true){
                            try {
                                if (response.body() != null) {
                                    // The Gson JsonObject is turned into an org.json object
                                    // through its string form so that the opt and get accessors
                                    // can be used.
                                    val jsonObject = JSONObject(response.body()!!.toString())
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        val data = jsonObject.getJSONObject("data")
                                        if (data != null) {
                                            val gson = Gson()
                                            val type = object : TypeToken<User?>() {}.type
                                            profileData = gson.fromJson(data.toString(),type)
                                            // If the subscription object is missing, getJSONObject
                                            // throws JSONException; profileData has already been
                                            // set by then, but the amc fields stay as they were.
                                            val subscription = data.getJSONObject("subscription")
                                            amcRequired = subscription.getString("amc_required")
                                            if(amcRequired!=null && amcRequired.equals("Yes",ignoreCase = true)){
                                                amc =  subscription.getString("amc")
                                                amcImage =  subscription.getString("amc_image")
                                                amcDescription =  subscription.getString("amc_description")
                                            }

                                        }
                                    } else {
                                        // An empty server message falls back to "No Data found"
                                        // inside toast.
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
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Searches with key as free text and type as the category, where "" means none. It shows the
     * progress bar, and on a non-empty result it replaces the grid's adapter with a new one
     * holding the returned array; every other outcome shows the empty view instead.
     */
    private fun searchApi(key: String, type: String) {
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.searchVendor("Bearer " + user!!.auth, key, type)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            progressBar!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {

                                    val jsonObject = JSONObject(response.body()!!.toString())
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    // Either of these two status strings, in any case, counts as a
                                    // usable result.
                                    if (status.equals("batech01", ignoreCase = true) || status.equals(
                                            "success",
                                            ignoreCase = true
                                        )
                                    ) {
                                        val jsonArray = jsonObject.getJSONArray("data")

                                        // An empty data array is a valid answer and shows the
                                        // empty view instead of the grid.
                                        if (jsonArray != null && jsonArray.length() > 0) {
                                            empty!!.visibility = View.GONE
                                            // Passing this activity as the listener routes item
                                            // taps to associateItemClick.
                                            val adapter = SearchAssociateAdapter(
                                                applicationContext,
                                                jsonArray,
                                                this@SearchActivity
                                            )
                                            recyclerView!!.adapter = adapter
                                            empty!!.visibility = View.GONE
                                            recyclerView!!.visibility = View.VISIBLE
                                        } else {

                                            empty!!.visibility = View.VISIBLE
                                            recyclerView!!.visibility = View.GONE
                                        }

                                    } else {
                                        toast(message)
                                        empty!!.visibility = View.VISIBLE
                                        recyclerView!!.visibility = View.GONE
                                    }
                                } else {

                                    toast("Failed")
                                    empty!!.visibility = View.VISIBLE
                                    recyclerView!!.visibility = View.GONE
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast("Something went wrong")
                                empty!!.visibility = View.VISIBLE
                                recyclerView!!.visibility = View.GONE
                            }
                        }
                    }

                    // Hides the progress bar and shows the empty view; the toast appears only
                    // while getState's progress dialog is still showing.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            if (dialog != null) {
                                if (dialog!!.isShowing) {
                                    toast("Something went wrong")
                                }
                            }
                            progressBar!!.visibility = View.GONE
                            empty!!.visibility = View.VISIBLE
                            recyclerView!!.visibility = View.GONE
                        }
                    }
                })
        } catch (e: Exception) {
            // Reached when a request cannot be built or sent, for example when user is null; the
            // screen then falls back to the empty view.
            e.printStackTrace()
            if (isVisible == true) {
                if (dialog != null) {
                    if (dialog!!.isShowing) {
                        toast("Something went wrong")
                    }
                }
                progressBar!!.visibility = View.GONE
                empty!!.visibility = View.VISIBLE
                recyclerView!!.visibility = View.GONE
            }

        }

    }

    override fun onBackPressed() {
        // Only delegates to the default behaviour; the back arrow in onCreate calls this.
        super.onBackPressed()
    }


    /**
     * Replaces an empty message with "No Data found"; for example, a response without "message"
     * gives "" from optString, so the user sees "No Data found".
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.length == 0) {
            mes = "No Data found"
        }
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Loads the category list into arraylist and attaches it to the spinner, showing the progress
     * dialog until a response or failure arrives.
     */
    private fun getState() {
        try {
            toggleDialog(true)
            restService!!.getCategory()
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            toggleDialog(false)
                            try {
                                if (response.body() != null) {
                                    val jsonObject = JSONObject(response.body()!!.toString())
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        // optJSONArray returns null instead of throwing when
                                        // "data" is absent, and the check below then shows the
                                        // server message.
                                        val statArray = jsonObject.optJSONArray("data")

                                        if (statArray != null && statArray.length() > 0) {
                                            // Each entry is appended after the placeholder, so the
                                            // first server category ends up at spinner position 1.
                                            for (i in 0 until statArray.length()) {
                                                arraylist.add(statArray.getString(i))
                                            }
                                        } else {
                                            toast(message)
                                        }
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Somthing went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast(e.message!!)
                            }

                            // The placeholder guarantees at least one entry here, so the spinner
                            // gets an adapter even when no categories came back, and it then shows
                            // only "Category".
                            if (arraylist.size > 0) {
                                this@SearchActivity.categorySpinner!!.adapter =
                                    ArrayAdapter(this@SearchActivity, R.layout.textview_white, arraylist)
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            toggleDialog(false)
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toggleDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }

    /**
     * Uses safe calls, so nothing happens if dialog has not been built yet.
     */
    private fun toggleDialog(show: Boolean) {
        if (show) {
            dialog?.show()
        } else {
            dialog?.dismiss()
        }
    }


    /**
     * Chooses the screen for a tapped result. With no profile or an empty subscription_id it opens
     * SubscriptionActivity. When amc_required is "Yes" it opens AmcActivity with the amc details.
     * Otherwise it opens AssociateServicesActivity with the item's id; for example,
     * subscription_id "5" with amc_required "No" opens AssociateServicesActivity.
     */
    override  fun associateItemClick(operation: JSONObject, pos: Int) {
        if (profileData != null) {
            if (profileData!!.subscription_id!=null && profileData!!.subscription_id!!.length>0) {
                if (amcRequired!=null && amcRequired.equals("Yes",ignoreCase = true)) {
                    val intent = Intent(baseContext, AmcActivity::class.java)
                    intent.putExtra("amc",amc)
                    intent.putExtra("amc_image",amcImage)
                    intent.putExtra("amc_description",amcDescription)
                    startActivity(intent)
                }


                else {
                    val i = Intent(baseContext, AssociateServicesActivity::class.java)
                    // Only the item's id string is sent under the "json" key; optString gives ""
                    // when the item has no id.
                    i.putExtra("json", operation.optString("id"))
                    if(pic!=null) {
                        i.putExtra("profile", pic)
                    }
                    startActivity(i)
                }


            } else {
                startActivity(Intent(baseContext, SubscriptionActivity::class.java))
                toast("Subscribe now to view")

            }
        } else {
            // profileData is also null while the profile request is still pending or after it
            // failed, so a tap at that point leads to the subscription screen.
            startActivity(Intent(baseContext, SubscriptionActivity::class.java))
            toast("Subscribe now to view")

        }
    }
}

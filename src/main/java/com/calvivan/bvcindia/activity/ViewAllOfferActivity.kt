/*
 * Shows member offers in a two-column grid and lets a subscribed member claim one. onCreate loads
 * the stored user from DbHelper, then fills the grid from a JSON array passed in the launching
 * Intent, or fetches offers from the server when that array is missing or empty, and also starts a
 * profile request. Tapping an offer relies on profileData and the amc fields that getProfile fills
 * in, so until that response arrives every tap goes to SubscriptionActivity. Claiming calls
 * applyOffer, which reloads the list through getYourOffer on success. The isVisible flag, true
 * from onCreate and false from onDestroy, gates every network callback so none touches views after
 * destruction.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.OfferGridAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import kotlin.text.equals

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ViewAllOfferActivity : AppCompatActivity(), OfferGridAdapter.StoreOnClickListener {
    private var restService: ApiService? = null
    /**
     * Null before onCreate and compared with == true, so null counts as not visible.
     */
    private var isVisible: Boolean? = null
    private var dbHelper: DbHelper? = null
    internal var back: ImageView? = null
    internal var title: TextView? = null
    internal var recyclerView: RecyclerView? = null
    /**
     * Shared progress dialog, built once in onCreate and toggled only through setDialog:
     * applyOffer shows it and getYourOffer's responses dismiss it.
     */
    private var dialog: AlertDialog? = null
    internal var spinner1: Spinner? = null
    var option1List = ArrayList<String>()
    /**
     * Offers currently bound to the grid: first parsed from the "array" extra, later replaced by
     * the "data" array from getYourOffer.
     */
    private var associateArray: JSONArray? = null
    internal var profilepic: CircularImageView? = null

    var user: User? = null
    /**
     * Set by getProfile from the profile's "subscription" object; amc, amcImage and amcDescription
     * are only assigned when amcRequired equals "Yes" ignoring case, and are then forwarded to
     * AmcActivity.
     */
    var amcRequired: String? = null
    var amcImage: String? = null
    var amc: String? = null
    var amcDescription: String? = null
    /**
     * Null until getProfile succeeds; offerItemClick treats null as "not subscribed".
     */
    var profileData: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_offer)
        isVisible = true
        restService = (this.application as MainApplication).client
        // The progress dialog's content is the progressdialog layout inflated with no parent.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // The stored user is a JSON string parsed into User, whose auth token goes into each
        // request as "Bearer " + auth. With no stored data user stays null, and each request
        // method then throws on user!! and ends in its own catch block.
        var userData = dbHelper!!.getuserData()
        if (userData != null) {
            if (!userData.isEmpty()) {
                user = Gson().fromJson(userData, object : TypeToken<User>() {}.type)
            }
        }
        title = findViewById(R.id.tv_title2)
        title!!.text = "Member Offer"

        back = findViewById(R.id.iv_back)
        profilepic = findViewById(R.id.iv_profile)
        recyclerView = findViewById(R.id.rv_list)

        spinner1 = findViewById(R.id.sp_option1)
        // The spinner only ever holds "All" and its selection listener does nothing, so choosing
        // it does not change the list.
        option1List.add("All")
        if (option1List != null) {
            if (option1List.size > 0) {
                val option1Listadapter =
                    ArrayAdapter(this, R.layout.textview_white, option1List)
                spinner1!!.adapter = option1Listadapter
            }
        }
        spinner1!!.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {

                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        profilepic!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(baseContext, ProfileActivity::class.java))
            }
        })

        dbHelper = DbHelper(applicationContext)
        userData = dbHelper!!.getuserData()
        if (userData != null) {
            if (!userData.isEmpty()) {
                user = Gson().fromJson(userData, object : TypeToken<User>() {}.type)
            }
        }

        // The "array" extra is expected to be a JSON array string; a missing or unparsable value
        // leaves associateArray null, which sends the code to getYourOffer below.
        val extras = intent.extras
        if (extras != null) {
            val array = extras.getString("array")
            try { associateArray = JSONArray(array) } catch (e: Exception) { e.printStackTrace() }
        }

        back!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        recyclerView!!.layoutManager =
            GridLayoutManager(applicationContext, 2)

        // Example: an extra holding three offers is shown directly with no request, while "[]" or
        // no extra triggers getYourOffer.
        if (associateArray != null) {
            if (associateArray!!.length() > 0) {
                val adapter =
                    OfferGridAdapter(applicationContext, associateArray!!, this)
                recyclerView!!.adapter = adapter
            }else{
                getYourOffer()
            }
        }else{
            getYourOffer()
        }


        // Runs whichever branch filled the grid; its result arrives asynchronously and is needed
        // before taps can open offers.
        getProfile()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so any response arriving afterwards skips its UI work.
        isVisible = false
        super.onDestroy()
    }

    /**
     * Chooses one of three outcomes: no profile or an empty subscription_id opens
     * SubscriptionActivity with a toast; a subscription with amcRequired "Yes" (any case) opens
     * AmcActivity; otherwise the offer popup opens. Example: subscription_id "12" with
     * amc_required "no" shows the popup, while "YES" goes to AmcActivity.
     */
    override fun offerItemClick(operation: JSONObject, pos: Int) {
        if (profileData != null) {
            if (profileData!!.subscription_id != null && profileData!!.subscription_id!!.length > 0) {
                if (amcRequired != null && amcRequired.equals("Yes", true)) {
                    startActivity(
                        Intent(
                            baseContext,
                            AmcActivity::class.java
                        ).putExtra("amc", amc)
                            .putExtra("amc_image", amcImage)
                            .putExtra("amc_description", amcDescription)
                    )
                } else {
                    // A local bottom dialog, separate from the progress dialog field; it is passed
                    // to applyOffer so the claim response can close it.
                    val dialog = Dialog(this, R.style.BottomDialogs)
                    val view =
                        LayoutInflater.from(this)
                            .inflate(R.layout.offer_details_popup, null)
                    val image = view.findViewById<ImageView>(R.id.tv_image)
                    val close = view.findViewById<ImageView>(R.id.iv_close)
                    val btitle = view.findViewById<TextView>(R.id.tv_title)
                    val claim = view.findViewById<Button>(R.id.tv_claim)
                    val des = view.findViewById<TextView>(R.id.tv_desc)

                    btitle.text = operation.optString("title")
                    // The flag-taking Html.fromHtml overload exists only from API 24 (N); older
                    // devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val descFromHtml = Html.fromHtml(
                            operation.optString("description"),
                            Html.FROM_HTML_MODE_COMPACT
                        )
                        des.setText(descFromHtml)

                    } else {
                        val descFromHtml =
                            Html.fromHtml(operation.optString("description"))
                        des.setText(descFromHtml)

                    }
                    close.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            dialog.dismiss()
                        }
                    })

                    claim.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Connectivity is checked before sending; optString("id") gives an
                            // empty string when the offer has no id.
                            if (NetworkUtil().isNetworkAvailable(applicationContext)
                            ) {
                                val offerId = operation.optString("id")
                                applyOffer(offerId, dialog)
                            } else {
                                toast("No internet connection")
                            }
                        }
                    })

                    // The offer's "image" value is a path appended to the shared image base URL.
                    val imageUrl =
                        GlobalData.IMAGE_BASE_URL + operation.optString("image")

                    Glide.with(applicationContext).load(imageUrl)
                        .placeholder(R.drawable.placeholder_small).into(image)
                    dialog.setCancelable(true)
                    dialog.setContentView(
                        view,
                        LinearLayout.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT
                        )
                    )
                    dialog.show()
                }

            } else {
                startActivity(
                    Intent(
                        baseContext,
                        SubscriptionActivity::class.java
                    )
                )
                toast("Subscribe now to view")
            }
        } else {
            startActivity(
                Intent(
                    baseContext,
                    SubscriptionActivity::class.java
                )
            )
            toast("Subscribe now to view")
        }

    }

    /**
     * Shows the progress dialog and posts the claim for offer_id. On success the progress dialog
     * stays up and is dismissed by the getYourOffer response that follows; on a non-success
     * status, an empty body, a JSON error, a network failure or a thrown exception it is dismissed
     * here with a toast.
     */
    private fun applyOffer(offer_id: String, offerDialog: Dialog?) {
        try {
            setDialog(true)
            val call = restService!!.getApplyOffer(
                "Bearer " + user!!.auth,
                offer_id
            )
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        try {
                            // The offer popup is closed on any response, before the status is
                            // checked.
                            if (offerDialog != null && offerDialog.isShowing) {
                                offerDialog.dismiss()
                            }
                            if (response.body() != null) {
                                // The Gson body is re-serialised into an org.json object for
                                // optString access; optString returns "" for a missing key, so the
                                // toast then falls back to "No Data found".
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val m = `object`.optString("message")
                                if (status.equals("success", true)) {
                                    toast(m!!)
                                    // Sends an implicit broadcast with action "update_home" before
                                    // reloading this screen's list.
                                    sendBroadcast(Intent().setAction("update_home"))
                                    getYourOffer()
                                } else {
                                    setDialog(false)
                                    toast(m!!)
                                }
                            } else {
                                setDialog(false)
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            setDialog(false)
                            toast("Something went wrong")
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        Log.e("dd", call.request().toString())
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
     * Fetches the member's offers without showing the progress dialog itself, but dismisses it on
     * every response or failure, which ends the spinner that applyOffer started. "auth_required"
     * clears the stored user and restarts at SplashActivity_kotlin; "success" rebinds the grid;
     * any other status only dismisses the dialog.
     */
    private fun getYourOffer() {
        try {
            val call = restService!!.getOffer(
                "Bearer " + user!!.auth
            )
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val m = `object`.optString("message")
                                if (status.equals("auth_required", true)) {
                                    toast(m!!)
                                    DbHelper(applicationContext).deleteUserData()
                                    val mainIntent =
                                        Intent(baseContext, SplashActivity_kotlin::class.java)
                                    // NEW_TASK with CLEAR_TASK removes this activity and the rest
                                    // of the back stack so the splash screen starts fresh.
                                    mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(mainIntent)

                                } else if (status.equals("success", true)) {
                                    // getJSONArray throws JSONException when "data" is missing or
                                    // not an array, which lands in the catch below with a toast.
                                    associateArray = `object`.getJSONArray("data")
                                    if (associateArray != null) {
                                        if (associateArray!!.length() > 0) {
                                            // The old adapter is detached and a new one built over
                                            // the fresh array; an empty array hides the grid.
                                            recyclerView!!.setAdapter(null)
                                            val adapter =
                                                OfferGridAdapter(
                                                    applicationContext,
                                                    associateArray!!,
                                                    this@ViewAllOfferActivity
                                                )
                                            recyclerView!!.setAdapter(adapter)
                                            recyclerView!!.setVisibility(View.VISIBLE)
                                        } else {
                                            recyclerView!!.setVisibility(View.GONE)
                                        }
                                    }else {
                                        recyclerView!!.setVisibility(View.GONE)
                                    }
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("something went wrong")
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        toast(t.message ?: "Something went wrong")
                        setDialog(false)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast("Something went wrong")
                setDialog(false)
            }
        }

    }

    /**
     * Loads the profile to set profileData, the avatar image and the AMC fields used by
     * offerItemClick. It never touches the progress dialog, and network failures and thrown
     * exceptions are silent apart from a logged stack trace.
     */
    private fun getProfile() {
        try {
            val call = restService!!.getProfile(
                "Bearer " + user!!.auth
            )
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (isVisible == true) {
                        try {
                            if (response.body() != null) {
                                val `object` = JSONObject(response.body()!!.toString())
                                val status = `object`.optString("status")
                                val m = `object`.optString("message")
                                if (status.equals("success", true)) {
                                    // getJSONObject throws JSONException when "data" is absent,
                                    // and the catch below only logs it.
                                    val jsonObject = `object`.getJSONObject("data")
                                    if (jsonObject != null) {
                                        val gson = Gson()
                                        profileData =
                                            gson.fromJson(jsonObject.toString(), object : TypeToken<User>() {}.type)

                                        if (profileData != null && profileData!!.photo != null) {
                                            Glide.with(applicationContext)
                                                .load(profileData!!.photo).into(profilepic!!)
                                        }
                                        // getJSONObject and getString throw when "subscription" or
                                        // a key is missing; profileData is already set by then, so
                                        // amcRequired keeps its earlier value. Example: a profile
                                        // with no "subscription" leaves amcRequired null, so a tap
                                        // with a subscription_id shows the popup.
                                        val subscriptionJson =
                                            jsonObject.getJSONObject("subscription")
                                        amcRequired = subscriptionJson.getString("amc_required")
                                        if (amcRequired != null && amcRequired.equals("Yes", true)) {
                                            amc = subscriptionJson.getString("amc")
                                            amcImage = subscriptionJson.getString("amc_image")
                                            amcDescription =
                                                subscriptionJson.getString("amc_description")
                                        }


                                    }

                                } else {
                                    toast(m!!)
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }

                // Failure is ignored; profileData stays null and taps keep routing to
                // SubscriptionActivity.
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
     * The single place that shows or hides the shared progress dialog; the null checks cover calls
     * made before onCreate builds it.
     */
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
     * Uses the application context so it can run from callbacks; an empty message is replaced with
     * "No Data found".
     */
    private fun toast(mes: String) {
        var m = mes
        if (m.isEmpty())
            m = "No Data found"

        Toast.makeText(applicationContext, m, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Shows two grids of coupons, a bottom sheet of redeemed-coupon history, and a confirm step that
 * leads from a tapped coupon to the associate detail screen. onCreate loads the stored user from
 * DbHelper as JSON and reads the title, vendor_id and id extras. It then starts the main coupon
 * request and one of two additional-coupon requests, chosen by whether a vendor id was passed.
 * Each Retrofit callback hides the shared progress dialog and fills a two-column grid with the
 * vendor coupon adapter, with this activity as its click listener. Callbacks first check
 * isVisible, which onDestroy clears, so they skip UI work once the activity is destroyed.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.CouponHistoryAdapter
import com.calvivan.bvcindia.vendor.adapter.VenCouponListAdapter as CouponListAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.circleImage.CircularImageView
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
import android.view.LayoutInflater

/**
 * Implements the adapter's NotifyOnClickListener so taps on coupons in either grid arrive at
 * associateItemClick with the coupon's JSON object and position.
 */
class ViewAllCouponActivity : AppCompatActivity(), CouponListAdapter.NotifyOnClickListener {

    internal var back: ImageView? = null
    internal var profilepic: CircularImageView? = null
    /**
     * One progress dialog shared by every request that calls setDialog. Because onCreate starts
     * two requests at once, the first response to arrive dismisses it while the other may still be
     * pending.
     */
    private var dialog: AlertDialog? = null

    internal var recyclerView: RecyclerView? = null
    internal var rv_list_additional: RecyclerView? = null
    /**
     * The data array from the last successful main coupon response, kept only to build that grid's
     * adapter.
     */
    private var couponArray: JSONArray? = null
    /**
     * Sent to the server as the coupon type filter. It holds the literal "null" when the title
     * extra is missing.
     */
    var strtitle = ""
    /**
     * Filled from the vendor_id extra. It decides which additional-coupon endpoint onCreate calls.
     */
    var strVendorID = ""
    var strID = ""

    /**
     * Written by both additional-coupon requests. Only one of them runs per onCreate, so they
     * never compete for it.
     */
    private var couponArray_Additional: JSONArray? = null
    internal var lytAdditional: LinearLayout? = null

    internal var viewHistory: Button? = null

    private var restService: ApiService? = null
    /**
     * True from onCreate until onDestroy. Callbacks compare it with == true, so a null value also
     * counts as not visible.
     */
    private var isVisible: Boolean? = null
    var user: User? = null
    private var dbHelper: DbHelper? = null
    /**
     * JSON text of the categories object returned by getAssociateDetails, read back through
     * getCatObj when building the intent.
     */
    private var catObj = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_coupon)
        isVisible = true
        // The Retrofit service comes from the application object, so every request in this screen
        // goes through the same client.
        restService = (application as MainApplication).client

        // The progress dialog is built once from the progressdialog layout and then only shown and
        // hidden.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()

        dbHelper = DbHelper(applicationContext)
        // The user is stored as a JSON string. If it is null or empty, user stays null and each
        // later user!!.auth throws inside the request's try block, which then reports the error
        // instead of sending anything.
        val userResult = dbHelper!!.getuserData()
        if (userResult != null && userResult.isNotEmpty())
            user = Gson().fromJson(userResult, object : TypeToken<User>() {}.type)

        back = findViewById(R.id.iv_back)
        profilepic = findViewById(R.id.iv_profile)
        recyclerView = findViewById(R.id.rv_list)
        rv_list_additional = findViewById(R.id.rv_list_additional)
        viewHistory = findViewById(R.id.tv_viewhistory)
        lytAdditional = findViewById(R.id.lytAdditional)
        rv_list_additional = findViewById(R.id.rv_list_additional)

        profilepic!!.setOnClickListener { view ->
            val intent = Intent(baseContext, ProfileActivity::class.java)
            startActivity(intent)
        }

        // History is fetched only when a network is available. Otherwise the tap just shows a
        // toast.
        viewHistory!!.setOnClickListener { view ->
            if (NetworkUtil().isNetworkAvailable(applicationContext))
                getRedeemedCoupon()
            else
                toast("No internet connection")
        }

        strtitle = intent.getStringExtra("title") ?: "null"

        try {
            // getStringExtra returns null for a missing key, and toString() on a null String?
            // gives the text "null". A missing extra therefore becomes "null" rather than
            // throwing.
            strVendorID = intent.getStringExtra("vendor_id").toString()
            strID = intent.getStringExtra("id").toString()
        } catch (ee: Exception) {
            ee.printStackTrace()
        }

        // The main grid always loads. For the second grid, vendor_id "12" selects
        // getYourAdditionalCoupon, while a missing extra ("null") selects the _All variant. Both
        // variants still send strVendorID and strID as they are.
        getYourCoupon()
        if (strVendorID != "" && strVendorID != "null") {
            getYourAdditionalCoupon()
        } else {
            getYourAdditionalCoupon_All()
        }
        back!!.setOnClickListener { onBackPressed() }
    }

    /**
     * Requests coupons of type strtitle with the bearer token. A success with a non-empty data
     * array replaces the main grid's layout manager and adapter. An empty array or a non-success
     * status leaves the grid unchanged and shows nothing. A null body, which Retrofit gives for
     * non-2xx replies, shows a generic toast.
     */
    private fun getYourCoupon() {
        try {
            setDialog(true)
            restService!!.getYourCoupon_ventor_type("Bearer " + user!!.auth, strtitle)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // Skips all UI work, including hiding the dialog, when the response
                        // arrives after onDestroy.
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val res = response.body()!!.toString()
                                    val jsonObject = JSONObject(res)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        // getJSONArray throws JSONException when "data" is missing
                                        // or not an array. The catch below then shows the
                                        // exception message.
                                        couponArray = jsonObject.getJSONArray("data")
                                        if (couponArray != null && couponArray!!.length() > 0) {
                                            // Two-column grid. A new adapter is built on every
                                            // successful response instead of updating the old one.
                                            val manager = GridLayoutManager(applicationContext, 2)
                                            recyclerView!!.layoutManager = manager
                                            val adapter = CouponListAdapter(
                                                applicationContext,
                                                couponArray!!,
                                                this@ViewAllCouponActivity
                                            )
                                            recyclerView!!.adapter = adapter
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
                    }//end of on response

                    // Reached on network errors or a body that cannot be converted. It shows the
                    // throwable's message, or a fallback when that message is null.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            toast(t.message ?: "Something went wrong")
                            setDialog(false)
                        }
                    }
                })//end of service
        } catch (ee: Exception) {
            ee.printStackTrace()
            if (isVisible == true) {
                toast(ee.message ?: "Something went wrong")
                setDialog(false)
            }
        }

    }

    /**
     * Loads extra coupons for one vendor, passing strVendorID and strID. Unlike the main grid,
     * this section is hidden when the data array is empty or the body is null. A non-success
     * status leaves its visibility as it was.
     */
    private fun getYourAdditionalCoupon() {
        try {
            setDialog(true)
            restService!!.getYourCoupon_Additional(
                "Bearer " + user!!.auth,
                strVendorID, strID
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val res = response.body()!!.toString()
                                    val jsonObject = JSONObject(res)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        couponArray_Additional = jsonObject.getJSONArray("data")
                                        if (couponArray_Additional != null && couponArray_Additional!!.length() > 0) {
                                            val manager = GridLayoutManager(applicationContext, 2)
                                            rv_list_additional!!.layoutManager = manager
                                            val adapter = CouponListAdapter(
                                                applicationContext,
                                                couponArray_Additional!!,
                                                this@ViewAllCouponActivity
                                            )
                                            rv_list_additional!!.adapter = adapter
                                            // The section's container is shown only once its grid
                                            // has rows.
                                            lytAdditional!!.visibility = View.VISIBLE
                                        } else {
                                            lytAdditional!!.visibility = View.GONE
                                        }
                                    }
                                } else {
                                    lytAdditional!!.visibility = View.GONE
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast(e.message!!)
                            }

                        }
                    }//end of on response

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            toast(t.message ?: "Something went wrong")
                            setDialog(false)
                        }
                    }
                })//end of service
        } catch (ee: Exception) {
            ee.printStackTrace()
            if (isVisible == true) {
                toast(ee.message ?: "Something went wrong")
                setDialog(false)
            }
        }

    }

    /**
     * Same handling as getYourAdditionalCoupon but on the _all endpoint. It fills the same array,
     * grid and container, so whichever of the two runs decides what that section shows.
     */
    private fun getYourAdditionalCoupon_All() {
        try {
            setDialog(true)
            restService!!.getYourCoupon_Additional_all(
                "Bearer " + user!!.auth,
                strVendorID, strID
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val res = response.body()!!.toString()
                                    val jsonObject = JSONObject(res)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        couponArray_Additional = jsonObject.getJSONArray("data")
                                        if (couponArray_Additional != null && couponArray_Additional!!.length() > 0) {
                                            val manager = GridLayoutManager(applicationContext, 2)
                                            rv_list_additional!!.layoutManager = manager
                                            val adapter = CouponListAdapter(
                                                applicationContext,
                                                couponArray_Additional!!,
                                                this@ViewAllCouponActivity
                                            )
                                            rv_list_additional!!.adapter = adapter
                                            lytAdditional!!.visibility = View.VISIBLE
                                        } else {
                                            lytAdditional!!.visibility = View.GONE
                                        }
                                    }
                                } else {
                                    lytAdditional!!.visibility = View.GONE
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast(e.message!!)
                            }

                        }
                    }//end of on response

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            toast(t.message ?: "Something went wrong")
                            setDialog(false)
                        }
                    }
                })//end of service
        } catch (ee: Exception) {
            ee.printStackTrace()
            if (isVisible == true) {
                toast(ee.message ?: "Something went wrong")
                setDialog(false)
            }
        }

    }

    /**
     * Plain accessors for catObj, used by getAssociateDetails to store the categories JSON and
     * read it back.
     */
    internal fun getCatObj(): String {
        return catObj
    }

    internal fun setCatObj(catObj: String) {
        this.catObj = catObj
    }

    /**
     * Fetches the user's redeemed coupons and branches on the response status. "auth_required"
     * shows the server message, deletes the stored user and restarts the splash screen. "success"
     * with rows opens the history sheet, and "success" with no rows shows "Not found". Any other
     * status shows the server message, which toast turns into "No Data found" when it is empty.
     */
    private fun getRedeemedCoupon() {
        try {
            setDialog(true)
            restService!!.getRedeemedCoupon("Bearer " + user!!.auth)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val res = response.body()!!.toString()
                                    val jsonObject = JSONObject(res)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("auth_required", ignoreCase = true)) {
                                        toast(message)
                                        DbHelper(applicationContext).deleteUserData()
                                        val intent =
                                            Intent(baseContext, SplashActivity_kotlin::class.java)
                                        // CLEAR_TASK together with NEW_TASK removes every activity
                                        // in the task, so back navigation cannot return to a
                                        // screen that needs the deleted login.
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    } else if (status.equals("success", ignoreCase = true)) {
                                        // This local array shadows the field of the same name, so
                                        // the main grid's data is left untouched.
                                        val couponArray = jsonObject.getJSONArray("data")
                                        if (couponArray != null && couponArray.length() > 0) {
                                            detailDialog(couponArray)
                                        } else {
                                            toast("Not found")
                                        }
                                    } else {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                // JSON errors here show a fixed text instead of the exception
                                // message used by the coupon requests.
                                e.printStackTrace()
                                toast("failed to update")
                            }

                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) {
                            setDialog(false)
                            toast("failed to update")
                        }
                    }
                })
        } catch (ee: Exception) {
            ee.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }

    }

    /**
     * Opens a cancelable bottom sheet that lists the redeemed coupons vertically through
     * CouponHistoryAdapter. Its back icon dismisses the sheet. The content is laid out full width
     * and only as tall as its rows.
     */
    private fun detailDialog(array: JSONArray) {
        val mBottomSheetDialog = BottomSheetDialog(this, R.style.BottomDialogs)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.view_redeemed_coupon, null)
        val iv_back = sheetView.findViewById<ImageView>(R.id.iv_back)
        val rv_list = sheetView.findViewById<RecyclerView>(R.id.rv_list)
        mBottomSheetDialog.setCancelable(true)
        rv_list!!.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        val adapter = CouponHistoryAdapter(applicationContext, array)
        rv_list.adapter = adapter
        iv_back.setOnClickListener { mBottomSheetDialog.dismiss() }
        mBottomSheetDialog.setContentView(
            sheetView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        mBottomSheetDialog.show()
    }

    /**
     * The ?. calls make this do nothing if the dialog has not been built yet.
     */
    private fun setDialog(show: Boolean) {
        if (show) {
            dialog?.show()
        } else
            dialog?.dismiss()
    }

    /**
     * An empty message, such as a server message of "", is shown as "No Data found". The
     * application context keeps the toast from holding a reference to this activity.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty())
            mes = "No Data found"
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * isVisible is cleared before super.onDestroy so that callbacks still in flight see false and
     * skip their UI work.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Called by either grid's adapter when a coupon is tapped. It uses the framework AlertDialog
     * rather than the androidx one imported above. Choosing Yes passes the coupon's vendor_id,
     * category_id and code on, and optString gives "" for any missing key. Choosing No only closes
     * the dialog.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int) {
        try {
            val alertDialog = android.app.AlertDialog.Builder(this)

            // Setting Dialog Title
            alertDialog.setTitle("Have You Copied Your Coupon Code ?")

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(
                "Yes"
            ) { dialog1, which ->
                try {
                    getAssociateDetails(
                        operation.optString("vendor_id").toString(),
                        operation.optString("category_id").toString(),
                        operation.optString("code").toString()
                    )
                } catch (ee: Exception) {
                    ee.printStackTrace()
                }
            }

            // Setting Negative "NO" Button
            alertDialog.setNegativeButton(
                "No"
            ) { dialog1, which ->
                // do nothing
            }

            // Showing Alert Message
            alertDialog.show()
        } catch (ee: Exception) {
            ee.printStackTrace()
        }
    }

    /**
     * Fetches the category record for the tapped coupon. This request shows no progress dialog and
     * does not check isVisible. "auth_required" clears the stored user and restarts the splash
     * screen without a toast. A null body is silently ignored, and JSON errors are only printed.
     */
    private fun getAssociateDetails(vendor_id: String, strcatid: String, strCoupn: String) {
        try {
            restService!!.getAssociateService_get(
                "Bearer " + user!!.auth,
                vendor_id, strcatid
            )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        try {
                            if (response.body() != null) {
                                val res = response.body()!!.toString()
                                val jsonObject = JSONObject(res)
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent =
                                        Intent(baseContext, SplashActivity_kotlin::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws if "data" or its "categories" object is
                                    // missing. The catch below only prints the error, so the user
                                    // sees no change.
                                    val data = jsonObject.getJSONObject("data")
                                    val obj = data.getJSONObject("categories")
                                    // The categories JSON goes through catObj and is read straight
                                    // back as the "json" extra.
                                    setCatObj(obj.toString())
                                    val mainIntent =
                                        Intent(baseContext, AssociateDetailActivity::class.java)
                                    mainIntent.putExtra("json", getCatObj())
                                    // The coupon array and profile extras are sent empty. The
                                    // coupon code travels as "strcoupon".
                                    mainIntent.putExtra("couponArray", "")
                                    mainIntent.putExtra("profile", "")
                                    mainIntent.putExtra("strcoupon", strCoupn)
                                    startActivity(mainIntent)
                                    // This activity finishes after starting the detail screen, so
                                    // pressing back there does not return to the coupon grids.
                                    finish()
                                } else {
                                    toast(message)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        TODO("Not yet implemented")
                    }
                })
        } catch (ee: Exception) {
            ee.printStackTrace()
        }

    }
}

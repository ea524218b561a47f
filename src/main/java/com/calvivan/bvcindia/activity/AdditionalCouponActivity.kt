/*
 * Shows two grids of extra coupons for the signed-in user's subscription plan, switched by two tab
 * buttons, and lets the user buy a coupon from the wallet or after a wallet top-up. Each onResume
 * calls getProfile, which uses the stored token to read the user id and plan id. It then fires the
 * BVC coupon request, the vendor coupon request and the dashboard request that records the wallet
 * balance. Tapping a BVC row opens a detail dialog whose buy button compares walletBalance with
 * the price and either calls Additional_amount or starts AddToWalletActivity_bvc. Every onResponse
 * handler checks isVisible, which onDestroy clears, before touching views.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.VendorAdditionalAdapter
import com.calvivan.bvcindia.model.SubscriptionModel
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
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
 * Implements VendorAdditionalAdapter.StoreOnClickListener, whose bvccouponItemClick is overridden
 * below. The nested BvcCouponAdapter also calls that same method directly on the activity
 * reference it is given.
 */
class AdditionalCouponActivity : AppCompatActivity(),
    VendorAdditionalAdapter.StoreOnClickListener {

    /**
     * View references stay null until onCreate finds them, and later code dereferences them with
     * !!. Any new method that uses them must therefore only run after setContentView.
     */
    internal var recyclerView: RecyclerView? = null
    private var dbHelper: DbHelper? = null
    var user: User? = null
    var profileData: User? = null
    private var restService: ApiService? = null
    private var dialog: AlertDialog? = null
    /**
     * Holds the last "data" arrays from the two coupon requests. Each successful load replaces
     * them, and the adapter reads the same array object rather than a copy.
     */
    private var BvccouponArray: JSONArray? = null
    private var vendorArray: JSONArray? = null
    internal var txtvendor: TextView? = null
    internal var txtother: TextView? = null
    internal var back: ImageView? = null
    internal var ll_vendor_Coupon: LinearLayout? = null
    internal var ll_bvc_Coupon: LinearLayout? = null
    internal var btnvendor: LinearLayout? = null
    internal var btnother: LinearLayout? = null
    internal var progress_bvc_cupon: ProgressBar? = null
    internal var progress_vendor_cupon: ProgressBar? = null
    internal var rv_list_vendor: RecyclerView? = null
    /**
     * Stays null until getDashboard succeeds. A buy tapped before then fails the null check in the
     * buy button and takes the top-up route.
     */
    private var walletBalance: String? = null
    var subscriptionModel: SubscriptionModel? = null
    /**
     * Both are set in getProfile's success branch. The buy button forwards them to
     * AddToWalletActivity_bvc, and Additional_amount sends them in its request.
     */
    var strplanID: String? = null
    var struserID: String? = null
    /**
     * Set to true in onCreate and false in onDestroy. Asynchronous callbacks test it so they do
     * not update views or dialogs of a destroyed activity.
     */
    private var isVisible: Boolean? = null
    /**
     * Only tested for non-null in the ?.let blocks that build adapters, so once onCreate has run
     * those blocks always produce an adapter. The adapters receive this@AdditionalCouponActivity,
     * not this field.
     */
    private var activity: AdditionalCouponActivity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additional_coupon)
        activity = AdditionalCouponActivity()
        isVisible = true
        restService = (application as MainApplication).client
        // One progress dialog is built here and shared by every setDialog call, so the dashboard
        // and purchase requests show and hide the same instance.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // getuserData returns the saved user as a JSON string. When that string is null or empty,
        // user stays null, and the user!!.auth read inside getProfile throws in its try block, so
        // nothing loads.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            val type = object : TypeToken<User>() {

            }.type
            user = Gson().fromJson(userData, type)

        }
        back = findViewById(R.id.iv_back)
        ll_vendor_Coupon = findViewById(R.id.ll_vendor_Coupon)
        ll_bvc_Coupon= findViewById(R.id.ll_bvc_Coupon)
        btnvendor= findViewById(R.id.btnvendor)
        btnother= findViewById(R.id.btnother)
        txtvendor = findViewById(R.id.txtvendor)
        txtother = findViewById<View>(R.id.txtother) as TextView
        progress_bvc_cupon = findViewById(R.id.progress_bvc_cupon)
        progress_vendor_cupon = findViewById(R.id.progress_vendor_cupon)
        recyclerView = findViewById(R.id.rv_list)
        rv_list_vendor = findViewById(R.id.rv_list_vendor)
        // Each RecyclerView gets its own GridLayoutManager because a LayoutManager that is already
        // attached to one RecyclerView cannot be attached to a second one. Both grids use two
        // columns.
        val gridLayoutManagers :RecyclerView.LayoutManager = GridLayoutManager(this, 2)
        rv_list_vendor!!.layoutManager = gridLayoutManagers
        val gridLayoutManager :RecyclerView.LayoutManager = GridLayoutManager(this, 2)
        recyclerView!!.layoutManager = gridLayoutManager

        back!!.setOnClickListener { onBackPressed() }
        // The two tab handlers mirror each other. The pressed tab shows its list container, hides
        // the other, gets the red border background and the blackred text colour, and the other
        // tab is reset to no background with black_de text.
        btnvendor!!.setOnClickListener {
            ll_vendor_Coupon!!.visibility=View.VISIBLE
            ll_bvc_Coupon!!.visibility=View.GONE
            btnvendor!!.background = resources.getDrawable(R.drawable.bg_border_red)
            btnother!!.background = null
            txtvendor!!.setTextColor(resources.getColor(R.color.blackred))
            txtother!!.setTextColor(resources.getColor(R.color.black_de))
        }
        btnother!!.setOnClickListener {
            ll_vendor_Coupon!!.visibility=View.GONE
            ll_bvc_Coupon!!.visibility=View.VISIBLE
            btnvendor!!.background = null
            btnother!!.background = resources.getDrawable(R.drawable.bg_border_red)
            txtvendor!!.setTextColor(resources.getColor(R.color.black_de))
            txtother!!.setTextColor(resources.getColor(R.color.blackred))
        }

        // Sets the starting state to match a press on btnother, so the BVC coupon list is the tab
        // shown first.
        ll_vendor_Coupon!!.visibility =View.GONE
        ll_bvc_Coupon!!.visibility=View.VISIBLE
        btnvendor!!.background = null
        btnother!!.background = resources.getDrawable(R.drawable.bg_border_red)
        txtvendor!!.setTextColor(resources.getColor(R.color.black_de))
        txtother!!.setTextColor(resources.getColor(R.color.blackred))

    }

    /**
     * First step of the loading chain. Only a "success" status with a "data" object continues into
     * the coupon and dashboard requests; any other status toasts the server message, and a null
     * body toasts a generic error.
     */
    private fun getProfile() {
        try {
            restService!!.getProfile("Bearer " + user!!.auth).

                enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (isVisible == true)
                        {
                            try {
                                if (response.body() != null) {


                                    val jsonString = response.body()!!.toString()
                                    val jsonObject = JSONObject(jsonString)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        // getJSONObject throws JSONException when "data" is
                                        // missing. The catch below then toasts that exception's
                                        // message.
                                        val profile = jsonObject.getJSONObject("data")
                                        if (profile != null) {
                                            val gson = Gson()
                                            profileData = gson.fromJson(profile.toString(), object : TypeToken<User>() {

                                            }.type)
                                            struserID=profileData!!.id
                                            subscriptionModel=profileData!!.subscription
                                            // A plan_id of 3 is sent as "3". If the profile has no
                                            // subscription, the safe call yields null, and
                                            // toString turns it into the text "null", which is
                                            // what both requests then receive.
                                            getBVCCoupon(subscriptionModel?.plan_id.toString())
                                            getVendorCoupon(subscriptionModel?.plan_id.toString())
                                            // Assigned after the two requests are queued but in
                                            // the same main-thread pass. Retrofit delivers Android
                                            // callbacks on the main thread, so strplanID is set
                                            // before any coupon row can be tapped.
                                            strplanID=subscriptionModel?.plan_id.toString()
                                            getDashboard()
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

                    override fun onFailure(
                        call: Call<JsonObject>,
                        t: Throwable
                    ) {
                        toast(t.message ?: "Something went wrong")
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the BVC coupons for the given plan into recyclerView. The progress bar is hidden on
     * every outcome: response, failure or a thrown exception.
     */
    private fun getBVCCoupon(strPlanid: String) {
        try {
            restService!!.getBvcCoupon_additional("Bearer " + user!!.auth,strPlanid).

                enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (isVisible == true) {
                            // Hidden before parsing so the spinner disappears even when the body
                            // is null or the status is not "success".
                            progress_bvc_cupon!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {
                                    val jsonString = response.body()!!.toString()
                                    val jsonObject = JSONObject(jsonString)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    // A non-"success" status shows no toast and leaves the grid in
                                    // whatever state it had before.
                                    if (status.equals("success", ignoreCase = true)) {
                                        BvccouponArray = jsonObject.getJSONArray("data")
                                        // An empty array, for example "data": [], hides the grid
                                        // instead of attaching an adapter with no rows.
                                        if (BvccouponArray != null && BvccouponArray!!.length() > 0) {
                                            // BvcCouponAdapter is the nested class below.
                                            val recycleViewAdapter = activity?.let {
                                                BvcCouponAdapter(
                                                    this@AdditionalCouponActivity,
                                                    BvccouponArray!!,
                                                    this@AdditionalCouponActivity
                                                )
                                            }

                                            recyclerView!!.adapter = recycleViewAdapter
                                            recyclerView!!.visibility = View.VISIBLE
                                        } else {
                                            recyclerView!!.visibility = View.GONE
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                progress_bvc_cupon!!.visibility = View.GONE
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<JsonObject>,
                        t: Throwable
                    ) {
                        if (isVisible == true) {
                            progress_bvc_cupon!!.visibility = View.GONE
                        }

                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progress_bvc_cupon!!.visibility = View.GONE
            }
        }

    }
    /**
     * Same flow as getBVCCoupon but for vendor coupons shown in rv_list_vendor through
     * VendorAdditionalAdapter. Building that adapter is wrapped in its own try, so an exception
     * from its constructor only prints a stack trace and leaves the grid as it was.
     */
    private fun getVendorCoupon(strPlanid: String) {
        try {
            restService!!.getVendorAdditionalCoupon("Bearer " + user!!.auth,strPlanid).

                enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (isVisible == true) {
                            progress_vendor_cupon!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {
                                    val jsonString = response.body()!!.toString()
                                    val jsonObject = JSONObject(jsonString)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    if (status.equals("success", ignoreCase = true)) {
                                        vendorArray = jsonObject.getJSONArray("data")
                                        if (vendorArray != null && vendorArray!!.length() > 0) {
                                            try {
                                                val recycleViewAdapter: VendorAdditionalAdapter? =
                                                    activity?.let {
                                                        VendorAdditionalAdapter(
                                                            this@AdditionalCouponActivity,
                                                            vendorArray!!,
                                                            this@AdditionalCouponActivity
                                                        )
                                                    }

                                                rv_list_vendor!!.adapter = recycleViewAdapter
                                                rv_list_vendor!!.visibility = View.VISIBLE

                                            } catch (e :Exception){
                                                e.printStackTrace()
                                            }
                                        } else {
                                            rv_list_vendor!!.visibility = View.GONE
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                progress_vendor_cupon!!.visibility = View.GONE
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<JsonObject>,
                        t: Throwable
                    ) {
                        if (isVisible == true) {
                            progress_vendor_cupon!!.visibility = View.GONE
                        }

                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progress_vendor_cupon!!.visibility = View.GONE
            }
        }

    }

    /**
     * Any empty message, such as an optString result for a missing "message" key, is shown as "No
     * Data found" instead of an empty toast.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()

    }

    /**
     * Cleared before super.onDestroy so any later callbacks that check isVisible skip their view
     * updates.
     */
    override fun onDestroy() {
        isVisible=false
        super.onDestroy()
    }

    /**
     * Runs the full loading chain every time the screen comes to the front, including after
     * returning from AddToWalletActivity_bvc. The coupon lists and the wallet balance are
     * therefore refetched each time.
     */
    override fun onResume() {
        super.onResume()

        getProfile()
    }
    /**
     * Binds each JSON object of the BVC coupon array to one card. The third constructor argument
     * is the activity itself, and a card tap is passed to its bvccouponItemClick.
     */
    class BvcCouponAdapter(
        private val context: Context,
        private val modelArrayList: JSONArray,
        private val studioItemClick: AdditionalCouponActivity

    ) : RecyclerView.Adapter<BvcCouponAdapter.MyViewHolder>() {

        /**
         * Inflates a fresh bvc_additional_cuopon_item card for each new holder. Passing false
         * keeps the inflater from attaching it, because RecyclerView attaches the card itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.bvc_additional_cuopon_item, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // A row whose "code" is empty or missing is not bound at all: no click listener, texts
            // or image are set for it.
            if (!modelArrayList.optJSONObject(position).optString("code").equals("")) {
                try {

                    // to set data to textview and imageview of each card layout

                    holder.cardView.setOnClickListener {
                        try {
                            // Arguments are passed in this order: the row's JSON object, its
                            // position, additional_amount, code, category_name and id. The
                            // activity's override receives them as stramount, strcoupon, strcatid
                            // and strid.
                            val operation =
                                modelArrayList.optJSONObject(position)
                            studioItemClick.bvccouponItemClick(
                                operation,
                                position,
                                modelArrayList.optJSONObject(position)
                                    .optString("additional_amount").toString(),
                                modelArrayList.optJSONObject(position).optString("code").toString(),
                                modelArrayList.optJSONObject(position).optString("category_name").toString(),
                                modelArrayList.optJSONObject(position).optString("id").toString()
                            )

                        } catch (e: Exception) {
                            // Any exception thrown while handling the tap is shown to the user as
                            // a long toast instead of crashing the click.
                            Toast.makeText(
                                context,
                                e.message.toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    }
                    holder.txtcuopon.text =
                        modelArrayList.optJSONObject(position).optString("code")
                    holder.txttitle.text = modelArrayList.optJSONObject(position).optString("title")

                    holder.txtvendorname.text = modelArrayList.optJSONObject(position).optString("name")
                    holder.txtservicename.text = modelArrayList.optJSONObject(position).optString("category_name")
                    // The image URL is IMAGE_BASE_URL with the row's "image" value appended; an
                    // image value of a.png loads IMAGE_BASE_URL followed by a.png.
                    // placeholder_small shows while it loads.
                    Glide.with(context)
                        .load(GlobalData.IMAGE_BASE_URL + modelArrayList.optJSONObject(
                            position
                        ).optString("image"))
                        .optionalCenterInside()
                        .placeholder(R.drawable.placeholder_small)
                        .centerInside().into(holder.image)


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Counts every array entry, including rows skipped for an empty code.
         */
        override fun getItemCount(): Int {

            // return the size of the list

            return modelArrayList.length()
        }

        interface StoreOnClickListener {
            fun bvccouponItemClick(
                operation: JSONObject,
                pos: Int,
                stramount: String,
                strcoupon: String,
                strcatid: String,
                strvendorid: String
            )
        }

        /**
         * Declared inner so it can be created inside the adapter. It looks up the card's views
         * once per inflated layout, so onBindViewHolder only sets values.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            // references to the views of each card layout
            internal var cardView: CardView
            internal var txtcuopon: TextView
            internal var image :ImageView
            internal var txttitle:TextView
            internal var txtvendorname:TextView
            internal var txtservicename:TextView
            init {
                cardView = view.findViewById(R.id.ll_layout)
                txtcuopon = view.findViewById(R.id.txtcoupon)
                image =view.findViewById(R.id.iv_image)
                txttitle=view.findViewById(R.id.txttitle)
                txtvendorname=view.findViewById(R.id.txtvendorname)
                txtservicename=view.findViewById(R.id.txtservicename)
            }
        }
    }

    /**
     * Builds the coupon detail dialog from the row's JSON and the passed values, then wires cancel
     * and buy. Any exception while building it becomes a toast, and no dialog is shown.
     */
    override fun bvccouponItemClick(
        operation: JSONObject,
        pos: Int,
        stramount: String,
        strcoupon: String,
        strcatid: String,
        strid: String
    ) {
        try {
            // A local Dialog distinct from the shared progress dialog field. The buy and cancel
            // handlers close only this one.
            val dialog = Dialog(this, R.style.AlertDialogTheme)
            val view =
                LayoutInflater.from(this).inflate(R.layout.additional_coupon_alert, null)
            val img: ImageView = view.findViewById(R.id.tv_image)
            val strfrom: TextView = view.findViewById(R.id.txtfrom)
            val strtodate: TextView = view.findViewById(R.id.txttodate)
            val strcode: TextView = view.findViewById(R.id.txtcode)
            val stramounts: TextView = view.findViewById(R.id.txtamount)
            val strbtncancel: TextView = view.findViewById(R.id.btncancel)
            val strtitle: TextView = view.findViewById(R.id.txttitle)
            val strservicename: TextView = view.findViewById(R.id.txtservice)
            val strbuy: TextView = view.findViewById(R.id.btnbuy)
            val strvendorname:TextView = view.findViewById(R.id.txtvendor)
            val strcuoponvalue:TextView = view.findViewById(R.id.txtcouponamount)
            strfrom.text = operation.optString("starts_on")
            strtodate.text = operation.optString("ends_on")
            strcode.text = operation.optString("code")
            // The price shown here is the additional_amount passed in from the adapter, prefixed
            // with the currency sign. The coupon's own "amount" field is shown separately below.
            stramounts.text ="\u20b9 "+ stramount
            strtitle.text = operation.optString("title")
            strservicename.text = operation.optString("category_name")
            strvendorname.text = operation.optString("name")
            strcuoponvalue.text = "\u20b9 " + operation.optString("amount")

            // Cancel only dismisses the dialog. setCancelable(true) also lets back or an outside
            // tap close it.
            strbtncancel.setOnClickListener{
                dialog.dismiss()
            }

            strbuy.setOnClickListener {

                // When offline, the toast is shown and the dialog stays open, so the user can
                // retry.
                if (NetworkUtil().isNetworkAvailable(applicationContext))
                {
                    // Enough in the wallet: buy from it here (Additional_amount sends its first
                    // argument as coupon_id). Otherwise, or with the balance not known yet, the
                    // wallet is topped up first.
                    val balance = walletBalance?.toDoubleOrNull()
                    // With walletBalance "500" and a price of "199", 500 >= 199 and the purchase
                    // goes through Additional_amount. With "150", or any text that does not parse
                    // as a number, the top-up screen opens instead.
                    val price = stramount.toDoubleOrNull()
                    if (balance != null && price != null && balance >= price) {
                        Additional_amount(strid, strcoupon, operation.optString("category_id"), operation.optString("vendor_id"))
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    // Passes everything needed to finish the purchase after the top-up: price,
                    // coupon id, plan and user ids, category and vendor ids, and the code. The
                    // "function" extra tells the wallet screen this is an additional coupon.
                    val intent_viewMenu = Intent(baseContext, AddToWalletActivity_bvc::class.java)
                    intent_viewMenu.putExtra("amount",stramount)
                    intent_viewMenu.putExtra("function","Additional_coupon")
                    intent_viewMenu.putExtra("id",strid)
                    intent_viewMenu.putExtra("planid",strplanID)
                    intent_viewMenu.putExtra("struserID",struserID)
                    intent_viewMenu.putExtra("category_id",operation.optString("category_id"))
                    intent_viewMenu.putExtra("vendor_id",operation.optString("vendor_id"))
                    intent_viewMenu.putExtra("strcoupon",strcoupon)
                    // Started for a result with request code 100, and the detail dialog is closed
                    // right after.
                    startActivityForResult(intent_viewMenu, 100)
                    dialog.dismiss()
                }
                else
                {
                    toast("No internet connection")
                }
            }
            Glide.with(applicationContext)
                .load(GlobalData.IMAGE_BASE_URL + operation.optString("image"))
                .placeholder(R.drawable.placeholder_small)
                .into(img)

            dialog.setCancelable(true)
            // Sets the inflated view as the dialog content, wrapping its width and matching the
            // parent height.
            dialog.setContentView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            dialog.show()
        }
        catch (e :Exception){
            toast(e.message.toString())
        }
    }

    /**
     * Shows or hides the one progress dialog built in onCreate. With the dashboard and purchase
     * calls running at once, the first response to arrive hides it for both.
     */
    private fun setDialog(show: Boolean) {
        if (show)
        {
            if (dialog != null) dialog!!.show()
        }
        else
        {
            if (dialog != null) dialog!!.dismiss()
        }
    }
    /**
     * Fetches the dashboard only to store wallet_balance for the buy button. The progress dialog
     * is shown for the duration of the call.
     */
    private fun getDashboard() {
        try {
            setDialog(true)
            restService!!.getDashboard("Bearer " + user!!.auth)

                .enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {


                                    val jsonString = response.body()!!.toString()
                                    val jsonObject = JSONObject(jsonString)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")

                                    if (status.equals("success", ignoreCase = true)) {

                                            val dashboard = jsonObject.getJSONObject("data")
                                            // getString throws JSONException when "wallet_balance"
                                            // is missing. The catch then only prints the trace and
                                            // leaves the previous walletBalance in place.
                                            if (dashboard != null && dashboard.getString("wallet_balance") != null) {
                                                // The buy button reads it: with enough, the
                                                // coupon is bought from the wallet.
                                                walletBalance=dashboard.getString("wallet_balance")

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
                toast("something went wrong")
            }
        }
    }
    /**
     * Buys the coupon from the wallet balance. The first parameter, named amount, receives the
     * coupon id strid from the buy button, and strcoupon, strcatid and strvendorid are only
     * forwarded to the success screen.
     */
    private fun Additional_amount(amount:String,strcoupon:String,strcatid:String,strvendorid:String) {
        try {
            setDialog(true)
            // The request carries the token, that first argument, and the plan and user ids saved
            // by getProfile.
            restService!!.additionalcouponAdd("Bearer " + user!!.auth,amount,strplanID,struserID)

                .enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {


                                    val jsonString = response.body()!!.toString()
                                    val jsonObject = JSONObject(jsonString)
                                    val status = jsonObject.optString("status")
                                    val message = jsonObject.optString("message")
                                    // "auth_required" means the stored token is no longer
                                    // accepted. The saved user is deleted and the app restarts at
                                    // SplashActivity_kotlin.
                                    if (status.equals("auth_required", ignoreCase = true)) {

                                        toast(message)
                                        DbHelper(applicationContext).deleteUserData()
                                        val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                        // NEW_TASK together with CLEAR_TASK removes this activity
                                        // and the rest of the back stack, so back cannot return to
                                        // a signed-out coupon screen.
                                        intent.flags =
                                            (Intent.FLAG_ACTIVITY_NEW_TASK
                                                    or
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        startActivity(intent)

                                    } else if (status.equals("success", ignoreCase = true)) {

                                        // The success screen gets the coupon code, category and
                                        // vendor ids, and an empty stramount.
                                        val gotologin = Intent(applicationContext!!, AdditionalCouponSuccessActivity ::class.java)
                                            .putExtra("strcoupon",strcoupon)
                                            .putExtra("stramount","")
                                            .putExtra("strcatid",strcatid)
                                            .putExtra("strvendorid",strvendorid)


                                        startActivity(gotologin)
                                        // Finishing here means back from the success screen does
                                        // not return to the coupon list.
                                        finish()
                                    }
                                    else
                                    {
                                        toast(message)
                                    }
                                } else {
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                toast("failed to update")


                            }

                        }

                    }


                    // Network failures only show a generic toast. The detail dialog is already
                    // closed, so the user must reopen the coupon to try again.
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        if (isVisible == true) {
                            setDialog(false)
                            toast("failed to update")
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

}

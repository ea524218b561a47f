/*
 * Shows one associate's bookable services and takes the user through picking a service, a date, a
 * time slot and a quantity, then books it. onCreate reads the stored user and the associate JSON
 * from the intent, wires the views and calls getAssociateDetails. Its reply fills data, starts
 * getDashboard and calls loaddata for the first service, and picking a date or a service then
 * fetches slots through getSlotList. The quantity buttons, the chosen slot and any validated
 * coupon set selectedQty, selectedAmount and discount_value. The next button turns these into a
 * wallet check, an optional coupon redemption and finally bookNow. Every network callback first
 * checks isVisible, so a reply that arrives after onDestroy changes no views.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.borjabravo.readmoretextview.ReadMoreTextView
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.AmenitiesAdapter
import com.calvivan.bvcindia.adapter.ImageViewpagerAdapter
import com.calvivan.bvcindia.adapter.RoomTypeAdapter
import com.calvivan.bvcindia.adapter.RulesAdapter
import com.calvivan.bvcindia.model.SlotModel
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.chipview.ChipCloud
import com.calvivan.bvcindia.view.horizontalpicker.DatePickerListener
import com.calvivan.bvcindia.view.horizontalpicker.HorizontalPicker
import com.easebuzz.payment.kit.PWECouponsActivity
import com.github.florent37.shapeofview.shapes.ArcView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Three components call back into this class: RoomTypeAdapter calls timeOnClick when a service
 * tile is picked, ImageViewpagerAdapter calls imageOnClick when a slide is tapped, and the
 * HorizontalPicker calls onDateSelected with the chosen day.
 */
class AssociateDetailActivity : AppCompatActivity(), RoomTypeAdapter.TimeOnClick,
    ImageViewpagerAdapter.ImageOnClick, DatePickerListener {

    /**
     * Decoded from the JSON that DbHelper stores. Its auth value goes out as a Bearer token on
     * every request, so when nothing is stored each request method throws inside its own try and
     * only shows a toast.
     */
    var user: User? = null
    /**
     * The associate object passed in the "json" extra. Its "id" goes to getAssociateDetails,
     * getSlide and applyOfferCode, and its "title", "vendor_id" and "id" are passed on to the
     * coupon list screen.
     */
    private var json: JSONObject? = null
    private var restService: ApiService? = null
    /**
     * Slides of the service now shown, from loaddata or getSlide. imageOnClick passes it to the
     * full-screen viewer in its string form.
     */
    var slideList: JSONArray? = null
    /**
     * One JSON object per service of this associate, from getAssociateDetails. selectedRoomPos
     * indexes it, and each object supplies "id", "amount", "map_link", "booking" and the other
     * fields that loaddata reads.
     */
    var data: JSONArray? = null
    /**
     * Service titles added in the same order as data, so the tile position that RoomTypeAdapter
     * reports to timeOnClick is also an index into data.
     */
    var roomList = ArrayList<String>()
    var roomAdapter: RoomTypeAdapter? = null
    /**
     * Null until onCreate sets it to true and false after onDestroy. Callbacks compare it with ==
     * true, so they also skip work while it is still null.
     */
    internal var isVisible: Boolean? = null
    /**
     * The one progress dialog built in onCreate. setDialog shows and dismisses it for every
     * request except getAssociateDetails, getSlide and getProfile, which use progressBar or no
     * indicator.
     */
    private var dialog: AlertDialog? = null
    internal var nestscroll: NestedScrollView? = null
    internal var amenitieEmpty: TextView? = null
    internal var slide: ViewPager? = null
    internal var rules: RecyclerView? = null
    internal var ruleEmpty: TextView? = null
    internal var amenities: RecyclerView? = null
    internal var tab: TabLayout? = null
    internal var amount: TextView? = null
    internal var actualAmount: TextView? = null
    internal var sortTitle: TextView? = null
    internal var ac: ImageView? = null
    internal var noAc: ImageView? = null
    internal var gmap: ImageView? = null
    internal var finalAmount: TextView? = null
    internal var desc: ReadMoreTextView? = null
    internal var roomType: RecyclerView? = null
    internal var datepicker: HorizontalPicker? = null
    internal var timepicker: LinearLayout? = null
    internal var noBanner: TextView? = null
    internal var progressBar: ProgressBar? = null
    internal var arcView: ArcView? = null
    internal var next: LinearLayout? = null
    /**
     * The button that selectButton last highlighted. It is held so that its background can be
     * switched back to time_off when another one is chosen.
     */
    private var planButton: TextView? = null
    private var subscriptionId : String? = null
    private var walletBalance: String? = null
    /**
     * The day chosen in the date picker, formatted by sdf. getSlotList sends it as the slot date.
     * It stays null until the first onDateSelected call, and the next button refuses to book while
     * it is null.
     */
    private var selectedDate: String? = null
    private var selectedTime: String? = null
    /**
     * Starts at 0 and is reset to 0 whenever the service, date or time slot changes. The plus
     * button caps it at the slot's qty_available, and the minus button stops it at 0.
     */
    internal var selectedQty : Int? = 0
    /**
     * Quantity times the service amount. The next button then subtracts discount_value, and
     * checkWallet, bookingOption and the wallet top-up read the result.
     */
    internal var selectedAmount : Double? = null
    /**
     * Discount returned by a successful applyOfferCode, and 0.0 otherwise. loaddata clears it on
     * every service switch because the code was validated against the previous service's id.
     * bookNow sends it to the server.
     */
    private var discount_value : Double? = 0.0
    /**
     * Coupons passed in through the "couponArray" extra. The view-coupons link forwards them in
     * their string form.
     */
    private var couponArray: JSONArray? =null
    /**
     * Set together with couponCodeS when a code validates and cleared when validation fails. It is
     * not read anywhere else in this class.
     */
    private var refCode: String? = null
    lateinit var pgCloud2: ChipCloud
    var amenitiesAdapter: AmenitiesAdapter? = null
    var rulesAdapter: RulesAdapter? = null
    /**
     * Opened in onCreate and opened again in checkWallet to read the stored user. The
     * auth_required branches create a new DbHelper to delete that data.
     */
    private var dbHelper:DbHelper? = null
    /**
     * The profile from getProfile. bookingOption and generateHashInputString dereference its
     * email, name and phone with !!, so they need getProfile to have succeeded first.
     */
    var profileData : User? = null
    private var photo: String? = null
    /**
     * Holds a coupon only after the server has accepted it in applyOfferCode. When it is non-null,
     * every booking path goes through applyCoupon before bookNow.
     */
    var couponCodeS: String? = null
    internal var couponCode : EditText? = null
    internal var applyCoupon : Button? = null
    internal var couponAmount : TextView? = null
    internal var back : ImageView? = null
    internal var comingSoon : ImageView? = null
    internal var viewCoupons : TextView? = null
    internal var noSlot: TextView? = null

    /**
     * Slot titles in the same order as slotList. Time chip k shows times[k] and, when tapped, sets
     * selectedTimePos to k, so all three line up by index.
     */
    internal val times = ArrayList<String>()
    /**
     * These lateinit views are assigned in onCreate before any listener or callback can use them.
     */
    lateinit var availableCount: TextView
    lateinit var currentMinus: ImageView
    lateinit var currentPlus: ImageView
    lateinit var currentCount: TextView
    /**
     * Slots for the chosen service and date. getSlotList and loaddata clear it. The plus, minus
     * and next handlers treat an empty list as "no slots", and they read qty_available and id
     * through selectedTimePos.
     */
    internal var slotList : ArrayList<SlotModel> = ArrayList<SlotModel>()
    /**
     * Index into data for the current service. getAssociateDetails sets it to 0 before the first
     * loaddata, and timeOnClick changes it. Requests that need a service id read it with !!.
     */
    var selectedRoomPos: Int? = null
    /**
     * -1 means no time chip is chosen. Any other value indexes slotList and times. It is reset to
     * -1 whenever slots are reloaded.
     */
    internal var selectedTimePos: Int? = -1



    /**
     * Formats dates as four-digit year, month and day joined by hyphens. Locale.ENGLISH keeps the
     * digits ASCII whatever the device locale, which matters because the result goes out in a
     * request.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    // ------------------------------HashCalculate function----------------------------

    private var salt = "YOUR_EASEBUZZ_SALT"
    /**
     * salt and merchant_id are only used by bookingOption. The merchant id is sent both as the
     * "key" extra and inside the hashed string, and the salt only inside the hash.
     */
    private var merchant_id = "YOUR_EASEBUZZ_KEY"

    /**
     * Filled by bookingOption with the hex digest, then sent as the "hash" extra.
     */
    private var hash = ""

    /**
     * udf1 to udf10 all stay as empty strings. Each one still adds one empty segment and a pipe to
     * the hash input. Only udf1 to udf5 also go into the payment intent.
     */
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

    // ---------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_associate_detail)

        // The stored user is read before any request, because every request builds its Bearer
        // header from user.auth.
        dbHelper = DbHelper(applicationContext)
        val storeduser: String? = dbHelper!!.getuserData()
        if (storeduser != null && !storeduser.isEmpty()) {
            val gson = Gson()
            val type = object : TypeToken<User>() {
            }.getType()
            user = gson.fromJson<User>(storeduser, type)
        }

        // Set before any request starts, since every callback checks it before touching the views.
        isVisible = true
        restService = (application as MainApplication).client
        comingSoon = findViewById(R.id.iv_no_service)
        couponCode = findViewById(R.id.et_coupon)
        applyCoupon = findViewById(R.id.btn_apply)


        // Built once with the progressdialog layout and reused by setDialog. It is never rebuilt,
        // so every request shares the same instance.
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.progressdialog, null)
        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()

        val extras = intent.extras
        if (extras != null) {
            // json is parsed first, so it survives a failure on a later line. If couponArray fails
            // to parse, photo is also skipped because it comes later in the same try. Any
            // exception is only printed.
            try { // get JSONObject from intent
                json = JSONObject(extras.getString("json"))
                couponArray = JSONArray(extras.getString("couponArray"))
                if (extras.containsKey("profile")) {
                    photo = extras.getString("profile")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This button only validates the code through applyOfferCode, which shows the discount.
        // The code is redeemed later, through applyCoupon, when a booking goes ahead.
        applyCoupon!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    if (!couponCode!!.text.toString().trim().isEmpty()) {
                        applyOfferCode(couponCode!!.text.toString())
                    } else {
                        toast("Enter refferal code")
                    }
                } else {
                    toast("No internet connection")
                }

            }
        })

        noBanner = findViewById(R.id.iv_empty_banner)
        progressBar = findViewById(R.id.progress3)
        slide = findViewById(R.id.image_pager)
        amount = findViewById(R.id.tv_amount)
        actualAmount = findViewById(R.id.tv_actual_amount)
        sortTitle = findViewById(R.id.tv_shotr_note)
        gmap = findViewById(R.id.iv_map)
        finalAmount = findViewById(R.id.tv_final_amount)
        ac = findViewById(R.id.iv_ac)
        noAc = findViewById(R.id.iv_non_ac)
        desc = findViewById(R.id.tv_desc)
        amenities = findViewById(R.id.rv_amenities)
        rules = findViewById(R.id.ll_rules)
        roomType = findViewById(R.id.fl_room_type)
        next = findViewById(R.id.ll_next)
        amenitieEmpty = findViewById(R.id.tv_empty_amenites)
        ruleEmpty = findViewById(R.id.tv_empty_rules)
        datepicker = findViewById(R.id.datePicker)
        timepicker = findViewById(R.id.rb_times)
        arcView = findViewById(R.id.arc)
        back = findViewById(R.id.iv_close)
        tab = findViewById(R.id.tab)
        nestscroll = findViewById(R.id.nestscroll)
        noSlot = findViewById(R.id.tv_notslot)
        // coupon
        couponAmount = findViewById(R.id.tv_coupon_applied)
        couponAmount!!.setVisibility(View.GONE)

        viewCoupons = findViewById(R.id.tv_view_coupon)
        // Opens the coupon list with the associate's details and then finishes this screen, so the
        // current service, date, slot and quantity choices are discarded.
        viewCoupons!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val i = Intent(baseContext, ViewAllCouponActivity::class.java)
                i.putExtra("array","${couponArray}")
                i.putExtra("title", json?.getString("title")) // sending vendor details intent
                i.putExtra("vendor_id","${json!!.getString("vendor_id")}")
                i.putExtra("id","${json!!.optString("id")}")

                startActivity(i)
                finish()
            }
        })
        // slot changes
        currentMinus = findViewById(R.id.iv_minus)
        currentPlus = findViewById(R.id.iv_plus)
        currentCount = findViewById(R.id.tv_count)
        availableCount = findViewById(R.id.tv_avilable_qty)

        // slot increase
        currentPlus.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(data!=null && data!!.length()>0){
                    if(slotList!!.size>0){
                        if(selectedTimePos!=-1){
                            val availableValue = slotList.get(selectedTimePos!!).qty_available
                            if(availableValue!=null){
                                if(availableValue.toInt()!=0){
                                    val availableValueInteger = availableValue.toInt()
                                    if(availableValueInteger > selectedQty!!){
                                        selectedQty = selectedQty!! + 1
                                        currentCount.setText("$selectedQty")
                                        // This is the total before any discount. The next button
                                        // recomputes it and subtracts discount_value.
                                        selectedAmount = selectedQty!!*data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()
                                        finalAmount!!.setText("${resources.getString(R.string.rupees)} "+(selectedQty!!.toDouble()
                                            .times(data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble())))
                                    }else{
                                        toast("Max quantity selected")
                                    }
                                }else{
                                    toast("Slot Quantity empty")
                                }
                            }else{
                                toast("this slot quantity not available")
                            }
                        }else{
                            toast("Select time")
                        }
                    }else{
                        toast("slot empty")
                    }
                }else{
                    toast("Service empty")
                }
            }
        })

        // slot decrease
        currentMinus.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(slotList!!.size>0){
                    if(selectedTimePos!=-1){
                        val availableValue = slotList.get(selectedTimePos!!).qty_available
                        if(availableValue!=null){
                            if(selectedQty!! > 0){
                                selectedQty = selectedQty!! - 1
                                currentCount.setText("$selectedQty")
                                selectedAmount = selectedQty!!*data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()
                                finalAmount!!.setText("${resources.getString(R.string.rupees)} "+(selectedQty!!.toDouble()
                                    .times(data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble())))
                            }
                        }else{
                            toast("this slot quantity not available")
                        }
                    }else{
                        toast("Select time")
                    }
                }else{
                    toast("slot empty")
                }
            }
        })

        // The no-slot text and the time chip row stay hidden until a slot reply arrives in
        // getSlotList.
        noSlot!!.visibility = View.GONE
        timepicker!!.visibility = View.GONE
        // slot changes end

        back!!.setOnClickListener { onBackPressed() }
        // Checks run in order: network, services loaded with one selected, a date, slots, a time,
        // then a positive quantity. When all pass, the amount due decides whether the wallet is
        // checked.
        next!!.setOnClickListener {

            if(NetworkUtil().isNetworkAvailable(applicationContext)){
                if(data !=null && data!!.length()>0 && selectedRoomPos!=null){
                    if(selectedDate!=null){
                        if(slotList!!.size>0){
                            if(selectedTimePos!=-1){
                                if(selectedQty!=null){
                                    if(selectedQty!! > 0){
                                        selectedAmount = selectedQty!!*data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()
                                        // For example, 2 × 150 = 300 with a 50 discount leaves
                                        // 250.0, which goes to checkWallet. A 300 discount leaves
                                        // 0.0, so no wallet check is made.
                                        selectedAmount = selectedAmount!! -discount_value!!
                                        // When nothing is left to pay, the order skips the wallet
                                        // entirely: it redeems the coupon first if there is one,
                                        // and otherwise books straight away.
                                        if(selectedAmount!!>0){
                                            checkWallet()

                                        }else{
                                            if(couponCodeS!=null){
                                                applyCoupon(couponCodeS!!)
                                            }else{
                                                bookNow()
                                            }
                                        }
                                    }else{
                                        toast("Select Quantity")
                                        nestscroll!!.fullScroll(ScrollView.FOCUS_DOWN)
                                    }
                                }else{
                                    toast("Select Quantity")
                                        nestscroll!!.fullScroll(ScrollView.FOCUS_DOWN)
                                }
                            }else{
                                toast("Select Time slot")

                            }
                        }else{
                            toast("Time slot not available")
                        }
                    }else{
                        toast("Select date")
                    }

                }else{
                    toast("data not found")
                }
            }else{
                toast("No internet connection")
            }
        }

        // locate map
        gmap!!.setOnClickListener {
            if (data!!.getJSONObject(selectedRoomPos!!).getString("map_link") != null && data!!.getJSONObject(selectedRoomPos!!).getString("map_link").length > 0) {
                val selectedMapUrl = Intent(Intent.ACTION_VIEW)
                // The selector limits which app can resolve the view intent to one that handles
                // the main browser category, and the map_link string becomes the intent's data
                // URI.
                selectedMapUrl.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
                selectedMapUrl.data = Uri.parse(data!!.optJSONObject(selectedRoomPos!!).optString("map_link"))
                startActivity(selectedMapUrl)
            } else {
                toast("Location not available")
            }
        }


        // Shows 30 days starting from today, and reports each pick to onDateSelected through this
        // activity.
        datepicker!!.setListener(this)
            .setDays(30)
            .setOffset(0)
            .setIValue(0)
            .setDateSelectedColor(Color.BLACK)
            .setDateSelectedTextColor(Color.BLACK)
            .showTodayButton(false)
            .init()
        // Tomorrow is preselected. If this selection reaches onDateSelected before data is loaded,
        // the date is only stored, and loaddata fetches its slots once data arrives.
        datepicker!!.setDate(DateTime().plusDays(1))


        // Nested scrolling is turned off so these lists inside the NestedScrollView expand and
        // scroll with the page instead of scrolling on their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            amenities!!.isNestedScrollingEnabled = false
            roomType!!.isNestedScrollingEnabled = false
            rules!!.isNestedScrollingEnabled = false
        }

        // Service tiles go in three columns, amenities in two, and rules in a single vertical
        // list.
        var manager = GridLayoutManager(applicationContext, 3)
        roomType!!.setLayoutManager(manager)

        manager = GridLayoutManager(applicationContext, 2)
        amenities!!.setLayoutManager(manager)
        val layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        rules!!.setLayoutManager(layoutManager)


        // The details request goes out whether or not there is a network, and its failure path
        // shows the comingSoon image. The profile is fetched only when online; otherwise a dialog
        // lets the user retry or leave.
        getAssociateDetails()
        if (NetworkUtil().isNetworkAvailable(applicationContext)) {
            getProfile()
        } else {
            network()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Started from getAssociateDetails' success branch. It stores the wallet balance and then, if
     * the "strcoupon" extra holds a code, puts it in the coupon field and validates it.
     */
    private fun getDashboard() {
        try {
            setDialog(true)
            restService!!.getDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val data = result.getJSONObject("data")
                                    if (data != null) {
                                        if (data.getString("wallet_balance") != null) {
                                            walletBalance = data.getString("wallet_balance")
                                        }

                                        // Because this runs only after the details reply has set
                                        // data and selectedRoomPos, applyOfferCode can read the
                                        // service id here. A missing extra leaves the field empty,
                                        // so nothing is applied.
                                        try {
                                            val s = intent.getStringExtra("strcoupon")
                                            couponCode!!.setText(s)

                                            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                                                if (!couponCode!!.text.toString().trim().isEmpty()) {
                                                    applyOfferCode(couponCode!!.text.toString())
                                                }
                                            }else{
                                                toast("No internet connection")
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }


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
     * Sends the associate id, the code and the current service id. On success it stores the
     * discount and the code in couponCodeS and shows the discount text. A non-success status
     * clears the discount and both code fields. A missing discount_value raises JSONException,
     * which leaves the earlier discount in place.
     */
    private fun applyOfferCode(offercode : String) {
        try {
            setDialog(true)
            // If no service is loaded yet, the !! on data or selectedRoomPos throws here. The
            // outer catch turns that into a toast.
            restService!!.applyOfferCode("Bearer " + user!!.auth,json!!.getString("id"),offercode,data!!.optJSONObject(selectedRoomPos!!).optString("id")).enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result!!.optString("status")
                                val message = result.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val data = result.getJSONObject("data")
                                    if(data!=null){

                                        discount_value = data.getDouble("discount_value")

                                        refCode = offercode
                                        couponAmount!!.setText("Got discount "+resources.getString(com.calvivan.bvcindia.R.string.rupees)+" "+"${discount_value}")
                                        couponAmount!!.visibility = View.VISIBLE
                                        couponCodeS = offercode
                                    }else{
                                        couponAmount!!.visibility = View.GONE
                                        discount_value = 0.0
                                    }
                                } else {
                                    couponAmount!!.visibility = View.GONE
                                    discount_value = 0.0
                                    refCode = null
                                    couponCodeS = null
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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

    /**
     * Redeems the validated coupon for the chosen service, slot id and quantity. bookNow runs only
     * when the server answers success. Any other status or failure shows a message and books
     * nothing.
     */
    private fun applyCoupon(offercode : String) {
        try {
            setDialog(true)
            restService!!.applyCoupon("Bearer " + user!!.auth,json!!.getString("id"),offercode,data!!.optJSONObject(selectedRoomPos!!).optString("id"),slotList!!.get(selectedTimePos!!).id,"$selectedQty").enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result!!.optString("status")
                                val message = result.optString("message")
                                if (status.equals("success", ignoreCase = true)) {

                                    bookNow()
                                } else {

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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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

// Easbuzz payment option

    fun bookingOption() {
        // The transaction id is the prefix, the current epoch milliseconds and a random number
        // from 1 to 30000 joined as text. nextInt(30000) returns 0 to 29999, and adding 1 shifts
        // that range up.
        val txnid = ("ASDDF" + System.currentTimeMillis() + (1 + Random().nextInt(30000)))
        // This is the post-discount amount that the next button computed. email and name are read
        // with !!, so getProfile must have filled profileData first.
        val amount = selectedAmount!!
        val email = profileData!!.email
        val buyer = profileData!!.name
        val firstname = buyer!!.trim()
        val productinfo = "Bvcindia"
        val key = merchant_id
        // The hash is the hex SHA-512 digest of the pipe-joined string from
        // generateHashInputString, and it is sent along as the "hash" extra.
        hash = hashCal(
            "SHA-512",
            generateHashInputString(txnid, amount, productinfo, firstname, email!!.trim(), key,
                udf1,
                udf2,
                udf3,
                udf4,
                udf5,
                udf6,
                udf7,
                udf8,
                udf9,
                udf10,
                salt)
        )

        val intent = Intent(this, PWECouponsActivity::class.java)
        // REORDER_TO_FRONT brings an existing instance of the payment activity forward instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
// Pass the key and all input parameters
        intent.putExtra("txnid", txnid)
        intent.putExtra("amount", amount)
        intent.putExtra("productinfo", productinfo)
        intent.putExtra("firstname", firstname)
        intent.putExtra("email", profileData!!.email)
        intent.putExtra("phone", profileData!!.phone)
        intent.putExtra("key", key)
        intent.putExtra("udf1", udf1)
        intent.putExtra("udf2", udf2)
        intent.putExtra("udf3", udf3)
        intent.putExtra("udf4", udf4)
        intent.putExtra("udf5", udf5)
        intent.putExtra("address1", "1 Example Street")
        intent.putExtra("address2", "Example Town")
        intent.putExtra("city", "Example City")
        intent.putExtra("state", "Example State")
        intent.putExtra("country", "India")
        intent.putExtra("zipcode", "000000")
        intent.putExtra("hash", hash)
        intent.putExtra("pay_mode", "production")
        intent.putExtra("unique_id", "")
        // Request code 100 is the value that onActivityResult checks before it reads the payment
        // result.
        startActivityForResult(intent, 100)
    }

// Easebuzz payment option

    fun selectButton(planButton: TextView) {
        // Resets the previously highlighted button to time_off and clears the reference, then
        // highlights the new button with time_on. At most one button stays highlighted.
        if (this.planButton != null) {
            var drawable = ResourcesCompat.getDrawable(resources, R.drawable.time_off, null)
            ViewCompat.setBackground(this.planButton!!, drawable)
            this.planButton = null
        }
        this.planButton = planButton

        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.time_on, null)
        ViewCompat.setBackground(this.planButton!!, drawable)

    }

    /**
     * Books the chosen service, slot id and quantity, and sends discount_value as the discount.
     * Callers reach it only after payment, a wallet check, a coupon redemption, or a zero amount
     * due.
     */
    private fun bookNow() {
        try {
            setDialog(true)
            // The slot id comes from slotList at selectedTimePos. Callers have checked that it is
            // not -1, and the index must still match the slots shown on screen.
            restService!!.bookNow("Bearer " + user!!.auth,data!!.optJSONObject(selectedRoomPos!!).optString("id"),slotList!!.get(selectedTimePos!!).id,"$selectedQty",discount_value).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                // An auth_required reply deletes the stored user and restarts at
                                // the splash screen with a cleared task, so Back cannot return to
                                // this screen.
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {

                                    // On success an implicit broadcast with action "booking" goes
                                    // out first, and then the confirmation sheet is shown.
                                    sendBroadcast(Intent().setAction("booking"))
                                    success()
                                } else {
                                    failed()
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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


    /**
     * The sheet cannot be cancelled. Its close text is the only way out, and it starts
     * MainActivity in a new, cleared task.
     */
    fun success() {
        val dialog = BottomSheetDialog(this, R.style.BottomDialogs)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.success_popup, null)
        val close_tv = dialogView.findViewById<TextView>(R.id.tv_close)

        val success_tv = dialogView.findViewById<TextView>(R.id.tv_success)
        success_tv.setText("Your booking & Payment Confirmed")

        close_tv.setOnClickListener {
            val i = Intent(baseContext, MainActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        }
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        if (dialog.window != null) {
            val window = dialog.window
            window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
        }

        dialog.show()

    }

    /**
     * The sheet can be cancelled, and closing it only dismisses it, so the user stays here with
     * the current selections intact.
     */
    fun failed() {
        val dialog = BottomSheetDialog(this, R.style.BottomDialogs)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.failed_popup, null)
        val close_tv = dialogView.findViewById<TextView>(R.id.tv_close)

        val failed_tv = dialogView.findViewById<TextView>(R.id.tv_success)
        failed_tv.setText("Your Payment has been Declined")
        close_tv.setText("Close")
        dialog.setCancelable(true)

        close_tv.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        if (dialog.window != null) {
            val window = dialog.window
            window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
        }
        dialog.show()
    }

    //-------------------------------------HashCalculation function------------------------------------------------------------------------------

    private fun hashCal(type: String?, str: String): String {
        // Digests the UTF-8 bytes of the input with the named algorithm and writes each byte as
        // two lowercase hex digits.
        val hashSequence = str
        val sha1 = StringBuffer()
        try {
            val messageDigest = MessageDigest.getInstance(type)
            messageDigest.reset()
            messageDigest.update(hashSequence.toByteArray())
            val mdbytes: ByteArray = messageDigest.digest()
            for (element in mdbytes) {
                // Masking with 0xFF maps a signed byte to 0–255, so -1 becomes "ff". A single
                // digit gets a leading 0, so byte 10 becomes "0a" and every byte takes exactly two
                // characters.
                val hex = Integer.toHexString(0xFF and element.toInt())
                if (hex.length == 1) {
                    sha1.append("0")
                }
                sha1.append(hex)
            }
        } catch (e: NoSuchAlgorithmException) {
        }
        // If the algorithm is not available, the exception is swallowed and an empty string comes
        // back.
        return sha1.toString()
    }

    /**
     * Joins the payment fields with pipes. The email appended is read from profileData, not from
     * the email parameter. For example, key k, txnid t, amount 250.0, firstname f, email e, all
     * udf values empty and salt s give k|t|250.0|Bvcindia|f|e followed by eleven pipes and then
     * s|k.
     */
    private fun generateHashInputString(
        txnId: String,
        txnAmount: Double,
        productInfo: String,
        firstName: String,
        email: String,
        key: String,
        udf1: String?,
        udf2: String?,
        udf3: String?,
        udf4: String?,
        udf5: String?,
        udf6: String?,
        udf7: String?,
        udf8: String?,
        udf9: String?,
        udf10: String?,
        salt: String,
    ): String {

        val hashString = StringBuilder()
        //key|txnid|amount|productinfo|firstName|profile email|udf1..udf10|salt|key
        hashString.append(key).append('|').append(txnId).append('|').append(txnAmount).append('|')
            .append(productInfo).append('|').append(firstName).append('|')
            .append(profileData!!.email).append('|')

        // A null udf value adds only a pipe, the same as an empty string, so the string always has
        // exactly ten udf segments between the email and the salt.
        if (udf1 != null)
            hashString.append(udf1).append("|")
        else
            hashString.append("|")

        if (udf2 != null)
            hashString.append(udf2).append("|")
        else
            hashString.append("|")

        if (udf3 != null)
            hashString.append(udf3).append("|")
        else
            hashString.append("|")

        if (udf4 != null)
            hashString.append(udf4).append("|")
        else
            hashString.append("|")

        if (udf5 != null)
            hashString.append(udf5).append("|")
        else
            hashString.append("|")

        if (udf6 != null)
            hashString.append(udf6).append("|")
        else
            hashString.append("|")

        if (udf7 != null)
            hashString.append(udf7).append("|")
        else
            hashString.append("|")

        if (udf8 != null)
            hashString.append(udf8).append("|")
        else
            hashString.append("|")

        if (udf9 != null)
            hashString.append(udf9).append("|")
        else
            hashString.append("|")

        if (udf10 != null)
            hashString.append(udf10).append("|")
        else
            hashString.append("|")

        // The salt comes after the last udf, and the key is appended again at the very end without
        // a trailing pipe.
        hashString.append(salt).append("|")
            .append(key)
        return hashString.toString()
    }

    //-------------------------------------------------onActivity result-------------------------------------------------------------------------------------------

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
    ) {
        // The result is passed on to every attached fragment before this activity handles its own
        // request code.
        super.onActivityResult(requestCode, resultCode, intent)
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, intent)
        }

        if (intent != null) {

            // 100 is the request code used by bookingOption. The reply must carry both the
            // "result" and the "payment_response" extras, or nothing happens.
            if (requestCode == 100) {
                val result = intent.getStringExtra("result")
                val payment_response = intent.getStringExtra("payment_response")

                if (result != null && payment_response != null) {

                    try {

                        // Both spellings of the success value are accepted. After a payment, the
                        // booking follows the same coupon-then-book order as the wallet path. Any
                        // other result text is shown in a toast.
                        if (result.equals("payment_successful", ignoreCase = true) || result.equals("payment_successfull", ignoreCase = true)) {

                            if (couponCodeS != null){
                                applyCoupon(couponCodeS!!)
                            }else{
                                bookNow()
                            }

                        } else {
                            toast(result)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }

    }



// end Easbuzz payment option


    private fun getAssociateDetails() {
        // Loads all services of the associate with progressBar shown. On success it fills data and
        // roomList, builds the service tiles and loads service 0. Empty data, an error status or a
        // failure show the comingSoon image.
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.getAssociateDetails("Bearer " + user!!.auth, json!!.optString("id")).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    // getDashboard is started before data is assigned. Its
                                    // callback can only run after this callback returns, by which
                                    // time data and selectedRoomPos are set, which its coupon
                                    // auto-apply needs.
                                    getDashboard()
                                    data = result.getJSONArray("data")
                                    if (data != null && data!!.length() > 0) {
                                        for (i in 0 until data!!.length()) {
                                            roomList.add(data!!.getJSONObject(i).optString("title"))
                                        }
                                        roomAdapter = RoomTypeAdapter(applicationContext, roomList, this@AssociateDetailActivity)
                                        roomType!!.setAdapter(roomAdapter)

                                        comingSoon!!.visibility = View.GONE
                                        // The index is set before loaddata because loaddata reads
                                        // selectedRoomPos for the map link check and for the slot
                                        // request.
                                        selectedRoomPos = 0
                                        loaddata(0)
                                    }else{
                                        comingSoon!!.visibility = View.VISIBLE
                                    }



                                } else {
                                    comingSoon!!.visibility = View.VISIBLE
                                    toast(message)
                                }
                            } else {
                                comingSoon!!.visibility = View.VISIBLE
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            // A missing "data" array or a malformed object in loaddata ends up
                            // here and shows comingSoon.
                            comingSoon!!.visibility = View.VISIBLE
                            e.printStackTrace()
                            toast(e.message!!)
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        comingSoon!!.visibility = View.VISIBLE
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {

                comingSoon!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.GONE
                toast("Something went wrong")
            }
        }
    }

    /**
     * Fills the page from data[pos] when its booking_enabled is "Yes", and otherwise only shows
     * comingSoon. After filling the page it resets every selection tied to the previous service
     * and fetches slots if a date is already chosen.
     */
    fun loaddata(pos: Int) {
        if (data!!.getJSONObject(pos).getString("booking_enabled").equals("Yes",ignoreCase = true)) {
            // Each list section (amenities, slides, rules) either gets a new adapter and becomes
            // visible, or is hidden in favour of its empty-state view.
            if (data!!.getJSONObject(pos).getJSONArray("amenities") != null && data!!.getJSONObject(pos).getJSONArray("amenities").length() > 0) {
                amenitiesAdapter =
                    AmenitiesAdapter(applicationContext, data!!.getJSONObject(pos).getJSONArray("amenities"))
                amenities!!.setAdapter(amenitiesAdapter)
                amenities!!.visibility = View.VISIBLE
                amenitieEmpty!!.visibility = View.GONE
            } else {
                amenities!!.visibility = View.GONE
                amenitieEmpty!!.visibility = View.VISIBLE
            }

            slideList = data!!.getJSONObject(pos).getJSONArray("slides")
            if (slideList != null && slideList!!.length() > 0) {
                val pagerAdapter = ImageViewpagerAdapter(applicationContext, slideList!!, this@AssociateDetailActivity)
                slide!!.setAdapter(pagerAdapter)
                tab!!.setupWithViewPager(slide)
                noBanner!!.visibility = View.GONE
                slide!!.visibility = View.VISIBLE
                tab!!.visibility = View.VISIBLE
            } else {
                slide!!.visibility = View.GONE
                tab!!.visibility = View.GONE
                noBanner!!.visibility = View.VISIBLE
            }

            if (data!!.getJSONObject(pos).getJSONArray("rules_regulations") != null &&
                data!!.getJSONObject(pos).getJSONArray("rules_regulations").length() > 0
            ) {
                rulesAdapter =
                    RulesAdapter(applicationContext, data!!.getJSONObject(pos).getJSONArray("rules_regulations"))
                rules!!.setAdapter(rulesAdapter)
                rules!!.visibility = View.VISIBLE
                ruleEmpty!!.visibility = View.GONE
            } else {
                rules!!.visibility = View.GONE
                ruleEmpty!!.visibility = View.VISIBLE
            }

            amount!!.text =
                "${resources.getString(R.string.rupees)} ${data!!.getJSONObject(pos).getString("amount")}"

            if (data!!.getJSONObject(pos).getString("actual_amount") != null) {
                actualAmount!!.text =
                    "${resources.getString(R.string.rupees)} ${data!!.getJSONObject(pos).getString("actual_amount")}"
                actualAmount!!.visibility = View.VISIBLE
                // OR-ing the strike-through flag into the paint flags draws the original price
                // crossed out beside the current amount.
                actualAmount!!.paintFlags = actualAmount!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                actualAmount!!.visibility = View.GONE
            }

            sortTitle!!.text = data!!.getJSONObject(pos).optString("short_notes")


            // An "ac" value of "0" shows the non-AC icon. Any other value, including an empty one,
            // shows the AC icon.
            if (data!!.getJSONObject(pos).getString("ac") == "0") {
                ac!!.setActivated(false)
                ac!!.setVisibility(View.GONE)
                noAc!!.setActivated(true)
                noAc!!.setVisibility(View.VISIBLE)
            } else {
                ac!!.setActivated(true)
                ac!!.setVisibility(View.VISIBLE)
                noAc!!.setActivated(false)
                noAc!!.setVisibility(View.GONE)
            }

            if (data!!.getJSONObject(pos).getString("map_link") != null && data!!.getJSONObject(selectedRoomPos!!).getString("map_link").isNotEmpty()) {
                gmap!!.setVisibility(View.VISIBLE)
            } else {
                gmap!!.setVisibility(View.GONE)
            }

            // Only services whose "booking" is "Yes" show the date picker, the quantity controls
            // and the prices. In the other case the time chip row is hidden too.
            if (data!!.getJSONObject(pos).getString("booking").equals("Yes",ignoreCase = true)) {
                datepicker!!.setVisibility(View.VISIBLE)
                currentMinus!!.visibility = View.VISIBLE
                currentPlus!!.visibility = View.VISIBLE
                amount!!.visibility = View.VISIBLE
                actualAmount!!.visibility = View.VISIBLE
                currentCount!!.visibility = View.VISIBLE
            } else {
                datepicker!!.setVisibility(View.GONE)
                timepicker!!.setVisibility(View.GONE)
                currentMinus!!.visibility = View.GONE
                currentPlus!!.visibility = View.GONE
                amount!!.visibility = View.GONE
                actualAmount!!.visibility = View.GONE
                currentCount!!.visibility = View.GONE
            }

            // On API 24 and above the description is parsed with compact HTML mode. Older versions
            // use the one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                desc!!.text = Html.fromHtml(data!!.getJSONObject(pos).optString("description"), Html.FROM_HTML_MODE_COMPACT)
            } else {
                desc!!.text = Html.fromHtml(data!!.getJSONObject(pos).optString("description"))
            }


            data!!.getJSONObject(pos).getString("description").length

            // Slot indexes, quantity and amounts belong to the previous service. The discount and
            // couponCodeS are also cleared, because applyOfferCode validated them against the old
            // service id and the coupon has to be applied again.
            slotList!!.clear()
            selectedTimePos = -1
            selectedAmount =0.0
            selectedQty = 0
            discount_value = 0.0
            couponCodeS = null
            couponAmount!!.visibility = View.GONE
            finalAmount!!.text = "${resources.getString(R.string.rupees)} 0"
            availableCount.text = "-"
            currentCount.text ="0"
            times.clear()
            // The old time chips are removed so that no stale index can be tapped before the new
            // slots arrive.
            if(timepicker!!.getChildCount()>0){
                timepicker!!.removeAllViews()
            }
            // If a date was picked earlier, including before data loaded, the new service's slots
            // for that date are fetched now.
            if(selectedDate != null && data!=null && selectedRoomPos!=null){
                getSlotList(selectedDate!!)
            }
            comingSoon!!.visibility = View.GONE
        }else{
            comingSoon!!.visibility = View.VISIBLE
        }


    }

    /**
     * Checks that the wallet covers selectedAmount before booking. It re-reads the stored user
     * first, so the current stored token is used, then fetches the dashboard balance. If the
     * balance is enough it redeems the coupon or books; otherwise it opens the wallet top-up
     * screen.
     */
    private fun checkWallet() {
        try {
            dbHelper = DbHelper(applicationContext)
            val storeduser: String? = dbHelper!!.getuserData()
            if (storeduser != null && !storeduser.isEmpty()) {
                val gson = Gson()
                val type = object : TypeToken<User>() {}.type
                user = gson.fromJson<User>(storeduser, type)
            }
            setDialog(true)
            restService!!.getDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    val data = result.getJSONObject("data")
                                    if (data != null) {
                                        if (data.getString("wallet_balance") != null) {
                                            walletBalance = data.getString("wallet_balance")
                                        }
                                        if(walletBalance!=null){
                                            // For example, a balance of "300" against 250.0
                                            // passes. The coupon, if any, is redeemed first and
                                            // bookNow runs afterwards.
                                            if(walletBalance!!.toDouble()>=selectedAmount!!){

                                                if(couponCodeS!=null){
                                                    applyCoupon(couponCodeS!!)
                                                }else{
                                                    bookNow()
                                                }
                                            }else{
                                                toast("Add money to wallet")
                                                // The top-up screen gets the shortfall as text: a
                                                // balance of 100 against 250.0 sends "150.0".
                                                startActivity(
                                                    Intent(
                                                        baseContext,
                                                        AddToWalletActivity::class.java
                                                    ).putExtra(
                                                        "amount",
                                                        "${selectedAmount!! - walletBalance!!.toDouble()}"
                                                    )
                                                )
                                            }
                                        }else{
                                            toast("Add money to wallet")
                                            // A null balance is treated as zero, so the whole
                                            // amount due is requested.
                                            startActivity(
                                                Intent(
                                                    baseContext,
                                                    AddToWalletActivity::class.java
                                                ).putExtra(
                                                    "amount",
                                                    "${selectedAmount!!}"
                                                )
                                            )
                                        }
                                    }

                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("getDashboard"+e.message!!)
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("Failure "+t.message.orEmpty())
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)

                toast("something went wrong catch"+e.message)
            }
        }
    }

    /**
     * Loads slides for the associate id into the pager and links the tabs. Unlike loaddata, it
     * does not change the visibility of the slide, tab or empty-banner views.
     */
    private fun getSlide() {
        try {
            progressBar!!.visibility = View.VISIBLE
            restService!!.getAssociateSlide("Bearer " + user!!.auth, json!!.optString("id")).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar!!.setVisibility(View.GONE)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    slideList = result.getJSONArray("data")
                                    if (slideList != null && slideList!!.length() > 0) {
                                        val pagerAdapter = ImageViewpagerAdapter(
                                            applicationContext,
                                            slideList!!,
                                            this@AssociateDetailActivity
                                        )
                                        slide!!.setAdapter(pagerAdapter)
                                        tab!!.setupWithViewPager(slide)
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
                        progressBar!!.setVisibility(View.GONE)
                        toast(t.message ?: "Something went wrong")
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar!!.setVisibility(View.GONE)
                toast("Something went wrong")
            }
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so that any callback arriving afterwards skips its view
        // updates.
        isVisible = false
        super.onDestroy()
    }

    /**
     * An empty message, such as a missing "message" field read with optString, is replaced with
     * "No Data found".
     */
    fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) {
            mes = "No Data found"
        }
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Showing or dismissing the shared dialog is idempotent. Because the dialog is shared, the
     * first of two overlapping requests to answer dismisses it for both.
     */
    fun setDialog(show: Boolean) {
        if (show) {
            if (dialog != null)
                dialog!!.show()
        } else {
            if (dialog != null)
                dialog!!.dismiss()
        }

    }

    /**
     * Only selection events act. The position indexes data because roomList was built in the same
     * order, and loaddata then resets the slot, quantity and coupon state.
     */
    override fun timeOnClick(time: String, selected: Boolean, pos: Int) {
        if(selected){
            selectedRoomPos = pos
            loaddata(pos)
        }

    }

    /**
     * Opens the full-screen viewer with the slide array as text and the page currently shown, so
     * it can start on the same slide.
     */
    override fun imageOnClick() {
        val i = Intent(this, ImageViewpagerActivity::class.java)
        i.putExtra("list", "$slideList")
        i.putExtra("pos", slide!!.currentItem)
        startActivity(i)
    }

    override fun onDateSelected(dateSelected: DateTime?) {
        if (sdf.format(Calendar.getInstance().timeInMillis) == sdf.format(dateSelected!!.millis)) {
            val hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        }

        // The picked day is stored as text in sdf's format. dateSelected is dereferenced with !!
        // just above, so a null date throws before this line runs.
        selectedDate = sdf.format(dateSelected.millis)

        // Before getAssociateDetails succeeds, only the date is stored. loaddata fetches its slots
        // later, so a date picked early is not lost.
        if (selectedDate != null && data !=null && selectedRoomPos!=null) {

            getSlotList(selectedDate!!)
        }

    }

    /**
     * Clears the time chips, the slot list and the quantity state, then requests slots for the
     * current service id and the given date. Each slot becomes a SlotModel and a chip, and an
     * empty or non-success reply shows the no-slot text.
     */
    private fun getSlotList(sDate: String) {
        try {
            // The reset happens before the request, so while it is in flight the plus, minus and
            // next handlers see no time chosen and no slots.
            selectedTimePos = -1
            selectedAmount =0.0
            selectedQty = 0
            finalAmount!!.text = "${resources.getString(R.string.rupees)} 0"
            availableCount.text = "-"
            currentCount.text ="0"
            times.clear()
            slotList.clear()
            if(timepicker!!.getChildCount()>0)
                timepicker!!.removeAllViews()
            setDialog(true)
            restService!!.getTimeSlot("Bearer " + user!!.auth,data!!.optJSONObject(selectedRoomPos!!).optString("id"),sDate).enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {
                                    val data_array = result.getJSONArray("data")
                                    if (data_array != null && data_array.length() > 0) {
                                        noSlot!!.visibility = View.GONE
                                        for (i in 0 until data_array.length()) {
                                            val data = data_array.getJSONObject(i)
                                            // Fields are read with optString, so a missing field
                                            // becomes an empty string instead of an error.
                                            slotList.add(
                                                SlotModel(
                                                    data.optString("id"),
                                                    data.optString("vendor_id"),
                                                    data.optString("room_id"),
                                                    data.optString("date"),
                                                    data.optString("time_slot"),
                                                    data.optString("status"),
                                                    data.optString("remarks"),
                                                    data.optString("created_datetime"),
                                                    data.optString("title"),
                                                    data.optString("qty_available")
                                                )
                                            )
                                        }

                                        // title is dereferenced with !!. optString never returns
                                        // null, so the titles in times line up one-to-one with
                                        // slotList.
                                        for (j in 0 until slotList.size) {
                                            val currentSlot = slotList.get(j)
                                            times.add(currentSlot.title!!)
                                        }


                                        if(times!=null && times.size>0){
                                            for (k in times.indices){
                                                arcView!!.visibility = View.VISIBLE
                                                timepicker!!.visibility = View.VISIBLE
                                                val lparam1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                                // Each chip gets 8.px of right and bottom margin and
                                                // wraps its content.
                                                lparam1.setMargins(0,0,8.px.toInt(),8.px.toInt())
                                                val inflater = layoutInflater
                                                val mView = inflater.inflate(R.layout.expertise, null)
                                                val daily_tv = mView.findViewById<TextView>(R.id.title_tv)
                                                daily_tv.text = times.get(k)
                                                mView.layoutParams =lparam1
                                                // Tapping a chip sets time_off on every chip and
                                                // time_on on this one, so only one stays
                                                // highlighted. It stores k as the slot index and
                                                // resets the quantity, because the new slot has its
                                                // own availability.
                                                mView.setOnClickListener{
                                                    for (mm in 0 until timepicker!!.childCount ) {
                                                        val vm = timepicker!!.getChildAt(mm)
                                                        if(vm!=null){    //If there is a view, it's a button
                                                            vm.setBackgroundResource(R.drawable.time_off)
                                                        }
                                                    }
                                                    mView.setBackgroundResource(R.drawable.time_on)
                                                    selectedTimePos = k
                                                    selectedAmount =0.0
                                                    selectedQty = 0
                                                    finalAmount!!.text = "${resources.getString(R.string.rupees)} 0"
                                                    // The available count shows the raw qty_available
                                                    // text of slot k, and the plus button caps the
                                                    // quantity against this same value.
                                                    availableCount.text = slotList.get(k).qty_available!!
                                                    currentCount.text ="0"
                                                }
                                                timepicker!!.addView(mView)
                                            }
                                        }else{
                                            timepicker!!.visibility = View.GONE
                                        }

                                    }else{
                                        // No slots for the date hides the arc and the time row and
                                        // shows the no-slot text. A non-success status does the
                                        // same below.
                                        arcView!!.visibility = View.GONE
                                        timepicker!!.visibility = View.GONE
                                        noSlot!!.visibility = View.VISIBLE
                                    }

                                } else {
                                    arcView!!.visibility = View.GONE
                                    timepicker!!.visibility = View.GONE
                                    noSlot!!.visibility = View.VISIBLE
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

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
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
                toast("something went wrong")
            }
        }
    }

    /**
     * Close finishes the activity. Try Again retries getProfile only when the network is back and
     * keeps the dialog open otherwise. The service details are not requested again here.
     */
    private fun network() {
        AlertDialog.Builder(this)
            .setTitle("No internet")
            .setMessage("No internet connection, check your internet connection")
            .setPositiveButton("close") { dialog, which ->
                finish()
                dialog.dismiss()
            }
            .setNegativeButton("Try Again") { dialog, which ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    getProfile()
                    dialog.dismiss()
                } else {
                    toast("No internet connection")
                }
            }
            .show()
    }

    /**
     * Loads the user's profile without any progress indicator. On success it decodes the data
     * object into profileData, and auth_required deletes the stored user and restarts at the
     * splash screen.
     */
    private fun getProfile() {
        try {
            restService!!.getProfile("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        try {
                            if (response.body() != null) {
                                val result = JSONObject(response.body()!!.toString())
                                val status = result.optString("status")
                                val message = result.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val i = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(i)
                                } else if (status.equals("success", ignoreCase = true)) {

                                    val data = result.getJSONObject("data")
                                    if (data != null) {
                                        val gson = Gson()
                                        val userType = object : TypeToken<User>() {}.type
                                        // profileData is read later by bookingOption and
                                        // generateHashInputString for the payer's email, name and
                                        // phone.
                                        profileData = gson.fromJson<User>(data.toString(), userType)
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

}

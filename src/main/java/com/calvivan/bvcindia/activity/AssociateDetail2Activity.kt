/*
 * Shows one vendor's bookable items for a category and books one of them. The user picks an item,
 * a date, a time slot and a quantity, pays from the wallet, and can use an offer discount.
 * onCreate reads the logged-in user from DbHelper, binds the views, and starts getProfile and
 * getAssociateDetails. A successful details response stores the item array in data, fills the item
 * grid, renders item 0 through loaddata, and calls getDashboard, which saves the wallet balance
 * and then applies the offer code passed in by the intent. The next button prices the order, then
 * either books at once or goes through checkWallet, whose top-up returns through onActivityResult
 * to bookNow.
 */
package com.calvivan.bvcindia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the listener for the item grid (timeOnClick), the slide pager (imageOnClick) and the
 * horizontal date picker (onDateSelected). Picks made in those views therefore come back into this
 * activity's shared selection fields: selectedRoomPos, selectedDate and the slot state.
 */
class AssociateDetail2Activity : AppCompatActivity(), RoomTypeAdapter.TimeOnClick, ImageViewpagerAdapter.ImageOnClick, DatePickerListener {

    internal var roomType: RecyclerView? = null
    internal var back: ImageView? = null
    internal var slide: ViewPager? = null
    internal var ac: ImageView? = null
    internal var noAc: ImageView? = null
    internal var desc: ReadMoreTextView? = null
    var roomAdapter: RoomTypeAdapter? = null
    var amenitiesAdapter: AmenitiesAdapter? = null
    var rulesAdapter: RulesAdapter? = null
    internal var amenities: RecyclerView? = null
    internal var amount: TextView? = null
    internal var applyCoupon: Button? = null
    private var lytcouponapplied: LinearLayout? = null
    internal var couponAmount: TextView? = null
    internal var couponCode: EditText? = null
    internal var viewCoupons: TextView? = null
    internal var next: LinearLayout? = null
    internal var rules: RecyclerView? = null
    var user: User? = null
    var profileData: User? = null
    internal var amenitieEmpty: TextView? = null
    internal var ruleEmpty: TextView? = null
    internal var progressBar: ProgressBar? = null
    private var planButton: TextView? = null
    internal var datepicker: HorizontalPicker? = null
    internal var timepicker: LinearLayout? = null
    internal var finalAmount: TextView? = null
    internal var actualAmount: TextView? = null
    internal var sortTitle: TextView? = null
    internal var gmap: ImageView? = null
    /**
     * The quantity controls are bound in onCreate before their click listeners are set. loaddata
     * and getSlotList write to currentCount and availableCount, so neither may run before onCreate
     * has assigned these lateinit views.
     */
    lateinit var currentPlus: ImageView
    lateinit var currentMinus: ImageView
    lateinit var currentCount: TextView
    lateinit var availableCount: TextView
    lateinit var pgCloud2: ChipCloud
    internal var nestscroll: NestedScrollView? = null

    internal var arcView: ArcView? = null

    internal var noSlot: TextView? = null

    internal var comingSoon: ImageView? = null
    internal var noBanner: TextView? = null
    internal var tab: TabLayout? = null

    /**
     * A progress dialog built once in onCreate from the progressdialog layout. setDialog is the
     * only code here that shows or dismisses it, and every request shares this one dialog.
     */
    private var dialog: AlertDialog? = null
    private var tv_coupon: TextView? = null
    private var tv_couponamount: TextView? = null
    private var photo: String? = null
    /**
     * Price of the current pick: quantity times the item's amount, and after the next button also
     * minus discount_value. Example: an amount of 250 and a quantity of 2 give 500.0. With a
     * discount of 100, the next button leaves 400.0, which checkWallet compares with the wallet
     * balance.
     */
    var selectedAmount: Double? = null
    /**
     * True from onCreate until onDestroy. Each network callback tests it for exactly true before
     * touching views, so a response that arrives after the activity is destroyed changes nothing
     * on screen.
     */
    var isVisible: Boolean? = null
    /**
     * Item array from the details response. selectedRoomPos indexes into it. loaddata, the
     * quantity buttons, the map button and every booking call read the current item's id, amount
     * and map_link from this array.
     */
    var data: JSONArray? = null
    /**
     * Slides of the item shown last. They are kept so that imageOnClick can hand the whole list to
     * the full-screen viewer.
     */
    var slideList: JSONArray? = null
    private var walletBalance: String? = null

    /**
     * Discount returned by the last accepted offer code. A rejected code resets it to 0.0. It
     * starts at 0.0, so the next button can subtract it with !! before any code has been checked.
     */
    private var discount_value: Double? = 0.0
    private var refCode: String? = null

    private var dbHelper: DbHelper? = null

    private var json: JSONObject? = null
    private var couponArray: JSONArray? = null
    private var subscriptionId: String? = null

    /**
     * Titles of the items in data, added in the same order. RoomTypeAdapter gets this list, so a
     * grid position maps to the same index in data.
     */
    var roomList: ArrayList<String>? = ArrayList<String>()

    private var restService: ApiService? = null

    /**
     * Cleared together with slotList whenever the slots are reset, in loaddata and in getSlotList.
     */
    internal val times = java.util.ArrayList<String>()

    /**
     * Slots for the chosen item and date. selectedTimePos indexes this list, and the quantity
     * buttons and bookNow read qty_available and id from that entry.
     */
    internal var slotList = java.util.ArrayList<SlotModel>()
    /**
     * Category and vendor ids taken from the intent extras and sent to getAssociateDetails_bvc.
     * They keep their initial values when the intent carries no extras.
     */
    private var strCatID: String? = ""
    private var strVendorID: String? = ""

    /**
     * A value of -1 means no slot is chosen. The plus, minus and next buttons refuse to act while
     * it is -1, and getSlotList and loaddata set it back to -1.
     */
    var selectedTimePos = -1
    /**
     * Quantity to book. The plus and minus buttons keep it between 0 and the chosen slot's
     * qty_available. It returns to 0 whenever the slots reload.
     */
    var selectedQty = 0
    /**
     * Index of the chosen item in data. It is null until the first details response sets it to 0.
     * The next button, the slot loads and the offer check all need it to be non-null.
     */
    var selectedRoomPos: Int? = null
    /**
     * Formats dates as yyyy-MM-dd with an English locale, so the date text sent to getTimeSlot
     * does not depend on the device language.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    /**
     * Set only by onDateSelected. loaddata reloads slots for a newly picked item only when this is
     * already set.
     */
    private var selectedDate: String? = null
    private var selectedTime: String? = null
    /**
     * Code accepted by applyOfferCode. Every bookNow call passes it, and orEmpty turns it into an
     * empty string while no code has been accepted.
     */
    var couponCodeS: String? = null

    /**
     * Order matters here. The user must be read first, because every request builds its Bearer
     * header from user.auth. The views must be bound before getAssociateDetails runs, because its
     * response writes into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_associate2_detail)
        dbHelper = DbHelper(applicationContext)

        // The stored user is a JSON string. Gson rebuilds a User from it only when the string is
        // present and not empty.
        val userData = dbHelper!!.getuserData()

        if (userData != null && !userData.isEmpty()) {
            user = Gson().fromJson<User>(userData, object : TypeToken<User>() {}.type)
        }
        isVisible = true
        restService = (application as MainApplication).getClient()

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = dialogBuilder.create()

        comingSoon = findViewById(R.id.iv_no_service)
        couponCode = findViewById(R.id.et_coupon)
        lytcouponapplied = findViewById(R.id.lytcouponapplied)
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

        couponAmount = findViewById(R.id.tv_coupon_applied)
        // Hidden until applyOfferCode accepts a code and fills it with the discount text.
        couponAmount!!.visibility = View.GONE

        viewCoupons = findViewById(R.id.tv_view_coupon)

        tv_coupon = findViewById(R.id.tv_coupon)
        tv_couponamount = findViewById(R.id.tv_couponamount)

        // The caller's coupon text and amount are shown as given. tv_coupon's text is what
        // getDashboard later sends to applyOfferCode, so the passed coupon is checked
        // automatically once the wallet balance has loaded.
        val b = intent.extras

        if (b != null)
        {
            tv_coupon!!.text = b.getString("strcoupon")
            tv_couponamount!!.text = b.getString("stramount")

            strCatID = b.getString("strcatid")
            strVendorID = b.getString("strvendorid")
        }

        viewCoupons!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(baseContext, ViewAllCouponActivity::class.java)
                intent.putExtra("array", couponArray.toString())
                intent.putExtra("title", json?.getString("title"))
                startActivity(intent)
            }
        })

        currentMinus = findViewById(R.id.iv_minus)
        currentPlus = findViewById(R.id.iv_plus)
        currentCount = findViewById(R.id.tv_count)
        availableCount = findViewById(R.id.tv_avilable_qty)

        // Each nested when checks one precondition in turn and toasts the first one that fails.
        // The checks are: items loaded, slots loaded, a slot chosen, its qty_available present and
        // not zero, and room for one more. Example: with qty_available 3 and selectedQty 3, the
        // last check fails and 'Max quantity selected' is shown. With selectedQty 2, it becomes 3,
        // and at an amount of 250 the total shows 750.0.
        currentPlus.setOnClickListener { when {
            data != null -> when {
                data!!.length()>0 -> when {
                    slotList.size>0 -> when {
                        selectedTimePos != -1 -> {
                            if (slotList[selectedTimePos].qty_available != null) {
                                if (slotList[selectedTimePos].qty_available!!.toInt() != 0) {
                                    if (slotList[selectedTimePos].qty_available!!.toInt() > selectedQty) {
                                        selectedQty++
                                        currentCount.text = "" + selectedQty
                                        // The price is rebuilt from the item's amount string on
                                        // every press rather than added to the old total.
                                        // selectedAmount and the shown total therefore always
                                        // equal the quantity times the unit price.
                                        selectedAmount = selectedQty * data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()
                                        finalAmount!!.text = "" + resources.getString(R.string.rupees) + " "+selectedQty * data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()
                                    } else {
                                        toast("Max quantity selected")
                                    }

                                } else {
                                    toast("Slot Quantity empty")
                                }
                            } else {
                                toast("this slot quantity not available")
                            }
                        }
                        else -> toast("Select time")
                    }
                    else -> toast("slot empty")
                }
                else -> toast("Service empty")
            }
            else -> toast("Service empty")
        } }

        // Lowers the quantity and reprices it with the same formula as the plus button. At
        // quantity 0 the innermost when has no else branch, so a press does nothing and shows no
        // toast.
        currentMinus.setOnClickListener { when {
            slotList.size>0 -> when {
                    selectedTimePos != -1 -> when {
                            slotList[selectedTimePos].qty_available != null -> when {
                            selectedQty > 0 -> {
                                selectedQty--
                                currentCount.text = "" + selectedQty

                                selectedAmount = selectedQty * data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()

                                finalAmount!!.text = "" + resources.getString(R.string.rupees) +" "+
                                        (selectedQty * data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble())
                                }
                            }
                            else -> toast("this slot quantity not available")
                             }
                    else -> toast("Select time")
                    }
            else -> toast("slot empty")
        } }

        // Both start hidden. loaddata hides the slot picker again for items whose booking flag is
        // not Yes.
        noSlot!!.visibility = View.GONE
        timepicker!!.visibility = View.GONE

        back!!.setOnClickListener({
            onBackPressed()
        })

        // Checks, in order: network, a loaded and chosen item, a date, loaded slots, a chosen
        // slot, and a quantity above zero. It toasts the first check that fails, and a zero
        // quantity also scrolls the page to the bottom. When all checks pass, the order is priced
        // as quantity times unit amount minus discount_value.
        next!!.setOnClickListener { when {
            NetworkUtil().isNetworkAvailable(applicationContext) -> when {
                data != null && data!!.length() > 0 && selectedRoomPos != null -> when {
                        selectedDate != null -> when {
                            slotList.size > 0 -> when {
                                selectedTimePos != -1 -> when {
                                    selectedQty > 0 -> {
                                        selectedAmount = selectedQty * data!!.optJSONObject(selectedRoomPos!!).optString("amount").toDouble()
                                        // Example: 2 × 250 − 100 = 400, which is positive, so
                                        // checkWallet checks the balance first. With a discount of
                                        // 500, 2 × 250 − 500 = 0, so the wallet is skipped and
                                        // bookNow runs straight away with the accepted coupon
                                        // code.
                                        selectedAmount = selectedAmount!! - discount_value!!
                                        when {
                                            selectedAmount!! > 0 -> checkWallet()
                                            else -> try {  bookNow(couponCodeS.orEmpty())  } catch (e: Exception) {
                                                toast(e.message.toString())
                                            }
                                        }
                                    }
                                    else -> {
                                        toast("Select Quantity")
                                        nestscroll!!.fullScroll(View.FOCUS_DOWN)
                                    }
                                }
                                else -> toast("Select Time slot")
                            }
                            else -> toast("Time slot not available")
                        }
                        else -> toast("Select date")
                }
                else -> toast("data not found")
            }
            else -> toast("No internet connection") } }

        // Opens the current item's map_link as a view intent. The selector restricts the intent to
        // apps in the browser category. An empty link shows 'Location not available'. loaddata
        // shows this icon only when the link is not empty.
        gmap!!.setOnClickListener{
            if ( data!!.getJSONObject(selectedRoomPos!!).getString("map_link") != null ) {
                val temp = data!!.getJSONObject(selectedRoomPos!!).getString("map_link")
                if (temp.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
                    intent.data = Uri.parse(data!!.optJSONObject(selectedRoomPos!!).optString("map_link"))
                    startActivity(intent)
                } else { toast("Location not available") }
            } else { toast("Location not available") }
        }

        // The picker spans 30 days and sends picks to onDateSelected through this activity. It is
        // then set to the day after today.
        datepicker!!.setListener(this)
                .setDays(30)
                .setOffset(0)
                .setIValue(0)
                .setDateSelectedColor(Color.BLACK)
                .setDateSelectedTextColor(Color.BLACK)
                .showTodayButton(false).init()
        datepicker!!.setDate(DateTime().plusDays(1))

        // Turns off nested scrolling for the three lists inside the NestedScrollView, so the page
        // scrolls as one piece rather than each list scrolling on its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            amenities!!.isNestedScrollingEnabled = false
            roomType!!.isNestedScrollingEnabled = false
            rules!!.isNestedScrollingEnabled = false
        }

        // Item grid with three columns, amenities grid with two columns, and rules as a vertical
        // list.
        val rvLayoutManager = GridLayoutManager(applicationContext, 3)
        roomType!!.layoutManager = rvLayoutManager

        val layoutManager = GridLayoutManager(applicationContext, 2)
        amenities!!.layoutManager = layoutManager

        val rulesManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        rules!!.layoutManager = rulesManager

        // The profile and item requests are independent of each other. getAssociateDetails runs
        // even without a network, and the no-internet dialog's retry only repeats getProfile.
        if (NetworkUtil().isNetworkAvailable(applicationContext))
            getProfile()
        else
            network()
        getAssociateDetails()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Re-reads the stored user, fetches the dashboard and keeps its wallet_balance. Only after a
     * successful response does it apply the coupon text in tv_coupon through applyOfferCode. It is
     * called from the details response before data is assigned. The code that reads data and
     * selectedRoomPos runs in the later dashboard response.
     */
    private fun getDashboard() {
        try {
            dbHelper = DbHelper(applicationContext)

            val data = dbHelper!!.getuserData()

            if (data != null && !data.isEmpty()) {
                user = Gson().fromJson<User>(data, DashboardUserTypeToken().type);
            }

            setDialog(true)

            restService!!.getDashboard("Bearer " + user!!.auth ).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                // The Gson JsonObject body is turned back into text and reparsed
                                // with org.json. The status, message and data fields are then read
                                // the same way as in the other calls.
                                val s = response.body().toString()
                                val obj = JSONObject(s)
                                val temp = obj.optString("status")
                                val msg = obj.optString("message")

                                // Any status other than success shows the server's message. toast
                                // replaces an empty message with 'No Data found'.
                                if (temp.equals("success", ignoreCase = true)) {
                                    val jobj = obj.getJSONObject("data")
                                    if (jobj != null) {
                                        if (jobj.getString("wallet_balance") != null) {
                                            walletBalance = jobj.getString("wallet_balance")
                                        }

                                        applyOfferCode(tv_coupon!!.text.toString())
                                    }
                                } else {
                                    toast(msg)
                                }
                            } else { toast("Something went wrong") }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("getDashboard" + e.message!!)
                        }
                    }
                }

                // A network failure closes the progress dialog and shows the failure reason, but
                // leaves walletBalance and the coupon untouched.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("Failure " + t.message.orEmpty())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("something went wrong catch" + e.message)
            }
        }
    }

    /**
     * Fetches the same dashboard as getDashboard to get a fresh balance at the moment of booking.
     * It books when the balance covers selectedAmount. Otherwise it opens AddToWalletActivity_bvc
     * for the shortfall with request code 100, which onActivityResult watches for. Example: a
     * balance of 300 against 400.0 asks for 100.0; a balance of 500 books at once.
     */
    private fun checkWallet() {
        try {
            dbHelper = DbHelper(applicationContext)

            val data = dbHelper!!.getuserData()

            if (data != null && !data.isEmpty()) {
                user = Gson().fromJson<User>(data, CheckWalletUserTypeToken().type)
            }

            setDialog(true)

            restService!!.getDashboard("Bearer " + user!!.auth).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val s = response.body().toString()
                                val obj = JSONObject(s)
                                val temp = obj.optString("status")
                                val msg = obj.optString("message")
                                if (temp.equals("success", ignoreCase = true)) {
                                    val jobj = obj.getJSONObject("data")
                                    if (jobj != null) {
                                        if (jobj.getString("wallet_balance") != null) {
                                            walletBalance = jobj.getString("wallet_balance")
                                        }
                                        if (walletBalance != null)
                                            when {
                                                // The comparison uses the discounted selectedAmount
                                                // set by the next button, and bookNow errors are
                                                // shown as toasts here too.
                                                walletBalance!!.toDouble() >= selectedAmount!! ->  try {  bookNow(couponCodeS.orEmpty()) } catch (e: Exception) {
                                                    toast(e.message.toString())
                                                }
                                                else -> {
                                                    toast("Add money to wallet")
                                                    val add = Intent(baseContext, AddToWalletActivity_bvc::class.java)
                                                    // Only the shortfall is requested: selectedAmount
                                                    // minus the parsed balance, sent as text.
                                                    add.putExtra("amount", (selectedAmount!! - walletBalance!!.toDouble()).toString())
                                                    startActivityForResult(add, 100)
                                                }
                                            }
                                        else {
                                            toast("Add money to wallet")
                                            val add = Intent(baseContext, AddToWalletActivity_bvc::class.java)
                                            add.putExtra("amount", selectedAmount!!.toString())
                                            startActivityForResult(add, 100)
                                            }
                                    }
                                } else {
                                    toast(msg)
                                }
                            } else { toast("Something went wrong") }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("getDashboard" + e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("Failure " + t.message.orEmpty())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("something went wrong catch" + e.message)
            }
        }
    }

/**
 * Asks the server to check the code against the current item's id. On success it stores the
 * returned data.amount in discount_value, stores the code in couponCodeS, and shows the discount
 * text. On a non-success status it resets the discount to 0.0 and hides the applied-coupon layout.
 * On an empty body, a JSON error or a network failure it shows the layout but leaves the earlier
 * discount as it was.
 */
private fun applyOfferCode(code: String) {
    try {
        setDialog(true)
        restService!!
                .applyBvcOfferCode("Bearer "+user!!.auth,data!!.optJSONObject(selectedRoomPos!!).optString("id"), code)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val s = response.body().toString()
                                    val obj = JSONObject(s)
                                    val temp = obj.optString("status")
                                    val msg = obj.optString("message")
                                    if (temp.equals("success", ignoreCase = true)) {
                                        val jobj = obj.getJSONObject("data")
                                        if (jobj != null) {
                                            // The returned amount is a flat value that the next
                                            // button subtracts from quantity × unit amount; it is
                                            // not a percentage.
                                            discount_value = jobj.getDouble("amount")
                                            refCode = code

                                            couponAmount!!.text = "Got discount " + resources.getString(R.string.rupees) + " " + discount_value
                                            couponAmount!!.visibility = View.VISIBLE
                                            couponCodeS = code

                                        } else {
                                            couponAmount!!.visibility = View.GONE
                                            discount_value = 0.0
                                        }
                                        lytcouponapplied!!.visibility = View.VISIBLE
                                    } else {
                                        couponAmount!!.visibility = View.GONE
                                        discount_value = 0.0
                                        refCode = null

                                        lytcouponapplied!!.visibility = View.GONE

                                        toast(msg)
                                    }
                                } else {
                                    lytcouponapplied!!.visibility = View.VISIBLE
                                    toast("Something went wrong")
                                }
                            } catch (e: JSONException) { e.printStackTrace()
                                lytcouponapplied!!.visibility = View.VISIBLE

                                toast("failed to update")
                            }
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) { setDialog(false)
                            lytcouponapplied!!.visibility = View.VISIBLE

                            toast("failed to update") }
                    }
                })
    } catch (e: Exception) { e.printStackTrace()
        if (isVisible == true) {
            lytcouponapplied!!.visibility = View.VISIBLE

            setDialog(false) ; Log.e("OfferDetails", e.message.toString()) ; onBackPressed(); } }
}

    private fun applyCoupon(code: String) {
            try {
                setDialog(true)
                restService!!.user_applyCoupon("Bearer "+user!!.auth,data!!.optJSONObject(selectedRoomPos!!).optString("id"), code).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) { setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val s = response.body().toString()
                                    val obj  = JSONObject(s)
                                    val temp = obj.optString("status")
                                    val msg  = obj.optString("message")

                                    if ( !temp.equals("success", ignoreCase = true) ) { toast(msg) }
                                } else { toast("Something went wrong") }
                            } catch (e: JSONException) { e.printStackTrace()
                                toast("failed to update") } }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) { setDialog(false)
                            toast("failed to update") } }
                })
            } catch (e: Exception) { e.printStackTrace()

                if (isVisible == true) { setDialog(false) ; toast("Something went wrong") } }
    }

    /**
     * Keeps at most one button highlighted. The previous button in planButton gets the time_off
     * background before the new one gets time_on and is remembered.
     */
    internal fun selectButton(button: TextView) {
        if (planButton != null) {
            val offDrawable = ResourcesCompat.getDrawable(resources, R.drawable.time_off, null)!!

            ViewCompat.setBackground(planButton!!, offDrawable)
                    planButton = null
        }
        planButton = button

        val onDrawable = ResourcesCompat.getDrawable(resources, R.drawable.time_on, null)!!

        ViewCompat.setBackground(button, onDrawable)
    }

    /**
     * Books the current item's id with the coupon code, the chosen slot's id and the quantity as
     * text. It needs selectedRoomPos and a selectedTimePos inside slotList. A bad index throws
     * inside the try and only toasts. The status decides what follows: auth_required logs out,
     * success broadcasts and confirms, and anything else shows the declined sheet.
     */
    private fun bookNow(code: String) {
        try {
            setDialog(true)
            restService!!.user_applyCoupon("Bearer "+user!!.auth, data!!.optJSONObject(selectedRoomPos!!).optString("id"), code, slotList[selectedTimePos].id, selectedQty.toString() ).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) { setDialog(false)
                        try { if (response.body() != null) {
                            val s = response.body().toString()
                            val obj  = JSONObject(s)
                            val temp = obj.optString("status")
                            val msg  = obj.optString("message")
                            // On auth_required the stored user is deleted, and the splash screen
                            // starts in a fresh task so that no screen with the old login remains.
                            when { temp.equals("auth_required", ignoreCase = true) -> { toast(msg) ;
                                DbHelper(applicationContext ).deleteUserData()
                                val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                                // The 'booking' broadcast goes out before the success sheet, so
                                // any receiver registered for that action hears about the booking
                                // even if the sheet is never closed.
                                temp.equals("success", ignoreCase = true) -> { sendBroadcast(Intent().setAction("booking"))
                                    success()
                                }
                                else -> failed()
                            }
                        } else { toast("Something went wrong") } } catch (e: JSONException) { e.printStackTrace() ; toast("failed to update") }
                } }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("failed to update") } }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) { setDialog(false) ; toast("Something went wrong") } }
    }

    /**
     * The sheet cannot be cancelled by back or outside taps. Its close button is the only way out
     * and starts MainActivity with the task cleared, so the user cannot return to this booking
     * screen.
     */
    @SuppressLint("SetTextI18n")
    fun success() {
        val mBottomSheetDialog = BottomSheetDialog(this, R.style.BottomDialogs)
        val sheetView = this.layoutInflater.inflate(R.layout.success_popup, null)

        val close = sheetView.findViewById<TextView>(R.id.tv_close)
        val title = sheetView.findViewById<TextView>(R.id.tv_success)
        title.text = "Your booking & Payment Confirmed"

        close.setOnClickListener {
            val intent = Intent(baseContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        mBottomSheetDialog.setContentView(sheetView)
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mBottomSheetDialog.show()
    }

    @SuppressLint("SetTextI18n")
    fun failed() {
        val mBottomSheetDialog = BottomSheetDialog(this, R.style.BottomDialogs)
        val sheetView = this.layoutInflater.inflate(R.layout.failed_popup, null)

        val close = sheetView.findViewById<TextView>(R.id.tv_close)
        val title = sheetView.findViewById<TextView>(R.id.tv_success)
        title.text = "Your Payment has been Declined"
        close.text = "Close"

        mBottomSheetDialog.setCancelable(true)

        close.setOnClickListener { mBottomSheetDialog.dismiss() }

        mBottomSheetDialog.setContentView(sheetView)
        mBottomSheetDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mBottomSheetDialog.show()
    }

    /**
     * Uses the base context and shows 'No Data found' in place of an empty message.
     */
    fun toast(mes : String) {
        Toast.makeText(baseContext, if (mes.isEmpty())"No Data found" else mes, Toast.LENGTH_SHORT).show()
    }

    private fun hashCal(type: String?, str: String): String {
        val hashseq = str.toByteArray()
        val hexString = StringBuffer()
        try {
            val algorithm = MessageDigest.getInstance(type)
            algorithm.reset()
            algorithm.update(hashseq)
            val messageDigest = algorithm.digest()
            for (aMessageDigest in messageDigest) {
                val hex = Integer.toHexString(0xFF and aMessageDigest.toInt())
                if (hex.length == 1) hexString.append("0")
                hexString.append(hex)
            }
        } catch (ignored: NoSuchAlgorithmException) { }
        return hexString.toString()

    }

    private fun generateHashInputString(trxnId: String, amount: Double, productInfo: String, firstName: String, emailId: String, key: String, udf1: String?, udf2: String?, udf3: String?, udf4: String?, udf5: String?, udf6: String?, udf7: String?, udf8: String?, udf9: String?, udf10: String?, salt: String): String {
        var hashInputString = "$key|$trxnId|$amount|$productInfo|$firstName|" + profileData!!.email + "|"

        if (udf1 != null) hashInputString = "$hashInputString$udf1|"
        else hashInputString = "$hashInputString|"

        if (udf2 != null) hashInputString = "$hashInputString$udf2|"
        else hashInputString = "$hashInputString|"

        if (udf3 != null) hashInputString = "$hashInputString$udf3|"
        else hashInputString = "$hashInputString|"

        if (udf4 != null) hashInputString = "$hashInputString$udf4|"
        else hashInputString = "$hashInputString|"

        if (udf5 != null) hashInputString = "$hashInputString$udf5|"
        else hashInputString = "$hashInputString|"

        if (udf6 != null) hashInputString = "$hashInputString$udf6|"
        else hashInputString = "$hashInputString|"

        if (udf7 != null) hashInputString = "$hashInputString$udf7|"
        else hashInputString = "$hashInputString|"

        if (udf8 != null) hashInputString = "$hashInputString$udf8|"
        else hashInputString = "$hashInputString|"

        if (udf9 != null) hashInputString = "$hashInputString$udf9|"
        else hashInputString = "$hashInputString|"

        if (udf10 != null) hashInputString = "$hashInputString$udf10|"
        else hashInputString = "$hashInputString|"
        hashInputString = hashInputString + salt + "|"
        hashInputString += key
        return hashInputString
    }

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

    private var salt = "YOUR_PAYMENT_SALT"
    private var merchant_id = "YOUR_MERCHANT_ID"


    /**
     * Forwards every result to the attached fragments first. Only request code 100, the wallet
     * top-up started by checkWallet, is handled here. Both spellings of the successful result lead
     * to bookNow, and any other result text is toasted. A missing result or payment_response extra
     * drops the return silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments) { fragment.onActivityResult(requestCode, resultCode, data) }
        if (data != null && requestCode == 100) {
            var result: String? = null
            var payment_response: String? = null
            result = data.getStringExtra("result")
            payment_response = data.getStringExtra("payment_response")
            if (result != null && payment_response != null) {
                    try {
                        if (result.equals("payment_successful", ignoreCase = true)
                                || result.equals("payment_successfull", ignoreCase = true) ){

                                // The booking repeats the same call as the direct path, with the
                                // stored coupon code, the slot id and the quantity. Exceptions are
                                // swallowed by the empty catch.
                                bookNow(couponCodeS.orEmpty())
                        } else { toast(result) } } catch (e: Exception) { }
            }
        }
    }

    /**
     * Loads the vendor's items for the category. On success it starts getDashboard, stores the
     * array in data, adds each title to roomList, builds the item grid, selects index 0 and
     * renders it. An empty array, a non-success status, an empty body, a JSON error or a network
     * failure shows the comingSoon view instead. auth_required logs out the same way as bookNow.
     */
    private fun getAssociateDetails() {
            try {
                progressBar!!.visibility = View.VISIBLE
                restService!!.getAssociateDetails_bvc("Bearer "+user!!.auth, strVendorID,strCatID ).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) { progressBar!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {
                                    val s = response.body().toString()
                                    val obj  = JSONObject(s)
                                    val temp = obj.optString("status")
                                    val msg  = obj.optString("message")

                                    when {
                                        temp.equals("auth_required", ignoreCase = true) -> { toast(msg)
                                            DbHelper(applicationContext ).deleteUserData()
                                            val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                        }
                                        temp.equals("success", ignoreCase = true) -> {
                                            getDashboard()

                                            data = obj.getJSONArray("data")

                                            Log.d("OfferDetails", data.toString())

                                            when {
                                                data!= null -> when {
                                                    data!!.length()>0 -> {
                                                        // roomList is only appended to, so it matches data
                                                        // index for index only while this response is
                                                        // handled once per activity.
                                                        for (i in 0 until data!!.length()) { roomList!!.add(data!!.getJSONObject(i).optString("title")) }

                                                        roomAdapter = RoomTypeAdapter(applicationContext, roomList, this@AssociateDetail2Activity)
                                                        roomType!!.adapter = roomAdapter

                                                        comingSoon!!.visibility = View.GONE
                                                        // Set before loaddata, because loaddata reads the
                                                        // map link and the slot request through
                                                        // selectedRoomPos rather than through its argument.
                                                        selectedRoomPos = 0
                                                        loaddata(0)
                                                    } else -> comingSoon!!.visibility = View.VISIBLE } else -> comingSoon!!.visibility = View.VISIBLE }

                                        } else -> { comingSoon!!.visibility = View.VISIBLE ; toast(msg) } }
                                } else { comingSoon!!.visibility = View.VISIBLE ; toast("Something went wrong") }
                            } catch (e: JSONException) { comingSoon!!.visibility = View.VISIBLE ; e.printStackTrace() ; toast(e.message!!) ; Log.d("OfferDetails", data.toString())
                } } }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (isVisible == true) { progressBar!!.visibility = View.GONE ; comingSoon!!.visibility = View.VISIBLE ; toast(t.message ?: "Something went wrong") } } })
            } catch (e: Exception) { e.printStackTrace() ;
                if (isVisible == true) {
                    comingSoon!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.GONE
                    toast( "Something went wrong" )
            } }
    }

    /**
     * Renders item pos from data and resets the selection for it. Only items whose booking_enabled
     * is Yes, in any case, are rendered; others just show comingSoon and leave the previous item's
     * views in place. org.json's getString and getJSONArray throw JSONException for a missing key,
     * so every key read with them here must be present. short_notes and description for the text
     * are read with optString.
     */
    fun loaddata(pos : Int) {
        when {
            data!!.getJSONObject(pos).getString("booking_enabled").equals("Yes", ignoreCase = true) -> {
                when { data!!.getJSONObject(pos).getJSONArray("amenities") != null ->
                                when { data!!.getJSONObject(pos).getJSONArray("amenities").length() > 0 -> {
                                    amenitiesAdapter = AmenitiesAdapter(applicationContext, data!!.getJSONObject(pos).getJSONArray("amenities"))
                                    amenities!!.adapter = amenitiesAdapter
                                    amenities!!.visibility = View.VISIBLE
                                    amenitieEmpty!!.visibility = View.GONE
                                    } else -> { amenities!!.visibility = View.GONE ; amenitieEmpty!!.visibility = View.VISIBLE }
                            } else -> { amenities!!.visibility = View.GONE ; amenitieEmpty!!.visibility = View.VISIBLE } }

                // With slides, the pager gets a new adapter and the tab strip is tied to it.
                // Without slides, both are hidden and the empty-banner message is shown.
                slideList = data!!.getJSONObject(pos).getJSONArray("slides")
                when { slideList != null &&  slideList!!.length() > 0 -> {
                    slide!!.adapter = ImageViewpagerAdapter(applicationContext, slideList!!, this)
                    tab!!.setupWithViewPager(slide)
                    noBanner!!.visibility = View.GONE
                    slide!!.visibility = View.VISIBLE
                    tab!!.visibility = View.VISIBLE
                    }
                    else -> { slide!!.visibility = View.GONE ;
                            tab!!.visibility = View.GONE ;
                        noBanner!!.visibility = View.VISIBLE }
                }

                when {
                    data!!.getJSONObject(pos).getJSONArray("rules_regulations") != null -> when {
                        data!!.getJSONObject(pos).getJSONArray("rules_regulations").length() > 0 -> {
                            rulesAdapter = RulesAdapter(applicationContext, data!!.getJSONObject(pos).getJSONArray("rules_regulations"))
                            rules!!.adapter = rulesAdapter
                            rules!!.visibility = View.VISIBLE
                            ruleEmpty!!.visibility = View.GONE
                        }
                        else -> { rules!!.visibility = View.GONE ; ruleEmpty!!.visibility = View.VISIBLE } }
                    else -> { rules!!.visibility = View.GONE ; ruleEmpty!!.visibility = View.VISIBLE } }

                // Both prices are shown as sent. actual_amount is drawn struck through by adding
                // STRIKE_THRU_TEXT_FLAG to the existing paint flags, keeping the other flags.
                amount!!.text = resources.getString(R.string.rupees) + " " + data!!.getJSONObject(pos).getString("amount")
                when {
                    data!!.getJSONObject(pos).getString("actual_amount") != null -> {
                        actualAmount!!.text = resources.getString(R.string.rupees) + " " + data!!.getJSONObject(pos).getString("actual_amount")
                        actualAmount!!.visibility = View.VISIBLE
                        actualAmount!!.paintFlags = actualAmount!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    } else -> actualAmount!!.visibility = View.GONE
                }

                sortTitle!!.text = data!!.getJSONObject(pos).optString("short_notes")

                when {
                    // The text '0' in ac activates and shows the non-AC icon. Any other value
                    // shows the AC icon instead.
                    data!!.getJSONObject(pos).getString("ac").equals("0") -> {
                        ac!!.isActivated = false
                        ac!!.visibility = View.GONE
                        noAc!!.isActivated = true
                        noAc!!.visibility = View.VISIBLE }
                    else -> {
                        ac!!.isActivated = true
                        ac!!.visibility = View.VISIBLE
                        noAc!!.isActivated = false
                        noAc!!.visibility = View.GONE } }

                when {
                    data!!.getJSONObject(pos).getString("map_link") != null -> {
                        // This reads through selectedRoomPos, which equals pos in both callers,
                        // because each sets it before calling loaddata.
                        val temp = data!!.getJSONObject(selectedRoomPos!!).getString("map_link")
                        if (temp.isNotEmpty()) {
                            gmap!!.visibility = View.VISIBLE
                        } else gmap!!.visibility = View.GONE
                    } else -> gmap!!.visibility = View.GONE
                }
                when {
                    // A booking flag of Yes shows the date picker, the price and the quantity
                    // controls. Any other value hides them and the slot picker. The slot picker
                    // itself is not made visible here.
                    data!!.getJSONObject(pos).getString("booking").equals("Yes", ignoreCase = true) -> {
                        datepicker!!.visibility = View.VISIBLE
                        currentMinus.visibility = View.VISIBLE
                        currentPlus.visibility = View.VISIBLE
                        amount!!.visibility = View.VISIBLE
                        actualAmount!!.visibility = View.VISIBLE
                        currentCount.visibility = View.VISIBLE
                    }
                    else -> {
                        datepicker!!.visibility = View.GONE
                        timepicker!!.visibility = View.GONE
                        currentMinus.visibility = View.GONE
                        currentPlus.visibility = View.GONE
                        amount!!.visibility = View.GONE
                        actualAmount!!.visibility = View.GONE
                        currentCount.visibility = View.GONE
                    }
                }

                // From Android N on, the HTML is parsed in compact mode. Older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    desc!!.text = Html.fromHtml(data!!.getJSONObject(pos).optString("description"), Html.FROM_HTML_MODE_COMPACT)
                } else desc!!.text = Html.fromHtml(data!!.getJSONObject(pos).optString("description"))

                // getString fails here when the item has no description
                data!!.getJSONObject(pos).getString("description").length

                // Same reset as in getSlotList. It ensures a quantity priced at one item's amount
                // never carries over to another item.
                slotList.clear()
                selectedTimePos = -1
                selectedAmount = 0.0
                selectedQty = 0
                finalAmount!!.text = "" + resources.getString(R.string.rupees) + " 0"
                availableCount.text = "-"
                currentCount.text = "0"

                times.clear()
                if (timepicker!!.childCount > 0) { timepicker!!.removeAllViews() }

                when { selectedDate != null -> when {
                    data != null -> when {
                        selectedRoomPos != null -> {
                        getSlotList(selectedDate!!)
                        } } } }

                comingSoon!!.visibility = View.GONE
            }
            else -> { comingSoon!!.visibility = View.VISIBLE }
        }

    }

    private fun getSlide() {
        try {
            progressBar!!.visibility = View.VISIBLE

            restService!!.getAssociateSlide("Bearer "+user!!.auth, json!!.optString("id") ).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) { progressBar!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {
                                val s = response.body().toString()
                                val obj  = JSONObject(s)
                                val temp = obj.optString("status")
                                val msg  = obj.optString("message")

                                when {
                                    temp.equals("auth_required", ignoreCase = true) -> { toast(msg)
                                        DbHelper(applicationContext ).deleteUserData()
                                        val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                    temp.equals("success", ignoreCase = true) -> {
                                        slideList = obj.getJSONArray("data")

                                        if ( slideList != null ) {
                                            if (slideList!!.length() > 0) {
                                                slide!!.adapter = ImageViewpagerAdapter(applicationContext, slideList!!, this@AssociateDetail2Activity)
                                                tab!!.setupWithViewPager(slide)
                                            }
                                        }

                                    } else -> toast(msg) }
                            } else { toast("Something went wrong") }
                        } catch (e: JSONException) { e.printStackTrace()
                            toast(e.message!!) } } }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar!!.visibility = View.GONE
                        toast(t.message ?: "Something went wrong") } } })
        } catch (e: Exception) { e.printStackTrace() ;
            if (isVisible == true) {
                progressBar!!.visibility = View.GONE
                toast( "Something went wrong" )
            }
        }
    }

    /**
     * Cleared before super, so every callback delivered after this point sees false and leaves the
     * views alone.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }
    /**
     * Only selection events act. selectedRoomPos is set before loaddata, because loaddata and its
     * slot reload read the item through it. The time argument is not used.
     */
    override fun timeOnClick(time : String, selected: Boolean, pos : Int) {
        when {
            selected -> {
                selectedRoomPos = pos
                loaddata(pos)
            }
        }
    }

    /**
     * Opens the full-screen viewer with the slide list as JSON text and the page that is currently
     * showing, so the viewer can start on the same image.
     */
    override fun imageOnClick() {
        val intent = Intent( this, ImageViewpagerActivity::class.java)
        intent.putExtra("list", slideList.toString())
        intent.putExtra("pos", slide!!.currentItem)
        startActivity(intent)
    }

    /**
     * Stores the picked day in yyyy-MM-dd form. Once items are loaded and one is chosen, it
     * fetches that item's slots for the day. dateSelected must not be null, because !! throws
     * before anything is stored.
     */
    override fun onDateSelected(dateSelected: DateTime?) {
        val date = Calendar.getInstance()
        val mDate = sdf.format(date.timeInMillis)
        val temp = sdf.format(dateSelected!!.millis)

        when {
            mDate == temp -> Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        }

        selectedDate = sdf.format(dateSelected.millis)

        when {
            selectedDate != null -> when {
                data != null -> when {
                selectedRoomPos != null -> getSlotList(selectedDate!!)
            } }
        }
    }

    /**
     * Shows the dialog when asked and otherwise dismisses it, and does nothing while the dialog is
     * not built. Because one dialog serves all requests, the first response to finish hides it
     * even if another request is still running.
     */
    fun setDialog(show: Boolean) {
        when {
            show -> when { dialog != null -> dialog!!.show() }
            else -> dialog?.dismiss()
        }
    }

    /**
     * Resets the slot, quantity and price state before the request, so a slow or failed response
     * never leaves an old slot selected. The response is handled by `SlotListCallback`.
     */
    private fun getSlotList(selectedDate: String) {
        try {
            selectedTimePos = -1
            selectedAmount = 0.0
            selectedQty = 0
            finalAmount!!.text = "" + resources.getString(R.string.rupees) + " 0"
            availableCount.text = "-"
            currentCount.text = "0"

            times.clear()
            slotList.clear()
            if (timepicker!!.childCount > 0) { timepicker!!.removeAllViews() }

            // An exception before the request is queued, such as a null selectedRoomPos, closes
            // the dialog and toasts. The selection reset above has already happened by then.
            setDialog(true)

            restService!!.getTimeSlot("Bearer "+user!!.auth,data!!.optJSONObject(selectedRoomPos!!).optString("id"), selectedDate ).enqueue(SlotListCallback(this))
        } catch (e: Exception) { e.printStackTrace() ; if (isVisible == true) { setDialog(false) ; toast( "something went wrong" ) } }
    }

    /**
     * Offline prompt. Close finishes the activity. Try Again calls getProfile only when the
     * network is back and otherwise just toasts.
     */
    private fun network() { AlertDialog.Builder(this).setTitle("No internet")
            .setMessage("No internet connection, check your internet connection")
            .setPositiveButton("close") { dialog, _ -> finish()
                dialog.dismiss()
            }
            .setNegativeButton("Try Again") { dialog, _ ->
                if (NetworkUtil().isNetworkAvailable(applicationContext)) { getProfile()
                    dialog.dismiss()
                } else { toast("No internet connection") }
            }.show()
        }

    /**
     * Fetches the profile into profileData using ProfileUserTypeToken for the Gson type. Apart
     * from toasts it changes no views, and auth_required logs out like the other calls.
     */
    private fun getProfile() {
            try {
                restService!!.getProfile("Bearer "+user!!.auth).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (isVisible == true) {
                            try {
                                if (response.body() != null) {
                                    val s = response.body()!!.toString()
                                    val obj  = JSONObject(s)
                                    val temp = obj.optString("status")
                                    val msg  = obj.optString("message")
                                    when {
                                        temp.equals("auth_required", ignoreCase = true) ->{ toast(msg)
                                            DbHelper(applicationContext ).deleteUserData()
                                            val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)
                                        }
                                        temp.equals("success", ignoreCase = true) -> {

                                            val jobj = obj.getJSONObject("data")
                                            if (jobj != null) {
                                                val gson = Gson()
                                                profileData = gson.fromJson<User>(jobj.toString(), ProfileUserTypeToken().type)
                                            } }
                                        else -> toast(msg) }
                                } else { toast("Something went wrong") }
                            } catch (e: JSONException) { e.printStackTrace()
                                toast(e.message!!)
                            } }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) { if (isVisible == true) { toast(t.message ?: "Something went wrong") } } })
            } catch (e: Exception) { e.printStackTrace() ; if (isVisible == true) {
                toast( "something went wrong" ) } }
    }
}

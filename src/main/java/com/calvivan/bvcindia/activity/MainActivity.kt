/*
 * Runs the customer home as three views in one screen, switched by the bottom navigation: the
 * home, the bookings and the notifications. onCreate reads the stored user, wires the entry
 * buttons and registers a receiver for broadcasts from the other screens, then starts loading.
 * Every back-end call goes through request(), which drops replies once isVisible is false and logs
 * out on "auth_required". getProfile fills profileData and the AMC fields, which both the BVC
 * coupons and the openAssociate gate depend on, so those wait for its first success. The results
 * are kept in fields so the "view all" buttons and the dialogs can reuse them.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.AssociateAdapter
import com.calvivan.bvcindia.adapter.BookingHistoryAdapterol
import com.calvivan.bvcindia.adapter.GeneralOfferAdapter
import com.calvivan.bvcindia.adapter.ImageViewpagerAdapter
import com.calvivan.bvcindia.fagment.BvccouponItemDismissListener
import com.calvivan.bvcindia.fagment.CouponDialogCancelListener
import com.calvivan.bvcindia.fagment.CouponDialogDismissListener
import com.calvivan.bvcindia.fagment.NotifiationFragment
import com.calvivan.bvcindia.fagment.OfferItemDismissListener
import com.calvivan.bvcindia.fagment.UpdateTimerTask
import com.calvivan.bvcindia.model.BookingModel
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.services.FCMPreference
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.utils.ParallaxPageTransformer
import com.calvivan.bvcindia.utils.enqueueAnswer
import com.calvivan.bvcindia.view.bottomnav.ListenableBottomNavigationView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Timer

/**
 * The customer home: a bottom navigation over the home (slides, associates, today's offers,
 * coupons and the entries to the customer's screens), the bookings and the notifications; logout
 * forgets the stored user.
 */
class MainActivity : AppCompatActivity(), AssociateAdapter.StoreOnClickListener,
    GeneralOfferAdapter.StoreOnClickListener, BookingHistoryAdapterol.BookingHistoryOnClickListener {

    /**
     * The signed-in customer, as stored at login.
     */
    var user: User? = null

    /**
     * Replies arriving after onDestroy (or after an "auth_required" logout) are dropped.
     */
    private var isVisible: Boolean? = null
    /**
     * Taken in onCreate from the client that MainApplication builds once; every get call uses
     * `!!`, so onCreate must set it before loadHome runs.
     */
    private var restService: ApiService? = null
    /**
     * Null until getProfile first succeeds; until then openAssociate treats the customer as
     * unsubscribed, and the "profile" extra is left out.
     */
    private var profileData: User? = null
    /**
     * These four come from the profile's "subscription" object and stay null when it is absent; a
     * null amcRequired fails the case-insensitive "Yes" test in openAssociate.
     */
    private var amcRequired: String? = null
    private var amc: String? = null
    private var amcImage: String? = null
    private var amcDescription: String? = null
    /**
     * Null until the first successful reply, which is what makes "view all" show a toast; after a
     * reply, an empty array still opens the full list.
     */
    private var associateArray: JSONArray? = null
    private var offerArray: JSONArray? = null
    /**
     * At most one slide timer runs at a time: showSlides cancels the old one before it schedules
     * another, and onDestroy cancels the last.
     */
    private var slideTimer: Timer? = null
    /**
     * Kept so that an "update_notifications" broadcast rebuilds the fragment only while that tab
     * is shown.
     */
    private var currentTab = R.id.nav_home

    /**
     * Bound in onCreate before the first request; replies come back on the main thread through
     * MainApplication's callback executor, so they can touch these views directly.
     */
    private lateinit var bottomNav: ListenableBottomNavigationView
    private lateinit var home: View
    private lateinit var bookings: View
    private lateinit var notifications: FrameLayout
    private lateinit var greeting: TextView
    private lateinit var walletBalance: TextView
    private lateinit var slidePager: ViewPager
    private lateinit var associateList: RecyclerView
    private lateinit var offerList: RecyclerView
    private lateinit var couponList: LinearLayout
    private lateinit var bvcCouponList: LinearLayout
    private lateinit var bookingList: RecyclerView
    private lateinit var bookingProgress: ProgressBar
    private lateinit var bookingEmpty: TextView

    /**
     * Refreshes what each broadcast the other screens send names.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only actions added to the filter in onCreate ever reach this receiver, so a new case
            // here also needs its action in that list.
            when (intent.action) {
                "update_home" -> loadHome()
                "update_profile" -> getProfile()
                "set_wallet", "wallet" -> getWallet()
                "booking" -> getBookings()
                "update_notifications" -> if (currentTab == R.id.nav_notification) showNotifications()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set before the first request, or request() would drop every reply.
        isVisible = true
        restService = (application as MainApplication).client
        val userData = DbHelper(applicationContext).getuserData()
        // With nothing stored, user stays null, bearer() then builds "Bearer null", and saveToken
        // sends nothing.
        if (userData != null && userData.isNotEmpty()) user = Gson().fromJson(userData, User::class.java)
        // Each entry button opens its screen with no extras; the screens read the signed-in user
        // themselves.
        val entries = mapOf(
            R.id.tv_profile to ProfileActivity::class.java,
            R.id.tv_wallet to WalletActivity::class.java,
            R.id.tv_upgrade to UpgradeActivity::class.java,
            R.id.tv_lucky_draw to LuckyDrawActivity::class.java,
            R.id.tv_invite to InviteActivity::class.java,
            R.id.tv_referrals to ReferralActivity::class.java,
            R.id.tv_partners to OurPartnerActivity::class.java,
            R.id.tv_search to SearchActivity::class.java,
            R.id.tv_additional_coupon to AdditionalCouponActivity::class.java,
            R.id.tv_dashboard to DashboardActivity::class.java
        )
        for ((id, screen) in entries) findViewById<View>(id).setOnClickListener { startActivity(Intent(this, screen)) }
        findViewById<View>(R.id.tv_logout).setOnClickListener { logout() }

        bottomNav = findViewById(R.id.bottom_nav)
        home = findViewById(R.id.sv_home)
        bookings = findViewById(R.id.ll_booking)
        notifications = findViewById(R.id.fl_notification)
        greeting = findViewById(R.id.tv_name)
        walletBalance = findViewById(R.id.tv_wallet_balance)
        slidePager = findViewById(R.id.vp_slides)
        associateList = findViewById(R.id.rv_associate)
        offerList = findViewById(R.id.rv_offer)
        couponList = findViewById(R.id.ll_coupons)
        bvcCouponList = findViewById(R.id.ll_bvc_coupons)
        bookingList = findViewById(R.id.rv_booking)
        bookingProgress = findViewById(R.id.pb_booking)
        bookingEmpty = findViewById(R.id.tv_booking_empty)

        // The transformer is given the id of the image view inside each slide page; true asks the
        // pager to draw pages in reverse order.
        slidePager.setPageTransformer(true, ParallaxPageTransformer(R.id.iv_image))
        associateList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        offerList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        bookingList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<View>(R.id.tv_view_all_associate).setOnClickListener {
            val array = associateArray
            if (array != null) {
                val intent = Intent(this, ViewAllAssociateActivity::class.java)
                intent.putExtra("array", array.toString())
                // The photo is passed only once the profile has loaded.
                profileData?.photo?.let { intent.putExtra("profile", it) }
                startActivity(intent)
            } else {
                toast("No associates yet")
            }
        }
        findViewById<View>(R.id.tv_view_all_offer).setOnClickListener {
            val array = offerArray
            if (array != null) {
                startActivity(Intent(this, ViewAllGeneralOfferActivity::class.java).putExtra("array", array.toString()))
            } else {
                toast("No offers today")
            }
        }

        // Returning true accepts the selection; showTab then swaps the visible view and reloads
        // that tab's data.
        bottomNav.addOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                showTab(item.itemId)
                return true
            }
        })

        val filter = IntentFilter()
        for (action in listOf("update_home", "update_profile", "set_wallet", "wallet", "booking", "update_notifications")) {
            filter.addAction(action)
        }
        // Registered here and unregistered in onDestroy; each call happens exactly once per
        // instance.
        registerReceiver(updateReceiver, filter)

        // These start independent requests, so their replies can arrive in any order; only the BVC
        // coupons wait, because getProfile starts them.
        loadHome()
        getWallet()
        saveToken()

        // A push notification's tap passes "type", which picks the tab; the layout starts on the home.
        bottomNav.selectedItemId = tabFor(intent.getStringExtra("type"))
    }

    /**
     * The tab a notification's "type" names: the bookings, the home, or else the notifications.
     */
    private fun tabFor(type: String?): Int = when {
        // The checks run in order, so "booking_home" picks the bookings, "HOME" picks the home,
        // and "offer" falls through to the notifications.
        type == null || type.isEmpty() -> R.id.nav_home
        type.contains("booking", true) -> R.id.nav_booking
        type.equals("home", true) -> R.id.nav_home
        else -> R.id.nav_notification
    }

    /**
     * Exactly one of the three views is visible afterwards; the bookings and the notifications
     * reload each time they are shown, while the home keeps its data until an "update_home"
     * broadcast.
     */
    private fun showTab(tab: Int) {
        currentTab = tab
        home.visibility = if (tab == R.id.nav_home) View.VISIBLE else View.GONE
        bookings.visibility = if (tab == R.id.nav_booking) View.VISIBLE else View.GONE
        notifications.visibility = if (tab == R.id.nav_notification) View.VISIBLE else View.GONE
        when (tab) {
            R.id.nav_booking -> getBookings()
            R.id.nav_notification -> showNotifications()
        }
    }

    /**
     * A new NotifiationFragment loads the list again; it may run while stopped (a push broadcast).
     */
    private fun showNotifications() {
        // A fresh fragment replaces the old one, so the list loads again; allowing state loss lets
        // a broadcast do this while the activity is stopped.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_notification, NotifiationFragment())
            .commitAllowingStateLoss()
    }

    private fun loadHome() {
        // The profile request is the one that later starts getBvcCoupons, so the BVC list is
        // filled only after the plan id is known.
        getProfile()
        getSlides()
        getAssociates()
        getOffers()
        getCoupons()
    }

    /**
     * Concatenation turns a null user into the text "null" after "Bearer ".
     */
    private fun bearer(): String = "Bearer " + user?.auth

    /**
     * Sends one request: "success" goes to onSuccess, "auth_required" logs out, anything else is
     * shown as a toast; onDone runs after any reply that is not dropped.
     */
    private fun request(call: Call<JsonObject>, onDone: () -> Unit = {}, onSuccess: (JSONObject) -> Unit) =
        call.enqueueAnswer({ isVisible == true }, ::toast, {
            // Cleared before logout so that replies still in flight are dropped and cannot start
            // logout a second time.
            isVisible = false
            logout()
        }, onDone) { json, _ -> onSuccess(json) }

    /**
     * The profile gives the greeting, the subscription / AMC gate and the plan the BVC coupons
     * belong to.
     */
    private fun getProfile() {
        request(restService!!.getProfile(bearer())) { json ->
            val data = json.optJSONObject("data") ?: return@request
            // The whole "data" object is parsed into User; the subscription fields below are also
            // read from the raw JSON.
            profileData = Gson().fromJson<User>(data.toString(), UserTypeToken().type)
            // Without a "subscription" object, all four AMC fields are set to null rather than
            // keeping their old values.
            val subscription = data.optJSONObject("subscription")
            amcRequired = subscription?.optString("amc_required")
            amc = subscription?.optString("amc")
            amcImage = subscription?.optString("amc_image")
            amcDescription = subscription?.optString("amc_description")
            // A missing name leaves just "Hello, ".
            greeting.text = "Hello, " + (profileData?.name ?: "")
            // Chained here because the BVC coupons need the plan id from the profile just parsed.
            getBvcCoupons()
        }
    }

    private fun getWallet() {
        request(restService!!.getDashboard(bearer())) { json ->
            val balance = json.optJSONObject("data")?.optString("wallet_balance") ?: ""
            walletBalance.text = "Wallet balance " + getString(R.string.rupees) + " " + balance
        }
    }

    private fun getSlides() {
        request(restService!!.getSlide(bearer())) { json ->
            showSlides(json.optJSONArray("data") ?: JSONArray())
        }
    }

    /**
     * One page per slide image; with more than one, UpdateTimerTask turns them every few seconds.
     */
    private fun showSlides(slides: JSONArray) {
        // Cancels the timer of the previous slide list so that two timers never turn the same
        // pager.
        slideTimer?.cancel()
        slideTimer = null
        // A tap on a slide does nothing on the home.
        slidePager.adapter = ImageViewpagerAdapter(applicationContext, slides, object : ImageViewpagerAdapter.ImageOnClick {
            override fun imageOnClick() {}
        })
        // The pager is hidden when there are no slides.
        slidePager.visibility = if (slides.length() > 0) View.VISIBLE else View.GONE
        // A timer is started only for two or more slides; a single slide never turns.
        if (slides.length() > 1) {
            // The timer thread is a daemon thread; the page change is handed over together with a
            // main-looper Handler, because the pager must be changed on the main thread.
            val timer = Timer(true)
            timer.schedule(UpdateTimerTask(Handler(Looper.getMainLooper()), Runnable {
                // The modulo wraps the pages: with 3 slides the order is 0, 1, 2, 0; ticks after
                // onDestroy do nothing.
                if (isVisible == true) slidePager.currentItem = (slidePager.currentItem + 1) % slides.length()
            }), SLIDE_PERIOD, SLIDE_PERIOD)
            slideTimer = timer
        }
    }

    private fun getAssociates() {
        request(restService!!.getAssociate(bearer())) { json ->
            val array = json.optJSONArray("data") ?: JSONArray()
            // Kept for "view all", which shows the same array as the horizontal list.
            associateArray = array
            associateList.adapter = AssociateAdapter(this, array, this)
        }
    }

    private fun getOffers() {
        request(restService!!.getGeneralOffer(bearer())) { json ->
            val array = json.optJSONArray("data") ?: JSONArray()
            offerArray = array
            offerList.adapter = GeneralOfferAdapter(this, array, this)
        }
    }

    private fun getCoupons() {
        request(restService!!.getYourCoupon(bearer())) { json ->
            fillCoupons(couponList, json.optJSONArray("data") ?: JSONArray(), false)
        }
    }

    /**
     * The BVC coupons of the customer's subscription; none without one.
     */
    private fun getBvcCoupons() {
        // A missing or empty plan id shows "No coupons yet" straight away and sends no request.
        val planId = profileData?.subscription?.plan_id
        if (planId == null || planId.isEmpty()) {
            fillCoupons(bvcCouponList, JSONArray(), true)
            return
        }
        request(restService!!.getBvcCoupon(bearer(), planId)) { json ->
            fillCoupons(bvcCouponList, json.optJSONArray("data") ?: JSONArray(), true)
        }
    }

    private fun fillCoupons(list: LinearLayout, coupons: JSONArray, bvc: Boolean) {
        // The old rows are cleared so that a refresh replaces the list rather than appending to
        // it.
        list.removeAllViews()
        for (i in 0 until coupons.length()) {
            // Entries that are not JSON objects are skipped.
            val coupon = coupons.optJSONObject(i) ?: continue
            val row = layoutInflater.inflate(R.layout.home_coupon_item, list, false)
            row.findViewById<TextView>(R.id.tv_title).text = coupon.optString("title")
            row.findViewById<TextView>(R.id.tv_coupon).text = coupon.optString("code")
            // Each row captures its own coupon object for its dialog.
            row.setOnClickListener { couponDialog(coupon, bvc) }
            list.addView(row)
        }
        // This also covers a list whose entries were all skipped.
        if (list.childCount == 0) {
            val none = TextView(this)
            none.text = "No coupons yet"
            list.addView(none)
        }
    }

    /**
     * A coupon's dialog: the customer's coupon copies its code; a BVC coupon books with it in
     * AssociateDetail2Activity.
     */
    private fun couponDialog(coupon: JSONObject, bvc: Boolean) {
        val couponDialog = Dialog(this, R.style.BottomDialogs)
        val view = LayoutInflater.from(this).inflate(R.layout.home_coupon_popup, null)
        view.findViewById<TextView>(R.id.tv_title).text = coupon.optString("title")
        view.findViewById<TextView>(R.id.tv_coupon).text = coupon.optString("code")
        view.findViewById<TextView>(R.id.tv_desc).text = coupon.optString("description")
        Glide.with(applicationContext)
            .load(GlobalData.IMAGE_BASE_URL + coupon.optString("image"))
            .placeholder(R.drawable.placeholder_small)
            .into(view.findViewById<ImageView>(R.id.tv_image))
        val use = view.findViewById<Button>(R.id.btn_use)
        val close = view.findViewById<ImageView>(R.id.iv_close)
        val cancel = view.findViewById<Button>(R.id.btn_cancel)
        // BVC coupons book through AssociateDetail2Activity; the customer's own coupons can only
        // be copied.
        if (bvc) {
            use.text = "Book with this coupon"
            use.setOnClickListener {
                // The dialog is dismissed before the next screen opens, so it is not left behind.
                couponDialog.dismiss()
                val intent = Intent(this, AssociateDetail2Activity::class.java)
                // Each value is sent as a string, and optString makes a missing key an empty
                // string.
                intent.putExtra("strcoupon", coupon.optString("code"))
                intent.putExtra("stramount", coupon.optString("amount"))
                intent.putExtra("strcatid", coupon.optString("category_id"))
                intent.putExtra("strvendorid", coupon.optString("vendor_id"))
                startActivity(intent)
            }
            // Close and cancel share one dismiss listener here, while the customer's coupons use
            // separate dismiss and cancel listeners.
            close.setOnClickListener(BvccouponItemDismissListener(couponDialog))
            cancel.setOnClickListener(BvccouponItemDismissListener(couponDialog))
        } else {
            use.text = "Copy code"
            use.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies only the code; the label is the clip's description.
                clipboard.setPrimaryClip(ClipData.newPlainText("BVC App", coupon.optString("code")))
                toast("Copied")
            }
            close.setOnClickListener(CouponDialogDismissListener(couponDialog))
            cancel.setOnClickListener(CouponDialogCancelListener(couponDialog))
        }
        // Back and an outside tap also close the dialog.
        couponDialog.setCancelable(true)
        couponDialog.setContentView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT))
        couponDialog.show()
    }

    /**
     * Today's offer in a dialog; its button opens the offer's associate through the gate.
     */
    override fun generalOfferItemClick(operation: JSONObject, pos: Int) {
        val offerDialog = Dialog(this, R.style.BottomDialogs)
        val view = LayoutInflater.from(this).inflate(R.layout.offer_details_popup, null)
        view.findViewById<TextView>(R.id.tv_title).text = operation.optString("title")
        // The description is HTML from the back end and is rendered in compact mode.
        view.findViewById<TextView>(R.id.tv_desc).text =
            HtmlCompat.fromHtml(operation.optString("description"), HtmlCompat.FROM_HTML_MODE_COMPACT)
        Glide.with(applicationContext)
            .load(GlobalData.IMAGE_BASE_URL + operation.optString("image"))
            .placeholder(R.drawable.placeholder_small)
            .into(view.findViewById<ImageView>(R.id.tv_image))
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(OfferItemDismissListener(offerDialog))
        val open = view.findViewById<Button>(R.id.tv_claim)
        open.text = "View associate"
        open.setOnClickListener {
            offerDialog.dismiss()
            // An offer names its associate by "vendor_id", while an associate row passes its own
            // "id".
            openAssociate(operation.optString("vendor_id"))
        }
        offerDialog.setCancelable(true)
        offerDialog.setContentView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT))
        offerDialog.show()
    }

    override fun associateItemClick(operation: JSONObject, pos: Int) {
        // The associate goes through the same gate as an offer.
        openAssociate(operation.optString("id"))
    }

    /**
     * The gate the other lists use: no subscription → SubscriptionActivity, AMC required →
     * AmcActivity, else the associate's services.
     */
    private fun openAssociate(vendorId: String) {
        // The subscription is checked first, so a customer without one never reaches the AMC
        // screen.
        val subscriptionId = profileData?.subscription_id
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            startActivity(Intent(baseContext, SubscriptionActivity::class.java))
            toast("Subscribe now to view")
        } else if (amcRequired.equals("Yes", true)) {
            val intent = Intent(baseContext, AmcActivity::class.java)
            intent.putExtra("amc", amc)
            intent.putExtra("amc_image", amcImage)
            intent.putExtra("amc_description", amcDescription)
            startActivity(intent)
        } else {
            val intent = Intent(baseContext, AssociateServicesActivity::class.java)
            // The "json" extra carries only the vendor id string.
            intent.putExtra("json", vendorId)
            profileData?.photo?.let { intent.putExtra("profile", it) }
            startActivity(intent)
        }
    }

    private fun getBookings() {
        // The spinner is shown here, and request's onDone hides it after any reply that is not
        // dropped.
        bookingProgress.visibility = View.VISIBLE
        request(restService!!.getHistory(bearer()), { bookingProgress.visibility = View.GONE }) { json ->
            val list: ArrayList<BookingModel> = Gson().fromJson(
                (json.optJSONArray("data") ?: JSONArray()).toString(),
                object : TypeToken<ArrayList<BookingModel>>() {}.type
            )
            // The adapter gets the list and a separate copy of it.
            bookingList.adapter = BookingHistoryAdapterol(this, list, ArrayList(list), this)
            bookingEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * A booking row only shows the booking and its OTP; a tap does nothing more.
     */
    override fun associateItemClick(operation: BookingModel, pos: Int) {
    }

    /**
     * Sends the push token kept by FCMPreference, if there is one; the reply is not needed.
     */
    private fun saveToken() {
        val token = FCMPreference.getRegistrationId(this)
        // Nothing is sent without a stored token or a signed-in user.
        if (token == null || token.isEmpty() || user == null) return
        restService!!.saveToken(bearer(), token).enqueue(object : Callback<JsonObject> {
            // Both outcomes are ignored, so a failed save is not retried.
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {}

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    private fun logout() {
        // The stored user is deleted first, so the splash screen starts without it.
        DbHelper(applicationContext).deleteUserData()
        val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
        // Clearing the task finishes this screen too; onDestroy then unregisters the receiver.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onDestroy() {
        // Set first so that late replies and timer ticks are ignored while the screen closes.
        isVisible = false
        slideTimer?.cancel()
        unregisterReceiver(updateReceiver)
        super.onDestroy()
    }

    private fun toast(mes: String) {
        // An empty message is replaced with "No Data found".
        Toast.makeText(baseContext, if (mes.isEmpty()) "No Data found" else mes, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The slide period in milliseconds, used both as the first delay and as the interval.
         */
        private const val SLIDE_PERIOD = 4000L
    }
}

/*
 * Tests the customer home MainActivity with its home, bookings and notifications tabs, the
 * dashboard and push notifications. Preconditions such as top-ups, subscriptions, bookings and
 * redeemed coupons are created through direct API calls; then the screen is opened and polled with
 * waitFor until its asynchronous requests have filled the views. Every MainActivity is built
 * through open, which records its controller so closeHomes shuts all of them down after each test.
 * Push tests hand a RemoteMessage to FirebaseMessagingService, find the shown notification in the
 * shadow NotificationManager and send its content intent to see which screen it starts. A few
 * helpers use reflection to reach private state: the SwipeRefreshLayout listener and the back
 * end's accounts.
 */
package com.calvivan.bvcindia

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.activity.AmcActivity
import com.calvivan.bvcindia.activity.AssociateServicesActivity
import com.calvivan.bvcindia.activity.DashboardActivity
import com.calvivan.bvcindia.activity.InviteActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.ProfileActivity
import com.calvivan.bvcindia.activity.SlideshowActivity
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.activity.SubscriptionActivity
import com.calvivan.bvcindia.activity.ViewAllAssociateActivity
import com.calvivan.bvcindia.activity.ViewAllCouponActivity
import com.calvivan.bvcindia.activity.ViewAllGeneralOfferActivity
import com.calvivan.bvcindia.activity.WalletActivity
import com.calvivan.bvcindia.services.FirebaseMessagingService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate

/**
 * The customer home (MainActivity: home, bookings and notifications tabs), the dashboard and the
 * push notifications, against the back-end stand-in.
 */
class HomeTest : AppTest() {


    /**
     * Tops up exactly the plan price before subscribing so the wallet covers it; these tests pass
     * 499 for plan "1" and 999 for plan "2".
     */
    private fun subscribe(token: String, planId: String, price: String) {
        topUp(token, price)
        ok(api.getSubscripNow(bearer(token), planId))
    }

    /** Redeems a coupon for a room at Grand Hotel (service 1) through the API: the coupon counts as used. */
    private fun redeem(token: String, code: String) {
        // Takes the slot from openSlot so the booking the coupon is applied to has a place free.
        ok(api.applyCoupon(bearer(token), "1", code, "1", openSlot(token, "1"), "1"))
    }

    /** Books one place at the rooftop table (service 3) three days ahead, paid from the wallet; returns the booking. */
    private fun book(token: String): JsonObject {
        // Tops up 800 before booking so the wallet can pay; the top-up itself also adds a wallet
        // notification, which the notifications test counts.
        topUp(token, "800")
        return ok(api.bookNow(bearer(token), "3", openSlot(token, "3"), "1", 0.0)).getAsJsonObject("data")
    }

    /** A slot of the service three days ahead with a place left. */
    private fun openSlot(token: String, serviceId: String): String {
        // LocalDate.toString gives the ISO yyyy-MM-dd form; the date is three days from today so
        // its slots are in the future.
        val slots = ok(api.getTimeSlot(bearer(token), serviceId, LocalDate.now().plusDays(3).toString())).getAsJsonArray("data")
        // Picks the first slot with qty_available above zero; first throws NoSuchElementException
        // if every slot is full.
        return slots.map { it.asJsonObject }.first { it.get("qty_available").asInt > 0 }.get("id").asString
    }

    /**
     * Controllers of every home opened in this test, kept so closeHomes can shut them down.
     */
    private val homes = mutableListOf<ActivityController<MainActivity>>()

    /** Opens MainActivity (with the stored customer) as this intent, or the launcher, starts it. */
    private fun open(intent: Intent? = null): MainActivity {
        // Only an intent aimed at MainActivity is accepted, so a tap that leads elsewhere fails
        // here instead of building the wrong screen; a null intent builds it with a default launch
        // intent.
        if (intent != null) assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start, resume and makes it visible.
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        homes.add(home)
        return home.get()
    }

    /** Closes the test's homes, which stops their slide timers. */
    @After
    fun closeHomes() {
        // Each home is paused, stopped and destroyed in lifecycle order; idling the main looper
        // then runs anything those calls posted.
        for (home in homes) home.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the home with the stored customer and waits until what it shows has arrived. */
    private fun home(): MainActivity = loaded(open())

    private fun loaded(home: MainActivity): MainActivity {
        // The sections come from separate requests in no fixed order, so the home counts as loaded
        // only when all six are filled: associates, offers, coupons, name, wallet balance and
        // slides.
        waitFor("the home") {
            home.findViewById<RecyclerView>(R.id.rv_associate).adapter != null &&
                home.findViewById<RecyclerView>(R.id.rv_offer).adapter != null &&
                home.findViewById<LinearLayout>(R.id.ll_coupons).childCount > 0 &&
                home.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() &&
                home.findViewById<TextView>(R.id.tv_wallet_balance).text.isNotEmpty() &&
                home.findViewById<ViewPager>(R.id.vp_slides).adapter != null
        }
        return home
    }

    /** Taps a tab of the bottom navigation. */
    private fun tab(home: MainActivity, id: Int) = click(home.findViewById<View>(R.id.bottom_nav), id)

    /** The notifications tab's list, once it shows this many. */
    private fun notifications(home: MainActivity, count: Int): RecyclerView {
        // The safe calls allow for the tab's list or adapter not existing yet; the wait ends only
        // when the count matches exactly.
        waitFor("$count notifications") { home.findViewById<RecyclerView>(R.id.rv_notify)?.adapter?.itemCount == count }
        return home.findViewById(R.id.rv_notify)
    }

    /** A pull on the list: SwipeRefreshLayout hands it to its refresh listener. */
    private fun pull(swipe: SwipeRefreshLayout) {
        // SwipeRefreshLayout.setRefreshing does not call the refresh listener, so the private
        // mListener is read by reflection and called as a real pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * With no active network info the app's connectivity checks see no network.
     */
    private fun offline() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /** Delivers a push message to the app's messaging service. */
    private fun push(data: Map<String, String>) {
        // The service is created and given the message directly; idling runs any work it posted to
        // the main thread.
        Robolectric.setupService(FirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notificationManager() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * single fails if no notification, or more than one, carries this title.
     */
    private fun shownNotification(title: String): android.app.Notification =
        notificationManager().allNotifications
            .single { it.extras.getString(android.app.Notification.EXTRA_TITLE) == title }

    /** Taps a shown notification and returns the screen it starts. */
    private fun tap(notification: android.app.Notification): Intent {
        // Sending the PendingIntent starts its activity from the application, so the started
        // intent is read from the application's shadow, not an activity's.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app as Application).nextStartedActivity
    }

    // ---- 1. the home ------------------------------------------------------------------------

    @Test
    fun launcherOpensTheHomeWithSlidesAssociatesOffersAndCoupons() {
        loggedIn("9400000001", "Kavya")
        // With the slide status set, SlideshowActivity at once starts the splash.
        GlobalData.setSlideStatus(app)
        val slides = launch(SlideshowActivity::class.java)
        val splash = launchStarted(slides)
        assertEquals(SplashActivity_kotlin::class.java, splash.javaClass)
        // Runs the splash's delayed start by advancing the main looper two seconds; the home is
        // then built from the intent the splash started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val home = loaded(open(shadowOf(splash).nextStartedActivity))

        assertEquals("Hello, Kavya", home.findViewById<TextView>(R.id.tv_name).text.toString())
        // A new customer's wallet shows zero.
        assertEquals("Wallet balance ₹ 0.00", home.findViewById<TextView>(R.id.tv_wallet_balance).text.toString())
        assertTrue(shown(home, R.id.vp_slides))
        assertEquals(2, home.findViewById<ViewPager>(R.id.vp_slides).adapter!!.count)
        val associates = texts(home.findViewById(R.id.rv_associate), R.id.tv_title)
        assertTrue(associates.toString(), associates.containsAll(listOf("Grand Hotel", "Spice Garden", "Glow Salon")))
        // Today's offers are the general ones (Weekend stay deal, Festive glow), shown by their images.
        assertEquals(2, home.findViewById<RecyclerView>(R.id.rv_offer).adapter!!.itemCount)
        val coupons = home.findViewById<LinearLayout>(R.id.ll_coupons)
        assertEquals(listOf("GRAND200", "ROOF100", "SPICE150", "GLOW50"),
            (0 until coupons.childCount).map { text(coupons.getChildAt(it), R.id.tv_coupon) })
        // No plan yet, so no BVC coupons.
        assertEquals("No coupons yet", (home.findViewById<LinearLayout>(R.id.ll_bvc_coupons).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun viewAllOpensTheFullListsOfAssociatesAndOffers() {
        loggedIn("9400000002")
        val home = home()

        click(home, R.id.tv_view_all_associate)
        val toAssociates = shadowOf(home).nextStartedActivity
        assertEquals(ViewAllAssociateActivity::class.java.name, toAssociates.component!!.className)
        // The home hands the whole associate list to the view-all screen as JSON text in the
        // "array" extra; its length must equal the home's list.
        val associates = JSONArray(toAssociates.getStringExtra("array"))
        assertEquals(home.findViewById<RecyclerView>(R.id.rv_associate).adapter!!.itemCount, associates.length())
        val all = launch(ViewAllAssociateActivity::class.java, toAssociates)
        assertEquals(associates.length(), all.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)

        click(home, R.id.tv_view_all_offer)
        val toOffers = shadowOf(home).nextStartedActivity
        assertEquals(ViewAllGeneralOfferActivity::class.java.name, toOffers.component!!.className)
        val offers = JSONArray(toOffers.getStringExtra("array"))
        assertEquals(listOf("Weekend stay deal", "Festive glow"), (0 until offers.length()).map { offers.getJSONObject(it).getString("title") })
        val allOffers = launch(ViewAllGeneralOfferActivity::class.java, toOffers)
        assertEquals(2, allOffers.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }

    /** Taps the associate with this name on the home. */
    private fun tapAssociate(home: MainActivity, name: String) {
        val list = home.findViewById<RecyclerView>(R.id.rv_associate)
        // indexOf returns −1 for a name not shown, which makes row fail.
        val position = texts(list, R.id.tv_title).indexOf(name)
        row(list, position).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAssociateOpensThroughTheSubscriptionAndAmcGate() {
        val token = loggedIn("9400000003")
        var home = home()
        tapAssociate(home, "Glow Salon")
        assertStarted(SubscriptionActivity::class.java, home)
        assertEquals("Subscribe now to view", toast())

        // Gold wants its AMC paid first; subscribing and paying it restart the home.
        subscribe(token, "2", "999")
        // A new home is opened after each API change because the one already open still holds the
        // old subscription state.
        home = home()
        tapAssociate(home, "Glow Salon")
        val toAmc = shadowOf(home).nextStartedActivity
        assertEquals(AmcActivity::class.java.name, toAmc.component!!.className)
        // The AMC amount "199" travels in the "amc" extra.
        assertEquals("199", toAmc.getStringExtra("amc"))

        // Tops up exactly the AMC amount and pays it through the API, so the next tap passes the
        // gate.
        topUp(token, "199")
        ok(api.getAmc(bearer(token)))
        home = home()
        tapAssociate(home, "Glow Salon")
        val toAssociate = shadowOf(home).nextStartedActivity
        assertEquals(AssociateServicesActivity::class.java.name, toAssociate.component!!.className)
        // The associate page gets Glow Salon's id "3" in the "json" extra.
        assertEquals("3", toAssociate.getStringExtra("json"))
    }

    @Test
    fun todaysOfferShowsItsDetailsAndOpensItsAssociate() {
        subscribe(loggedIn("9400000004"), "1", "499")
        val home = home()
        // Row 1 of today's offers is Festive glow, opened as a dialog.
        row(home.findViewById(R.id.rv_offer), 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = dialogView()
        assertEquals("Festive glow", text(dialog, R.id.tv_title))
        assertEquals("Claim for a Rs 100 coupon at Glow Salon.", text(dialog, R.id.tv_desc).trim())
        click(dialog, R.id.tv_claim)
        // Claiming closes the dialog and opens the offer's associate, again id "3".
        assertFalse(latestDialog().isShowing)
        val toAssociate = shadowOf(home).nextStartedActivity
        assertEquals(AssociateServicesActivity::class.java.name, toAssociate.component!!.className)
        assertEquals("3", toAssociate.getStringExtra("json"))
    }

    @Test
    fun aCouponShowsItsDetailsAndCopiesItsCode() {
        loggedIn("9400000005")
        val home = home()
        val coupons = home.findViewById<LinearLayout>(R.id.ll_coupons)
        // Child 2 of the coupon row is SPICE150, the third in the order checked on launch.
        coupons.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = dialogView()
        assertEquals("SPICE150", text(dialog, R.id.tv_coupon))
        assertEquals("Rs 150 off the family table at Spice Garden.", text(dialog, R.id.tv_desc))
        click(dialog, R.id.btn_use)
        assertEquals("SPICE150", clipboard())
        assertEquals("Copied", toast())
    }

    @Test
    fun anUnknownTokenLogsOutToTheSplash() {
        logIn("no-such-token")
        val home = open()
        // The logout follows the failed profile answer, so the test waits until something has
        // started, then expects the splash and no stored user.
        waitFor("the logout") { shadowOf(home).peekNextStartedActivity() != null }
        assertStarted(SplashActivity_kotlin::class.java, home)
        assertNull(storedUser())
    }

    @Test
    fun anUnreachableBackEndLeavesNothingToViewAll() {
        // ServerSocket(0) takes a free port and closes it at once, so requests to it are refused;
        // BASE_URL is replaced for the app as a whole.
        val closedPort = ServerSocket(0).use { it.localPort }
        GlobalData.BASE_URL = "http://127.0.0.1:$closedPort/"
        logIn("token")
        val home = open()
        // One failure toast per request of the home: profile, slides, associates, offers, coupons, wallet.
        waitFor("the failures") { ShadowToast.shownToastCount() == 6 }
        // The failure toast carries the error text, which names the refused host.
        assertTrue(toast(), toast()!!.contains("127.0.0.1"))
        click(home, R.id.tv_view_all_associate)
        // With nothing loaded, view-all shows a toast instead of opening a screen; startedName
        // then confirms nothing was started.
        assertEquals("No associates yet", toast())
        click(home, R.id.tv_view_all_offer)
        assertEquals("No offers today", toast())
        assertNull(startedName(home))
    }

    // ---- 2. the bookings tab ----------------------------------------------------------------

    @Test
    fun bookingsTabListsTheBookingsWithTheirOtpAndTakesANewOne() {
        val token = loggedIn("9400000010")
        val first = book(token)
        val home = home()
        tab(home, R.id.nav_booking)
        assertTrue(shown(home, R.id.ll_booking))
        assertFalse(shown(home, R.id.sv_home))
        val list = home.findViewById<RecyclerView>(R.id.rv_booking)
        waitFor("the bookings") { list.adapter?.itemCount == 1 }
        val booking = row(list, 0)
        assertEquals("Grand Hotel", text(booking, R.id.tv_title))
        assertEquals("Table for Two", text(booking, R.id.tv_id))
        // The OTP label and its value sit in two views; joined they must read "OTP : " and the
        // booking's OTP.
        assertEquals("OTP : " + first.get("otp").asString, text(booking, R.id.tv_otptitle) + text(booking, R.id.tv_otp))
        assertEquals("Requested", text(booking, R.id.tv_view_status))
        assertFalse(shown(home, R.id.tv_booking_empty))

        // A booking made elsewhere in the app announces itself with the "booking" broadcast.
        val second = book(token)
        // The "booking" broadcast makes the open tab reload; the newer booking is listed first.
        app.sendBroadcast(Intent("booking"))
        waitFor("the new booking") { list.adapter?.itemCount == 2 }
        assertEquals(listOf(second.get("otp").asString, first.get("otp").asString), texts(list, R.id.tv_otp))
    }

    @Test
    fun bookingsTabSaysWhenThereAreNone() {
        loggedIn("9400000011")
        val home = home()
        tab(home, R.id.nav_booking)
        val list = home.findViewById<RecyclerView>(R.id.rv_booking)
        waitFor("the bookings") { list.adapter != null }
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(shown(home, R.id.tv_booking_empty))
        // An empty answer hides the progress bar as well as showing the empty label.
        assertFalse(shown(home, R.id.pb_booking))
    }

    // ---- 3. the notifications tab -----------------------------------------------------------

    @Test
    fun notificationsTabListsTheNotificationsAndRefreshesOnPull() {
        val token = loggedIn("9400000020")
        // The top-up creates the one notification the tab shows at first.
        topUp(token, "500")
        val home = home()
        tab(home, R.id.nav_notification)
        assertTrue(shown(home, R.id.fl_notification))
        val list = notifications(home, 1)
        assertEquals("Wallet topped up", text(row(list, 0), R.id.tv_title))
        assertEquals("Rs 500.00 was added to your wallet. Balance: Rs 500.00.", text(row(list, 0), R.id.tv_desc))

        val booking = book(token)
        pull(home.findViewById(R.id.swipe))
        notifications(home, 3)
        // book tops up 800 before booking, so the pull brings two new items on top of the first: 1
        // + 2 = 3, newest first.
        assertEquals(listOf("Booking requested", "Wallet topped up", "Wallet topped up"), texts(list, R.id.tv_title))
        assertTrue(text(row(list, 0), R.id.tv_desc).endsWith("Your OTP is " + booking.get("otp").asString + "."))
    }

    @Test
    fun notificationsTabSaysWhenThereAreNoneAndAPullNeedsTheNetwork() {
        loggedIn("9400000021")
        val home = home()
        tab(home, R.id.nav_notification)
        waitFor("the empty list") { shown(home, R.id.tv_empty) }
        // The adapter may be unset when there is nothing to show, counted as zero.
        assertEquals(0, home.findViewById<RecyclerView>(R.id.rv_notify).adapter?.itemCount ?: 0)

        offline()
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe)
        pull(swipe)
        assertEquals("No internet connection", toast())
        // Without a network the pull shows a toast and the spinner is turned off rather than left
        // running.
        assertFalse(swipe.isRefreshing)
    }

    // ---- 4. the dashboard -------------------------------------------------------------------

    @Test
    fun dashboardShowsTheWalletCouponsAndReferralsAndLinksToTheirScreens() {
        val token = loggedIn("9400000030", "Meera")
        val code = ok(api.getProfile(bearer(token))).getAsJsonObject("data").get("referral_code").asString
        // Ravi signs up with Meera's code and buys Silver, a paid referral worth Rs 50 to her;
        // Sita signs up and does not pay.
        subscribe(signUp("9400000031", "Ravi", code), "1", "499")   // a paid referral: Rs 50 commission
        signUp("9400000032", "Sita", code)                          // an unpaid one
        topUp(token, "3000")
        redeem(token, "GRAND200")                                   // one coupon used

        val home = home()
        click(home, R.id.tv_dashboard)
        val dashboard = launchStarted(home)
        assertEquals(DashboardActivity::class.java, dashboard.javaClass)
        // The dashboard starts with placeholders "-" and "Hello"; the wait ends once both are
        // replaced.
        waitFor("the dashboard") {
            text(dashboard.window.decorView, R.id.tv_total_yr_count) != "-" &&
                text(dashboard.window.decorView, R.id.tv_name) != "Hello"
        }
        val screen = dashboard.window.decorView
        assertEquals("Hello, Meera", text(screen, R.id.tv_name))
        // 3000 topped up plus the 50 commission gives 3050.00.
        assertEquals("₹ 3050.00", text(screen, R.id.tv_wallet_amount))
        // Coupons: 4 in all, 1 used by redeem, 4 − 1 = 3 pending; referrals: Ravi and Sita, 1 paid
        // and 1 unpaid.
        assertEquals(listOf("4", "1", "3"), listOf(R.id.tv_total_yc_count, R.id.tv_used_count, R.id.tv_pending_count).map { text(screen, it) })
        assertEquals(listOf("2", "1", "1"), listOf(R.id.tv_total_yr_count, R.id.tv_paid_count, R.id.tv_unpaid_count).map { text(screen, it) })

        // Each link must start its own screen; assertStarted reads the screen each click started.
        for ((link, opens) in listOf(
            R.id.tv_view_profile to ProfileActivity::class.java,
            R.id.iv_view_wallet to WalletActivity::class.java,
            R.id.tv_view_coupon to ViewAllCouponActivity::class.java,
            R.id.tv_view_referal to InviteActivity::class.java
        )) {
            click(dashboard, link)
            assertStarted(opens, dashboard)
        }
    }

    @Test
    fun dashboardLinksNeedTheNetwork() {
        loggedIn("9400000033")
        val dashboard = launch(DashboardActivity::class.java)
        waitFor("the dashboard") { text(dashboard.window.decorView, R.id.tv_total_yr_count) != "-" }
        offline()
        for (link in listOf(R.id.tv_view_profile, R.id.iv_view_wallet, R.id.tv_view_coupon, R.id.tv_view_referal, R.id.iv_reload)) {
            // Reset so toast() reads only this click's toast.
            ShadowToast.reset()
            click(dashboard, link)
            assertEquals("No internet connection", toast())
        }
        // None of the five links, reload included, starts a screen while offline.
        assertNull(startedName(dashboard))
    }

    @Test
    fun aDashboardLeftBeforeItsAnswersDropsThem() {
        loggedIn("9400000034")
        // Answers arriving after the dashboard closed must not touch its views, so the count keeps
        // its placeholder.
        val dashboard = closedBeforeItsAnswers(DashboardActivity::class.java)
        assertEquals("-", text(dashboard, R.id.tv_total_yr_count))
    }

    @Test
    fun failuresWithoutAMessageAreReported() {
        logIn("token")
        breakAnswers()
        reportsAFailure("the dashboard") { launch(DashboardActivity::class.java) }
        // Deleting the stored user makes the coupons screen and the notifications tab run without
        // one, and each must still report the failure.
        DbHelper(app).deleteUserData()
        reportsAFailure("the coupons without a user") { launch(ViewAllCouponActivity::class.java) }
        val home = open()
        reportsAFailure("the notifications without a user") { tab(home, R.id.nav_notification) }
    }

    // ---- 5. push notifications --------------------------------------------------------------

    @Test
    fun aPushShowsANotificationWhoseTapOpensTheTabItNames() {
        loggedIn("9400000040")
        // The action_type decides the tab: "booking" becomes the "type" extra of the started
        // intent, and the home opened with it selects the bookings tab.
        push(mapOf("title" to "Booking confirmed", "body" to "Glow Salon confirmed your haircut.", "action_type" to "booking"))
        val notification = shownNotification("Booking confirmed")
        assertEquals("Glow Salon confirmed your haircut.", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        val toBookings = tap(notification)
        assertEquals("booking", toBookings.getStringExtra("type"))
        val bookings = open(toBookings)
        assertEquals(R.id.nav_booking, bookings.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(shown(bookings, R.id.ll_booking))
        assertFalse(shown(bookings, R.id.sv_home))

        push(mapOf("title" to "Wallet topped up", "body" to "Rs 500 was added.", "action_type" to "wallet"))
        val notices = open(tap(shownNotification("Wallet topped up")))
        assertEquals(R.id.nav_notification, notices.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(shown(notices, R.id.fl_notification))
    }

    @Test
    fun aNewPushTokenIsSentWhenTheHomeOpens() {
        val token = loggedIn("9400000042")
        // The new push token is given before the home opens; opening the home sends it to the back
        // end.
        Robolectric.setupService(FirebaseMessagingService::class.java).onNewToken("fcm-42")
        home()
        waitForAnswers()
        // The back end's account for this token is reached by reflection, through its private
        // state, byToken and fcmToken.
        val state = backend.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(backend)
        val account = state.javaClass.getDeclaredMethod("byToken", String::class.java).apply { isAccessible = true }.invoke(state, token)
        assertEquals("fcm-42", account.javaClass.getDeclaredField("fcmToken").apply { isAccessible = true }.get(account))
    }

    @Test
    fun aPushWithoutATypeOpensTheSplashAndAnEmptyOneShowsNothing() {
        // A message without data shows no notification; one without action_type opens the splash
        // when tapped.
        push(emptyMap())
        assertEquals(0, notificationManager().allNotifications.size)
        push(mapOf("title" to "Welcome", "body" to "Thanks for joining BVC."))
        val toSplash = tap(shownNotification("Welcome"))
        assertEquals(SplashActivity_kotlin::class.java.name, toSplash.component!!.className)
    }

    @Test
    fun aPushRefreshesTheOpenNotificationsTab() {
        val token = loggedIn("9400000041")
        val home = home()
        tab(home, R.id.nav_notification)
        waitFor("the empty list") { shown(home, R.id.tv_empty) }
        topUp(token, "300")
        // The top-up has already made the notification on the server; the push makes the open tab
        // reload, so the list goes from empty to one without a pull.
        push(mapOf("title" to "Wallet topped up", "body" to "Rs 300 was added.", "action_type" to "wallet"))
        val list = notifications(home, 1)
        assertEquals("Wallet topped up", text(row(list, 0), R.id.tv_title))
    }
}

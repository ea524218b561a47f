/*
 * Shared helpers and tests for the vendor side of the app, run against the back end. The helpers
 * build each test's state through API calls: a vendor signs up and is stored as logged in, then
 * customers, slots and bookings are created through `ok(api...)`. After that, the helpers drive
 * the screens: they launch the vendor home, tap entries, fill date and time pickers, spinners and
 * alerts, and wait for answers after each step that triggers requests. The tests then compare what
 * the screens show with what the API reports back. Phone numbers differ from test to test, so
 * accounts, emails and transaction ids derived from them never collide between tests.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.activity.SlideshowActivity
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.vendor.activity.VenAddToWalletActivity
import com.calvivan.bvcindia.vendor.activity.VenDashboardActivity
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.calvivan.bvcindia.vendor.activity.VenProfileActivity
import com.calvivan.bvcindia.vendor.activity.VenReferralActivity
import com.calvivan.bvcindia.vendor.activity.VenSubscriptionActivity
import com.calvivan.bvcindia.vendor.activity.VenWalletActivity
import com.calvivan.bvcindia.vendor.fragment.VenBookingFragment
import com.calvivan.bvcindia.vendor.fragment.VenWalletFragment
import com.easebuzz.payment.kit.PWECouponsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate

/**
 * What the vendor tests (VendorHomeTest, VendorServicesTest) share: vendors, customers, services,
 * slots and bookings made through the app's API client, the vendor home, and the steps a vendor
 * takes on its screens, waiting for the back end's answers. Every test makes its own accounts.
 */
abstract class VendorAppTest : AppTest() {


    /**
     * Robolectric's spinner, unless told otherwise, reports a selection without changing it and
     * without its view; the real selection is what a user's pick does.
     */
    @Before
    fun realSpinnerSelection() {
        System.setProperty(REAL_SPINNER_SELECTION, "true")
    }

    @After
    fun defaultSpinnerSelection() {
        // Cleared after every test, so the setting does not carry over to other test classes run
        // later in the same JVM.
        System.clearProperty(REAL_SPINNER_SELECTION)
    }


    /**
     * A new vendor (a hotel) signed up with this referral code, if any; its token. Logged in (stored
     * as VenLoginActivity stores a login) unless told not to.
     */
    fun vendor(phone: String, name: String = "Lotus Inn", referral: String = "", logIn: Boolean = true): String {
        // The email is derived from the phone, and the password and business type are fixed. The
        // call fails through `ok` when signup is refused, for example because the phone was
        // already used.
        val token = ok(api.venSignup(name, "$phone@shop.in", phone, "secret1", "Hotel", referral))
            .getAsJsonObject("data").get("auth_token").asString
        if (logIn) logInAs(token)
        return token
    }

    /**
     * The stored login is the JSON `{"auth": token, "userType": "ven"}` written through DbHelper.
     * The `failures` tests call it with tokens that were never issued.
     */
    fun logInAs(vendorToken: String) =
        DbHelper(app).insertUserData(JSONObject().put("auth", vendorToken).put("userType", "ven").toString())

    fun profile(vendor: String): JsonObject = ok(api.venGetProfile(bearer(vendor))).getAsJsonObject("data")

    fun referralCode(vendor: String): String = profile(vendor).get("referral_code").asString

    /**
     * Read as a string such as "2500.00", so the tests compare the server's exact two-decimal
     * form.
     */
    fun vendorBalance(vendor: String): String =
        ok(api.getVenDashboard(bearer(vendor))).getAsJsonObject("data").get("wallet_balance").asString

    /**
     * `day(0)` is today. Its `toString()` is the ISO `yyyy-MM-dd` form, used both as the API's
     * date parameter and in the screen assertions.
     */
    fun day(days: Int): LocalDate = LocalDate.now().plusDays(days.toLong())

    /** The vendor's services of the Stay category (made on first ask): their ids by title (Deluxe Room, Suite). */
    fun stayServices(vendor: String): Map<String, String> =
        ok(api.getSubCategory(bearer(vendor), "1")).getAsJsonArray("data")
            .associate { it.asJsonObject.get("title").asString to it.asJsonObject.get("id").asString }

    /** The slots of the vendor's service on that day, as the vendor's API answers them. */
    fun vendorSlots(vendor: String, serviceId: String, days: Int) =
        ok(api.venMyAvailabilityList(bearer(vendor), serviceId, day(days).toString())).getAsJsonArray("data").map { it.asJsonObject }

    /** The slots of the service on that day, as a customer's API answers them. */
    fun customerSlots(customer: String, serviceId: String, days: Int) =
        ok(api.getTimeSlot(bearer(customer), serviceId, day(days).toString())).getAsJsonArray("data").map { it.asJsonObject }

    /** Adds a slot of the service on that day; its id. */
    fun addSlot(vendor: String, serviceId: String, days: Int, title: String, start: String, end: String, qty: Int): String {
        // The quantity is sent as a string, like the other fields of the slot.
        val slot = JSONObject().put("title", title).put("start_time", start).put("end_time", end).put("qty", "$qty")
        // The same day is passed as both the first and the last date, so the slot is added for
        // that one day only.
        ok(api.submitAvailabilityNew(bearer(vendor), serviceId, JSONArray().put(slot), day(days).toString(), day(days).toString(), "true"))
        // The slot's id is found by reading the day's list back. `first` throws when no slot has
        // that title, and with duplicate titles the earliest listed one wins.
        return vendorSlots(vendor, serviceId, days).first { it.get("title").asString == title }.get("id").asString
    }

    /**
     * `otp` is the code the vendor must type to start the service. `customer` is the customer's
     * token, used to read the booking back from the customer's side.
     */
    class Booking(val id: String, val otp: String, val customer: String)

    /**
     * A new customer's request for one Deluxe Room (2500) at the vendor's "Check-in" slot (12:00)
     * that many days from today, made as a customer books (service_booking, paid from the wallet).
     */
    fun request(vendor: String, customerPhone: String, customerName: String, days: Int): Booking {
        /**
         * `getValue` throws when the vendor has no Deluxe Room service.
         */
        val service = stayServices(vendor).getValue("Deluxe Room")
        /**
         * An existing Check-in slot that day is reused, so a second request for the same day does
         * not add a second slot.
         */
        val slot = vendorSlots(vendor, service, days).firstOrNull { it.get("title").asString == "Check-in" }?.get("id")?.asString
            ?: addSlot(vendor, service, days, "Check-in", "12:00", "23:00", 5)
        /**
         * A balance of 2500 is exactly the price of one Deluxe Room. `logIn = false` keeps the
         * vendor as the stored login.
         */
        val customer = customer(customerPhone, customerName, balance = 2500, logIn = false)
        /**
         * The booking is for a quantity of "1". Its id and OTP are read from the `data` of the
         * answer.
         */
        val data = ok(api.bookNow(bearer(customer), service, slot, "1", 0.0)).getAsJsonObject("data")
        return Booking(data.get("booking_id").asString, data.get("otp").asString, customer)
    }

    /** A request the vendor has accepted: a "Booked" booking. */
    fun booked(vendor: String, customerPhone: String, customerName: String, days: Int): Booking =
        request(vendor, customerPhone, customerName, days).also { ok(api.AccetServices(bearer(vendor), it.id)) }

    /** The customer's booking as the customer's my_bookings answers it. */
    fun customersBooking(booking: Booking): JsonObject =
        ok(api.getHistory(bearer(booking.customer))).getAsJsonArray("data").map { it.asJsonObject }
            .first { it.get("id").asString == booking.id }

    // ---- the screens ----

    /** The vendor home, with its first tab loaded; its controller, to pause and resume it. */
    fun homeController(): ActivityController<VenMainActivity> =
        Robolectric.buildActivity(VenMainActivity::class.java).setup().also { waitForAnswers() }

    fun home(): VenMainActivity = homeController().get()

    /** Taps an entry of the vendor home; the screen it opened, loaded. */
    fun open(home: Activity, entry: Int): Activity {
        // The tap only queues the start of another activity. `launchStarted` then builds that
        // activity, and the wait lets it load.
        click(home, entry)
        return launchStarted(home).also { waitForAnswers() }
    }




    /**
     * Dialogs that were shown and have since been dismissed stay in Robolectric's list, so
     * `isShowing` is checked too.
     */
    fun noDialogWith(id: Int): Boolean = ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(id) != null }

    /** Sets the date picker the app opened to the day that many days from today, and confirms it. */
    fun pickDay(days: Int) {
        val date = day(days)
        (latestDialog() as DatePickerDialog).apply {
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Confirming a day can start requests, so this step waits for answers, not just for the
        // looper to idle.
        waitForAnswers()
    }

    /** Sets the time picker the app opened and confirms it. */
    fun pickTime(hour: Int, minute: Int) {
        (latestDialog() as TimePickerDialog).apply {
            updateTime(hour, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Only the main looper is idled here, unlike in `pickDay`, which waits for answers.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks the spinner's entry with this text. */
    fun choose(spinner: Spinner, entry: String) {
        // Entries are matched by their `toString()` text. `first` throws when no entry has that
        // text.
        val index = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == entry }
        spinner.setSelection(index)
        waitForAnswers()
    }

    /** The showing alert (android's or AppCompat's) that has a message, or null. */
    private fun messageAlert(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
        // `lastOrNull` returns the most recently shown match. Alerts whose message view is missing
        // or empty are skipped.
        it.isShowing && (it is android.app.AlertDialog || it is androidx.appcompat.app.AlertDialog) &&
            !it.findViewById<TextView>(android.R.id.message)?.text.isNullOrEmpty()
    }

    /** The message of the newest alert, once it shows. */
    fun alertMessage(): String {
        // Waits first, so an alert that appears only after an answer arrives is still found.
        waitFor("an alert") { messageAlert() != null }
        return messageAlert()!!.findViewById<TextView>(android.R.id.message).text.toString()
    }

    fun noAlert(): Boolean = messageAlert() == null

    /** Taps the button of the newest alert. */
    fun tapAlert(which: Int) {
        // The two AlertDialog classes share no type that has `getButton`, so each is handled in
        // its own branch. When neither is showing, the test fails with "no alert showing".
        when (val d = messageAlert()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            else -> throw AssertionError("no alert showing")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text the screen shared (through the chooser it started). */
    fun shared(from: Activity): String {
        // `nextStartedActivity` removes the intent from Robolectric's queue of started activities,
        // so only the next one is checked.
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        return share.getStringExtra(Intent.EXTRA_TEXT)!!
    }



    private companion object {
        /**
         * The system property that Robolectric reads to decide whether spinners select for real.
         */
        const val REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection"
    }
}

/**
 * The vendor home (VenMainActivity): its bookings, wallet and notifications tabs, and the screens
 * its entries and the dashboard open: profile, top-up, subscription and referrals.
 */
class VendorHomeTest : VendorAppTest() {

    // ---- Bookings of a day ----

    private fun bookings(home: Activity): RecyclerView = home.findViewById(R.id.rv_booking)

    /** Picks the day on the bookings tab's date. */
    private fun showDay(home: Activity, days: Int) {
        // Tapping the date opens the date picker that `pickDay` then fills in and confirms.
        click(home, R.id.tv_date)
        pickDay(days)
    }

    /** The only booking shown, by its id column. */
    private fun bookingRow(home: Activity, booking: Booking): View {
        val list = bookings(home)
        // The booking's id is shown in the `tv_desc` column, while `tv_id` shows the date and
        // time. The assertion also fails when other bookings are listed.
        assertEquals(listOf(booking.id), texts(list, R.id.tv_desc))
        return row(list, 0)
    }

    @Test
    fun theLauncherOpensTheHomeWhereADaysBookingsAreShown() {
        val vendor = vendor("9731000001")
        val booking = booked(vendor, "9732000001", "Meera", days = 5)
        // The slide status is set first, so the launcher goes on to the splash screen, which the
        // next line takes as the activity it started.
        GlobalData.setSlideStatus(app)
        val splash = launchStarted(launch(SlideshowActivity::class.java))
        // Advances the main looper's clock by two seconds, so that tasks the splash posted with a
        // delay within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The splash's next activity is expected to be the vendor home, because the stored login
        // is a vendor's.
        val home = launchStarted(splash) as VenMainActivity
        waitForAnswers()

        // The home opens on today. The booking is five days out, so today's list is empty.
        assertEquals(LocalDate.now().toString(), text(home, R.id.tv_date))
        assertTrue(shown(home, R.id.tv_empty))
        showDay(home, 5)
        assertEquals(day(5).toString(), text(home, R.id.tv_date))
        assertFalse(shown(home, R.id.tv_empty))
        val row = bookingRow(home, booking)
        assertEquals("Meera", text(row, R.id.tv_name))
        assertEquals("9732000001", text(row, R.id.tv_phone))
        // The row shows the booked day followed by the slot's start time, 12:00.
        assertEquals("${day(5)} 12:00", text(row, R.id.tv_id))
        assertEquals("Booked", text(row, R.id.tv_status))
        assertEquals("Start Service", text(row, R.id.btn_next))
    }

    @Test
    fun aBookingIsStartedWithTheCustomersOtp() {
        val vendor = vendor("9731000002")
        val booking = booked(vendor, "9732000002", "Ravi", days = 6)
        val home = home()
        showDay(home, 6)
        click(bookingRow(home, booking), R.id.btn_next)
        val start = dialogWith(R.id.btn_start)
        // The sheet's views are searched through the dialog window's decor view.
        val sheet = start.window!!.decorView
        assertEquals("Booking #${booking.id}", text(sheet, R.id.tv_id))
        assertEquals("Ravi", text(sheet, R.id.tv_name))
        type(sheet, R.id.et_otp, booking.otp)
        click(sheet, R.id.btn_start)
        waitForAnswers()

        // The toast and the closed dialog come before the row's new status: the start changes both
        // the screen and the server.
        assertEquals("Service started", toast())
        assertFalse(start.isShowing)
        val row = bookingRow(home, booking)
        assertEquals("Ongoing", text(row, R.id.tv_status))
        assertEquals("Billing", text(row, R.id.btn_next))
        // The customer's own API sees the same status.
        assertEquals("Ongoing", customersBooking(booking).get("status").asString)
    }

    @Test
    fun startingNeedsTheOtpAndRefusesAWrongOne() {
        val vendor = vendor("9731000003")
        val booking = booked(vendor, "9732000003", "Ravi", days = 6)
        val home = home()
        showDay(home, 6)
        click(bookingRow(home, booking), R.id.btn_next)
        val start = dialogWith(R.id.btn_start)
        val sheet = start.window!!.decorView
        // The first tap has no OTP typed, so the sheet refuses it without a request.
        click(sheet, R.id.btn_start)
        assertEquals("Enter the customer's OTP", toast())

        // The code always differs from the booking's real OTP: "4321" when the OTP is "1234", and
        // "1234" otherwise.
        type(sheet, R.id.et_otp, if (booking.otp == "1234") "4321" else "1234")
        click(sheet, R.id.btn_start)
        waitForAnswers()
        assertEquals("Invalid OTP", toast())
        // After a wrong OTP the sheet stays open, so the vendor can retry.
        assertTrue(start.isShowing)
        assertEquals("Booked", text(bookingRow(home, booking), R.id.tv_status))
        assertEquals("Booked", customersBooking(booking).get("status").asString)
    }

    /** The billing dialog of the only booking shown, an ongoing one. */
    private fun billing(home: Activity, booking: Booking): View {
        // For an ongoing booking, the row's button opens the billing sheet instead of the start
        // sheet.
        click(bookingRow(home, booking), R.id.btn_next)
        return sheetWith(R.id.btn_complete)
    }

    /** Adds a bill line with this name and unit price, then taps + as often as asked; the line. */
    private fun addLine(billing: View, name: String, price: String, more: Int = 0): View {
        val lines = billing.findViewById<LinearLayout>(R.id.ll_services)
        click(billing, R.id.tv_add)
        // Tapping add appends a line, so the new line is the last child of `ll_services`.
        val line = lines.getChildAt(lines.childCount - 1)
        type(line, R.id.et_name, name)
        type(line, R.id.et_price, price)
        // Each tap on plus raises the count by one, so `more = 1` gives a count of 2.
        repeat(more) { click(line, R.id.iv_plus) }
        return line
    }

    /** Taps the line's remove icon (found by its description: code replaces its id). */
    private fun removeLine(line: View) {
        val found = ArrayList<View>()
        // `FIND_VIEWS_WITH_CONTENT_DESCRIPTION` matches the description, not the text. `single()`
        // fails when no view, or more than one, matches.
        line.findViewsWithText(found, "Remove line", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anOngoingBookingIsBilledWithTaxAndCompleted() {
        val vendor = vendor("9731000004")
        val booking = booked(vendor, "9732000004", "Kiran", days = 7)
        // The service is started through the API, so the booking is already Ongoing when the home
        // opens.
        ok(api.startService(bearer(vendor), booking.id, booking.otp))
        val home = home()
        showDay(home, 7)
        val billing = billing(home, booking)
        assertEquals("Kiran - Booking #${booking.id}", text(billing, R.id.tv_name))

        val laundry = addLine(billing, "Laundry", "150", more = 1)
        assertEquals("2", text(laundry, R.id.tv_count))
        assertEquals(rupees("300"), text(laundry, R.id.tv_final_amount))
        addLine(billing, "Breakfast", "100")
        val minibar = addLine(billing, "Minibar", "80")
        // The lines are Laundry 150 x 2 = 300, Breakfast 100 and Minibar 80, which gives a
        // subtotal of 480. The tax is 480 x 18% = 86.4, shown as "86.400", and the total is 566.4.
        assertEquals(rupees("86.400"), text(billing, R.id.tv_tax))
        assertEquals(rupees("566.4"), text(billing, R.id.tv_total))
        removeLine(minibar)
        assertEquals(2, billing.findViewById<LinearLayout>(R.id.ll_services).childCount)
        // Without the Minibar the subtotal is 400, the tax is 400 x 18% = 72, and the total is
        // 472. The running total shows one decimal.
        assertEquals(rupees("72.000"), text(billing, R.id.tv_tax))
        assertEquals(rupees("472.0"), text(billing, R.id.tv_total))
        type(billing, R.id.et_remarks, "Late checkout")
        click(billing, R.id.btn_complete)

        val complete = sheetWith(R.id.btn_confirm)
        // The confirmation sheet shows the same sums, with the tax and the grand total in
        // two-decimal form.
        assertEquals(rupees("400"), text(complete, R.id.tv_sub_total))
        assertEquals(rupees("72.00"), text(complete, R.id.tv_gst))
        assertEquals(rupees("472.00"), text(complete, R.id.tv_grand_total))
        click(complete, R.id.btn_confirm)
        waitForAnswers()

        assertEquals("Service completed", toast())
        assertTrue(noDialogWith(R.id.btn_complete))
        assertEquals("Closed", text(bookingRow(home, booking), R.id.btn_next))
        val bill = customersBooking(booking)
        assertEquals("Closed", bill.get("status").asString)
        // The grand total, 472.00, is recorded as an additional amount that is still Unpaid.
        assertEquals("472.00", bill.get("additional_amount").asString)
        assertEquals("Unpaid", bill.get("additional_amount_status").asString)
        assertEquals("Late checkout", bill.get("remarks").asString)
        val lines = bill.getAsJsonObject("additional_services").getAsJsonArray("services").map { it.asJsonObject }
        // The lines are stored in the order they were added, with their counts, and the removed
        // line is gone.
        assertEquals(listOf("Laundry" to "2", "Breakfast" to "1"), lines.map { it.get("name").asString to it.get("qty").asString })
        // The booking's own amount is paid to the vendor.
        assertEquals("2500.00", vendorBalance(vendor))
    }

    @Test
    fun aBillLineNeedsANameAndAPrice() {
        val vendor = vendor("9731000005")
        val booking = booked(vendor, "9732000005", "Kiran", days = 7)
        ok(api.startService(bearer(vendor), booking.id, booking.otp))
        val home = home()
        showDay(home, 7)
        val billing = billing(home, booking)
        // The line has a name but an empty price.
        addLine(billing, "Laundry", "")
        click(billing, R.id.btn_complete)
        assertEquals("Enter the name and price of every service", toast())
        // The refusal happens before any request: no confirmation sheet opens and the booking
        // stays Ongoing.
        assertTrue(noDialogWith(R.id.btn_confirm))
        assertEquals("Ongoing", customersBooking(booking).get("status").asString)
    }

    // ---- Wallet ----

    private fun selectTab(home: Activity, tab: Int) {
        // Setting `selectedItemId` goes through the navigation's listener, as a tap on the tab
        // would.
        home.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
        waitForAnswers()
    }

    /**
     * The fragment currently in `fl_container`, which is the tab that is showing.
     */
    private fun tab(home: VenMainActivity) = home.supportFragmentManager.findFragmentById(R.id.fl_container)

    private fun withBank(vendor: String) {
        // Each bank field is sent as a multipart text part, built with the older OkHttp
        // `create(MediaType, String)` form.
        fun part(value: String) = RequestBody.create(MediaType.parse("multipart/form-data"), value)
        // Only the five parts carry values: the bank name, account name, account type, account
        // number and IFSC. `null` is passed for every other field.
        ok(api.venUpdateProfileWithoutpic(bearer(vendor), null, null, null, null, null, null, null, null, null, null,
            part("State Bank of India"), part("Lotus Inn"), part("Current"), part("30098765432"), part("SBIN0001234"),
            null, null, null, null))
    }

    @Test
    fun theWalletTabShowsTheBalanceAndTransactions() {
        val vendor = vendor("9731000006")
        // The transaction id includes the phone number, so it differs in every test.
        ok(api.venAddToWallet(bearer(vendor), "TXN9731000006", "500"))
        val home = home()
        selectTab(home, R.id.nav_wallet)
        assertEquals(rupees("500.00"), text(home, R.id.tv_available_balance))
        assertEquals("Last Transaction - " + rupees("500.00"), text(home, R.id.tv_last_trans))
        val list = home.findViewById<RecyclerView>(R.id.mypackagelist)
        assertEquals(listOf("Wallet Topup"), texts(list, R.id.status))
        assertEquals(listOf(rupees("500.00")), texts(list, R.id.tv_amount))
    }

    @Test
    fun aVendorWithABankAccountWithdrawsUpToItsBalance() {
        val vendor = vendor("9731000007")
        ok(api.venAddToWallet(bearer(vendor), "TXN9731000007", "500"))
        withBank(vendor)
        val home = home()
        selectTab(home, R.id.nav_wallet)
        click(home, R.id.ll_withdraw)
        var form = sheetWith(R.id.ll_next)
        // The form offers the whole balance, 500.00, as the maximum.
        assertEquals("Total withdrawable amount " + rupees("500.00"), text(form, R.id.tv_amount))
        // The form is checked in order: an empty amount, then 600, which is over the 500 balance,
        // and finally 200, which is accepted.
        click(form, R.id.ll_next)
        assertEquals("Enter amount", toast())
        type(form, R.id.et_title, "600")
        click(form, R.id.ll_next)
        assertEquals("Enter max. 500.00", toast())
        type(form, R.id.et_title, "200")
        click(form, R.id.ll_next)
        waitForAnswers()

        assertEquals("Withdrawal of Rs 200.00 requested", toast())
        assertTrue(noDialogWith(R.id.ll_next))
        // After the withdrawal of 200, the balance is 500 - 200 = 300.00. The list shows the
        // newest transaction first.
        assertEquals(rupees("300.00"), text(home, R.id.tv_available_balance))
        assertEquals(listOf("Withdrawal", "Wallet Topup"), texts(home.findViewById(R.id.mypackagelist), R.id.status))
        assertEquals("300.00", vendorBalance(vendor))
    }

    @Test
    fun withoutABankAccountTheWalletLeadsToTheProfileAndThenWithdraws() {
        val vendor = vendor("9731000008")
        ok(api.venAddToWallet(bearer(vendor), "TXN9731000008", "500"))
        val homeController = homeController()
        val home = homeController.get()
        selectTab(home, R.id.nav_wallet)
        click(home, R.id.ll_withdraw)
        // With no bank account stored, the withdrawal opens this prompt instead of the amount
        // form.
        val sheet = sheetWith(R.id.tv_close)
        assertEquals("Add Bank Account to withdraw", text(sheet, R.id.tv_success))
        assertEquals("Add", text(sheet, R.id.tv_close))
        assertTrue(noDialogWith(R.id.ll_next))
        click(sheet, R.id.tv_close)

        // The home is paused and stopped before the profile is built, the order in which Android
        // moves through activity states when another activity covers it.
        homeController.pause().stop()
        val profile = launchStarted(home) as VenProfileActivity
        waitForAnswers()
        // Only the account number and the IFSC are typed. The profile passes both of its
        // bank-field checks with them.
        type(profile, R.id.et_account_number, "30098765432")
        type(profile, R.id.et_ifsc, "SBIN0001234")
        click(profile, R.id.btn_save)
        waitForAnswers()
        assertEquals("Profile updated successfully", toast())
        profile.finish()
        // The profile is finished and the home brought back through restart, start and resume, so
        // the home's resume steps run again.
        homeController.restart().start().resume()
        waitForAnswers()

        // Dismissing the earlier sheets means that only the new form is showing when it is looked
        // for.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        click(home, R.id.ll_withdraw)
        val form = sheetWith(R.id.ll_next)
        assertEquals("Total withdrawable amount " + rupees("500.00"), text(form, R.id.tv_amount))
    }

    // ---- Profile ----

    @Test
    fun theProfileShowsAndSavesTheBusinessAndBankDetails() {
        val vendor = vendor("9731000009", name = "Lotus Inn")
        val screen = launch(VenProfileActivity::class.java).also { waitForAnswers() }
        assertEquals("Lotus Inn", text(screen, R.id.et_name))
        assertEquals("9731000009@shop.in", text(screen, R.id.et_email))
        assertEquals("9731000009", text(screen, R.id.et_phone))
        // A new vendor has no account number yet.
        assertEquals("", text(screen, R.id.et_account_number))

        type(screen, R.id.et_merchant_name, "Lotus Inn & Suites")
        type(screen, R.id.et_contact_person, "Ravi Kumar")
        type(screen, R.id.et_address, "7 Beach Road, Kochi")
        type(screen, R.id.et_bank_name, "Canara Bank")
        type(screen, R.id.et_account_name, "Lotus Inn LLP")
        type(screen, R.id.et_account_type, "Savings")
        // The number is typed with spaces and the IFSC in lower case, to compare them with the
        // forms the screen reads back after saving.
        type(screen, R.id.et_account_number, "1234 5678 9012")
        type(screen, R.id.et_ifsc, "cnrb0000123")
        click(screen, R.id.btn_save)
        waitForAnswers()

        assertEquals("Profile updated successfully", toast())
        // The screen reads the profile back: the server's forms of the number and the IFSC.
        assertEquals("123456789012", text(screen, R.id.et_account_number))
        assertEquals("CNRB0000123", text(screen, R.id.et_ifsc))
        assertEquals("Lotus Inn & Suites", text(screen, R.id.et_merchant_name))
        val saved = profile(vendor)
        assertEquals("Lotus Inn & Suites", saved.get("brand_name").asString)
        assertEquals("Ravi Kumar", saved.get("contact_person").asString)
        assertEquals("7 Beach Road, Kochi", saved.get("address").asString)
        assertEquals("Canara Bank", saved.get("bank_name").asString)
        assertEquals("Lotus Inn LLP", saved.get("bank_account_name").asString)
        assertEquals("Savings", saved.get("bank_account_type").asString)
        assertEquals("123456789012", saved.get("bank_account_number").asString)
        // The name field was not edited, so the stored name is still the signup name.
        assertEquals("Lotus Inn", saved.get("name").asString)
    }

    @Test
    fun theProfileNeedsItsContactsBothBankFieldsAndAValidAccount() {
        val vendor = vendor("9731000010")
        val screen = launch(VenProfileActivity::class.java).also { waitForAnswers() }
        // Checks run in order: name, email and phone first, then both bank fields together, then
        // the account number's form. Only the last one is followed by a wait for answers.
        type(screen, R.id.et_name, "")
        click(screen, R.id.btn_save)
        assertEquals("Enter name, email and phone", toast())
        type(screen, R.id.et_name, "Lotus Inn")
        type(screen, R.id.et_account_number, "30098765432")
        click(screen, R.id.btn_save)
        assertEquals("Enter both the account number and the IFSC", toast())
        type(screen, R.id.et_account_number, "30AB")
        type(screen, R.id.et_ifsc, "SBIN0001234")
        click(screen, R.id.btn_save)
        waitForAnswers()
        assertEquals("Enter a valid bank account number", toast())
        // After the refusal, the profile still has no bank account number at all.
        assertFalse(profile(vendor).has("bank_account_number"))
    }

    // ---- Notifications ----

    @Test
    fun theNotificationsTabListsTheVendorsNotifications() {
        val vendor = vendor("9731000011")
        ok(api.venAddToWallet(bearer(vendor), "TXN9731000011", "500"))
        // The booking request comes after the top-up, so its notification is listed first.
        val booking = request(vendor, "9732000011", "Nila", days = 8)
        val home = home()
        selectTab(home, R.id.nav_notify)
        val list = home.findViewById<RecyclerView>(R.id.rv_notify)
        assertEquals(listOf("New booking request", "Wallet topped up"), texts(list, R.id.tv_title))
        // The notification joins the customer's name, the service, the quantity, the day, the slot
        // title and the booking id.
        assertEquals("Nila requested Deluxe Room x1 on ${day(8)} (Check-in), booking #${booking.id}.",
            text(row(list, 0), R.id.tv_desc))
    }

    // ---- Dashboard ----

    @Test
    fun theDashboardShowsTheWalletReferralsAndGreeting() {
        val vendor = vendor("9731000012", name = "Lotus Inn")
        ok(api.venAddToWallet(bearer(vendor), "TXN9731000012", "500"))
        // Two vendors sign up with the code and are not logged in, so the referrer stays the
        // stored login.
        vendor("9731000013", name = "Anand Stores", referral = referralCode(vendor), logIn = false)
        val payer = vendor("9731000014", name = "Bela Cafe", referral = referralCode(vendor), logIn = false)
        // Only the second referral buys plan "101", so there is one paid referral and one unpaid.
        ok(api.venSubscripNow(bearer(payer), "101", null))
        val dashboard = open(home(), R.id.tv_dashboard)
        assertTrue(dashboard is VenDashboardActivity)

        assertEquals("Hello, Lotus Inn", text(dashboard, R.id.tv_name))
        // 500 topped up and 100 commission for the referral that paid.
        assertEquals(rupees("600.00"), text(dashboard, R.id.tv_wallet_amount))
        // Both referrals signed up during this test, so both count as today's.
        assertEquals("2", text(dashboard, R.id.tv_today_referral))
        assertEquals("1", text(dashboard, R.id.tv_paid))
        assertEquals("1", text(dashboard, R.id.tv_unpaid))
    }

    /** Opens the dashboard from the stopped home, taps the link, and resumes the home. */
    private fun throughTheDashboard(homeController: ActivityController<VenMainActivity>, link: Int): VenDashboardActivity {
        // The tap comes before the stop, because the home must be resumed to start the dashboard.
        // `launchStarted` then takes the dashboard it started.
        val home = homeController.get()
        click(home, R.id.tv_dashboard)
        homeController.pause().stop()
        val dashboard = launchStarted(home) as VenDashboardActivity
        waitForAnswers()
        click(dashboard, link)
        waitForAnswers()
        return dashboard
    }

    @Test
    fun theDashboardsLinksSwitchTheHomesTabOrOpenTheProfileAndReferrals() {
        vendor("9731000015")
        val homeController = homeController()
        val home = homeController.get()
        val nav = home.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertTrue(tab(home) is VenBookingFragment)

        val toWallet = throughTheDashboard(homeController, R.id.iv_view_wallet)
        // The wallet link finishes the dashboard. Once the home resumes, it shows the wallet tab
        // and the bottom navigation marks it.
        assertTrue(toWallet.isFinishing)
        homeController.restart().start().resume()
        waitForAnswers()
        assertTrue(tab(home) is VenWalletFragment)
        assertEquals(R.id.nav_wallet, nav.selectedItemId)

        // The bookings link works the same way and switches back to the bookings tab.
        val toBookings = throughTheDashboard(homeController, R.id.tv_view_booking)
        assertTrue(toBookings.isFinishing)
        homeController.restart().start().resume()
        waitForAnswers()
        assertTrue(tab(home) is VenBookingFragment)
        assertEquals(R.id.nav_booking, nav.selectedItemId)

        val dashboard = throughTheDashboard(homeController, R.id.tv_view_profile)
        // The profile and referral links start their screens and leave the dashboard open.
        assertStarted(VenProfileActivity::class.java, dashboard)
        click(dashboard, R.id.tv_view_referral)
        assertStarted(VenReferralActivity::class.java, dashboard)
        assertFalse(dashboard.isFinishing)
    }

    // ---- Top-up ----

    /** The top-up screen from the home's entry, with 2000 picked and Next tapped; the checkout it started and its request. */
    private fun checkoutOfTopUp(home: Activity): Triple<VenAddToWalletActivity, Intent, PWECouponsActivity> {
        val topUp = open(home, R.id.tv_topup) as VenAddToWalletActivity
        // Tapping `tv_one` fills in 2000.
        click(topUp, R.id.tv_one)
        assertEquals("2000", text(topUp, R.id.et_amount))
        click(topUp, R.id.btn_next)
        // `peek` leaves the intent queued, so `launchStarted` can still build the checkout from
        // it. The amount travels as a double extra.
        val request = shadowOf(topUp).peekNextStartedActivityForResult().intent
        assertEquals(2000.0, request.getDoubleExtra("amount", 0.0), 0.0)
        return Triple(topUp, request, launchStarted(topUp) as PWECouponsActivity)
    }

    private fun handBack(to: Activity, request: Intent, checkout: Activity) {
        // Delivers the checkout's result code and data to the screen that started it, as
        // `onActivityResult` would receive them.
        shadowOf(to).receiveResult(request, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        waitForAnswers()
    }

    @Test
    fun anUnpaidTopUpLeavesTheBalance() {
        val vendor = vendor("9731000016")
        val (topUp, request, checkout) = checkoutOfTopUp(home())
        // Going back from the checkout finishes it without paying.
        checkout.onBackPressed()
        assertTrue(checkout.isFinishing)
        handBack(topUp, request, checkout)

        assertEquals("user_cancelled", toast())
        assertTrue(noAlert())
        // Nothing was paid, so the balance of a new vendor stays 0.00.
        assertEquals("0.00", vendorBalance(vendor))
    }

    @Test
    fun aPaidTopUpCreditsTheWalletAndTheHomeShowsIt() {
        val vendor = vendor("9731000017")
        val homeController = homeController()
        val (topUp, request, checkout) = checkoutOfTopUp(homeController.get())
        // The home is stopped while the top-up and checkout cover it.
        homeController.pause().stop()
        checkout.pay()
        handBack(topUp, request, checkout)

        assertEquals("Rs 2000.00 added to your wallet", alertMessage())
        assertEquals("2000.00", vendorBalance(vendor))
        val txn = ok(api.venGetWallet(bearer(vendor))).getAsJsonArray("data")[0].asJsonObject
        // The transaction id sent to the checkout is the one the wallet records. The list is read
        // with the newest first.
        assertEquals(request.getStringExtra("txnid"), txn.get("txn_id").asString)
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        // OK on the alert closes the top-up screen.
        assertTrue(topUp.isFinishing)

        homeController.restart().start().resume()
        waitForAnswers()
        val home = homeController.get()
        // On resuming, the home shows the wallet tab with the new balance of 2000.00.
        assertTrue(tab(home) is VenWalletFragment)
        assertEquals(rupees("2000.00"), text(home, R.id.tv_available_balance))
    }

    @Test
    fun aTopUpNeedsAnAmount() {
        vendor("9731000018")
        val topUp = open(home(), R.id.tv_topup)
        click(topUp, R.id.btn_next)
        assertEquals("Enter amount", toast())
        // A lone "." is refused like an empty amount.
        type(topUp, R.id.et_amount, ".")
        click(topUp, R.id.btn_next)
        assertEquals("Enter amount", toast())
        // No checkout was started after either refusal.
        assertNull(startedName(topUp))
    }

    // ---- Subscription ----

    /** The subscription screen from the home's entry, with the Partner Basic plan's sheet open. */
    private fun basicPlanSheet(): Pair<VenSubscriptionActivity, View> {
        val plans = open(home(), R.id.tv_subscription) as VenSubscriptionActivity
        val list = plans.findViewById<RecyclerView>(R.id.rv_list)
        // The plans are listed Basic first, so row 0 is Partner Basic.
        assertEquals(listOf("Partner Basic Membership package", "Partner Premium Membership package"), texts(list, R.id.tv_title))
        click(row(list, 0), R.id.tv_subscrip)
        val sheet = sheetWith(R.id.ll_next)
        assertEquals("Partner Basic", text(sheet, R.id.tv_title))
        // The sheet shows the plan's price and its term: 999 for 365.
        assertEquals(rupees("999 / 365"), text(sheet, R.id.tv_amount))
        return plans to sheet
    }

    /** The id of the vendor's plan. */
    private fun plan(vendor: String): String = profile(vendor).getAsJsonObject("subscription").get("plan_id").asString

    private fun applyReferral(sheet: View, code: String) {
        type(sheet, R.id.et_refferal, code)
        click(sheet, R.id.btn_apply_refferal)
        waitForAnswers()
    }

    /** Taps Pay on the plan sheet and pays at the checkout. */
    private fun pay(plans: Activity, sheet: View, amount: Double = 999.0) {
        click(sheet, R.id.ll_next)
        // `peek` leaves the request queued for `launchStarted`. The amount defaults to Basic's
        // 999.0.
        val request = shadowOf(plans).peekNextStartedActivityForResult().intent
        assertEquals(amount, request.getDoubleExtra("amount", 0.0), 0.0)
        val checkout = launchStarted(plans) as PWECouponsActivity
        checkout.pay()
        handBack(plans, request, checkout)
    }

    @Test
    fun aPlanIsBoughtWithACheckedReferralCode() {
        val referrer = vendor("9731000019", logIn = false)
        val code = referralCode(referrer)
        val buyer = vendor("9731000020", name = "Bela Cafe")
        val (plans, sheet) = basicPlanSheet()
        applyReferral(sheet, code)
        assertTrue(shown(sheet, R.id.tv_refferal_applied))
        pay(plans, sheet)

        assertEquals("Subscribed to Partner Basic plan", alertMessage())
        // Plan "101" is Partner Basic. The referrer's balance goes from 0 to the 100.00
        // commission.
        assertEquals("101", plan(buyer))
        assertEquals("100.00", vendorBalance(referrer))
        val paid = ok(api.getVenDashboard(bearer(referrer))).getAsJsonObject("data").getAsJsonObject("referrals").getAsJsonArray("paid")
        assertEquals(listOf("Bela Cafe"), paid.map { it.asJsonObject.get("name").asString })
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        // OK on the alert goes on to the vendor home.
        assertStarted(VenMainActivity::class.java, plans)
    }

    @Test
    fun aRefusedReferralCodeIsNotSentWithThePayment() {
        val buyer = vendor("9731000021")
        val (plans, sheet) = basicPlanSheet()
        // The checked code does not exist, so it is refused.
        applyReferral(sheet, "BVCNOSUCH")
        assertEquals("Invalid referral code", toast())
        assertFalse(shown(sheet, R.id.tv_refferal_applied))
        // The vendor pays anyway: the plan is bought without a referral.
        pay(plans, sheet)

        assertEquals("Subscribed to Partner Basic plan", alertMessage())
        assertEquals("101", plan(buyer))
    }

    @Test
    fun aCodeCheckedOnAClosedSheetIsNotSentWithAnotherPlan() {
        val referrer = vendor("9731000040", logIn = false)
        val buyer = vendor("9731000041", name = "Bela Cafe")
        val (plans, basic) = basicPlanSheet()
        applyReferral(basic, referralCode(referrer))
        assertTrue(shown(basic, R.id.tv_refferal_applied))
        // Back closes the Basic sheet, whose code was checked, before Premium is opened.
        click(basic, R.id.iv_back)
        click(row(plans.findViewById(R.id.rv_list), 1), R.id.tv_subscrip)
        val premium = sheetWith(R.id.ll_next)
        assertEquals("Partner Premium", text(premium, R.id.tv_title))
        // Premium's sheet starts with no referral marked as applied.
        assertFalse(shown(premium, R.id.tv_refferal_applied))
        pay(plans, premium, 2999.0)

        assertEquals("Subscribed to Partner Premium plan", alertMessage())
        assertEquals("102", plan(buyer))
        // The code checked on Basic went nowhere: Premium is plan "102", and the referrer's
        // balance is still 0.00.
        assertEquals("0.00", vendorBalance(referrer))
    }

    // ---- Referrals ----

    @Test
    fun referralsAreListedAllPaidAndUnpaid() {
        val vendor = vendor("9731000022")
        vendor("9731000023", name = "Anand Stores", referral = referralCode(vendor), logIn = false)
        val payer = vendor("9731000024", name = "Bela Cafe", referral = referralCode(vendor), logIn = false)
        ok(api.venSubscripNow(bearer(payer), "101", null))
        val referrals = beforeTheAnswers { launch(VenReferralActivity::class.java) }
        waitForAnswers()
        val list = referrals.findViewById<RecyclerView>(R.id.rv_list)
        val filter = referrals.findViewById<Spinner>(R.id.sp_option1)
        // The filter starts on "All" and lists both referrals, the unpaid one marked "NA".
        assertEquals("All", filter.selectedItem)
        assertEquals("All Referrals", text(referrals, R.id.tv_title2))
        assertEquals(listOf("Anand Stores", "Bela Cafe"), texts(list, R.id.tv_title))
        assertEquals(listOf("NA", "paid"), texts(list, R.id.iv_status))

        // Filtering by "Paid" keeps only Bela Cafe, along with its 100.00 commission.
        choose(filter, "Paid")
        assertEquals("Paid Referrals", text(referrals, R.id.tv_title2))
        assertEquals(listOf("Bela Cafe"), texts(list, R.id.tv_title))
        assertEquals(listOf("Commission " + rupees("100.00")), texts(list, R.id.tv_desc))
        choose(filter, "Unpaid")
        assertEquals(listOf("Anand Stores"), texts(list, R.id.tv_title))
        choose(filter, "All")
        assertEquals(listOf("Anand Stores", "Bela Cafe"), texts(list, R.id.tv_title))
    }

    @Test
    fun theReferralCodeIsSharedFromTheReferrals() {
        val vendor = vendor("9731000025")
        val referrals = launch(VenReferralActivity::class.java).also { waitForAnswers() }
        click(referrals, R.id.tv_viewhistory)
        // The shared text joins the vendor's code and the app's Play Store link, built from the
        // package name.
        assertEquals("Hi, use my referral code ${referralCode(vendor)} https://play.google.com/store/apps/details?id=${app.packageName}",
            shared(referrals))
    }

    // ---- Logout ----

    @Test
    fun logoutForgetsTheVendorAndRestartsAtTheSplash() {
        vendor("9731000026")
        val home = home()
        click(home, R.id.tv_logout)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(SplashActivity_kotlin::class.java.name, next.component!!.className)
        // The splash is started with `FLAG_ACTIVITY_CLEAR_TASK`, so it replaces the whole task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Logging out leaves no stored user.
        assertTrue(storedUser().isNullOrEmpty())
    }

    // ---- Failures ----

    @Test
    fun failuresWithoutAMessageAreReported() {
        // The stored token "token" was never issued by signup, and `breakAnswers` is called before
        // any screen is launched.
        logInAs("token")
        breakAnswers()
        // Each listed screen is launched, and each must report the failure.
        for (screen in listOf(VenWalletActivity::class.java, VenAddToWalletActivity::class.java, VenDashboardActivity::class.java, VenReferralActivity::class.java))
            reportsAFailure(screen.simpleName) { launch(screen) }
        // With the login deleted, the referrals screen is launched once more, without any vendor.
        DbHelper(app).deleteUserData()
        reportsAFailure("the referrals without a vendor") { launch(VenReferralActivity::class.java) }
    }

    @Test
    fun anExpiredSessionOnTheWalletSignsOut() {
        // A token named "expired-token" is stored as the login.
        logInAs("expired-token")
        val wallet = launch(VenWalletActivity::class.java)
        // The wallet clears the stored user and then starts the splash.
        waitFor("the logout") { storedUser() == null }
        assertStarted(SplashActivity_kotlin::class.java, wallet)

        // The same token is stored again, and the home's wallet tab must sign out too.
        logInAs("expired-token")
        val home = home()
        selectTab(home, R.id.nav_wallet)
        waitFor("the wallet tab's logout") { storedUser() == null }
        assertStarted(SplashActivity_kotlin::class.java, home)
    }

    @Test
    fun aDashboardLeftBeforeItsAnswersDropsThem() {
        vendor("9731000030")
        // The dashboard is closed before its answers arrive, so the wallet amount keeps the "000"
        // it starts with.
        val dashboard = closedBeforeItsAnswers(VenDashboardActivity::class.java)
        assertEquals(rupees("000"), text(dashboard, R.id.tv_wallet_amount))
    }
}

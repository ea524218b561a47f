/*
 * Tests for buying add-on coupons and for booking with one. Customers are made through member or
 * customer, and each test then drives AdditionalCouponActivity, the wallet top-up with its
 * checkout, the success screen or AssociateDetail2Activity. After the screens, each test checks
 * the server's state through the API client: wallet balance, bought coupons and quantities left in
 * the slot. member adds the plan price to the balance, so the wallet holds exactly the requested
 * amount once the plan is paid. buy, bought and slotLeft call the API directly, which lets a test
 * set up or check state without the screens.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.activity.AddToWalletActivity_bvc
import com.calvivan.bvcindia.activity.AdditionalCouponActivity
import com.calvivan.bvcindia.activity.AdditionalCouponSuccessActivity
import com.calvivan.bvcindia.activity.AssociateDetail2Activity
import com.calvivan.bvcindia.activity.AssociateDetailActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.RazorpayActivity
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.LocalDate

/** Add-on coupons: buying one (BVC's or a vendor's) from the wallet, and booking with a bought BVC coupon. */
class AddonCouponTest : AppTest() {



    /**
     * A customer, logged in unless told not to, on the Silver plan (499, paid from the wallet)
     * unless told not to, with this much left in the wallet; its token.
     */
    private fun member(phone: String, balance: Int, plan: Boolean = true, logIn: Boolean = true): String =
        customer(phone, balance = balance + if (plan) 499 else 0, plan = if (plan) "1" else null, logIn = logIn)

    /** The add-on coupons the customer bought, newest first. */
    private fun bought(token: String) = ok(api.getBvcCoupon(bearer(token), "")).getAsJsonArray("data").map { it.asJsonObject }

    /** Buys the add-on coupon with this id through the API client; the customer's copy as user_coupon lists it. */
    private fun buy(token: String, couponId: String): JsonObject {
        // ok makes the test fail if the purchase is refused. first() relies on bought listing the
        // newest first, so it returns the purchase just made.
        ok(api.additionalcouponAdd(bearer(token), couponId, "", ""))
        return bought(token).first()
    }

    /** What is left of the Deluxe Room slot this many days from today. */
    private fun slotLeft(token: String, day: Int): Int =
        ok(api.getTimeSlot(bearer(token), "1", LocalDate.now().plusDays(day.toLong()).toString()))
            .getAsJsonArray("data")[0].asJsonObject.get("qty_available").asInt

    /**
     * Reads txtcoupon from every row. A list with no adapter yet counts as empty.
     */
    private fun codes(list: RecyclerView): List<String> =
        (0 until (list.adapter?.itemCount ?: 0)).map { text(row(list, it), R.id.txtcoupon) }

    // ---- Buying an add-on coupon ----

    /** From the home's entry: the add-on coupon screen, with its lists and the wallet balance loaded. */
    private fun couponScreen(): AdditionalCouponActivity {
        val home = launch(MainActivity::class.java)
        click(home, R.id.tv_additional_coupon)
        // The cast fails the test if the home started some other screen. waitForAnswers lets the
        // lists and the balance load before the test reads them.
        return (launchStarted(home) as AdditionalCouponActivity).also { waitForAnswers() }
    }

    /** Taps the coupon with this code in the list; its buy sheet. */
    private fun buySheet(list: RecyclerView, code: String): View {
        // Finds the row by its code, so the test does not depend on the list's order.
        click(row(list, codes(list).indexOf(code)), R.id.ll_layout)
        // Also checks that the sheet that opened shows the tapped coupon.
        return sheetWith(R.id.btnbuy).also { assertEquals(code, text(it, R.id.txtcode)) }
    }

    private fun buyFromList(list: RecyclerView, code: String) {
        click(buySheet(list, code), R.id.btnbuy)
        waitForAnswers()
    }

    @Test
    fun memberBuysABvcCouponFromTheWallet() {
        // Wallet holds 200 after the plan is paid. The 99 coupon then leaves 101, as checked
        // below.
        val token = member("9600000001", balance = 200)
        val coupons = couponScreen()
        val list = coupons.findViewById<RecyclerView>(R.id.rv_list)
        // BVCDINE150 is for Gold members only.
        assertEquals(listOf("BVCSTAY300"), codes(list))
        val sheet = buySheet(list, "BVCSTAY300")
        assertEquals("Grand Hotel", text(sheet, R.id.txtvendor))
        assertEquals("₹ 99.00", text(sheet, R.id.txtamount))
        assertEquals("₹ 300.00", text(sheet, R.id.txtcouponamount))
        click(sheet, R.id.btnbuy)
        waitForAnswers()

        // nextStartedActivity takes the intent off the queue. The success screen gets the code,
        // category id and vendor id as extras.
        val done = shadowOf(coupons).nextStartedActivity
        assertEquals(AdditionalCouponSuccessActivity::class.java.name, done.component!!.className)
        assertEquals("BVCSTAY300", done.getStringExtra("strcoupon"))
        assertEquals("1", done.getStringExtra("strcatid"))
        assertEquals("1", done.getStringExtra("strvendorid"))
        // The coupon screen finishes itself after starting the success screen.
        assertTrue(coupons.isFinishing)
        assertEquals("101.00", balance(token))
        // Bought entries carry the listed code under source_code.
        assertEquals(listOf("BVCSTAY300"), bought(token).map { it.get("source_code").asString })
    }

    @Test
    fun aVendorsAddOnCouponIsBoughtFromItsTab() {
        val token = member("9600000002", balance = 200)
        val coupons = couponScreen()
        // The vendor tab swaps which container is shown; the visibility asserts below check both.
        click(coupons, R.id.btnvendor)
        assertTrue(shown(coupons, R.id.ll_vendor_Coupon))
        assertFalse(shown(coupons, R.id.ll_bvc_Coupon))
        val list = coupons.findViewById<RecyclerView>(R.id.rv_list_vendor)
        assertEquals(listOf("GLOWADD120", "ROOFADD250"), codes(list))
        buyFromList(list, "ROOFADD250")

        val done = shadowOf(coupons).nextStartedActivity
        assertEquals(AdditionalCouponSuccessActivity::class.java.name, done.component!!.className)
        assertEquals("ROOFADD250", done.getStringExtra("strcoupon"))
        assertEquals("2", done.getStringExtra("strcatid"))
        assertEquals("1", done.getStringExtra("strvendorid"))
        // The wallet went from 200 to 125, so 75 was paid for ROOFADD250.
        assertEquals("125.00", balance(token))
    }

    /** Launches the RazorpayActivity that [from] started for a result. */
    private fun checkout(from: Activity): Pair<Intent, RazorpayActivity> {
        // peek leaves the request queued. Its intent is needed later to send the result back to
        // the screen.
        val request = shadowOf(from).peekNextStartedActivityForResult().intent
        return request to launchStarted(from) as RazorpayActivity
    }

    /** Hands RazorpayActivity's result back to the screen that started it. */
    private fun handBack(to: Activity, request: Intent, razorpay: RazorpayActivity) {
        // Delivers RazorpayActivity's result code and intent to the screen that started it, as
        // returning from it would.
        shadowOf(to).receiveResult(request, shadowOf(razorpay).resultCode, shadowOf(razorpay).resultIntent)
        waitForAnswers()
    }

    /** Buy with too little in the wallet: the top-up screen that opens, ready once its profile loaded. */
    private fun topUpForCoupon(coupons: AdditionalCouponActivity): AddToWalletActivity_bvc {
        // The wallet has less than the 99 price, so buying opens the top-up screen instead of the
        // success screen.
        buyFromList(coupons.findViewById(R.id.rv_list), "BVCSTAY300")
        val topUp = launchStarted(coupons) as AddToWalletActivity_bvc
        waitFor("the pay button") { shown(topUp, R.id.btn_next) }
        // The top-up amount is prefilled with the coupon's price.
        assertEquals("99.00", text(topUp, R.id.et_amount))
        return topUp
    }

    @Test
    fun tooLittleBalanceGoesToTheTopUpAndItsPaidCheckoutBuysTheCoupon() {
        val token = member("9600000003", balance = 50)
        val topUp = topUpForCoupon(couponScreen())
        click(topUp, R.id.btn_next)
        val (request, razorpay) = checkout(topUp)
        // The checkout is asked for exactly the coupon's price.
        assertEquals(99.0, request.getDoubleExtra("amount", 0.0), 0.0)
        // Calling onPaymentSuccess directly stands for a checkout that was paid, with this payment
        // id.
        razorpay.onPaymentSuccess("pay_coupon1")
        handBack(topUp, request, razorpay)

        val done = shadowOf(topUp).nextStartedActivity
        assertEquals(AdditionalCouponSuccessActivity::class.java.name, done.component!!.className)
        assertEquals("BVCSTAY300", done.getStringExtra("strcoupon"))
        // The 99 paid went into the wallet, and the coupon was paid from it.
        assertEquals("50.00", balance(token))
        assertEquals(listOf("BVCSTAY300"), bought(token).map { it.get("source_code").asString })
    }

    @Test
    fun anUnpaidCheckoutBuysNothing() {
        val token = member("9600000004", balance = 50)
        val topUp = topUpForCoupon(couponScreen())
        click(topUp, R.id.btn_next)
        val (request, razorpay) = checkout(topUp)
        // The checkout answers onPaymentError (no Razorpay key here), which finishes the screen.
        assertEquals("Payment failed", shadowOf(razorpay).resultIntent.getStringExtra("result"))
        handBack(topUp, request, razorpay)

        // The declined sheet shows; the checks after it confirm that nothing was started, charged
        // or bought.
        assertEquals("Payment has been Declined", text(sheetWith(R.id.tv_close), R.id.tv_success))
        assertEquals(null, shadowOf(topUp).nextStartedActivity)
        assertEquals("50.00", balance(token))
        assertEquals(emptyList<JsonObject>(), bought(token))
    }

    @Test
    fun aRefusedPurchaseShowsTheReasonAndStays() {
        val token = member("9600000005", balance = 200)
        val coupons = couponScreen()
        // Coupon id 7 is BVCSTAY300, bought here through the API so that the screen's own purchase
        // becomes a repeat.
        buy(token, "7") // meanwhile, from another device
        buyFromList(coupons.findViewById(R.id.rv_list), "BVCSTAY300")
        assertEquals("You have already bought this coupon", toast())
        assertEquals(null, shadowOf(coupons).nextStartedActivity)
        assertFalse(coupons.isFinishing)
        // 200 - 99 from the API purchase only; the refused purchase charged nothing.
        assertEquals("101.00", balance(token))
    }

    @Test
    fun aCustomerWithoutAPlanIsToldToSubscribe() {
        // With no plan, nothing is added for it, so the wallet holds exactly 200.
        val token = member("9600000006", balance = 200, plan = false)
        val coupons = couponScreen()
        buyFromList(coupons.findViewById(R.id.rv_list), "BVCSTAY300")
        assertEquals("Subscribe to a plan first", toast())
        assertEquals(null, shadowOf(coupons).nextStartedActivity)
        // The refusal leaves the wallet untouched.
        assertEquals("200.00", balance(token))
    }

    @Test
    fun theSuccessScreenCopiesTheCodeAndGoesOnToBookWithIt() {
        val token = member("9600000007", balance = 200)
        buy(token, "7")
        val done = launch(AdditionalCouponSuccessActivity::class.java, Intent(app, AdditionalCouponSuccessActivity::class.java)
            .putExtra("strcoupon", "BVCSTAY300").putExtra("stramount", "").putExtra("strcatid", "1").putExtra("strvendorid", "1"))
        waitForAnswers()
        assertEquals("BVCSTAY300", text(done, R.id.txtcuopon))
        click(done, R.id.txtcuopon)
        // Tapping the code copies it and confirms with a toast.
        assertEquals("BVCSTAY300", clipboard())
        assertEquals("Copied", toast())

        click(done, R.id.txtclickhere)
        // Tapping "click here" first asks whether the code was copied; the positive button goes on
        // to the booking.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Have You Copied Your Coupon Code ?", shadowOf(ask).title.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the button click before the test looks for the started screen.
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(done).nextStartedActivity
        assertEquals(AssociateDetailActivity::class.java.name, next.component!!.className)
        // The booking screen receives a json extra whose title is "Rooms".
        assertEquals("Rooms", JSONObject(next.getStringExtra("json")!!).getString("title"))
        val booking = launch(AssociateDetailActivity::class.java, next)
        waitForAnswers()
        assertEquals("BVCSTAY300", text(booking, R.id.et_coupon))
        // The booking screen opens with the copied code already in the coupon field and its 300
        // discount applied.
        assertEquals("Got discount ₹ 300.0", text(booking, R.id.tv_coupon_applied))
    }

    // ---- Booking with a bought BVC coupon ----

    /** The BVC coupon booking screen, started as the home will start it for this bought coupon. */
    private fun bookWith(coupon: JsonObject): AssociateDetail2Activity {
        val intent = Intent(app, AssociateDetail2Activity::class.java)
            .putExtra("strcoupon", coupon.get("code").asString)
            .putExtra("stramount", coupon.get("amount").asString)
            .putExtra("strcatid", coupon.get("category_id").asString)
            .putExtra("strvendorid", coupon.get("vendor_id").asString)
        // The extras copy the bought entry's code, amount, category id and vendor id.
        // waitForAnswers lets the screen check the coupon and load its data.
        return launch(AssociateDetail2Activity::class.java, intent).also { waitForAnswers() }
    }

    private fun pickSlot(screen: AssociateDetail2Activity, title: String) {
        // The slots are TextViews inside rb_times, matched by their text. first throws if no slot
        // has that title.
        val slots = screen.findViewById<LinearLayout>(R.id.rb_times)
        (0 until slots.childCount).map { slots.getChildAt(it) as TextView }.first { it.text == title }.performClick()
    }

    @Test
    fun aGoldMembersBoughtCouponShowsOnTheHomeAndOpensItsBooking() {
        // Two subscriptions before it, so the Gold member's subscription (3) is not its plan (2).
        member("9600000020", balance = 0, logIn = false)
        member("9600000021", balance = 0, logIn = false)
        val token = customer("9600000022", balance = 999 + 49, plan = "2")
        // Coupon id 8 is the one this plan-2 member buys; its code comes from the server's copy.
        val code = buy(token, "8").get("code").asString
        val home = launch(MainActivity::class.java).also { waitForAnswers() }
        val list = home.findViewById<LinearLayout>(R.id.ll_bvc_coupons)
        // The home lists the member's bought coupons by their code.
        assertEquals(listOf(code), (0 until list.childCount).map { text(list.getChildAt(it), R.id.tv_coupon) })
        list.getChildAt(0).performClick()
        // Tapping the coupon opens a sheet, and btn_use on it starts the booking screen.
        click(sheetWith(R.id.btn_use), R.id.btn_use)

        val booking = (launchStarted(home) as AssociateDetail2Activity).also { waitForAnswers() }
        assertEquals(code, text(booking, R.id.tv_coupon))
        // The discount for this coupon is 150; rupees formats it the way the screen does.
        assertEquals("Got discount " + rupees("150.0"), text(booking, R.id.tv_coupon_applied))
    }

    @Test
    fun aBoughtBvcCouponBooksASlotWithItsDiscount() {
        val token = member("9600000010", balance = 5000)
        val coupon = buy(token, "7")
        // Read before booking so that the two rooms taken can be checked afterwards.
        val before = slotLeft(token, 3)
        val booking = bookWith(coupon)
        assertEquals(coupon.get("code").asString, text(booking, R.id.tv_coupon))
        assertEquals("Got discount " + rupees("300.0"), text(booking, R.id.tv_coupon_applied))
        pickDate(booking, 3)
        pickSlot(booking, "Check-in 12:00 PM")
        // The screen shows the same quantity left that the server reports.
        assertEquals("$before", text(booking, R.id.tv_avilable_qty))
        click(booking, R.id.iv_plus)
        click(booking, R.id.iv_plus)
        assertEquals("2", text(booking, R.id.tv_count))
        // The final amount shows 2 x 2500 = 5000 without the discount taken off; the wallet charge
        // below does take it off.
        assertEquals(rupees("5000.0"), text(booking, R.id.tv_final_amount))
        assertMapOpens(booking, "https://maps.google.com/?q=12.9753,77.6069")
        click(booking, R.id.ll_next)
        waitForAnswers()

        val done = sheetWith(R.id.tv_close)
        assertEquals("Your booking & Payment Confirmed", text(done, R.id.tv_success))
        click(done, R.id.tv_close)
        assertStarted(MainActivity::class.java, booking)
        // The booking took two rooms from the slot.
        assertEquals(before - 2, slotLeft(token, 3))
        assertEquals("201.00", balance(token)) // 4901 - (2 x 2500 - 300)
        // Booking marks the bought coupon as used.
        assertEquals("Used", bought(token).first().get("status").asString)
    }

    @Test
    fun tooLittleBalanceForTheBookingGoesToTheTopUpWithTheShortfall() {
        // After the 99 purchase the wallet holds 1000. One room at 2500 less the 300 discount is
        // 2200, which is more than 1000.
        val token = member("9600000011", balance = 1099)
        val coupon = buy(token, "7")
        val before = slotLeft(token, 2)
        val booking = bookWith(coupon)
        pickDate(booking, 2)
        pickSlot(booking, "Check-in 12:00 PM")
        click(booking, R.id.iv_plus)
        click(booking, R.id.ll_next)
        waitForAnswers()

        assertEquals("Add money to wallet", toast())
        val topUp = shadowOf(booking).nextStartedActivity
        assertEquals(AddToWalletActivity_bvc::class.java.name, topUp.component!!.className)
        assertEquals("1200.0", topUp.getStringExtra("amount")) // 2500 - 300 - 1000
        // The shortfall sends the member to top up. The slot, the wallet and the coupon are all
        // unchanged.
        assertEquals(before, slotLeft(token, 2))
        assertEquals("1000.00", balance(token))
        assertEquals("Available", bought(token).first().get("status").asString)
    }

    @Test
    fun bookingNeedsASlotAndAQuantityWithinWhatIsLeft() {
        val token = member("9600000012", balance = 200)
        val booking = bookWith(buy(token, "7"))
        pickDate(booking, 4)
        // With a date but no slot, the next button refuses with a toast.
        click(booking, R.id.ll_next)
        assertEquals("Select Time slot", toast())
        pickSlot(booking, "Check-in 12:00 PM")
        click(booking, R.id.ll_next)
        // With a slot chosen but quantity still 0, it refuses again.
        assertEquals("Select Quantity", toast())

        val left = text(booking, R.id.tv_avilable_qty).toInt()
        // Raises the quantity to exactly what is left. One more tap is refused and the count stays
        // the same.
        repeat(left) { click(booking, R.id.iv_plus) }
        assertEquals("$left", text(booking, R.id.tv_count))
        click(booking, R.id.iv_plus)
        assertEquals("Max quantity selected", toast())
        assertEquals("$left", text(booking, R.id.tv_count))
    }

    @Test
    fun aBookingTheSlotCanNoLongerTakeIsDeclinedAndKeepsTheCoupon() {
        val token = member("9600000013", balance = 5000)
        val booking = bookWith(buy(token, "7"))
        pickDate(booking, 13)
        pickSlot(booking, "Check-in 12:00 PM")
        val left = text(booking, R.id.tv_avilable_qty).toInt()
        click(booking, R.id.iv_plus)
        click(booking, R.id.iv_plus)
        // Meanwhile another member books all but one of the slot's rooms.
        val other = member("9600000014", balance = 2500 * (left - 1), logIn = false)
        ok(api.bookNow(bearer(other), "1", (13 * 7 + 1).toString(), "${left - 1}", 0.0))
        click(booking, R.id.ll_next)
        waitForAnswers()

        // Only one room is left but two were asked for, so the booking is declined.
        assertEquals("Your Payment has been Declined", text(sheetWith(R.id.tv_close), R.id.tv_success))
        // The slot still has its one room; the declined booking took none.
        assertEquals(1, slotLeft(token, 13))
        // 5000 - 99 for the coupon; the declined booking charged nothing.
        assertEquals("4901.00", balance(token))
        assertEquals("Available", bought(token).first().get("status").asString)
    }

    @Test
    fun aCouponNotBoughtIsRefused() {
        val token = member("9600000015", balance = 200)
        // Has the listing's fields for BVCSTAY300, but this member never bought it.
        val seeded = JsonObject().apply {
            addProperty("code", "BVCSTAY300"); addProperty("amount", "300.00")
            addProperty("category_id", "1"); addProperty("vendor_id", "1")
        }
        val booking = bookWith(seeded)
        assertEquals("Buy this coupon first (Additional Coupons)", toast())
        assertFalse(shown(booking, R.id.tv_coupon_applied))
        assertFalse(shown(booking, R.id.lytcouponapplied))
        // The refusal applies no discount and takes nothing from the wallet.
        assertEquals("200.00", balance(token))
    }

    @Test
    fun aBookingWithoutAnAppliedCouponIsLeftToTheBackEnd() {
        val token = member("9600000013", balance = 5000)
        // deepCopy leaves the bought entry unchanged while the copy's code is swapped for one that
        // does not exist.
        val coupon = buy(token, "7").deepCopy().apply { addProperty("code", "NOSUCHCODE") }
        val booking = bookWith(coupon)
        // The unknown code gets no discount on screen.
        assertFalse(shown(booking, R.id.tv_coupon_applied))
        pickDate(booking, 3)
        pickSlot(booking, "Check-in 12:00 PM")
        click(booking, R.id.iv_plus)
        click(booking, R.id.ll_next)
        // The booking is still sent and ends on the declined sheet.
        sheetSays("Your Payment has been Declined")
    }

    @Test
    fun answersThatBreakOffAreReported() {
        val booking = bookWith(buy(member("9600000014", balance = 5000), "7"))
        // From here on answers break off, so loading slots for a date and opening the top-up
        // screen must each report a failure.
        breakAnswers()
        reportsAFailure("the slots") { pickDate(booking, 3) }
        reportsAFailure("the top-up") { launch(AddToWalletActivity_bvc::class.java) }
    }
}

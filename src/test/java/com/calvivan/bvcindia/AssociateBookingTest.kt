/*
 * Drives a customer through the associate screens: booking a slot paid from the wallet, with and
 * without a coupon, the quantity limit, the member and today's offer lists, and the coupon lists.
 * Each test first sets the customer up directly through the app's API client (sign-up, top-up,
 * plan). It then works the screens with the base class's steps and checks both what they show and
 * what the API reports afterwards: slot quantity, wallet balance and redeemed coupons. Screens are
 * reached from the home through servicePage, or launched directly with an API answer passed in the
 * "array" extra.
 */
package com.calvivan.bvcindia

import android.content.DialogInterface
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.activity.AddToWalletActivity
import com.calvivan.bvcindia.activity.AssociateDetailActivity
import com.calvivan.bvcindia.activity.AssociateServicesActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.ViewAllCouponActivity
import com.calvivan.bvcindia.activity.ViewAllGeneralOfferActivity
import com.calvivan.bvcindia.activity.ViewAllOfferActivity
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.LocalDate

/** Booking a slot, the offer lists and the coupon lists of a customer. */
class AssociateBookingTest : AssociateTestBase() {

    /**
     * An ISO date string (yyyy-MM-dd), the same day that pickDate(booking, 1) taps, so API slot
     * reads match the screen's choice.
     */
    private val tomorrow get() = LocalDate.now().plusDays(1).toString()

    /** From the home: the associate's page, then the service page of one of its categories. */
    private fun servicePage(associate: String, category: String): AssociateDetailActivity {
        val page = associatePage(associate)
        val categories = page.findViewById<RecyclerView>(R.id.rv_associate)
        // The category's row is found by its title, then its inner layout is clicked, which starts
        // the service page.
        click(row(categories, texts(categories, R.id.tv_title).indexOf(category)), R.id.ll_layout)
        // Waits for the detail screen's loads, such as room types and slots, so callers read a
        // filled screen.
        return (launchStarted(page) as AssociateDetailActivity).also { waitForAnswers() }
    }

    private fun pickSlot(screen: AssociateDetailActivity, title: String) {
        // Each slot is a child view of this layout. first throws NoSuchElementException when no
        // slot carries the title.
        val slots = screen.findViewById<LinearLayout>(R.id.rb_times)
        (0 until slots.childCount).map { slots.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title_tv).text == title }.performClick()
    }

    /**
     * Checking a code goes to the back end, so the helper waits for the answer before callers read
     * the discount or the toast.
     */
    private fun applyCode(booking: AssociateDetailActivity, code: String) {
        type(booking, R.id.et_coupon, code)
        click(booking, R.id.btn_apply)
        waitForAnswers()
    }

    /** Books one place at tomorrow's check-in slot of the room shown; the booking must be confirmed. */
    private fun bookOneTomorrow(booking: AssociateDetailActivity) {
        // Day, slot, then one place. Next needs a chosen slot and a quantity above zero before it
        // can book.
        pickDate(booking, 1)
        pickSlot(booking, "Check-in 12:00 PM")
        click(booking, R.id.iv_plus)
        click(booking, R.id.ll_next)
        waitForAnswers()
        assertEquals("Your booking & Payment Confirmed", text(sheetWith(R.id.tv_close), R.id.tv_success))
    }

    /**
     * Reads the day's first slot straight from the API, so tests can compare its qty_available
     * before and after the screen's steps, or take its id.
     */
    private fun slot(token: String, service: String, date: String) =
        ok(api.getTimeSlot(bearer(token), service, date)).getAsJsonArray("data")[0].asJsonObject


    @Test
    fun memberBooksASlotWithACouponFromTheWallet() {
        val token = customer("9200000040", balance = 5499, plan = "1")
        val before = slot(token, "1", tomorrow).get("qty_available").asInt
        val booking = servicePage("Grand Hotel", "Rooms")
        pickDate(booking, 1)
        pickSlot(booking, "Check-in 12:00 PM")
        // The screen shows the same remaining quantity that the API reports.
        assertEquals("$before", text(booking, R.id.tv_avilable_qty))
        click(booking, R.id.iv_plus)
        click(booking, R.id.iv_plus)
        assertEquals("2", text(booking, R.id.tv_count))
        // Two places at 2500 each give 5000.0, read before any coupon is applied.
        assertEquals(rupees("5000.0"), text(booking, R.id.tv_final_amount))
        assertMapOpens(booking, "https://maps.google.com/?q=12.9753,77.6069")

        applyCode(booking, "GRAND200")
        assertEquals("Got discount " + rupees("200.0"), text(booking, R.id.tv_coupon_applied))

        // Balance after the plan is 5499 − 499 = 5000. The 200 discount makes the cost 4800,
        // leaving 200.00.
        click(booking, R.id.ll_next)
        waitForAnswers()
        val done = sheetWith(R.id.tv_close)
        assertEquals("Your booking & Payment Confirmed", text(done, R.id.tv_success))
        // Closing the success sheet returns to MainActivity.
        click(done, R.id.tv_close)
        assertStarted(MainActivity::class.java, booking)
        // The booked quantity of 2 is taken from the slot.
        assertEquals(before - 2, slot(token, "1", tomorrow).get("qty_available").asInt)
        assertEquals("200.00", balance(token))
    }

    @Test
    fun tooLittleBalanceForASlotGoesToTheTopUpWithTheShortfall() {
        // 1499 − 499 for the plan leaves 1000, short of one 2500 room by 1500.
        val token = customer("9200000041", balance = 1499, plan = "1")
        val before = slot(token, "1", tomorrow).get("qty_available").asInt
        val booking = servicePage("Grand Hotel", "Rooms")
        pickDate(booking, 1)
        pickSlot(booking, "Check-in 12:00 PM")
        click(booking, R.id.iv_plus)
        click(booking, R.id.ll_next)
        waitForAnswers()

        // A short balance starts the top-up screen instead of showing a sheet.
        val topUp = shadowOf(booking).nextStartedActivity
        assertEquals(AddToWalletActivity::class.java.name, topUp.component!!.className)
        // The shortfall is handed to the top-up screen as its prefilled amount.
        assertEquals("1500.0", text(launch(AddToWalletActivity::class.java, topUp), R.id.et_amount))
        // Nothing was booked or charged: the slot count is unchanged, and only the plan's 499 left
        // the wallet.
        assertEquals(before, slot(token, "1", tomorrow).get("qty_available").asInt)
        assertEquals("1000.00", balance(token))
    }

    @Test
    fun aWrongCouponCodeIsRefusedAndDropsTheDiscount() {
        // 2999 − 499 leaves exactly one room at full price, 2500.
        val token = customer("9200000042", balance = 2999, plan = "1")
        val booking = servicePage("Grand Hotel", "Rooms")
        applyCode(booking, "GRAND200")
        assertTrue(shown(booking, R.id.tv_coupon_applied))

        // A refused code hides the discount shown for the earlier good code.
        applyCode(booking, "NOSUCHCODE")
        assertEquals("Invalid coupon code", toast())
        assertFalse(shown(booking, R.id.tv_coupon_applied))

        applyCode(booking, "OLD100")
        assertEquals("This coupon has expired", toast())
        assertFalse(shown(booking, R.id.tv_coupon_applied))

        // The booking takes neither the discount nor the coupon checked before.
        bookOneTomorrow(booking)
        // A zero balance shows the full 2500 was paid, so the earlier discount was not kept.
        assertEquals("0.00", balance(token))
        // The coupon checked before the wrong codes was not redeemed either.
        assertEquals(0, ok(api.getRedeemedCoupon(bearer(token))).getAsJsonArray("data").size())
    }

    @Test
    fun anotherRoomDropsTheDiscountCheckedForTheFirst() {
        // 5499 − 499 leaves exactly the Suite's 5000.
        val token = customer("9200000044", balance = 5499, plan = "1")
        val booking = servicePage("Grand Hotel", "Rooms")
        applyCode(booking, "GRAND200")
        assertTrue(shown(booking, R.id.tv_coupon_applied))

        row(booking.findViewById(R.id.fl_room_type), 1).performClick()   // Suite: 5000
        waitForAnswers()
        // Choosing another room type drops the discount checked against the first room.
        assertFalse(shown(booking, R.id.tv_coupon_applied))
        bookOneTomorrow(booking)
        // A balance of 0.00 means the Suite was paid in full, without the 200.
        assertEquals("0.00", balance(token))
    }

    @Test
    fun quantityCannotGoAboveWhatTheSlotHasLeft() {
        customer("9200000043", balance = 499, plan = "1")
        val booking = servicePage("Grand Hotel", "Rooms")
        row(booking.findViewById(R.id.fl_room_type), 1).performClick()   // Suite: 2 a slot
        waitForAnswers()
        pickSlot(booking, "Check-in 12:00 PM")
        val left = text(booking, R.id.tv_avilable_qty).toInt()
        // One tap per place left brings the count to the slot's limit.
        repeat(left) { click(booking, R.id.iv_plus) }
        assertEquals("$left", text(booking, R.id.tv_count))
        // One tap past the limit shows a toast and leaves the count unchanged.
        click(booking, R.id.iv_plus)
        assertEquals("Max quantity selected", toast())
        assertEquals("$left", text(booking, R.id.tv_count))
        // The total stays at price times places. With 2 left the string is rupees("10000.0"), the
        // Double's own formatting.
        assertEquals(rupees("${5000.0 * left}"), text(booking, R.id.tv_final_amount))
    }

    @Test
    fun memberSeesOffersAndClaimsOne() {
        val token = customer("9200000050", balance = 499, plan = "1")
        // The screen lists what it is given: the API's offers, passed as a JSON string.
        val offers = ok(api.getOffer(bearer(token))).getAsJsonArray("data")
        val screen = launch(ViewAllOfferActivity::class.java,
            Intent(app, ViewAllOfferActivity::class.java).putExtra("array", offers.toString()))
        waitForAnswers()
        assertEquals("Member Offer", text(screen, R.id.tv_title2))
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(3, list.adapter!!.itemCount)
        // Taps the third offer, whose details open in a sheet with a claim button.
        click(row(list, 2), R.id.ll_layout)
        val sheet = sheetWith(R.id.tv_claim)
        assertEquals("Festive glow", text(sheet, R.id.tv_title))
        click(sheet, R.id.tv_claim)
        waitForAnswers()

        val message = toast()!!
        assertTrue(message, message.startsWith("Offer claimed. Coupon CLM"))
        // Cuts the code out of a toast such as "Offer claimed. Coupon CLM… …", between "Coupon "
        // and the next space.
        val code = message.substringAfter("Coupon ").substringBefore(" ")
        // The claimed coupon is the customer's only additional coupon, named after its associate.
        val mine = ok(api.getYourCoupon_Additional_all(bearer(token), "null", "null")).getAsJsonArray("data")
        assertEquals(listOf(code to "Glow Salon"), mine.map { it.asJsonObject.let { c -> c.get("code").asString to c.get("name").asString } })
    }

    @Test
    fun todaysOffersLeadToTheirAssociate() {
        val token = customer("9200000051", balance = 499, plan = "1")
        val offers = ok(api.getGeneralOffer(bearer(token))).getAsJsonArray("data")
        val screen = launch(ViewAllGeneralOfferActivity::class.java,
            Intent(app, ViewAllGeneralOfferActivity::class.java).putExtra("array", offers.toString()))
        waitForAnswers()
        assertEquals("Today Offer", text(screen, R.id.tv_title2))
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        // Today's offers are two. The second leads to the associate's services page.
        assertEquals(2, list.adapter!!.itemCount)
        click(row(list, 1), R.id.ll_layout)
        val page = launchStarted(screen)
        assertTrue(page is AssociateServicesActivity)
        waitForAnswers()
        // The services page shows that associate's e-mail, so the right associate opened.
        assertEquals("glowsalon@vendor.test", text(page, R.id.tv_emaillink))
    }

    @Test
    fun couponsListTheUsableOnesAndTheRedeemedOnes() {
        val token = customer("9200000060", balance = 499, plan = "1")
        // Already used: GRAND200 on tomorrow's Deluxe Room; and a coupon of its own from an offer.
        ok(api.applyCoupon(bearer(token), "1", "GRAND200", "1", slot(token, "1", tomorrow).get("id").asString, "1"))
        // Claims an offer, which gives the customer a coupon of its own, listed under the
        // additional coupons.
        ok(api.getApplyOffer(bearer(token), "3"))
        val coupons = ok(api.getYourCoupon(bearer(token))).getAsJsonArray("data")
        val screen = launch(ViewAllCouponActivity::class.java,
            Intent(app, ViewAllCouponActivity::class.java).putExtra("array", coupons.toString()))
        waitForAnswers()
        // GRAND200, redeemed above, is missing from the usable list.
        assertEquals(listOf("ROOF100", "SPICE150", "GLOW50"), texts(screen.findViewById(R.id.rv_list), R.id.tv_title))
        assertTrue(shown(screen, R.id.lytAdditional))
        assertTrue(texts(screen.findViewById(R.id.rv_list_additional), R.id.tv_title).single().startsWith("CLM"))

        // The history opens in a sheet that lists the redeemed coupons.
        click(screen, R.id.tv_viewhistory)
        waitForAnswers()
        val history = sheetWith(R.id.rv_list).findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(listOf("GRAND200"), texts(history, R.id.tv_title))
        // A redeemed row is labelled Redeemed in its iv_view text.
        assertEquals("Redeemed", text(row(history, 0), R.id.iv_view))
    }

    @Test
    fun aCouponLeadsToItsServiceWithTheCodeApplied() {
        val token = customer("9200000061", balance = 499, plan = "1")
        val coupons: JsonArray = ok(api.getYourCoupon(bearer(token))).getAsJsonArray("data")
        val screen = launch(ViewAllCouponActivity::class.java,
            Intent(app, ViewAllCouponActivity::class.java).putExtra("array", coupons.toString()))
        waitForAnswers()
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        click(row(list, texts(list, R.id.tv_title).indexOf("ROOF100")), R.id.ll_layout)
        // Tapping a coupon first asks, in an alert, whether its code was copied.
        val copied = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Have You Copied Your Coupon Code ?", shadowOf(copied).title.toString())
        // Confirming starts the coupon's service page and finishes the coupon list.
        copied.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForAnswers()

        val booking = launchStarted(screen) as AssociateDetailActivity
        assertTrue(screen.isFinishing)
        waitForAnswers()
        // The page shows only the room type that the coupon belongs to.
        assertEquals(listOf("Table for Two"), texts(booking.findViewById(R.id.fl_room_type)))
        assertEquals("ROOF100", text(booking, R.id.et_coupon))
        // The code arrives prefilled, and its 100 discount is already applied without tapping
        // Apply.
        assertEquals("Got discount " + rupees("100.0"), text(booking, R.id.tv_coupon_applied))
    }
}

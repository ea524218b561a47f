/*
 * Robolectric tests that open the vendor's screens from the logged-in home screen, drive their
 * views and check the result both on screen and through the backend API. Each test first seeds
 * accounts, slots, requests or coupons through VendorAppTest's helpers and the api client, and
 * only then opens a screen, so the screen's first load already sees that data. Any tap that sends
 * a request is followed by waitForAnswers before asserting, since toasts, lists and dialogs change
 * only once the answer is handled. The local helpers wrap the slot sheet, the new-slots dialog,
 * coupon redemption and banner picking, which several tests share.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.vendor.activity.VenAvailabilityActivity
import com.calvivan.bvcindia.vendor.activity.VenCouponActivity
import com.calvivan.bvcindia.vendor.activity.VenInviteActivity
import com.calvivan.bvcindia.vendor.activity.VenNotificationActivity
import com.calvivan.bvcindia.vendor.activity.VenOfferActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/**
 * The vendor's services, from the logged-in vendor home's entries: slots (VenAvailabilityActivity),
 * booking requests (VenNotificationActivity), redeeming customers' coupons (VenCouponActivity),
 * offer requests (VenOfferActivity) and the invite screen (VenInviteActivity). Helpers: VendorAppTest.
 */
class VendorServicesTest : VendorAppTest() {

    // ---- Slots ----

    private fun availability(): VenAvailabilityActivity = open(home(), R.id.tv_availability) as VenAvailabilityActivity

    private fun slotList(screen: Activity): RecyclerView = screen.findViewById(R.id.rv_list)

    /** Picks a service on the service sheet. */
    private fun pickService(screen: Activity, title: String) {
        // Opens the service sheet and taps the entry whose text equals title; first throws if no
        // entry matches, so an unknown title fails the test here rather than at a later assertion.
        click(screen, R.id.tv_service)
        val services = sheetWith(R.id.ll_services).findViewById<LinearLayout>(R.id.ll_services)
        (0 until services.childCount).map { services.getChildAt(it) }.first { (it as android.widget.TextView).text == title }.performClick()
        // Waits so that any request the pick starts is answered before the caller reads the slot
        // list.
        waitForAnswers()
    }

    private fun showDay(screen: Activity, days: Int) {
        // The date view opens a date picker, which pickDay answers; days counts from today, as
        // day(0) is the date the screen shows first.
        click(screen, R.id.tv_date)
        pickDay(days)
    }

    @Test
    fun theSlotsOfAServiceOnADayAreShown() {
        // The seeded slot is on the Suite, 8 days out, while the screen starts on the first
        // service today, so the empty view shows until both the service and the day match.
        val vendor = vendor("9741000001")
        val suite = stayServices(vendor).getValue("Suite")
        addSlot(vendor, suite, 8, "Evening", "18:00", "19:30", 4)
        val screen = availability()
        // The first service is picked, on today.
        assertEquals("Deluxe Room", text(screen, R.id.tv_service))
        assertEquals(day(0).toString(), text(screen, R.id.tv_date))
        assertTrue(shown(screen, R.id.tv_empty))

        pickService(screen, "Suite")
        assertEquals("Suite", text(screen, R.id.tv_service))
        showDay(screen, 8)
        val row = row(slotList(screen), 0)
        assertEquals(1, slotList(screen).adapter!!.itemCount)
        assertEquals("Evening", text(row, R.id.tv_name))
        assertEquals("18:00 / 19:30", text(row, R.id.tv_desc))
        assertEquals("Stay", text(row, R.id.tv_cat))
        // With quantity 4 and no bookings, total and pending are both 4 and booked is 0.
        assertEquals("4", text(row, R.id.tv_total))
        assertEquals("4", text(row, R.id.tv_pending))
        assertEquals("0", text(row, R.id.tv_booked))
    }

    /** The new-slots dialog, opened once the screen has loaded the categories. */
    private fun newSlots(screen: Activity): View {
        click(screen, R.id.tv_new_service)
        // The new-slots dialog is found by its time-row container, which the later helpers read.
        return sheetWith(R.id.ll_time_slots)
    }

    private fun timeRows(dialog: View): LinearLayout = dialog.findViewById(R.id.ll_time_slots)

    /** The row's slot title field (it has no id: the first field of the row). */
    private fun titleField(row: View): EditText = ((row as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as EditText

    /** Fills a time row: title, from and to (time pickers) and quantity. */
    private fun fillRow(row: View, title: String, from: Pair<Int, Int>, to: Pair<Int, Int>, qty: String) {
        // The title is set directly, while each time field must be tapped first so that its picker
        // is open when pickTime answers it.
        titleField(row).setText(title)
        click(row, R.id.et_start_time)
        pickTime(from.first, from.second)
        click(row, R.id.et_end_time)
        pickTime(to.first, to.second)
        type(row, R.id.et_qty, qty)
    }

    /** Picks the dialog's category and service (sub-category). */
    private fun pickCategory(dialog: View, category: String, service: String) {
        // The category goes first, because the sub-category spinner's choices follow the chosen
        // category.
        choose(dialog.findViewById(R.id.sp_category), category)
        choose(dialog.findViewById(R.id.sp_sub_category), service)
    }

    /** Picks the dialog's date range (the first date views of the dialog). */
    private fun pickDates(dialog: View, from: Int, to: Int) {
        // The dialog's date fields share the time rows' ids, so these lookups depend on
        // findViewById returning the date views, which come first in the dialog.
        click(dialog, R.id.et_start_time)
        pickDay(from)
        click(dialog, R.id.et_end_time)
        pickDay(to)
    }

    @Test
    fun slotsAreAddedOverADateRangeAndACustomerSeesThem() {
        val vendor = vendor("9741000002")
        val screen = availability()
        assertTrue(shown(screen, R.id.tv_empty))
        val dialog = newSlots(screen)
        pickCategory(dialog, "Stay", "Deluxe Room")
        pickDates(dialog, 9, 10)
        // The date is shown as year-month-day with no zero padding, so a month 3 shows as 3, not
        // 03.
        assertEquals("${day(9).year}-${day(9).monthValue}-${day(9).dayOfMonth}", text(dialog, R.id.et_start_time))
        fillRow(timeRows(dialog).getChildAt(0), "Morning", 9 to 0, 10 to 30, "2")
        // Inside the dialog, tv_new_service adds a time row, giving the two rows filled at 122 and
        // 125.
        click(dialog, R.id.tv_new_service)
        assertEquals(2, timeRows(dialog).childCount)
        fillRow(timeRows(dialog).getChildAt(1), "Evening", 18 to 0, 19 to 0, "3")
        click(dialog, R.id.ll_next)
        waitForAnswers()

        // Two days (9 and 10) times two time rows gives the 4 slots the toast counts.
        assertEquals("4 slots added", toast())
        // A successful save closes the dialog.
        assertTrue(noDialogWith(R.id.ll_time_slots))
        assertEquals("Deluxe Room", text(screen, R.id.tv_service))
        // Day 10 is the last day of the range, so it checks that the range includes its end date.
        showDay(screen, 10)
        val list = slotList(screen)
        assertEquals(listOf("Morning", "Evening"), texts(list, R.id.tv_name))
        assertEquals(listOf("09:00 / 10:30", "18:00 / 19:00"), texts(list, R.id.tv_desc))

        val deluxe = stayServices(vendor).getValue("Deluxe Room")
        val customer = customer("9742000002", logIn = false)
        for (days in listOf(9, 10)) {
            // Each day in the range has both slots, each with its typed quantity available to
            // customers.
            val slots = customerSlots(customer, deluxe, days)
            assertEquals(listOf("Morning" to 2, "Evening" to 3), slots.map { it.get("title").asString to it.get("qty_available").asInt })
        }
        // Day 11 lies past the range, so customers see no slots there.
        assertEquals(emptyList<Any>(), customerSlots(customer, deluxe, 11))
    }

    @Test
    fun newSlotsNeedAServiceCompleteRowsAndDatesNotPast() {
        val vendor = vendor("9741000003")
        val screen = availability()
        val dialog = newSlots(screen)
        // Each step fills one more field, so each toast names the first check that still fails:
        // category, service, title, from time, to time, quantity, from date, to date, then the
        // past-date check.
        fun next(message: String) {
            click(dialog, R.id.ll_next)
            waitForAnswers()
            assertEquals(message, toast())
        }
        next("Select Main Service Category")
        choose(dialog.findViewById(R.id.sp_category), "Stay")
        next("Select Sub Service Category")
        choose(dialog.findViewById(R.id.sp_sub_category), "Suite")
        next("Enter Slot Title")
        val row = timeRows(dialog).getChildAt(0)
        titleField(row).setText("Morning")
        next("Select From Time")
        click(row, R.id.et_start_time)
        pickTime(9, 0)
        next("Select To Time")
        click(row, R.id.et_end_time)
        pickTime(10, 0)
        next("Enter Slot Quantity")
        type(row, R.id.et_qty, "2")
        next("Select From Date")
        click(dialog, R.id.et_start_time)
        // Yesterday, so once both dates are set, the from date is rejected as past.
        pickDay(-1)
        next("Select To Date")
        click(dialog, R.id.et_end_time)
        pickDay(5)
        next("From Date is in the past")

        // The rejected dialog stays open, and no slot is stored for the Suite on day 5.
        assertFalse(noDialogWith(R.id.ll_time_slots))
        val suite = stayServices(vendor).getValue("Suite")
        assertEquals(emptyList<Any>(), vendorSlots(vendor, suite, 5))
    }

    /** The slot titles of the dialog's time rows. */
    private fun rowTitles(dialog: View): List<String> =
        timeRows(dialog).let { rows -> (0 until rows.childCount).map { titleField(rows.getChildAt(it)).text.toString() } }

    @Test
    fun aRemovedTimeRowIsTheOneTapped() {
        vendor("9741000004")
        val dialog = newSlots(availability())
        // A row's second child is its remove control; the dialog starts with one row, so the two
        // taps below make three rows.
        fun remove(row: Int) = (timeRows(dialog).getChildAt(row) as ViewGroup).getChildAt(1).performClick()
        click(dialog, R.id.tv_new_service)
        click(dialog, R.id.tv_new_service)
        titleField(timeRows(dialog).getChildAt(1)).setText("A")
        titleField(timeRows(dialog).getChildAt(2)).setText("B")
        // Traced: rows are "", "A", "B"; removing index 1 leaves "", "B"; a new row gives "", "B",
        // "" and is titled C; removing index 2 leaves "", "B". So the row removed is the one at
        // the tapped position as it is now.
        remove(1)
        click(dialog, R.id.tv_new_service)
        titleField(timeRows(dialog).getChildAt(2)).setText("C")
        remove(2)
        assertEquals(listOf("", "B"), rowTitles(dialog))
    }

    @Test
    fun anotherCategoryDropsTheServiceChosenUnderTheLast() {
        vendor("9741000005")
        val dialog = newSlots(availability())
        pickCategory(dialog, "Stay", "Suite")
        fillRow(timeRows(dialog).getChildAt(0), "Morning", 9 to 0, 10 to 30, "2")
        pickDates(dialog, 9, 10)
        // Switching to Dining drops the Suite chosen under Stay, so Next asks for a service again.
        choose(dialog.findViewById(R.id.sp_category), "Dining")
        click(dialog, R.id.ll_next)
        assertEquals("Select Sub Service Category", toast())
        // A category without services leaves the last list on screen, but none of it is taken.
        choose(dialog.findViewById(R.id.sp_category), "Events")
        // A category with no services is reported by a toast with no tap on Next.
        assertEquals("Sub Category Empty", toast())
        choose(dialog.findViewById(R.id.sp_sub_category), "Family Table")
        // Family Table, picked from the list left on screen, is still not taken, and Next asks for
        // a service.
        click(dialog, R.id.ll_next)
        assertEquals("Select Sub Service Category", toast())
    }

    @Test
    fun aSlotIsDeletedAndCustomersNoLongerSeeIt() {
        val vendor = vendor("9741000004")
        val deluxe = stayServices(vendor).getValue("Deluxe Room")
        // Both slots are seeded on day 11, and the list shows them in the order they were added.
        addSlot(vendor, deluxe, 11, "Morning", "9:00", "10:00", 2)
        addSlot(vendor, deluxe, 11, "Evening", "18:00", "19:00", 2)
        val screen = availability()
        showDay(screen, 11)
        val list = slotList(screen)
        assertEquals(listOf("Morning", "Evening"), texts(list, R.id.tv_name))
        click(row(list, 0), R.id.tv_delete)
        // Deleting asks for confirmation first; only the positive button sends the delete.
        assertEquals("Are you sure to delete this slot?", alertMessage())
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        waitForAnswers()

        assertEquals("Slot deleted", toast())
        assertEquals(listOf("Evening"), texts(list, R.id.tv_name))
        // The customer side confirms that the slot is gone from the backend, not only from the
        // list.
        assertEquals(listOf("Evening"), customerSlots(customer("9742000004", logIn = false), deluxe, 11).map { it.get("title").asString })
    }

    @Test
    fun aBookedSlotIsNotDeleted() {
        val vendor = vendor("9741000005")
        // request() leaves this vendor a slot with a booking on day 11, which the list shows as
        // Check-in.
        request(vendor, "9742000005", "Asha", days = 11)
        val screen = availability()
        showDay(screen, 11)
        val list = slotList(screen)
        click(row(list, 0), R.id.tv_delete)
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        waitForAnswers()

        assertEquals("This slot has bookings and cannot be deleted", toast())
        // The refused delete leaves the booked slot in the list.
        assertEquals(listOf("Check-in"), texts(list, R.id.tv_name))
    }

    // ---- Booking requests ----

    @Test
    fun aBookingRequestIsAcceptedAndTheOtherStays() {
        val vendor = vendor("9741000006")
        // Two requests for the same day; the list shows them in the order they were made.
        val first = request(vendor, "9742000006", "Kavya", days = 12)
        val second = request(vendor, "9742000007", "Arun", days = 12)
        val requests = open(home(), R.id.tv_requests) as VenNotificationActivity
        val list = requests.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(listOf("Kavya", "Arun"), texts(list, R.id.tv_name))
        val row = row(list, 1)
        // The row's description shows the booking's id.
        assertEquals(second.id, text(row, R.id.tv_desc))
        assertEquals("Deluxe Room", text(row, R.id.tv_servicename))
        // The row's date is the booking day followed by the slot time.
        assertEquals("${day(12)} 12:00", text(row, R.id.tv_date))
        assertEquals("9742000007", text(row, R.id.tv_phone))
        // Accepting the second request checks that the accept acts on the tapped row.
        click(row, R.id.btn_next)
        waitForAnswers()

        assertEquals("Your Request has been accepted.", toast())
        // Only the accepted request leaves the list.
        assertEquals(listOf("Kavya"), texts(list, R.id.tv_name))
        assertEquals("Booked", customersBooking(second).get("status").asString)
        assertEquals("Requested", customersBooking(first).get("status").asString)
        // The vendor's history for day 12 holds only the accepted booking.
        val bookings = ok(api.venGetHistory(bearer(vendor), day(12).toString())).getAsJsonArray("data")
        assertEquals(listOf(second.id), bookings.map { it.asJsonObject.get("id").asString })
    }

    // ---- Coupons ----

    /** Glow Salon (a seeded vendor, whose offer 3 gives a claimer a Rs 100 coupon), logged in. */
    private fun glowSalon(): String {
        // Logs the seeded vendor in through the API, then hands the token to the app, so the
        // screens act for this vendor; the token is returned for direct API calls.
        val token = ok(api.venLogin("9800000003", "vendor123")).getAsJsonObject("data").get("auth_token").asString
        logInAs(token)
        return token
    }

    /** A new customer's coupon from claiming Glow Salon's offer; its code. */
    private fun claimedCoupon(phone: String, name: String): String =
        ok(api.getApplyOffer(bearer(customer(phone, name, logIn = false)), "3")).getAsJsonObject("data")
            .getAsJsonObject("coupon").get("code").asString

    private fun redeem(screen: Activity, code: String) {
        // Types the code and taps Apply, then waits for the answer, so the caller can assert at
        // once.
        type(screen, R.id.et_coupon, code)
        click(screen, R.id.btn_apply)
        waitForAnswers()
    }

    @Test
    fun aCustomersCouponIsRedeemedAndListedAmongTheRedeemed() {
        glowSalon()
        val code = claimedCoupon("9742000008", "Divya")
        val coupons = open(home(), R.id.tv_coupons) as VenCouponActivity
        redeem(coupons, code)
        // The amount is shown with two decimals, so the Rs 100 coupon reads 100.00.
        assertEquals("Coupon $code redeemed: Rs 100.00 off for Divya", alertMessage())
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        // Closing the alert clears the code field, ready for the next coupon.
        assertEquals("", text(coupons, R.id.et_coupon))

        click(coupons, R.id.tv_viewhistory)
        waitForAnswers()
        val list = sheetWith(R.id.rv_list).findViewById<RecyclerView>(R.id.rv_list)
        // single fails unless exactly one redeemed row has this code, while rows for other coupons
        // may be present.
        val mine = rows(list) { it }.single { text(it, R.id.tv_title) == code }
        assertEquals("Festive glow", text(mine, R.id.tv_desc))
        assertEquals("Used", text(mine, R.id.iv_view))
    }

    @Test
    fun aCouponNeedsACodeThatIsValidAndUnused() {
        val salon = glowSalon()
        val used = claimedCoupon("9742000009", "Divya")
        // The coupon is redeemed through the API first, so the screen finds it already used.
        ok(api.venredeemCoupon(bearer(salon), used))
        val coupons = open(home(), R.id.tv_coupons)
        // The empty code is rejected before any request is sent, so no waitForAnswers is needed.
        click(coupons, R.id.btn_apply)
        assertEquals("Enter Coupon Code", toast())
        redeem(coupons, "NOSUCHCODE")
        assertEquals("Invalid coupon code", toast())
        redeem(coupons, used)
        assertEquals("This coupon is already used", toast())
        // Errors are shown only as toasts, never as the redemption alert.
        assertTrue(noAlert())
    }

    // ---- Offers ----

    /** Taps the banner button and hands back this file as the image picked, by its content URI as a gallery does. */
    private fun pickBanner(offers: Activity, file: File) {
        // The button starts an ACTION_GET_CONTENT request for a result, which is caught here and
        // answered.
        click(offers, R.id.btn_pick)
        val request = shadowOf(offers).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val image = Uri.parse("content://media/external/images/media/" + file.name)
        // The shadow content resolver serves the file's bytes for the content URI, so the screen
        // reads the image as it would from a gallery.
        shadowOf(app.contentResolver).registerInputStream(image, file.inputStream())
        // The result carries only the URI; its last segment is the file name, which the button
        // then shows.
        shadowOf(offers).receiveResult(request, Activity.RESULT_OK, Intent().setData(image))
    }

    /**
     * A small temp file with fixed bytes, deleted when the JVM exits, whose content is compared
     * byte for byte after the upload.
     */
    private fun banner(): File = File.createTempFile("banner", ".png").apply {
        writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3))
        deleteOnExit()
    }

    @Test
    fun anOfferRequestIsSentWithABannerAndListedAsPending() {
        val vendor = vendor("9741000010")
        val offers = open(home(), R.id.tv_offers) as VenOfferActivity
        val list = offers.findViewById<RecyclerView>(R.id.rv_list)
        // The list stays hidden while the vendor has no offers.
        assertFalse(list.isShown)
        type(offers, R.id.et_title, "Monsoon stay")
        type(offers, R.id.et_message, "20% off rooms in July")
        val file = banner()
        pickBanner(offers, file)
        assertEquals(file.name, text(offers, R.id.btn_pick))
        click(offers, R.id.btn_submit)
        waitForAnswers()

        assertEquals("Offer submitted for approval", toast())
        // After a successful submit the form is reset, including the button label.
        assertEquals("", text(offers, R.id.et_title))
        assertEquals("", text(offers, R.id.et_message))
        assertEquals("Upload Offer Banner", text(offers, R.id.btn_pick))
        assertEquals(listOf("Monsoon stay"), texts(list, R.id.tv_title))
        assertEquals("20% off rooms in July", text(row(list, 0), R.id.tv_desc))
        assertEquals("Pending", text(row(list, 0), R.id.tv_status))
        // The banner sent is the file picked.
        val image = ok(api.venGetOffer(bearer(vendor))).getAsJsonArray("data")[0].asJsonObject.get("image").asString
        // The stored path is resolved against the backend's image base URL, and the download must
        // equal the picked file exactly.
        assertArrayEquals(file.readBytes(), URL(backend.imageBaseUrl() + image).readBytes())
    }

    @Test
    fun anOfferNeedsATitleADescriptionAndABanner() {
        val vendor = vendor("9741000011")
        val offers = open(home(), R.id.tv_offers)
        // Title and description are checked on the device, so no request is awaited for those
        // toasts.
        click(offers, R.id.btn_submit)
        assertEquals("Enter Title", toast())
        type(offers, R.id.et_title, "Monsoon stay")
        click(offers, R.id.btn_submit)
        assertEquals("Enter Description", toast())
        type(offers, R.id.et_message, "20% off rooms in July")
        click(offers, R.id.btn_submit)
        // The image check is reached after the wait, and no offer is stored when it fails.
        waitForAnswers()
        assertEquals("Upload offer image", toast())
        assertEquals(0, ok(api.venGetOffer(bearer(vendor))).getAsJsonArray("data").size())
    }

    // ---- Invite ----

    @Test
    fun theInviteShowsCopiesAndSharesTheReferralCodeAndCount() {
        val vendor = vendor("9741000012")
        val code = referralCode(vendor)
        // Two more vendors register with this vendor's referral code, which the third count shows
        // as 2.
        vendor("9741000013", name = "Anand Stores", referral = code, logIn = false)
        vendor("9741000014", name = "Bela Cafe", referral = code, logIn = false)
        val invite = open(home(), R.id.tv_invite) as VenInviteActivity
        assertEquals(code, text(invite, R.id.tv_code))
        assertEquals(listOf("0", "0", "2"), listOf(R.id.tv_one, R.id.tv_two, R.id.tv_three).map { text(invite, it) })

        click(invite, R.id.iv_copy)
        assertEquals(code, clipboard())
        assertEquals("Copied", toast())
        click(invite, R.id.btn_invite)
        // The shared text is built from the referral code and the app's package name.
        assertEquals("Hi, use my referral code $code https://play.google.com/store/apps/details?id=${app.packageName}", shared(invite))
    }

    // ---- Failures ----

    @Test
    fun failuresWithoutAMessageAreReported() {
        vendor("9741000015")
        val coupons = open(home(), R.id.tv_coupons)
        // From here on the backend answers fail without a message, and each screen must still
        // report the failure.
        breakAnswers()
        reportsAFailure("the redeemed coupons") { click(coupons, R.id.tv_viewhistory) }
        for (screen in listOf(VenOfferActivity::class.java, VenInviteActivity::class.java, VenAvailabilityActivity::class.java))
            reportsAFailure(screen.simpleName) { launch(screen) }
        // Removing the stored user data makes the next screens start with no vendor.
        DbHelper(app).deleteUserData()
        for (screen in listOf(VenOfferActivity::class.java, VenAvailabilityActivity::class.java))
            reportsAFailure("${screen.simpleName} without a vendor") { launch(screen) }
        // The coupon screen is opened outside reportsAFailure, and only its history tap is
        // checked.
        val noVendor = launch(VenCouponActivity::class.java)
        reportsAFailure("the redeemed coupons without a vendor") { click(noVendor, R.id.tv_viewhistory) }
    }

    @Test
    fun anInviteLeftBeforeItsAnswerDropsIt() {
        vendor("9741000016")
        // The screen is closed before its answers arrive, so the code view keeps its placeholder.
        val invite = closedBeforeItsAnswers(VenInviteActivity::class.java)
        assertEquals("--", text(invite, R.id.tv_code))
    }
}

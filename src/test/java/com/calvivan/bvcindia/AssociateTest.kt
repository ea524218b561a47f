/*
 * Drives the customer's associate screens under Robolectric: search, the subscription and AMC gate
 * in front of an associate, paying for a plan or an AMC from the wallet with coupon and referral
 * codes, and the associate page's coupons, offers, categories, contact links and slides.
 * AssociateTestBase supplies fromSearch, which each gate test goes through: open search from the
 * home, type a name, expect exactly that one result, tap it and return whatever screen the tap
 * started. Customers are set up by phone number with customer(...), and every step that reaches
 * the back end is followed by waitForAnswers before views are read. Tests check both the screens
 * and the server state afterwards through api, via profile and balance.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.activity.AddToWalletActivity
import com.calvivan.bvcindia.activity.AmcActivity
import com.calvivan.bvcindia.activity.AssociateDetailActivity
import com.calvivan.bvcindia.activity.AssociateServicesActivity
import com.calvivan.bvcindia.activity.ImageViewpagerActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.SearchActivity
import com.calvivan.bvcindia.activity.SubscriptionActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Steps shared by the customer's associate screens: a logged-in customer (with money and a plan
 * when a test is not about them), the way from the home to an associate, and waits for lists,
 * sheets and the back end.
 */
abstract class AssociateTestBase : AppTest() {



    /**
     * Fetches the profile for this token through the API and returns its "data" object; tests read
     * the referral code and subscription fields from it.
     */
    fun profile(token: String): JsonObject = ok(api.getProfile(bearer(token))).getAsJsonObject("data")

    /**
     * Clicks the view first, then asks launchStarted for the activity that click started; the
     * order matters because only the click records a started intent.
     */
    fun open(from: Activity, id: Int): Activity {
        click(from, id)
        return launchStarted(from)
    }



    /**
     * Passes if any toast shown so far had exactly this text, not only the latest; the failure
     * message gives the toast count and the last toast to tell a missing toast from a different
     * one.
     */
    fun toastShown(text: String) = assertTrue("no toast '$text' in ${ShadowToast.shownToastCount()} toasts, last '${toast()}'", ShadowToast.showedToast(text))


    /** From the home: search for the associate by name and tap it; the screen that tap opened. */
    fun fromSearch(name: String): Activity {
        val search = open(launch(MainActivity::class.java), R.id.tv_search)
        // Waits for the initial list before typing so the typed filter acts on loaded data.
        waitForAnswers()
        type(search, R.id.et_search, name)
        waitForAnswers()
        val results = search.findViewById<RecyclerView>(R.id.recyclerview)
        // The search must narrow to exactly this one title; with several matches the test fails
        // here instead of tapping a wrong row.
        assertEquals(listOf(name), texts(results, R.id.tv_title))
        click(row(results, 0), R.id.ll_layout)
        // The tap leads to the subscription screen, the AMC screen or the associate page depending
        // on the customer, so callers type-check or cast the result; waiting lets that screen's
        // own requests finish.
        return launchStarted(search).also { waitForAnswers() }
    }

    /**
     * The cast throws ClassCastException for a gated customer, so callers set up balance 499 and
     * plan "1" to get through the gate.
     */
    fun associatePage(name: String) = fromSearch(name) as AssociateServicesActivity
}

class AssociateTest : AssociateTestBase() {

    @Test
    fun searchFindsAssociatesByTextAndCategory() {
        customer("9200000001")
        val search = open(launch(MainActivity::class.java), R.id.tv_search)
        val results = search.findViewById<RecyclerView>(R.id.recyclerview)
        waitForAnswers()
        assertTrue(texts(results, R.id.tv_title).containsAll(listOf("Grand Hotel", "Spice Garden", "Glow Salon")))

        type(search, R.id.et_search, "spa")   // Glow Salon's category is "Salon & Spa"
        waitForAnswers()
        assertEquals(listOf("Glow Salon"), texts(results, R.id.tv_title))

        val categories = search.findViewById<Spinner>(R.id.spinner1)
        // Selects the spinner entry whose adapter item equals the category, without animation;
        // first throws NoSuchElementException if no entry matches.
        fun choose(category: String) =
            categories.setSelection((0 until categories.adapter.count).first { categories.adapter.getItem(it) == category }, false)
        choose("Restaurant")
        waitForAnswers()
        // The typed "spa" still applies, so text and category filters combine: a spa under
        // Restaurant matches nothing, the empty label shows and the list is hidden.
        assertTrue(shown(search, R.id.tv_empty))
        assertEquals(View.GONE, results.visibility)

        choose("Salon")
        waitForAnswers()
        // With the text still "spa", switching to Salon brings Glow Salon back and hides the empty
        // label.
        assertTrue(!shown(search, R.id.tv_empty))
        assertEquals(listOf("Glow Salon"), texts(results, R.id.tv_title))

        type(search, R.id.et_search, "grand")   // Grand Hotel is no salon
        waitForAnswers()
        assertTrue(shown(search, R.id.tv_empty))
    }

    @Test
    fun answersThatBreakOffAreReported() {
        logIn("token")
        breakAnswers()
        // After breakAnswers every request fails, and each of these three screens must report the
        // failure on launch; the associate page gets its associate id "1" in the "json" extra.
        reportsAFailure("the search") { launch(SearchActivity::class.java) }
        reportsAFailure("the AMC") { launch(AmcActivity::class.java) }
        reportsAFailure("the associate") { launch(AssociateServicesActivity::class.java, Intent().putExtra("json", "1")) }
    }

    @Test
    fun aResultOpensTheAssociateOnlyForAMemberWhoseAmcIsPaid() {
        customer("9200000002")
        // A customer without a plan is sent to the plans screen with the subscribe toast.
        assertTrue(fromSearch("Glow Salon") is SubscriptionActivity)
        toastShown("Subscribe now to view")

        // A Gold customer (plan "2") whose AMC is unpaid is stopped at the AMC screen.
        customer("9200000003", balance = 999, plan = "2")
        val amc = fromSearch("Glow Salon")
        assertTrue(amc is AmcActivity)
        assertEquals("Annual maintenance for the Gold card, payable before first use.", text(amc, R.id.tv_content).trim())

        // A Silver customer (plan "1") needs no AMC, so the tap opens the associate page itself.
        customer("9200000004", balance = 499, plan = "1")
        val page = fromSearch("Glow Salon")
        assertTrue(page is AssociateServicesActivity)
        assertEquals("9800000003", text(page, R.id.tv_phonelink))
    }

    @Test
    fun customerBuysAPlanFromTheWalletAfterCheckingCodes() {
        // The first customer's referral code is read before the buyer is created, for the referral
        // field later.
        val friendsCode = profile(customer("9200000010")).get("referral_code").asString
        val token = customer("9200000011", balance = 600)
        val plans = fromSearch("Grand Hotel") as SubscriptionActivity
        val list = plans.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(listOf("Silver", "Gold", "Platinum"), texts(list, R.id.tv_title))
        // Tapping subscribe on row 0 (Silver) opens a bottom sheet, found by its referral field.
        click(row(list, 0), R.id.tv_subscrip)
        val sheet = sheetWith(R.id.et_refferal)
        assertEquals("Silver", text(sheet, R.id.tv_title))
        assertEquals("Click here to Subscribe the plan", text(sheet, R.id.txtpayment_name))

        // An unknown coupon is rejected with the toast "Invalid referral code" and no applied
        // label.
        type(sheet, R.id.et_coupon, "NOSUCHCODE")
        click(sheet, R.id.btn_apply)
        waitForAnswers()
        assertEquals("Invalid referral code", toast())
        assertTrue(!shown(sheet, R.id.tv_coupon_applied))
        type(sheet, R.id.et_refferal, friendsCode)
        click(sheet, R.id.btn_apply_refferal)
        waitForAnswers()
        assertTrue(shown(sheet, R.id.tv_refferal_applied))

        // Paying shows a confirmation sheet whose OK button returns to MainActivity.
        click(sheet, R.id.ll_next)
        waitForAnswers()
        click(sheetWith(R.id.btnok), R.id.btnok)
        assertStarted(MainActivity::class.java, plans)
        assertEquals("1", profile(token).getAsJsonObject("subscription").get("plan_id").asString)
        // The buyer started with 600 and Silver takes 499 (the same price HomeTest tops up for
        // plan "1"), so 600 − 499 leaves 101.00.
        assertEquals("101.00", balance(token))
    }

    @Test
    fun tooLittleBalanceForAPlanGoesToTheTopUp() {
        val token = customer("9200000012", balance = 100)
        val plans = fromSearch("Grand Hotel") as SubscriptionActivity
        val list = plans.findViewById<RecyclerView>(R.id.rv_list)
        // Row 1 is Gold; tapping the card rather than the subscribe text opens the sheet with the
        // wallet-payment label.
        click(row(list, 1), R.id.card_view)
        val sheet = sheetWith(R.id.ll_next)
        assertEquals("Gold", text(sheet, R.id.tv_title))
        assertEquals("Subscribe (pay from wallet)", text(sheet, R.id.txtpayment_name))
        click(sheet, R.id.ll_next)

        val topUp = shadowOf(plans).nextStartedActivity
        assertEquals(AddToWalletActivity::class.java.name, topUp.component!!.className)
        // The top-up asks for the shortfall: Gold costs 999 (as HomeTest tops up for plan "2") and
        // the wallet holds 100, so 999 − 100 = 899.0, passed with the plan id "2".
        assertEquals("899.0", topUp.getStringExtra("amount"))
        assertEquals("2", topUp.getStringExtra("subscriptionId"))
        assertEquals("899.0", text(launch(AddToWalletActivity::class.java, topUp), R.id.et_amount))
        // Sending the customer to the top-up does not subscribe them.
        assertEquals("", profile(token).get("subscription_id").asString)
    }

    @Test
    fun goldMemberRenewsTheAmcFromTheWallet() {
        val token = customer("9200000020", balance = 1300, plan = "2")
        val amc = fromSearch("Spice Garden") as AmcActivity
        // Paying the AMC from the wallet shows a success sheet; closing it goes back to
        // MainActivity.
        click(amc, R.id.ll_next)
        waitForAnswers()
        val done = sheetWith(R.id.tv_close)
        assertEquals("Your AMC & Payment Confirmed", text(done, R.id.tv_success))
        click(done, R.id.tv_close)
        assertStarted(MainActivity::class.java, amc)
        assertEquals("102.00", balance(token))
        // After payment the subscription no longer requires an AMC, so the gate in fromSearch lets
        // this customer through.
        assertEquals("No", profile(token).getAsJsonObject("subscription").get("amc_required").asString)
    }

    @Test
    fun amcWithAReferralCodeCreditsItsOwner() {
        val friend = customer("9200000021")
        val friendsCode = profile(friend).get("referral_code").asString
        val token = customer("9200000022", balance = 1300, plan = "2")
        val amc = fromSearch("Spice Garden") as AmcActivity
        // A bad code on the AMC screen is rejected with a toast and leaves the applied label
        // hidden.
        type(amc, R.id.et_refferal, "NOSUCHCODE")
        click(amc, R.id.btn_apply_refferal)
        waitForAnswers()
        assertEquals("Invalid referral code", toast())
        assertTrue(!shown(amc, R.id.tv_refferal_applied))
        type(amc, R.id.et_refferal, friendsCode)
        click(amc, R.id.btn_apply_refferal)
        waitForAnswers()
        assertTrue(shown(amc, R.id.tv_refferal_applied))

        click(amc, R.id.ll_next)
        waitForAnswers()
        assertEquals("Your AMC & Payment Confirmed", text(sheetWith(R.id.tv_close), R.id.tv_success))
        assertEquals("102.00", balance(token))
        // Using the referral code credits its owner's wallet, which then shows 40.00, while the
        // payer is charged as without a code.
        assertEquals("40.00", balance(friend))
    }

    @Test
    fun associateCouponCopiesItsCode() {
        customer("9200000030", balance = 499, plan = "1")
        val page = associatePage("Grand Hotel")
        val coupons = page.findViewById<RecyclerView>(R.id.rv_coupons)
        assertEquals(listOf("GRAND200", "ROOF100"), texts(coupons, R.id.tv_code))
        // Row 1 is ROOF100; its sheet copies the code to the clipboard when tapped.
        click(row(coupons, 1), R.id.ll_layout)
        val sheet = sheetWith(R.id.tv_coupon)
        assertEquals("ROOF100", text(sheet, R.id.tv_coupon))
        click(sheet, R.id.ll_layout)
        assertEquals("ROOF100", clipboard())
        assertEquals("Copied", toast())
    }

    @Test
    fun claimingAnAssociatesOfferAddsItsCoupon() {
        customer("9200000031", balance = 499, plan = "1")
        val page = associatePage("Grand Hotel")
        click(row(page.findViewById(R.id.rv_offers), 0), R.id.ll_layout)
        val sheet = sheetWith(R.id.tv_claim)
        assertEquals("Weekend stay deal", text(sheet, R.id.tv_title))
        click(sheet, R.id.tv_claim)
        waitForAnswers()
        val message = toast()!!
        // The claim answer names the new coupon, which starts with CLM; the code is the word after
        // "Coupon ".
        assertTrue(message, message.startsWith("Offer claimed. Coupon CLM"))
        val code = message.substringAfter("Coupon ").substringBefore(" ")
        // The page's coupon list grows in place with the claimed code after the two existing ones,
        // without reopening the page.
        assertEquals(listOf("GRAND200", "ROOF100", code), texts(page.findViewById(R.id.rv_coupons), R.id.tv_code))
    }

    @Test
    fun aCategoryOpensItsServices() {
        customer("9200000032", balance = 499, plan = "1")
        val page = associatePage("Grand Hotel")
        val categories = page.findViewById<RecyclerView>(R.id.rv_associate)
        assertEquals(listOf("Rooms", "Rooftop Restaurant"), texts(categories, R.id.tv_title))
        click(row(categories, 0), R.id.ll_layout)
        // Tapping the category row starts AssociateDetailActivity, whose room types are read as
        // the texts of fl_room_type.
        val services = launchStarted(page) as AssociateDetailActivity
        waitForAnswers()
        assertEquals(listOf("Deluxe Room", "Suite"), texts(services.findViewById(R.id.fl_room_type)))
        assertEquals("Breakfast included", text(services, R.id.tv_shotr_note))
    }

    @Test
    fun contactLinksDialMailAndPlayTheVideo() {
        customer("9200000033", balance = 499, plan = "1")
        val page = associatePage("Grand Hotel")
        assertEquals("12 MG Road, Bengaluru", text(page, R.id.tv_address))

        click(page, R.id.tv_phonelink)
        val dial = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9800000001", dial.dataString)

        click(page, R.id.tv_emaillink)
        // The mail link starts a chooser; the SENDTO intent is wrapped in its EXTRA_INTENT, with
        // the address as the scheme-specific part of the mailto URI.
        val mail = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("grandhotel@vendor.test", mail.data!!.schemeSpecificPart)

        assertTrue(shown(page, R.id.ll_video))
        click(page, R.id.img_thumnail)
        val video = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", video.dataString)
    }

    @Test
    fun associateSlidesOpenFullScreen() {
        customer("9200000034", balance = 499, plan = "1")
        val page = associatePage("Grand Hotel")
        val slides = page.findViewById<ViewPager>(R.id.image_pager)
        // Grand Hotel's pager holds four slides.
        assertEquals(4, slides.adapter!!.count)
        slides.setCurrentItem(2, false)
        // Jumps to slide 2 without animation; the visible page is the child whose left edge equals
        // the pager's scrollX, because child order need not follow page order.
        waitForAnswers()
        (0 until slides.childCount).map { slides.getChildAt(it) }.first { it.left == slides.scrollX }.performClick()

        val viewer = launchStarted(page) as ImageViewpagerActivity
        val pictures = viewer.findViewById<ViewPager>(R.id.image_pager)
        assertEquals(4, pictures.adapter!!.count)
        // The full-screen viewer gets all four pictures and opens at the tapped position 2.
        assertEquals(2, pictures.currentItem)
        click(viewer, R.id.iv_close)
        assertTrue(viewer.isFinishing)
    }
}

/*
 * Exercises the customer membership screens reached from MainActivity: plan upgrades paid from the
 * wallet, lucky-draw slots and winners, the invite code, referrals and partner brands. Each test
 * extends AppTest and prepares accounts and balances, partly through its api client. It then opens
 * a screen, waits for the screen's asynchronous answers and compares the texts of its rows and
 * popups. Money checks follow the wallet through a flow: for example, a 1000 top-up minus the 499
 * Silver plan leaves ₹ 501.00. The last two tests cover answers that break off and answers that
 * arrive after the screen has been destroyed.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.activity.AddToWalletActivity
import com.calvivan.bvcindia.activity.InviteActivity
import com.calvivan.bvcindia.activity.LuckyDrawActivity
import com.calvivan.bvcindia.activity.LuckyListActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.OurPartnerActivity
import com.calvivan.bvcindia.activity.ReferralActivity
import com.calvivan.bvcindia.activity.UpgradeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Membership upgrade, lucky draw, invite, referrals and partner brands, from MainActivity. */
class MembershipTest : AppTest() {


    /**
     * Fetches the profile synchronously with execute() for a bearer token and reads
     * data.referral_code; the body is converted with toString() before parsing, so it must print
     * as JSON.
     */
    private fun codeOf(token: String) =
        JSONObject(api.getProfile("Bearer $token").execute().body().toString()).getJSONObject("data").getString("referral_code")

    @Test
    fun upgradePaysThePlanFromTheWallet() {
        // The friend is a separate account whose code is applied on the popup; the paying account
        // is logged in after it.
        val friend = codeOf(signUp("9200000010", "Bala"))
        topUp(loggedIn("9200000011"), "1000")
        val upgrade = open(R.id.tv_upgrade)
        val plans = upgrade.findViewById<RecyclerView>(R.id.rv_list)
        // Plan rows are compared as title plus amount, in adapter order.
        assertEquals(listOf("Silver Membership package ₹ 499", "Gold Membership package ₹ 999", "Platinum Membership package ₹ 1999"),
            rows(plans) { text(it, R.id.tv_title) + " " + text(it, R.id.tv_amount) })
        waitForAnswers()   // the balance it checks before paying
        click(row(plans, 0), R.id.tv_subscrip)
        val popup = dialogView()
        assertEquals("Silver", text(popup, R.id.tv_title))
        // The amount line shows the price over 365, as "₹ 499 / 365".
        assertEquals("₹ 499 / 365", text(popup, R.id.tv_amount))
        type(popup, R.id.et_refferal, friend)
        click(popup, R.id.btn_apply_refferal)
        // Applying a code is asynchronous. The applied label turning VISIBLE shows the code was
        // accepted, and the next test checks that it stays GONE after a bad code.
        waitFor("the referral check") { popup.findViewById<View>(R.id.tv_refferal_applied).visibility == View.VISIBLE }
        click(popup, R.id.ll_next)
        sheetSays("Successfully Upgraded")
        click(dialogView(), R.id.tv_close)
        // Closing the success sheet has to return to MainActivity.
        assertStarted(MainActivity::class.java, upgrade)

        val profile = open(R.id.tv_profile)
        waitFor("the subscription") { text(profile, R.id.tv_subscription) == "Silver" }
        // The 1000 topped up minus the 499 Silver price gives 501.00.
        assertEquals("₹ 501.00", balance())
    }

    @Test
    fun upgradeRefusesABadReferralCode() {
        loggedIn("9200000012")
        val upgrade = open(R.id.tv_upgrade)
        click(row(upgrade.findViewById(R.id.rv_list), 0), R.id.tv_subscrip)
        val popup = dialogView()
        type(popup, R.id.et_refferal, "NOSUCHCODE")
        click(popup, R.id.btn_apply_refferal)
        // The toast is polled because the referral check is an asynchronous answer.
        waitFor("the referral check") { toast() == "Invalid referral code" }
        assertEquals(View.GONE, popup.findViewById<View>(R.id.tv_refferal_applied).visibility)
    }

    @Test
    fun upgradeWithTooLittleBalanceAsksForTheMissingAmount() {
        // 100 in the wallet against the 499 Silver plan leaves 399 missing, which the add-money
        // screen is expected to pre-fill.
        topUp(loggedIn("9200000013"), "100")
        val upgrade = open(R.id.tv_upgrade)
        val plans = upgrade.findViewById<RecyclerView>(R.id.rv_list)
        waitForAnswers()
        click(row(plans, 0), R.id.tv_subscrip)
        click(dialogView(), R.id.ll_next)
        assertEquals("Add money to wallet", toast())
        val add = launchStarted(upgrade)
        assertTrue(add is AddToWalletActivity)
        // The pre-filled amount is a Double's string form, hence "399.0" with its trailing ".0".
        assertEquals("399.0", text(add, R.id.et_amount))
    }

    @Test
    fun luckyDrawShowsTheWinners() {
        loggedIn("9200000020")
        val draw = open(R.id.tv_lucky_draw)
        click(draw, R.id.tv_winner)
        // The winners dialog appears only once the answer arrives, so the wait looks for a dialog
        // that contains rv_list.
        waitFor("the winners") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.rv_list) != null }
        // Each winner row gives the name with its rank, the prize (read from the view with id
        // iv_status) and the draw's name.
        val winners = rows(dialogView().findViewById(R.id.rv_list)) { listOf(text(it, R.id.tv_title), text(it, R.id.iv_status), text(it, R.id.tv_desc)) }
        assertEquals(listOf(
            listOf("Priya S #1", "Smartphone", "Weekly Lucky Draw"),
            listOf("Arun K #2", "Smartwatch", "Weekly Lucky Draw"),
            listOf("Meena R #1", "Scooter", "Mega Lucky Draw")), winners)
    }

    /** The lucky-draw list, opened from the lucky-draw screen, with the popup of its first slot. */
    private fun weeklyDrawPopup(): Pair<Activity, View> {
        val draw = open(R.id.tv_lucky_draw)
        // On the lucky-draw screen, btn_invite starts the lucky-draw list rather than an invite.
        click(draw, R.id.btn_invite)
        val list = launchStarted(draw)
        waitForAnswers()   // the balance it checks before paying
        click(row(list.findViewById(R.id.rv_list), 0), R.id.tv_subscrip)
        // Returns the list screen together with the popup of its first row, the Weekly draw, so
        // callers can check both.
        return list to dialogView()
    }

    @Test
    fun aLuckyDrawSlotIsPaidFromTheWallet() {
        // With 250 in the wallet and a 100 slot, the popup shows 250.00 and a payable 100, and
        // 150.00 is left afterwards.
        topUp(loggedIn("9200000021"), "250")
        val (list, popup) = weeklyDrawPopup()
        assertEquals(listOf("Weekly Lucky Draw ₹ 100", "Mega Lucky Draw ₹ 500", "Quick Draw ₹ 50"),
            rows(list.findViewById(R.id.rv_list)) { text(it, R.id.tv_title) + " " + text(it, R.id.tv_amount) })
        assertEquals("₹ 250.00", text(popup, R.id.tv_wallet_amount))
        assertEquals("Payable Amount : ₹ 100", text(popup, R.id.tv_payable_amount))
        // The seekbar's progress is read before paying; a fresh popup afterwards must show it one
        // higher.
        val entries = popup.findViewById<SeekBar>(R.id.seekbar).progress
        click(popup, R.id.ll_next)
        sheetSays("Your subscription successfuly completed")

        assertEquals("₹ 150.00", balance())
        // The list and popup are opened a second time, so the seekbar reflects the stored count
        // rather than the first popup's state.
        assertEquals(entries + 1, weeklyDrawPopup().second.findViewById<SeekBar>(R.id.seekbar).progress)
    }

    @Test
    fun inviteShowsCopiesAndSharesTheCode() {
        val code = codeOf(loggedIn("9200000030"))
        val invite = open(R.id.tv_invite)
        // The shown code must equal the one in the profile answer.
        waitFor("the code") { text(invite, R.id.tv_code) == code }
        click(invite, R.id.iv_copy)
        assertEquals("Copied", toast())
        assertEquals(code, clipboard())

        click(invite, R.id.btn_invite)
        // The share goes out wrapped in a chooser, so the inner ACTION_SEND intent is read from
        // EXTRA_INTENT.
        val chooser = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The suppression only silences the warning for the getParcelableExtra overload that takes
        // no class argument.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }

    @Test
    fun inviteCountsTheAccountsSignedUpWithTheCode() {
        val code = codeOf(loggedIn("9200000031"))
        // Exactly one account signs up with this code.
        signUp("9200000032", "Bala", code)
        val invite = open(R.id.tv_invite)
        waitFor("the code") { text(invite, R.id.tv_code) == code }
        // The count is spread over three single-digit views, joined here as "001" for one sign-up.
        assertEquals("001", text(invite, R.id.tv_one) + text(invite, R.id.tv_two) + text(invite, R.id.tv_three))
    }

    @Test
    fun referralsListAllPaidAndUnpaid() {
        val code = codeOf(loggedIn("9200000040"))
        val paying = signUp("9200000041", "Bala", code)
        // Topping up exactly the 499 plan price lets plan "1" be bought. That paid subscription
        // earns this referral its ₹ 50.00 commission, while the referral who never pays shows "NA"
        // and ₹ 0.
        topUp(paying, "499")
        assertEquals("success", api.getSubscripNow("Bearer $paying", "1").execute().body()!!.get("status").asString)
        signUp("9200000042", "Chitra", code)

        val referrals = open(R.id.tv_referrals)
        val list = referrals.findViewById<RecyclerView>(R.id.rv_list)
        // A lambda, so each call re-reads the adapter that is current at that moment.
        val shown = { rows(list) { listOf(text(it, R.id.tv_title), text(it, R.id.iv_status), text(it, R.id.tv_desc)) } }
        val paid = listOf("Bala", "paid", "Commission ₹ 50.00")
        val unpaid = listOf("Chitra", "NA", "Commission ₹ 0")
        // The "All Referrals" heading marks the first load.
        waitFor("the referrals") { text(referrals, R.id.tv_title2) == "All Referrals" }
        assertEquals(listOf(paid, unpaid), shown())
        // Spinner positions 1 and 2 are expected to filter the list to the paid and the unpaid
        // referral, respectively.
        for ((choice, expected) in listOf(1 to paid, 2 to unpaid)) {
            val before = list.adapter
            // Each filter answer installs a new adapter, so the wait compares by identity with the
            // adapter held before the selection.
            referrals.findViewById<Spinner>(R.id.sp_option1).setSelection(choice, false)
            waitFor("choice $choice") { list.adapter != null && list.adapter !== before }
            assertEquals(listOf(expected), shown())
        }
    }

    @Test
    fun partnersListTheBrands() {
        loggedIn("9200000050")
        val partners = open(R.id.tv_partners)
        // The third brand has an empty title, and the list still keeps that row.
        assertEquals(listOf("Grand Hotel", "City Care Clinic", ""), rows(partners.findViewById(R.id.rv_list)) { text(it, R.id.tv_title) })
    }

    @Test
    fun answersThatBreakOffAreReported() {
        logIn("token")
        // From here on, every answer breaks off, so each launch or tap that follows must report a
        // failure.
        breakAnswers()
        for (screen in listOf(UpgradeActivity::class.java, LuckyListActivity::class.java, ReferralActivity::class.java, OurPartnerActivity::class.java))
            reportsAFailure(screen.simpleName) { launch(screen) }
        val draw = launch(LuckyDrawActivity::class.java)
        reportsAFailure("the winners") { click(draw, R.id.tv_winner) }
        // lateinit because the activity is assigned inside the block given to reportsAFailure and
        // used after it.
        lateinit var invite: Activity
        reportsAFailure("the invite") { invite = launch(InviteActivity::class.java) }
        click(invite, R.id.btn_invite)
        // With the invite data failed, the invite button must start nothing.
        assertNull(startedName(invite))
    }

    @Test
    fun winnersArrivingAfterTheDrawIsLeftAreNotShown() {
        loggedIn("9200000022")
        val draw = Robolectric.buildActivity(LuckyDrawActivity::class.java).setup()
        // The winners are requested and the screen is torn down in the same block, so the later
        // answer finds the draw destroyed, and no dialog holding the winners list may appear.
        beforeTheAnswers {
            draw.get().findViewById<View>(R.id.tv_winner).performClick()
            draw.pause().stop().destroy()
        }
        waitForAnswers()
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.rv_list) != null })
    }
}

/*
 * Covers the customer's profile, wallet and top-up screens, logout and session expiry. Profile
 * tests check the loaded fields, then edit the name, dates and photo and confirm the profile
 * screen shows the saved values. Wallet tests prepare balances through the api client and walk the
 * add-money screen into RazorpayActivity. They call its payment callbacks directly and pass its
 * result back to the add-money screen as a start-for-result answer, so a top-up is credited or
 * declined without a real checkout. Session tests store an expired token and expect the user row
 * to be cleared and the app restarted at the splash; logout is also checked for its task-clearing
 * flags.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import com.calvivan.bvcindia.activity.AddToWalletActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.RazorpayActivity
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.activity.SuperIntroActivity
import com.calvivan.bvcindia.activity.WalletActivity
import com.calvivan.bvcindia.utils.DbHelper
import com.melvivel.senka.view.SpouseDatePickerDialog
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

/** The customer's profile, wallet and top-ups, logout and session expiry, from MainActivity. */
class ProfileWalletTest : AppTest() {


    /** The add-money screen, opened from the wallet and ready once its profile has loaded. */
    private fun addMoney(): Activity {
        val wallet = open(R.id.tv_wallet)
        // On the wallet screen, iv_withdraw opens the add-money screen.
        click(wallet, R.id.iv_withdraw)
        val add = launchStarted(wallet)
        waitFor("the add button") { add.findViewById<View>(R.id.btn_next).visibility == View.VISIBLE }
        return add
    }

    /** Launches the RazorpayActivity that the add-money screen started for a result. */
    private fun checkout(add: Activity): Pair<Intent, RazorpayActivity> {
        // peek leaves the request queued, so launchStarted can still take it and launch
        // RazorpayActivity; the intent is kept so the result can be matched to it later.
        val request = shadowOf(add).peekNextStartedActivityForResult().intent
        return request to launchStarted(add) as RazorpayActivity
    }

    /** Hands RazorpayActivity's result back to the screen that started it. */
    private fun handBack(add: Activity, request: Intent, razorpay: RazorpayActivity) {
        // Passes on the code and intent that RazorpayActivity set on itself. Idling the main
        // looper afterwards lets the add-money screen's handling finish before the caller checks
        // it.
        shadowOf(add).receiveResult(request, shadowOf(razorpay).resultCode, shadowOf(razorpay).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sets the open date picker (month 0-11) and presses OK. */
    private fun pickDate(year: Int, month: Int, day: Int) {
        // Both the platform DatePickerDialog and the spouse picker are driven the same way, by
        // setting the date and pressing the positive button; any other dialog fails the test.
        when (val picker = latestDialog()) {
            is DatePickerDialog -> picker.apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is SpouseDatePickerDialog -> picker.apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> throw AssertionError("no date picker open: $picker")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Joins the given boxes' texts with dashes in the order passed; for day, month and year this
     * gives something like "15-07-1991".
     */
    private fun dateBoxes(screen: Activity, vararg ids: Int) = ids.joinToString("-") { text(screen, it) }

    @Test
    fun profileShowsTheAccountAndAnEditChangesIt() {
        loggedIn("9200000001")
        val profile = open(R.id.tv_profile)
        waitFor("the profile") { text(profile, R.id.tv_name) == "Asha" }
        assertEquals("9200000001@mail.in", text(profile, R.id.tv_email))
        assertEquals("9200000001", text(profile, R.id.tv_phone))
        assertEquals("1990-01-02", text(profile, R.id.tv_dob))
        // A referral code is "BVC" followed by six word characters.
        assertTrue(text(profile, R.id.tv_referral_code).matches(Regex("BVC\\w{6}")))
        assertEquals("None", text(profile, R.id.tv_subscription))

        click(profile, R.id.btn_edit)
        val edit = launchStarted(profile)
        assertEquals("Asha", text(edit, R.id.et_username))
        // The form splits the stored 1990-01-02 into day, month and year boxes, which read back as
        // "02-01-1990".
        assertEquals("02-01-1990", dateBoxes(edit, R.id.et_date, R.id.et_month, R.id.et_year))
        type(edit, R.id.et_username, "Asha Rao")
        click(edit, R.id.et_date)
        // Month 6 is July in the 0-based picker, so the boxes then read "15-07-1991" and the
        // profile later shows "1991-07-15".
        pickDate(1991, 6, 15)
        assertEquals("15-07-1991", dateBoxes(edit, R.id.et_date, R.id.et_month, R.id.et_year))
        // Ticking married reveals the spouse fields, which must be visible before they can be
        // typed into.
        click(edit, R.id.cb_married)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.et_spouse_name).visibility)
        type(edit, R.id.et_spouse_name, "Ravi")
        click(edit, R.id.et_spouse_date)
        // Month 2 is March, hence "03-03-1989" on the reopened form; the wedding date (2015, 1,
        // 14) likewise becomes "2015-02-14" in its single box.
        pickDate(1989, 2, 3)
        click(edit, R.id.et_wending_date)
        pickDate(2015, 1, 14)
        // On the edit screen, btn_signup is the save button.
        click(edit, R.id.btn_signup)

        // The "update_profile" broadcast makes the profile screen reload.
        waitFor("the new name") { text(profile, R.id.tv_name) == "Asha Rao" }
        assertEquals("Profile updated successfully", toast())
        assertEquals("1991-07-15", text(profile, R.id.tv_dob))
        click(profile, R.id.btn_edit)
        // Reopening the form fills it from the reloaded profile, so the spouse and wedding values
        // shown prove they were saved.
        val again = launchStarted(profile)
        assertEquals("Ravi", text(again, R.id.et_spouse_name))
        assertEquals("03-03-1989", dateBoxes(again, R.id.et_spouse_date, R.id.et_spouse_month, R.id.et_spouse_year))
        assertEquals("2015-02-14", text(again, R.id.et_wending_date))
    }

    /** The loaded profile, its edit screen with the photo tapped, and the picker request that tap started. */
    private fun photoPicker(): Triple<Activity, Activity, Intent> {
        val profile = open(R.id.tv_profile)
        waitFor("the profile") { text(profile, R.id.tv_name) == "Asha" }
        click(profile, R.id.btn_edit)
        val edit = launchStarted(profile)
        click(edit, R.id.profilepic)
        // The picker request is only peeked, so its intent can be answered later with
        // receiveResult.
        return Triple(profile, edit, shadowOf(edit).peekNextStartedActivityForResult().intent)
    }

    @Test
    fun aPickedPhotoBecomesTheProfilePhoto() {
        loggedIn("9200000002")
        val (profile, edit, picker) = photoPicker()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val photo = File(app.cacheDir, "me.png")
        // An 8x8 PNG in the cache stands as the picked file; its bytes are later compared with the
        // uploaded copy.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the upload") { toast() == "Profile updated successfully" }
        waitForAnswers()

        // The reloaded profile (what Edit passes on) points at the uploaded file.
        click(profile, R.id.btn_edit)
        // The edit button passes the profile as a JSON string extra named "profile". Its photo
        // field holds a URL whose bytes must match the picked file exactly.
        val shown = JSONObject(shadowOf(profile).nextStartedActivity.getStringExtra("profile")!!).getString("photo")
        assertArrayEquals(photo.readBytes(), URL(shown).readBytes())
    }

    @Test
    fun walletShowsTheBalanceAndTheTransactions() {
        val token = loggedIn("9200000003")
        // Top-ups of 2000 and 700 followed by a 500 lucky-draw slot leave 2200.00, with 500.00 as
        // the last transaction.
        topUp(token, "2000")
        topUp(token, "700")
        api.buyLuckyList("Bearer $token", "LD500").execute()
        val wallet = open(R.id.tv_wallet)
        waitFor("the balance") { text(wallet, R.id.tv_available_balance) == "₹ 2200.00" }
        waitFor("the last transaction") { text(wallet, R.id.tv_last_trans) == "Last Transaction Amount ₹ 500.00" }
        // The icon's rotation marks the direction: 180 for the lucky-draw debit and 0 for top-ups;
        // rows are expected newest first.
        val shown = rows(wallet.findViewById(R.id.mypackagelist)) { listOf(text(it, R.id.status), text(it, R.id.tv_amount), it.findViewById<View>(R.id.iv_icon).rotation) }
        assertEquals(listOf(listOf("Lucky Draw", "₹ 500.00", 180f), listOf("Wallet Topup", "₹ 700.00", 0f), listOf("Wallet Topup", "₹ 2000.00", 0f)), shown)
    }

    @Test
    fun aPaidTopUpIsCreditedAndListed() {
        val token = loggedIn("9200000004")
        val wallet = open(R.id.tv_wallet)
        // A new account starts at 0.00 with the empty-list label shown.
        waitFor("the balance") { text(wallet, R.id.tv_available_balance) == "₹ 0.00" }
        waitFor("the empty list") { wallet.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        click(wallet, R.id.iv_withdraw)
        val add = launchStarted(wallet)
        waitFor("the add button") { add.findViewById<View>(R.id.btn_next).visibility == View.VISIBLE }
        // tv_one picks a preset amount; the checkout request below must carry it as a Double
        // "amount" extra of 2000.0.
        click(add, R.id.tv_one)
        click(add, R.id.btn_next)
        val (request, razorpay) = checkout(add)
        assertEquals(2000.0, request.getDoubleExtra("amount", 0.0), 0.0)
        // The success callback is called directly with a payment id, which must later appear as
        // txn_id on the newest wallet transaction.
        razorpay.onPaymentSuccess("pay_test1")
        handBack(add, request, razorpay)
        sheetSays("Successfully added to wallet")
        // After a successful top-up the amount field is cleared.
        assertEquals("", text(add, R.id.et_amount))

        val again = open(R.id.tv_wallet)
        waitFor("the new balance") { text(again, R.id.tv_available_balance) == "₹ 2000.00" }
        assertEquals(listOf(listOf("Wallet Topup", "₹ 2000.00")), rows(again.findViewById(R.id.mypackagelist)) { listOf(text(it, R.id.status), text(it, R.id.tv_amount)) })
        val txn = JSONObject(api.getWalletTraxHistory("Bearer $token").execute().body().toString()).getJSONArray("data").getJSONObject(0)
        assertEquals("pay_test1", txn.getString("txn_id"))
    }

    @Test
    fun anUnpaidTopUpLeavesTheBalance() {
        topUp(loggedIn("9200000005"), "300")
        val add = addMoney()
        type(add, R.id.et_amount, "750")
        click(add, R.id.btn_next)
        val (request, razorpay) = checkout(add)
        // The checkout answers onPaymentError (no Razorpay key here), which finishes the screen.
        assertTrue(razorpay.isFinishing)
        // The failure travels back as the result intent's "result" extra.
        assertEquals("Payment failed", shadowOf(razorpay).resultIntent.getStringExtra("result"))
        handBack(add, request, razorpay)
        sheetSays("Payment has been Declined")
        assertEquals("Payment failed", toast())
        waitForAnswers()
        // The balance stays at the 300.00 topped up earlier, since the 750 was never paid.
        assertEquals("₹ 300.00", balance())
    }

    @Test
    fun aTopUpNeedsAnAmount() {
        loggedIn("9200000006")
        val add = addMoney()
        click(add, R.id.btn_next)
        assertEquals("Enter amount", toast())
        // A lone "." counts as no amount, just like an empty field, and neither case starts the
        // checkout.
        type(add, R.id.et_amount, ".")
        click(add, R.id.btn_next)
        assertEquals("Enter amount", toast())
        assertNull(startedName(add))
    }

    @Test
    fun answersThatBreakOffAreReported() {
        loggedIn("9200000007")
        val (_, edit, picker) = photoPicker()
        // The file holds three arbitrary bytes; only the upload's failure is checked.
        val photo = File(app.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        breakAnswers()
        reportsAFailure("the photo upload") { shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        reportsAFailure("the wallet") { launch(WalletActivity::class.java) }
        reportsAFailure("the add-money screen") { launch(AddToWalletActivity::class.java) }
    }

    @Test
    fun anExpiredSessionOnTheWalletSignsOut() {
        logIn("expired-token")
        val wallet = launch(WalletActivity::class.java)
        // The session's end shows as the stored user row disappearing.
        waitFor("the logout") { storedUser() == null }
        assertStarted(SplashActivity_kotlin::class.java, wallet)
    }

    @Test
    fun logoutForgetsTheUserAndRestartsAtTheSplash() {
        loggedIn("9200000060")
        val main = launch(MainActivity::class.java)
        // Logout clears the user at once, so storedUser() is checked with no wait.
        click(main, R.id.tv_logout)
        assertNull(storedUser())
        val splash = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity_kotlin::class.java.name, splash.component!!.className)
        // Both flags must be set together, so the splash starts a fresh task and the old back
        // stack is cleared.
        val clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(clearTask, splash.flags and clearTask)
    }

    @Test
    fun anExpiredSessionRestartsAtTheIntro() {
        // The expired token is written straight into the user store as a customer row.
        DbHelper(app).insertUserData("{\"auth\":\"expired-token\",\"userType\":\"customer\"}")
        val profile = open(R.id.tv_profile)
        waitFor("the logout") { storedUser() == null }
        val splash = launchStarted(profile)
        assertTrue(splash is SplashActivity_kotlin)
        // After the logout, no user is left, so once the splash's two-second delay passes it
        // routes to the intro.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertStarted(SuperIntroActivity::class.java, splash)
    }
}

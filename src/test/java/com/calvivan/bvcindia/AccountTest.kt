/*
 * Robolectric tests that drive the customer and vendor account screens from end to end: login with
 * remember-me, sign-up through a phone OTP, password reset, and the alerts shown when server
 * answers break off. Accounts are made in advance through signUp for customers or through vendor,
 * which calls the API client. Each test uses its own phone numbers so their accounts never
 * collide. The OTP steps read the code issued for a phone from backend.otp, so a test can type
 * either the right code or one that is certainly wrong. The last test stops a screen before its
 * OTP answer arrives and checks what happens when it returns.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.calvivan.bvcindia.activity.CustomerSlideActivity
import com.calvivan.bvcindia.activity.ForgotPassActivity
import com.calvivan.bvcindia.activity.LoginActivity
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.activity.SignupActivity
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.activity.VendorSlideActivity
import com.calvivan.bvcindia.vendor.activity.VenForgotPassActivity
import com.calvivan.bvcindia.vendor.activity.VenLoginActivity
import com.calvivan.bvcindia.vendor.activity.VenMainActivity
import com.calvivan.bvcindia.vendor.activity.VenSignupActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AccountTest : AppTest() {


    /**
     * Registers the vendor with category "Hotel" and asserts that the reply carries auth_token. A
     * registration that fails therefore stops the test here, not later at login.
     */
    private fun vendor(phone: String, password: String = "secret1") =
        assertTrue(api.venSignup("Ravi Stores", "$phone@shop.in", phone, password, "Hotel", "").execute().body().toString().contains("auth_token"))

    /** Logs in from the given login screen and returns the screen it opened, or null. */
    private fun logIn(login: android.app.Activity, userId: Int, passId: Int, user: String, password: String): String? {
        type(login, userId, user)
        type(login, passId, password)
        click(login, R.id.btn_login)
        // Waiting ends on either outcome: a started activity queued on the login screen (success)
        // or an alert with a message (refusal).
        waitFor("login") { shadowOf(login).peekNextStartedActivity() != null || alertShowing() }
        return startedName(login)
    }

    /** An alert with a message is up (the progress dialog has none). */
    private fun alertShowing() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && !shadowOf(it).message.isNullOrEmpty() } == true

    /** The OTP sheet that the screen opens once the stand-in has sent an OTP to the phone. */
    private fun otpSheet(): View {
        // Both conditions are needed because the newest dialog can be an earlier one, such as the
        // progress dialog, that has no et_otp field.
        waitFor("the OTP sheet") { latestDialog().isShowing && latestDialog().findViewById<View>(R.id.et_otp) != null }
        return dialogView()
    }

    private fun enterOtp(sheet: View, otp: String) {
        type(sheet, R.id.et_otp, otp)
        click(sheet, R.id.btn_submit)
    }

    /** The button of the newest alert, android's or AppCompat's. */
    private fun alertButton(): android.widget.Button? = when (val d = latestDialog()) {
        is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE)
        is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE)
        else -> null
    }

    @Test
    fun customerLogsInAndIsRemembered() {
        signUp("9000000001")
        val login = launch(LoginActivity::class.java)
        // Ticked before logging in so that the screen remembers the username.
        login.findViewById<CheckBox>(R.id.cb_save).isChecked = true
        assertEquals(CustomerSlideActivity::class.java.name, logIn(login, R.id.et_username, R.id.et_password, "9000000001", "secret1"))
        // The !! makes the test fail when login stored no user.
        val stored = JSONObject(storedUser()!!)
        assertEquals("customer", stored.getString("userType"))
        assertTrue(stored.getString("auth").isNotEmpty())

        val slides = launch(CustomerSlideActivity::class.java)
        click(slides, R.id.tv_skip)
        assertStarted(MainActivity::class.java, slides)

        // The username is remembered; the password is neither kept nor filled in.
        val again = launch(LoginActivity::class.java)
        assertEquals("9000000001", again.findViewById<EditText>(R.id.et_username).text.toString())
        assertEquals("", again.findViewById<EditText>(R.id.et_password).text.toString())
        // The customer screen keeps only the "email" key; the vendor screen uses "email_ven"
        // instead (see the vendor test).
        assertEquals(setOf("email"), app.getSharedPreferences("remember", 0).all.keys)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        signUp("9000000002")
        val login = launch(LoginActivity::class.java)
        // A result of null means no screen was started, so the wait ended on the refusal alert.
        assertEquals(null, logIn(login, R.id.et_username, R.id.et_password, "9000000002", "nope"))
        assertEquals("Invalid username or password", alert())
        val venLogin = launch(VenLoginActivity::class.java)
        // The customer account is refused on the vendor login with the same message, even with its
        // right password.
        assertEquals(null, logIn(venLogin, R.id.et_username_ven, R.id.et_password_ven, "9000000002", "secret1"))
        assertEquals("Invalid username or password", alert())
    }

    @Test
    fun customerSignsUpWithAPhoneOtp() {
        val signup = launch(SignupActivity::class.java)
        type(signup, R.id.et_username, "Meera")
        click(signup, R.id.edtdob)
        (latestDialog() as DatePickerDialog).apply {
            // updateDate takes a 0-based month, so (1992, 4, 7) is 7 May and shows as "07-05-1992"
            // in day-month-year order.
            updateDate(1992, 4, 7)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the work posted by the button click, so the field is filled before the assert reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("07-05-1992", signup.findViewById<EditText>(R.id.edtdob).text.toString())
        type(signup, R.id.et_mobile, "9000000003")
        // The email goes into et_occupation. The final login with this email shows that it was
        // stored with the account.
        type(signup, R.id.et_occupation, "meera@mail.in")
        type(signup, R.id.et_password, "pass123")
        // The passwords are mismatched on purpose first, to check that the form refuses them
        // before sending any request.
        type(signup, R.id.et_confirm_password, "pass124")
        click(signup, R.id.btn_signup)
        assertEquals("Enter Password & Confirm password not matching", alert())
        type(signup, R.id.et_confirm_password, "pass123")
        click(signup, R.id.btn_signup)

        val sheet = otpSheet()
        // Always picks a code that differs from the issued one: "1111" if the issued code is
        // "0000", otherwise "0000".
        enterOtp(sheet, if (backend.otp("9000000003") == "0000") "1111" else "0000")
        alertIs("Invalid OTP")
        // Resend shows after the 30-second timer; the same key stays valid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        click(sheet, R.id.tv_resend)
        // Reads the resend's alert without checking its text.
        alert()
        enterOtp(sheet, backend.otp("9000000003")!!)
        waitFor("sign-up") { shadowOf(signup).peekNextStartedActivity() != null }
        assertStarted(CustomerSlideActivity::class.java, signup)
        assertEquals("customer", JSONObject(storedUser()!!).getString("userType"))

        // Logs in with the email rather than the phone number.
        assertEquals(CustomerSlideActivity::class.java.name, logIn(launch(LoginActivity::class.java), R.id.et_username, R.id.et_password, "meera@mail.in", "pass123"))
    }

    @Test
    fun signUpRefusesAnUnknownReferralCode() {
        val signup = launch(SignupActivity::class.java)
        type(signup, R.id.et_username, "Kiran")
        // The date of birth is typed into three separate fields here instead of being picked in
        // the dialog.
        type(signup, R.id.et_date, "01"); type(signup, R.id.et_month, "02"); type(signup, R.id.et_year, "1990")
        type(signup, R.id.et_mobile, "9000000004")
        type(signup, R.id.et_occupation, "kiran@mail.in")
        type(signup, R.id.et_password, "pass123")
        type(signup, R.id.et_confirm_password, "pass123")
        type(signup, R.id.et_referral, "NOSUCHCODE")
        click(signup, R.id.btn_signup)
        // The right OTP is given, so the refusal that follows comes from the referral code.
        enterOtp(otpSheet(), backend.otp("9000000004")!!)
        alertIs("Invalid referral code")
        // No screen was started, so sign-up stopped at the refusal.
        assertEquals(null, startedName(signup))
    }

    /** The forgot-password screens: the phone, its OTP, then the new password twice. */
    private fun resetPassword(screen: FragmentActivity, phone: String, password: String) {
        type(screen, R.id.et_mobile, phone)
        click(screen, R.id.btn_submit)
        enterOtp(otpSheet(), backend.otp(phone)!!)
        // Two fragments means the phone step plus the reset step that is added once the OTP is
        // accepted.
        waitFor("the reset step") { screen.supportFragmentManager.fragments.size == 2 }
        val reset = screen.supportFragmentManager.fragments.last().requireView()
        type(reset, R.id.et_password, password)
        // The confirmation is mismatched first; on this step the refusal comes as a toast, not an
        // alert.
        type(reset, R.id.et_confirmpassword, password + "x")
        click(reset, R.id.btn_submit)
        assertEquals("Password & confirm password not match", toast())
        type(reset, R.id.et_confirmpassword, password)
        click(reset, R.id.btn_submit)
        // Waits specifically for the alert whose positive button reads "Close", not for any
        // earlier alert.
        waitFor("the reset") { alertButton()?.text == "Close" }
        alertButton()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing that alert starts the splash screen.
        assertStarted(SplashActivity_kotlin::class.java, screen)
    }

    @Test
    fun customerResetsAForgottenPassword() {
        signUp("9000000005", password = "oldpass")
        resetPassword(launch(ForgotPassActivity::class.java), "9000000005", "newpass")
        assertEquals(CustomerSlideActivity::class.java.name, logIn(launch(LoginActivity::class.java), R.id.et_username, R.id.et_password, "9000000005", "newpass"))
        // After the reset, the old password is refused.
        assertEquals(null, logIn(launch(LoginActivity::class.java), R.id.et_username, R.id.et_password, "9000000005", "oldpass"))
    }

    @Test
    fun vendorLogsInAndIsRemembered() {
        vendor("9100000001")
        val login = launch(VenLoginActivity::class.java)
        login.findViewById<CheckBox>(R.id.cb_save).isChecked = true
        assertEquals(VendorSlideActivity::class.java.name, logIn(login, R.id.et_username_ven, R.id.et_password_ven, "9100000001", "secret1"))
        // A vendor login stores userType "ven", where a customer gets "customer".
        assertEquals("ven", JSONObject(storedUser()!!).getString("userType"))
        val slides = launch(VendorSlideActivity::class.java)
        click(slides, R.id.tv_skip)
        assertStarted(VenMainActivity::class.java, slides)

        val again = launch(VenLoginActivity::class.java)
        assertEquals("9100000001", again.findViewById<EditText>(R.id.et_username_ven).text.toString())
        assertEquals("", again.findViewById<EditText>(R.id.et_password_ven).text.toString())
        assertEquals(setOf("email_ven"), app.getSharedPreferences("remember", 0).all.keys)
    }

    /** The vendor sign-up screen once its types have loaded. */
    private fun vendorSignup(): Activity {
        val signup = launch(VenSignupActivity::class.java)
        // Waits for the spinner's adapter so that fillVendorSignup's setSelection has entries to
        // choose from.
        waitFor("the vendor types") { signup.findViewById<Spinner>(R.id.category).adapter != null }
        return signup
    }

    /** Fills the vendor sign-up form: the first type, a salon's name and contacts, the password twice. */
    private fun fillVendorSignup(signup: Activity, phone: String) {
        // Position 1 is selected; with no choice made, sign-up answers "Select Category", as the
        // next test shows.
        signup.findViewById<Spinner>(R.id.category).setSelection(1)
        type(signup, R.id.et_username, "Lakshmi Salon")
        type(signup, R.id.et_mobile, phone)
        type(signup, R.id.et_occupation, "lakshmi@shop.in")
        type(signup, R.id.et_password, "pass123")
        type(signup, R.id.et_confirm_password, "pass123")
    }

    @Test
    fun vendorSignsUpWithATypeAndAPhoneOtp() {
        val signup = vendorSignup()
        // Taps sign-up on the empty form first, so the category check is the first to answer.
        click(signup, R.id.btn_signup)
        assertEquals("Select Category", alert())
        fillVendorSignup(signup, "9100000002")
        click(signup, R.id.btn_signup)
        enterOtp(otpSheet(), backend.otp("9100000002")!!)
        waitFor("sign-up") { shadowOf(signup).peekNextStartedActivity() != null }
        assertStarted(VendorSlideActivity::class.java, signup)
        assertEquals(VendorSlideActivity::class.java.name, logIn(launch(VenLoginActivity::class.java), R.id.et_username_ven, R.id.et_password_ven, "9100000002", "pass123"))
    }

    @Test
    fun vendorResetsAForgottenPassword() {
        vendor("9100000003", "oldpass")
        resetPassword(launch(VenForgotPassActivity::class.java), "9100000003", "newpass")
        assertEquals(VendorSlideActivity::class.java.name, logIn(launch(VenLoginActivity::class.java), R.id.et_username_ven, R.id.et_password_ven, "9100000003", "newpass"))
        assertEquals(null, logIn(launch(VenLoginActivity::class.java), R.id.et_username_ven, R.id.et_password_ven, "9100000003", "oldpass"))
    }

    @Test
    fun answersThatBreakOffAreReported() {
        // The customer account and the vendor screen's types are both set up before answers break,
        // because later steps need them.
        signUp("9000000006")
        val signup = vendorSignup()
        fillVendorSignup(signup, "9100000007")
        val forgot = launch(ForgotPassActivity::class.java)
        type(forgot, R.id.et_mobile, "9000000006")
        click(forgot, R.id.btn_submit)
        val sheet = otpSheet()
        // From this point server answers break off. The OTP sheet was already open, so the check
        // and the resend can still be tried on it.
        breakAnswers()

        reportsAFailure("the OTP check") { enterOtp(sheet, backend.otp("9000000006")!!) }
        // Moves the clock past the resend timer so that tv_resend can be tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        reportsAFailure("the OTP resend") { click(sheet, R.id.tv_resend) }
        reportsAFailure("the OTP request") { click(forgot, R.id.btn_submit) }
        val venForgot = launch(VenForgotPassActivity::class.java)
        type(venForgot, R.id.et_mobile, "9100000006")
        reportsAFailure("the vendor's OTP request") { click(venForgot, R.id.btn_submit) }
        // The vendor form was filled before the break, so only the failing answer decides what the
        // sign-up shows.
        click(signup, R.id.btn_signup)
        alertIs("Something went wrong")
        // Both login screens are tried with the customer's credentials. logIn's result is ignored;
        // only the alert text is checked.
        for ((screen, ids) in listOf(LoginActivity::class.java to (R.id.et_username to R.id.et_password),
                VenLoginActivity::class.java to (R.id.et_username_ven to R.id.et_password_ven))) {
            logIn(launch(screen), ids.first, ids.second, "9000000006", "secret1")
            assertEquals("Something went wrong", alert())
        }
    }

    @Test
    fun anOtpCheckedWhileTheScreenIsAwayOpensTheResetStepOnReturn() {
        signUp("9000000007")
        vendor("9100000008")
        // Runs once for the customer screen and once for the vendor screen, each with the account
        // made above.
        for ((screen, phone) in listOf(ForgotPassActivity::class.java to "9000000007", VenForgotPassActivity::class.java to "9100000008")) {
            // buildActivity lets the test drive the lifecycle step by step, which launch does not
            // allow.
            val away = Robolectric.buildActivity(screen).setup()
            type(away.get(), R.id.et_mobile, phone)
            click(away.get(), R.id.btn_submit)
            val sheet = otpSheet()
            type(sheet, R.id.et_otp, backend.otp(phone)!!)
            // The submit and the pause, save and stop all happen before any answer is delivered.
            // The OTP answer therefore arrives while the screen is stopped with its state saved.
            beforeTheAnswers {
                sheet.findViewById<View>(R.id.btn_submit).performClick()
                away.pause().saveInstanceState(Bundle()).stop()
            }
            // Delivers the answers while the screen is still stopped.
            waitForAnswers()
            // Bringing the screen back must then show the reset step.
            away.start().resume()
            waitFor("the reset step") { away.get().supportFragmentManager.fragments.size == 2 }
        }
    }
}

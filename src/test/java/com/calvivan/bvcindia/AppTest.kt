package com.calvivan.bvcindia

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.calvivan.bvcindia.activity.MainActivity
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.calvivan.bvcindia.view.horizontalpicker.HorizontalPicker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration

/**
 * Base of the tests that run the app's screens against the back-end stand-in: points the app's
 * base URLs at it and gives the few steps a user takes (type, click, wait for the answer).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /** The back-end stand-in, started fresh from its seed for each test. */
    lateinit var backend: Backend
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtBackend() {
        // Each test gets a fresh back end, so phone numbers and balances never carry over. The
        // app's base URLs must point at it before any screen is launched.
        backend = Backend.start()
        GlobalData.BASE_URL = backend.baseUrl()
        GlobalData.IMAGE_BASE_URL = backend.imageBaseUrl()
    }

    @After
    fun stopBackend() {
        backend.stop()
        // broken is set only by breakAnswers and holds the port until it is stopped here.
        broken?.stop(0)
    }

    private var broken: HttpServer? = null

    /**
     * From now on every answer breaks off after its headers (an empty body sent as gzip), which
     * reaches the app as a failure whose exception carries no message.
     */
    fun breakAnswers() {
        // The broken server takes the same port so the app's base URL needs no change. The back
        // end is stopped first to free that port.
        val port = URI(backend.baseUrl()).port
        backend.stop()
        broken = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // Length -1 sends the headers with no body, and the gzip header makes the client fail
            // while reading the empty stream.
            createContext("/") { it.responseHeaders.add("Content-Encoding", "gzip"); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
    }

    /**
     * setup() takes the screen through create, start and resume, and makes it visible.
     */
    fun <T : Activity> launch(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** Launches the screen that an earlier one started. */
    fun launchStarted(from: Activity): Activity {
        // nextStartedActivity consumes the intent, so a second call sees the next one started, or
        // null.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun startedName(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** Idles the main looper until the condition holds: back-end answers arrive on other threads. */
    fun waitFor(what: String = "the app", condition: () -> Boolean) {
        // The wait is capped at 30 s. The first idle lets a condition that already holds return
        // without sleeping.
        val end = System.currentTimeMillis() + 30_000
        shadowOf(Looper.getMainLooper()).idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Runs the block while the back end holds back its answers, so the screen lays out before they
     * arrive, as it does against a real server (slower than a frame).
     */
    fun <T> beforeTheAnswers(block: () -> T): T {
        // This relies on Backend having a private field named state. The block runs while holding
        // its monitor, and 50 ms of looper time pass before the monitor is released.
        val state = backend.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(backend)
        return synchronized(state) { block().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
    }

    /** The app's back-end client, the one its screens call. */
    val api: ApiService get() = (app as MainApplication).client

    /** The app's HTTP calls, to tell when none is in flight. */
    private val calls: okhttp3.Dispatcher by lazy {
        // The client is a Retrofit proxy. Its handler's this$0 field is the Retrofit, whose call
        // factory is the OkHttpClient. A renamed field or a different call factory makes this
        // lookup throw.
        val handler = java.lang.reflect.Proxy.getInvocationHandler(api)
        val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as retrofit2.Retrofit
        (retrofit.callFactory() as okhttp3.OkHttpClient).dispatcher()
    }

    /**
     * Lets the screens run until no back-end call is in flight and the answers are handled, for
     * the screens that load what they need without showing it (e.g. the wallet balance they check).
     */
    fun waitForAnswers() {
        val end = System.currentTimeMillis() + 30_000
        var quiet = 0
        // Two quiet rounds in a row are needed, because an answer handled in one round can start a
        // follow-up call that a single check would miss.
        while (quiet < 2) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the back end's answers" }
            // Each round gives 20 ms of looper time, and any call still running or queued resets
            // the count.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (calls.runningCallsCount() + calls.queuedCallsCount() == 0) quiet++ else { quiet = 0; Thread.sleep(5) }
        }
    }

    /** Row [i] of a list, scrolled into view as a user would. */
    fun row(list: RecyclerView, i: Int): View {
        // Waits for the item, then for the layout to bind it after the scroll, since
        // findViewByPosition returns null until then.
        waitFor("row $i") { (list.adapter?.itemCount ?: 0) > i }
        list.scrollToPosition(i)
        waitFor("row $i on screen") { list.layoutManager!!.findViewByPosition(i) != null }
        return list.layoutManager!!.findViewByPosition(i)!!
    }

    /** What [read] finds in each row of a list, from the first row to the last. */
    fun <T> rows(list: RecyclerView, read: (View) -> T): List<T> {
        waitFor("the list") { list.adapter != null }
        return (0 until list.adapter!!.itemCount).map { read(row(list, it)) }
    }

    /** The text of each row of a list, or of the view with this id in each row. */
    fun texts(list: RecyclerView, id: Int? = null): List<String> =
        (0 until (list.adapter?.itemCount ?: 0)).map { row(list, it).let { r -> (if (id == null) r else r.findViewById(id)) as TextView }.text.toString() }

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()
    fun text(screen: Activity, id: Int): String = text(screen.window.decorView, id)

    fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
    fun type(screen: Activity, id: Int, text: String) = type(screen.window.decorView, id, text)

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        // Runs what the click posted to the main looper before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun click(screen: Activity, id: Int) = click(screen.window.decorView, id)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    fun dialogView(): View = latestDialog().window!!.decorView

    /** The message of the newest alert, waiting for it to appear. */
    fun alert(): String {
        // Only a showing alert with a non-empty message counts, so an alert still being filled in
        // is not read.
        waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && !shadowOf(it).message.isNullOrEmpty() } == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    fun alertIs(message: String) {
        waitFor("alert '$message'") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message.toString() == message } == true }
    }

    /**
     * Returns null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Opens the screen and closes it before the back end answers, then lets the answers arrive. */
    fun <T : Activity> closedBeforeItsAnswers(screen: Class<T>): T =
        beforeTheAnswers { Robolectric.buildActivity(screen).setup().apply { pause().stop().destroy() } }.get().also { waitForAnswers() }

    /** Takes the step, lets the app handle the answers, and checks that it reported a failure. */
    fun reportsAFailure(what: String, step: () -> Unit) {
        // The toasts are cleared first, so a toast from an earlier step cannot pass the check.
        ShadowToast.reset()
        step()
        waitForAnswers()
        assertTrue(what, ShadowToast.showedToast("Something went wrong"))
    }

    /** The text the app last copied. */
    fun clipboard(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    fun shown(root: View, id: Int): Boolean = root.findViewById<View>(id).isShown
    fun shown(screen: Activity, id: Int): Boolean = shown(screen.window.decorView, id)

    /** The showing dialog (sheet) that has a view with this id. */
    fun dialogWith(id: Int): Dialog {
        var dialog: Dialog? = null
        waitFor("a dialog with ${app.resources.getResourceEntryName(id)}") {
            // Takes the newest showing dialog that holds the view, since older sheets may still be
            // in the list.
            dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
            dialog != null
        }
        return dialog!!
    }

    fun sheetWith(id: Int): View = dialogWith(id).window!!.decorView

    /**
     * The currency sign comes from the rupees string resource, followed by one space.
     */
    fun rupees(amount: String) = app.getString(R.string.rupees) + " " + amount

    /** Taps the day this many days from today on a booking screen's date strip. */
    fun pickDate(screen: Activity, daysFromToday: Int) {
        // The strip's first child holds one view per day, with today at index 0. A day past its
        // end gives null and a NullPointerException.
        val days = screen.findViewById<HorizontalPicker>(R.id.datePicker).getChildAt(0) as ViewGroup
        days.getChildAt(daysFromToday).performClick()
        // Picking a date loads that day's slots from the back end.
        waitForAnswers()
    }

    fun storedUser(): String? = com.calvivan.bvcindia.utils.DbHelper(app).getuserData()

    // ---- the customer app ---------------------------------------------------------------

    fun bearer(token: String) = "Bearer $token"

    /** A call through the app's API client that must succeed; its whole answer. */
    fun ok(call: Call<JsonObject>): JsonObject {
        // A null body, as for a non-2xx answer, fails here. The status check reports the whole
        // answer as its message.
        val body = call.execute().body()!!
        assertEquals(body.toString(), "success", body.get("status").asString)
        return body
    }

    /** Signs a customer up through the app's own API client and returns the auth token. */
    fun signUp(phone: String, name: String = "Asha", referral: String = "", password: String = "secret1"): String =
        ok(api.signup(name, "$phone@mail.in", phone, password, "1990-01-02", referral)).getAsJsonObject("data").get("auth_token").asString

    /** Stores the customer's login as LoginActivity does: the app's signed-in customer. */
    fun logIn(token: String) =
        DbHelper(app).insertUserData(JSONObject().put("auth", token).put("userType", "customer").toString())

    /** A signed-up customer, stored as the login stores one. */
    fun loggedIn(phone: String, name: String = "Asha", referral: String = ""): String =
        signUp(phone, name, referral).also { logIn(it) }

    /** Money for the wallet, through the app's API client. */
    fun topUp(token: String, amount: String) = ok(api.addToWallet(bearer(token), "pay_$amount", amount))

    /**
     * A signed-up customer with this much topped up, subscribed to the plan (paid from it) when
     * given, and logged in unless told not to; its token.
     */
    fun customer(phone: String, name: String = "Asha", balance: Int = 0, plan: String? = null, logIn: Boolean = true): String {
        val token = signUp(phone, name)
        if (logIn) logIn(token)
        // The top-up must land before the subscription so the plan is paid from the wallet. A
        // balance of 0 skips the top-up.
        if (balance > 0) topUp(token, "$balance")
        if (plan != null) ok(api.getSubscripNow(bearer(token), plan))
        return token
    }

    /** The customer's wallet balance, as the API answers it. */
    fun balance(token: String): String =
        ok(api.getDashboard(bearer(token))).getAsJsonObject("data").get("wallet_balance").asString

    /** Opens one of the logged-in MainActivity's entries. */
    fun open(entry: Int): Activity {
        val main = launch(MainActivity::class.java)
        click(main, entry)
        return launchStarted(main)
    }

    /** The balance the wallet screen shows. */
    fun balance(): String {
        val wallet = open(R.id.tv_wallet)
        // "₹ --" is the placeholder shown until the balance arrives.
        waitFor("the balance") { text(wallet, R.id.tv_available_balance) != "₹ --" }
        return text(wallet, R.id.tv_available_balance)
    }

    /** Waits for the success or failure sheet (success_popup, failed_popup) with this message. */
    fun sheetSays(message: String) = waitFor("the sheet '$message'") {
        ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<TextView>(R.id.tv_success)?.text?.toString() == message } == true
    }

    fun assertStarted(screen: Class<*>, from: Activity) = assertEquals(screen.name, startedName(from))

    /** Taps the booking screen's map and checks that the browser opens this link. */
    fun assertMapOpens(screen: Activity, link: String) {
        click(screen, R.id.iv_map)
        val map = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals(link, map.dataString)
        // Intents have no value equality, so the selectors are compared through toUri.
        assertEquals(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER).toUri(0), map.selector!!.toUri(0))
    }
}

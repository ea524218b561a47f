package com.calvivan.bvcindia

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.Backend
import com.calvivan.bvcindia.utils.GlobalData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The back-end stand-in, one per test JVM; each test uses its own accounts. */
object TestBackend {
    val server: Backend by lazy { Backend.start() }
}

/**
 * Base of the tests that run the app's screens against the back-end stand-in: points the app's
 * base URLs at it and gives the few steps a user takes (type, click, wait for the answer).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val backend: Backend get() = TestBackend.server
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtBackend() {
        GlobalData.BASE_URL = backend.baseUrl()
        GlobalData.IMAGE_BASE_URL = backend.imageBaseUrl()
    }

    fun <T : Activity> launch(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** Launches the screen that an earlier one started. */
    fun launchStarted(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun startedName(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** Idles the main looper until the condition holds: back-end answers arrive on other threads. */
    fun waitFor(what: String = "the app", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        shadowOf(Looper.getMainLooper()).idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
    fun type(screen: Activity, id: Int, text: String) = type(screen.window.decorView, id, text)

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun click(screen: Activity, id: Int) = click(screen.window.decorView, id)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    fun dialogView(): View = latestDialog().window!!.decorView

    /** The message of the newest alert, waiting for it to appear. */
    fun alert(): String {
        waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    fun alertIs(message: String) {
        waitFor("alert '$message'") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message.toString() == message } == true }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun storedUser(): String? = com.calvivan.bvcindia.utils.DbHelper(app).getuserData()

    fun assertStarted(screen: Class<*>, from: Activity) = assertEquals(screen.name, startedName(from))
}

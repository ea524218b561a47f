/*
 * Starts the app's back end, points the app's URLs at it, launches the activity the manifest names
 * as the launcher, and prints the visible texts of its screen, depth first.
 */
package com.calvivan.bvcindia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.calvivan.bvcindia.utils.GlobalData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): launches the manifest's launcher activity in Robolectric, the app's
 * host here, with the back-end stand-in running, and prints what the screen shows. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // The URLs must be set before the activity is built, because the activity's first requests
        // are made during setup.
        val backend = Backend.start()
        GlobalData.BASE_URL = backend.baseUrl()
        GlobalData.IMAGE_BASE_URL = backend.imageBaseUrl()
        val app = RuntimeEnvironment.getApplication()
        // The `!!` makes the run fail at once when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // Runs the tasks already posted to the main looper, so the printed views include what
        // those tasks changed.
        shadowOf(Looper.getMainLooper()).idle()
        println("== " + screen.simpleName)
        show(activity.window.decorView)
        backend.stop()
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all of
     * its children.
     */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        // EditText extends TextView, so it is tested first. An empty field prints its hint in
        // brackets, or "[]" when it has no hint either.
        if (view is EditText) println("[" + (view.text.ifEmpty { view.hint ?: "" }) + "]")
        else if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}

/*
 * Posts the runnable through the handler each time the timer fires it.
 */
package com.calvivan.bvcindia.fagment

import android.os.Handler

import java.util.TimerTask

class UpdateTimerTask(private val handler: Handler, private val update: Runnable) : TimerTask() {
    override fun run() {
        handler.post(update)
    }
}

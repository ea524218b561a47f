package com.calvivan.bvcindia.activity

import android.content.res.Resources

/**
 * Dp to px: `8.px` is 8 dp in pixels on this screen.
 */
val Int.px: Float get() = this * Resources.getSystem().displayMetrics.density

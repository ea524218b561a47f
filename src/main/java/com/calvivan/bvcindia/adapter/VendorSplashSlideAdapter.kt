package com.calvivan.bvcindia.adapter

import android.content.Context

/**
 * The vendor tour after a login: six pages.
 */
class VendorSplashSlideAdapter(context: Context) : SplashSlideAdapter(context, 6)

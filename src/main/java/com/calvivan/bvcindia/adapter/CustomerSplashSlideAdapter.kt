package com.calvivan.bvcindia.adapter

import android.content.Context

/**
 * The customer tour after a login: five pages.
 */
class CustomerSplashSlideAdapter(context: Context) : SplashSlideAdapter(context, 5)

/*
 * Reports whether a connected active network exists; a null context or no active network gives
 * false.
 */
package com.calvivan.bvcindia.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtil {

    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}

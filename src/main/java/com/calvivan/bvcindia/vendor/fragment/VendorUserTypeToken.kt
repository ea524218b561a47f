/*
 * Keeps the VendorUser type at runtime so Gson can deserialize into it.
 */
package com.calvivan.bvcindia.vendor.fragment

import com.calvivan.bvcindia.model.VendorUser
import com.google.gson.reflect.TypeToken

class VendorUserTypeToken : TypeToken<VendorUser>() {
}

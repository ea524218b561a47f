/*
 * Subclassing TypeToken captures VendorUser as a generic type for Gson deserialization.
 */
package com.calvivan.bvcindia.vendor.activity

import com.calvivan.bvcindia.model.VendorUser
import com.google.gson.reflect.TypeToken

class VendorUserTypeToken : TypeToken<VendorUser>() {
}

/*
 * Gson type token for reading JSON into a nullable User.
 */
package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

internal class AssociateDetailActivityCheckWalletToken : TypeToken<User?>()

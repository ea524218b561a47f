/*
 * Gson type token letting JSON be parsed as a nullable User.
 */
package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

internal class AssociateDetailActivityProfileResponseToken : TypeToken<User?>()

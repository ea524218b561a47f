/*
 * Gson type token that captures the User type for generic deserialization.
 */
package com.calvivan.bvcindia.fagment

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

class UserTypeToken : TypeToken<User>()

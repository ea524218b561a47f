package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserializing JSON into a nullable User.
 */
internal class AssociateDetailActivityOnCreateToken : TypeToken<User?>()

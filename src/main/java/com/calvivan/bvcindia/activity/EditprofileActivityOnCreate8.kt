package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

/**
 * A second User type token for Gson, the same as EditprofileActivityOnCreate1.
 */
class EditprofileActivityOnCreate8 : TypeToken<User>()

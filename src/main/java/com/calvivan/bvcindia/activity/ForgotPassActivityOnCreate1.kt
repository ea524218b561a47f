package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

/**
 * Type token so Gson can read the stored JSON back as a User.
 */
class ForgotPassActivityOnCreate1 : TypeToken<User>()

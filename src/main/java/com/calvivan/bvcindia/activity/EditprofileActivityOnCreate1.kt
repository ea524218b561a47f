package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the generic type User at runtime so Gson can read it through the
 * type property.
 */
class EditprofileActivityOnCreate1 : TypeToken<User>()

/*
 * Gson type token whose type lets fromJson build a User.
 */
package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.User
import com.google.gson.reflect.TypeToken

class UserTypeToken : TypeToken<User>()

/*
 * Gson type token for ArrayList<SlotModel>, used by SlotListCallback to parse data.
 */
package com.calvivan.bvcindia.activity

import com.calvivan.bvcindia.model.SlotModel
import com.google.gson.reflect.TypeToken

class SlotListTypeToken : TypeToken<ArrayList<SlotModel>>()

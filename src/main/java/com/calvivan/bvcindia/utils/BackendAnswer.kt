package com.calvivan.bvcindia.utils

import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends a back-end call for a screen and sorts its answer, if the screen is still alive when it
 * arrives: onDone runs first; "success" goes to onSuccess with the answer and its message,
 * "auth_required" to onAuthRequired with the message; any other message, a missing body or a
 * failure is shown.
 */
fun Call<JsonObject>.enqueueAnswer(
    alive: () -> Boolean,
    show: (String) -> Unit,
    onAuthRequired: (String) -> Unit,
    onDone: () -> Unit = {},
    onSuccess: (JSONObject, String) -> Unit
) {
    enqueue(object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            // alive is checked first, so for a screen that is gone, onDone is skipped too,
            // including the dismissal of its dialog.
            if (!alive()) return
            onDone()
            try {
                // Retrofit gives no body for a non-2xx reply, so HTTP errors end here.
                val body = response.body() ?: return show("Something went wrong")
                val json = JSONObject(body.toString())
                val status = json.optString("status")
                val message = json.optString("message")
                // Statuses are compared without regard to case, and "auth_required" is checked
                // before "success".
                if (status.equals("auth_required", ignoreCase = true)) onAuthRequired(message)
                else if (status.equals("success", ignoreCase = true)) onSuccess(json, message)
                else show(message)
            } catch (e: JSONException) {
                // This also catches a JSONException thrown inside onSuccess, such as a missing
                // "data" object, and shows its message.
                e.printStackTrace()
                show(e.message ?: "")
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            if (!alive()) return
            onDone()
            // A failure without a message passes "", which the screens show as "No Data found".
            show(t.message ?: "")
        }
    })
}

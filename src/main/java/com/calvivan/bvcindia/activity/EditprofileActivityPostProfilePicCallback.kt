/*
 * Receives the picture-upload reply from EditprofileActivity and, while the screen is visible,
 * hides its progress dialog and parses the body's status and message. Success broadcasts
 * update_profile so receivers can refresh, then shows a dialog closed through
 * EditprofileActivityPostProfilePicCloseListener. A null body, a JSON parse error or a network
 * failure ends in a toast.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.calvivan.bvcindia.R
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the profile picture upload reply the same way as EditprofileActivityPostDataCallback, with its
 * own close handler.
 */
class EditprofileActivityPostProfilePicCallback(internal val activity: EditprofileActivity) : Callback<JsonObject> {

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if(activity.isVisible == true) {
            activity.setDialog(false)

            try {
                // Retrofit leaves body() null for non-2xx replies, so an HTTP error gets the
                // generic message.
                if (response.body() != null) {

                    val res = response.body()!!.toString()
                    val jsonObject = JSONObject(res)
                    val status = jsonObject.optString("status")
                    val message = jsonObject.optString("message")
                    // Case is ignored here; an empty status from a missing key shows the server
                    // message as a toast.
                    if(status.equals("success",true)){

                        activity.sendBroadcast(Intent().setAction("update_profile"))

                        // Because the dialog can't be cancelled, it only closes through Close,
                        // which always leads to the back navigation.
                        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                                .setCancelable(false)
                                .setMessage(message)
                                .setPositiveButton("Close", EditprofileActivityPostProfilePicCloseListener(this))
                                .show()

                    }else{
                        activity.toast(message)
                    }

                } else {
                    activity.toast("Something went wrong")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                activity.toast(e.message!!)
            }

        }

    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        if(activity.isVisible == true) {
            activity.setDialog(false)
            // The failed request is logged under tag dd before the user is told.
            Log.e("dd", call.request().toString())
            activity.toast(t.message ?: "Something went wrong")
        }
    }
}

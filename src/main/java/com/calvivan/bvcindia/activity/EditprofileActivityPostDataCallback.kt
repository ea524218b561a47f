/*
 * Handles the server's reply to the profile-data post for EditprofileActivity. It hides the
 * progress dialog and reads status and message from the JSON body. On success it broadcasts
 * update_profile and shows a dialog whose Close button, through
 * EditprofileActivityPostDataCloseListener, leaves the screen. Non-success replies, parse errors
 * and network failures end in a toast.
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

class EditprofileActivityPostDataCallback(internal val activity: EditprofileActivity) : Callback<JsonObject> {

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        // Comparing with == true treats null like false, so a reply that arrives after the screen
        // is hidden touches no UI.
        if (activity.isVisible == true) {
            activity.setDialog(false)

            try {
                if (response.body() != null) {

                    // The Gson object is turned into text and parsed again with org.json so
                    // optString can be used; a missing key gives an empty string.
                    val res = response.body()!!.toString()
                    val jsonObject = JSONObject(res)
                    val status = jsonObject.optString("status")
                    val message = jsonObject.optString("message")
                    // The match ignores case, so Success or SUCCESS also pass; any other value,
                    // including an empty one, goes to the toast branch.
                    if(status.equals("success",true)){

                        activity.sendBroadcast(Intent().setAction("update_profile"))

                        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                                .setCancelable(false)
                                .setMessage(message)
                                .setPositiveButton("Close", EditprofileActivityPostDataCloseListener(this))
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
        if (activity.isVisible == true) {
            activity.setDialog(false)
            Log.e("dd", call.request().toString())
            // A throwable with no message falls back to a fixed text.
            activity.toast(t.message ?: "Something went wrong")
        }
    }
}

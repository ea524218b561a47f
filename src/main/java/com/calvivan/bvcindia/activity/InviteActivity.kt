/*
 * Shows the user's referral screen. onCreate loads the stored user JSON from DbHelper into `user`
 * for its auth token, finds the views, attaches the click handlers and then calls getProfile.
 * getProfile sends a bearer-token request through ApiService and shows a progress dialog while it
 * waits. On success it stores the "data" object in `profileData`, shows the referral code and
 * spreads the referral count over three digit boxes. The copy and invite handlers read
 * `profileData`, so they do nothing until that response has arrived.
 */
package com.calvivan.bvcindia.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.lang.reflect.Type

class InviteActivity : AppCompatActivity() {

    /**
     * Set to true in onCreate; the network callbacks touch the dialog and views only while it is
     * true.
     */
    private var isVisible: Boolean? = null
    private var pic: String? = null
    private var dbHelper: DbHelper? =null
    private var back: ImageView? =null
    private var referralCode: TextView? =null
    private var copy: ImageView? =null
    private var share:ImageView? =null
    private var referCount1: TextView? =null
    private var referCount2: TextView? =null
    private var referCount3: TextView? =null
    private var referText: TextView? =null
    private var invite: Button? =null
    /**
     * Locally stored user, parsed in onCreate; its `auth` value builds the Authorization header in
     * getProfile.
     */
    var user:User? = null
    /**
     * Profile returned by the server; it stays null until getProfile succeeds, and the copy and
     * invite handlers check it first.
     */
    var profileData:User?=null
    private var restService: ApiService? = null
    /**
     * Progress dialog built from the progressdialog layout; setDialog is the only place that shows
     * or hides it.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)

        isVisible = true
        restService = (application as MainApplication).client
        val builder = AlertDialog.Builder(this)

        val inflater = layoutInflater
        // Inflated with no parent because the dialog supplies its own container when it gets the
        // view through setView.
        val dialogLayout = inflater.inflate(R.layout.progressdialog, null)

        builder.setView(dialogLayout)
        dialog = builder.create()


        dbHelper= DbHelper(applicationContext)
        // If no stored data comes back, `user` stays null and the `user!!` in getProfile throws.
        // That exception is caught there, which dismisses the dialog it has just shown and toasts
        // "something went wrong".
        val response = dbHelper!!.getuserData()
        if (response != null && response.isNotEmpty()) {
            val gson = Gson()
            val type: Type = object : TypeToken<User?>() {}.type
            // The TypeToken gives Gson the target type, so the stored JSON maps straight onto User
            // fields.
            user = gson.fromJson<Any>(response, type) as User?
        }

        back = findViewById(R.id.iv_open_nav)
        referText= findViewById(R.id.tv_desc)
        referralCode = findViewById(R.id.tv_code) as TextView
        copy= findViewById(R.id.iv_copy) as ImageView
        share= findViewById(R.id.iv_share)
        referCount1= findViewById(R.id.tv_one)
        referCount2= findViewById(R.id.tv_two)
        referCount3= findViewById(R.id.tv_three)
        invite= findViewById(R.id.btn_invite)

        // Puts the code in a plain-text clip, used as both its label and its text. A missing
        // profile or missing code skips the copy and the toast.
        copy!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(profileData!=null && profileData!!.referral_code!=null)  {
                    val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText(profileData!!.referral_code, profileData!!.referral_code)
                    clipboard.setPrimaryClip(clip);
                    toast("Copied")
                }
            }
        })

        back!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })


        invite!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Like the copy handler, this does nothing before the profile arrives.
                if (profileData == null) return
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject")
                // For a code of ABC12 the shared text reads "Hi, use my referral code ABC12"
                // followed by the store link for this app's own package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, use my referral code "+profileData!!.referral_code+" https://play.google.com/store/apps/details?id="+packageName)
                startActivity(Intent.createChooser(sendIntent, "Share via"))
            }
        })

        // Called last so that `user`, the views and the dialog all exist before any response can
        // arrive.
        getProfile()
    }


    /**
     * Fetches the profile asynchronously. Synchronous failures land in the outer catch, and
     * network failures go to onFailure. Both paths close the dialog.
     */
    private fun getProfile()
    {
        try {
            setDialog(true)
            // enqueue returns at once; Retrofit on Android delivers onResponse and onFailure on
            // the main thread, so the callbacks can update views directly.
            restService!!.getProfile("Bearer "+user!!.auth.toString()).enqueue(object :
                Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(isVisible==true) {

                        try {
                            // The dialog closes before parsing, so a JSONException thrown below
                            // still leaves it dismissed.
                            setDialog(false)
                            if (response.body() != null) {
                                val body: JsonObject = response.body()!!
                                // Re-parses the Gson tree as an org.json object to use optString.
                                // That returns an empty string for a missing key, so a missing
                                // message reaches toast as "No Data found".
                                val obj = JSONObject(body.toString())
                                val status = obj.optString("status")
                                val message = obj.optString("message")

                                if (status.equals("success", ignoreCase = true)) {
                                    // getJSONObject throws JSONException when "data" is absent;
                                    // the catch below only logs it, so the screen keeps its layout
                                    // values.
                                    val dataObj: JSONObject = obj.getJSONObject("data")

                                    if (dataObj != null) {
                                        val gson = Gson()
                                        val type: Type = object : TypeToken<User?>() {}.type
                                        profileData = gson.fromJson(dataObj.toString(), type)

                                        if(profileData!=null)
                                        {
                                            if(profileData!!.referral_code!=null)
                                            {
                                                referralCode!!.text= profileData!!.referral_code
                                            }


                                            // Spread the count over the three digit boxes, padding the front with zeros
                                            if(profileData!!.referral_count!=null)
                                            {

                                                // The count is a string, and its characters fill the
                                                // boxes from the right. "7" gives 0,0,7, "42" gives
                                                // 0,4,2 and "123" gives 1,2,3. Empty or longer
                                                // strings match no branch and leave all three boxes
                                                // unchanged.
                                                if(profileData!!.referral_count!!.length==1)
                                                {
                                                    getReferCount1()!!.setText("0")
                                                    getReferCount2()!!.setText("0")
                                                    getReferCount3()!!.setText(profileData!!.referral_count)
                                                }else if(profileData!!.referral_count!!.length==2)
                                                {
                                                    getReferCount1()!!.setText("0")
                                                    getReferCount2()!!.setText(profileData!!.referral_count!![0].toString())
                                                    getReferCount3()!!.setText(profileData!!.referral_count!![1].toString())
                                                }else if(profileData!!.referral_count!!.length == 3)
                                                {
                                                    getReferCount1()!!.setText(profileData!!.referral_count!![0].toString())
                                                    getReferCount2()!!.setText(profileData!!.referral_count!![1].toString())
                                                    getReferCount3()!!.setText(profileData!!.referral_count!![2].toString())
                                                }
                                            }

                                        }

                                    }
                                } else {
                                    // Any status other than "success", compared ignoring case,
                                    // shows the server's message.
                                    toast(message)
                                }

                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if(isVisible==true) {
                        setDialog(false)
                        // Shows the throwable's message, or the generic text when it has none.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if(isVisible==true) {
                setDialog(false)
                toast("something went wrong")
            }
        }
    }

    /**
     * Swaps an empty message for a fallback so the toast is never blank.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }


    private fun setDialog(show: Boolean) {
        // The safe call makes this a no-op if the dialog was never created.
        if (show) dialog?.show() else dialog?.dismiss()
    }

    override fun onBackPressed() {

        super.onBackPressed()
    }



    /**
     * Plain internal accessors for the view fields. The profile callback reads the digit boxes
     * through getReferCount1 to getReferCount3, so a replacement view set with these setters is
     * the one it fills.
     */
    internal fun getBack(): ImageView? {
        return back
    }
    internal fun setBack(_back: ImageView?) {
        back = _back
    }   internal fun getCopy(): ImageView? {
        return copy
    }
    internal fun setCopy(_copy: ImageView?) {
        copy = _copy
    }
    internal fun getShare(): ImageView? {
        return share
    }
    internal fun setShare(_share: ImageView?) {
        share = _share
    }


    internal fun getReferralCode(): TextView? {
        return referralCode
    }
    internal fun setReferralCode(_referralCode: TextView?) {
        referralCode = _referralCode
    } internal fun getReferCount1(): TextView? {
        return referCount1
    }
    internal fun setReferCount1(_referCount1: TextView?) {
        referCount1 = _referCount1
    } internal fun getReferCount2(): TextView? {
        return referCount2
    }
    internal fun setReferCount2(_referCount2: TextView?) {
        referCount2 = _referCount2
    }

    internal fun getReferCount3(): TextView? {
        return referCount3
    }
    internal fun setReferCount3(_referCount3: TextView?) {
        referCount3 = _referCount3
    } internal fun getReferText(): TextView? {
        return referText
    }
    internal fun setReferText(_referText: TextView?) {
        referText = _referText
    }
    internal fun getInvite(): Button? {
        return invite
    }  internal fun setInvite(_invite: Button?){
        invite = _invite
    }

}

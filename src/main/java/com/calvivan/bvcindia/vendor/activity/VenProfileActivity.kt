/*
 * Loads the signed-in vendor's profile, fills the edit fields from it, and on Save sends the
 * edited fields back as multipart text parts, then loads again. Both calls send the auth value of
 * the vendor stored in DbHelper, and an auth_required answer to either one signs out to the
 * splash. Each answer goes through enqueueAnswer, gated on isVisible, with the progress dialog
 * dismissed in onDone. profile links the two calls: save re-sends from it the values this screen
 * does not edit, so a save before the first load leaves those parts out.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.utils.enqueueAnswer
import com.google.gson.Gson

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject


/**
 * The vendor's profile (vendor_app.php auth_get=profile), whose business and bank details are edited and saved here.
 */
class VenProfileActivity : AppCompatActivity() {

    private var restService: ApiService? = null
    private var user: VendorUser? = null
    private var dialog: AlertDialog? = null
    /**
     * Null before onCreate and false after onDestroy; callbacks test it with == true, so both
     * count as gone.
     */
    private var isVisible: Boolean? = null

    /**
     * The last profile read; its fields this screen does not show (lat, lan, auth_sign, gst_exept) are sent back as they are.
     */
    private var profile: JSONObject? = null

    private var name: EditText? = null
    private var email: EditText? = null
    private var phone: EditText? = null
    private var merchantName: EditText? = null
    private var contactPerson: EditText? = null
    private var alterPhone: EditText? = null
    private var address: EditText? = null
    private var gst: EditText? = null
    private var weblink: EditText? = null
    private var bankName: EditText? = null
    private var accountName: EditText? = null
    private var accountType: EditText? = null
    private var accountNumber: EditText? = null
    private var ifsc: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_profile)
        isVisible = true
        restService = (application as MainApplication).client

        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        builder.setCancelable(false)
        // The user cannot cancel it while a request runs; only setDialog(false) or onDestroy
        // closes it.
        dialog = builder.create()

        val userData = DbHelper(applicationContext).getuserData()
        // The stored vendor's auth value becomes the bearer token of both calls below.
        if (userData != null && userData.isNotEmpty()) user = Gson().fromJson(userData, VendorUser::class.java)

        name = findViewById(R.id.et_name)
        email = findViewById(R.id.et_email)
        phone = findViewById(R.id.et_phone)
        merchantName = findViewById(R.id.et_merchant_name)
        contactPerson = findViewById(R.id.et_contact_person)
        alterPhone = findViewById(R.id.et_alter_phone)
        address = findViewById(R.id.et_address)
        gst = findViewById(R.id.et_gst)
        weblink = findViewById(R.id.et_weblink)
        bankName = findViewById(R.id.et_bank_name)
        accountName = findViewById(R.id.et_account_name)
        accountType = findViewById(R.id.et_account_type)
        accountNumber = findViewById(R.id.et_account_number)
        ifsc = findViewById(R.id.et_ifsc)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            if (!NetworkUtil().isNetworkAvailable(this)) {
                toast("No internet connection")
            } else if (text(name).isEmpty() || text(email).isEmpty() || text(phone).isEmpty()) {
                toast("Enter name, email and phone")
            } else if (text(accountNumber).isEmpty() != text(ifsc).isEmpty()) {
                toast("Enter both the account number and the IFSC")
            } else {
                save()
            }
        }

        // If the screen opens offline, the form stays empty and nothing here loads it again on its
        // own.
        if (NetworkUtil().isNetworkAvailable(this)) getProfile() else toast("No internet connection")
    }

    private fun getProfile() {
        setDialog(true)
        // getJSONObject throws when the answer has no "data" object; enqueueAnswer catches that
        // JSONException and toasts its message.
        restService!!.venGetProfile("Bearer " + user?.auth)
            .enqueueAnswer({ isVisible == true }, ::toast, ::signOut, { setDialog(false) }) { json, _ -> show(json.getJSONObject("data")) }
    }

    private fun show(data: JSONObject) {
        // Kept so that save can send back the fields this screen does not show.
        profile = data
        name!!.setText(field(data, "name"))
        email!!.setText(field(data, "email"))
        phone!!.setText(field(data, "phone"))
        // The profile is read as brand_name / bank_account_type but saved as merchant_name / account_type.
        merchantName!!.setText(field(data, "merchant_name", "brand_name"))
        contactPerson!!.setText(field(data, "contact_person"))
        alterPhone!!.setText(field(data, "alter_phone"))
        address!!.setText(field(data, "address"))
        gst!!.setText(field(data, "gst"))
        weblink!!.setText(field(data, "weblink"))
        bankName!!.setText(field(data, "bank_name"))
        accountName!!.setText(field(data, "bank_account_name"))
        accountType!!.setText(field(data, "account_type", "bank_account_type"))
        accountNumber!!.setText(field(data, "bank_account_number"))
        ifsc!!.setText(field(data, "bank_ifsc"))
    }

    /**
     * Saves through venUpdateProfileWithoutpic (vendor_app.php auth_update=profile, text parts only); the password is not sent.
     */
    private fun save() {
        setDialog(true)
        // The parts are positional, so their order has to match the parameters of
        // venUpdateProfileWithoutpic; the null argument leaves that part out of the request.
        restService!!.venUpdateProfileWithoutpic(
            "Bearer " + user?.auth,
            part(kept("lat")),
            part(kept("lan")),
            part(text(merchantName)),
            part(text(address)),
            part(kept("auth_sign")),
            part(text(contactPerson)),
            part(text(alterPhone)),
            part(text(gst)),
            part(kept("gst_exept")),
            part(text(weblink)),
            part(text(bankName)),
            part(text(accountName)),
            part(text(accountType)),
            part(text(accountNumber)),
            part(text(ifsc)),
            null,
            part(text(name)),
            part(text(email)),
            part(text(phone))
        ).enqueueAnswer({ isVisible == true }, ::toast, ::signOut, { setDialog(false) }) { _, message ->
            toast(if (message.isEmpty()) "Profile updated" else message)
            // Loading again refreshes both the fields and profile, so the next save re-sends the
            // server's current values.
            getProfile()
        }
    }

    /**
     * The !! needs onCreate to have bound the field; the value is trimmed, so the checks test the
     * same text that is sent.
     */
    private fun text(field: EditText?): String = field!!.text.toString().trim()

    /**
     * A field of the last profile read that this screen does not edit; null (not sent) when unknown.
     */
    private fun kept(key: String): String? {
        val data = profile ?: return null
        // A missing key and a JSON null both give null, so that part is left out; any other value,
        // even an empty string, is sent as optString returns it.
        return if (data.has(key) && !data.isNull(key)) data.optString(key) else null
    }

    /**
     * The first of the keys the profile has a non-empty value for, or "".
     */
    private fun field(data: JSONObject, vararg keys: String): String {
        // isNull is true for a missing key as well as for a JSON null, so both are skipped.
        // Example: with merchant_name absent and brand_name "Blue Spa", the second key wins and
        // gives "Blue Spa".
        for (key in keys) if (!data.isNull(key) && data.optString(key).isNotEmpty()) return data.optString(key)
        return ""
    }

    /**
     * A null value gives a null part, which Retrofit leaves out of the request.
     */
    private fun part(value: String?): RequestBody? =
        if (value == null) null else RequestBody.create(MediaType.parse("multipart/form-data"), value)

    private fun signOut(message: String) {
        toast(message)
        // The stored vendor is deleted before the restart, and the cleared task removes this
        // screen from the back stack.
        DbHelper(applicationContext).deleteUserData()
        val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    override fun onDestroy() {
        isVisible = false
        // Dismissed here so the progress window is not left attached to a destroyed activity while
        // a request is still running.
        dialog?.dismiss()
        super.onDestroy()
    }

    private fun toast(mes: String) {
        Toast.makeText(baseContext, if (mes.isEmpty()) "No Data found" else mes, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Lets a vendor post an offer made of a title, a description and one image, and lists the offers
 * already posted. onCreate reads the stored vendor record from DbHelper, wires up the buttons and
 * loads the list at once. The record's auth value goes into a Bearer header on both requests, so
 * with no stored user each request throws inside its try block and ends in a toast.
 * onActivityResult puts the picked image's file path in imagespath, which submit needs before
 * postDataMultipart uploads; a successful upload clears the form and reloads the list through
 * getOffer.
 */
package com.calvivan.bvcindia.vendor.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.adapter.VenCouponListAdapter
import com.calvivan.bvcindia.vendor.adapter.VenOfferAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.nguyenhoanglam.imagepicker.model.Config
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class VenOfferActivity : AppCompatActivity(),
    VenCouponListAdapter.NotifyOnClickListener, VenOfferAdapter.NotifyOnClickListener {

    /**
     * Parsed from the JSON string that DbHelper returns; stays null when nothing is stored.
     */
    var user: VendorUser? = null
    private var dialog: AlertDialog? = null
    private var restService: ApiService? = null
    /**
     * Holds the last "data" array from getOffer, which is handed to VenOfferAdapter.
     */
    private var couponArray: JSONArray? = null
    private var dbHelper: DbHelper? = null

    internal var back: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var progressBar2: ProgressBar? = null

    internal var pickImage: Button? = null
    internal var submit: Button? = null
    internal var title: EditText? = null
    internal var description: EditText? = null

    /**
     * Path of a readable file for the chosen image; null until the picker returns, and reset to
     * null after a successful upload so the next submit asks for a new image.
     */
    private var imagespath: String? = null
    /**
     * True from onCreate until onDestroy; every network callback checks it before touching views,
     * and compares with == true because the type is nullable.
     */
    private var isVisible: Boolean? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_offer)
        isVisible = true
        restService = (application as MainApplication).client
        // One progress dialog is built here and reused; setDialog shows it around the upload.
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        dbHelper = DbHelper(applicationContext)
        // A null or empty string leaves user null.
        val user_data = dbHelper!!.getuserData()
        if (user_data != null && user_data.isNotEmpty()) {
            user = Gson().fromJson(user_data, object : TypeToken<VendorUser>() {

            }.type)
        }

        back = findViewById(R.id.iv_back)
        recyclerView = findViewById(R.id.rv_list)
        progressBar2 = findViewById(R.id.progress3)

        title = findViewById(R.id.et_title)
        description = findViewById(R.id.et_message)
        pickImage = findViewById(R.id.btn_pick)
        submit = findViewById(R.id.btn_submit)

        pickImage!!.setOnClickListener {

            // Single-image mode; request code 100 must match the code checked in onActivityResult.
            ImagePicker.with(this)
                .setFolderMode(true)
                .setFolderTitle("Album")
                .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                .setDirectoryName("Image Picker")
                .setMultipleMode(false)
                .setShowNumberIndicator(true)
                .setMaxSize(10)
                .setLimitMessage("You can select 1 image")
                .setRequestCode(100)
                .start()


        }

        // Checks run in order (network, title, description, image), and only the first one that
        // fails shows a toast. Text is trimmed, so whitespace alone counts as empty.
        submit!!.setOnClickListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (title!!.text.trim().isEmpty()) {
                    toast("Enter Title")
                } else if (description!!.text.trim().isEmpty()) {
                    toast("Enter Description")
                } else if (imagespath != null) {
                    postDataMultipart()
                } else {
                    toast("Upload offer image")
                }
            } else {
                toast("No internet connection")
            }
        }

        back!!.setOnClickListener { onBackPressed() }

        // The layout manager is set before getOffer so the adapter can be attached when the
        // response arrives.
        recyclerView!!.layoutManager = LinearLayoutManager(applicationContext!!, LinearLayoutManager.VERTICAL, false)
        getOffer()
    }

    /**
     * Sends the title and description as text parts and the image under the field "image"; the
     * whole imagespath string is used as the part's file name. The dialog is dismissed on every
     * path, but only while the activity is still alive.
     */
    private fun postDataMultipart() {

        try {
            setDialog(true)

            val requestBodyTitle = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                title!!.text.toString()
            )

            val requestBodyDescription = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                description!!.text.toString()
            )

            // OkHttp reads the file's bytes only when the request body is written, not here.
            val file = File(imagespath)
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val body_image = MultipartBody.Part.createFormData("image", imagespath, requestBody)

            restService!!.venUploadOffer(
                "Bearer " + user!!.auth.toString(),
                requestBodyTitle,
                requestBodyDescription,
                body_image
            ).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            // Retrofit leaves body() null for non-2xx responses, so those end in
                            // the generic toast.
                            if (response.body() != null) {

                                val loginObject = JSONObject(response.body()!!.toString())

                                val status = loginObject.optString("status")
                                val message = loginObject.optString("message")
                                // For {"status":"success","message":"Added"}, the toast shows
                                // "Added", the form resets and the list reloads. Any other status
                                // shows only the server message, and an empty message becomes "No
                                // Data found" through toast.
                                if (status.equals("success", ignoreCase = true)) {
                                    toast(message)
                                    imagespath = null

                                    // Puts back the button label that the picker replaced with the
                                    // file name.
                                    pickImage!!.text = "Upload Offer Banner"
                                    title!!.text.clear()
                                    description!!.text.clear()


                                    getOffer()
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast("Something went wrong")
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        toast("Something went wrong")
                    }
                }
            })


        }catch (e: Exception) {
            // Catches failures raised before enqueue, such as a null user or null restService.
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Shows the progress bar and fetches the vendor's offers. Any status other than
     * "auth_required" or "success" only hides the bar and shows nothing.
     */
    private fun getOffer() {
        try {
            progressBar2!!.visibility = View.VISIBLE
            restService!!.venGetOffer("Bearer " + user!!.auth.toString()).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar2!!.visibility = View.GONE
                        try {
                            if (response.body() != null) {

                                val loginObject = JSONObject(response.body()!!.toString())

                                val status = loginObject.optString("status")
                                val message = loginObject.optString("message")

                                // An expired session deletes the stored user and opens the splash
                                // screen in a new task, clearing this activity's back stack.
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext,
                                        SplashActivity_kotlin::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                } else if (status.equals("success", ignoreCase = true)) {

                                    // getJSONArray throws JSONException when "data" is missing;
                                    // the catch below shows that exception's message.
                                    couponArray = loginObject.getJSONArray("data")

                                    // An empty array hides the list but keeps any adapter set
                                    // earlier.
                                    if (couponArray != null && couponArray!!.length() > 0) {
                                        recyclerView!!.adapter = VenOfferAdapter(applicationContext, couponArray!!, this@VenOfferActivity)
                                        recyclerView!!.visibility = View.VISIBLE

                                    } else {
                                        recyclerView!!.visibility = View.GONE
                                    }
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        // A null failure message falls back to the generic text.
                        toast(t.message ?: "Something went wrong")
                        progressBar2!!.visibility = View.GONE
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast(e.message ?: "Something went wrong")
                progressBar2!!.visibility = View.GONE
            }
        }
    }

    /**
     * Null-safe, so calls before the dialog is built do nothing.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else dialog?.dismiss()
    }

    /**
     * This list callback does nothing.
     */
    override fun associateItemClick(operation: JSONObject, pos: Int) {

    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only results for request code 100, the code passed to the picker.
        if (ImagePicker.shouldHandleResult(requestCode, resultCode, data, 100)) {
            val images = ImagePicker.getImages(data)
            // In single mode the loop normally runs once; if several images came back, the last
            // one would win.
            for (image in images) {

                // Above API 29 the picked image is read from its URI into a file of the app's cache
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                    // Copies the bytes behind the content URI into cacheDir under the last segment
                    // of the URI path, so the upload has a real file. A path ending in "photo.jpg"
                    // gives cacheDir/photo.jpg, and picking another image with the same name
                    // overwrites it. use closes the stream after reading.
                    imagespath = File(cacheDir, File(image.uri.path).name).apply { writeBytes(contentResolver.openInputStream(image.uri)!!.use { it.readBytes() }) }.path
                    pickImage!!.text = File(image.uri.path).name
                }else{
                    // On older versions the picker's own file path is uploaded as it is.
                    imagespath = image.path
                    pickImage!!.text = image.name
                }

            }
        }
        // Called last, so other request codes still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data)
    }


    private fun toast(mes: String) {
        var mes = mes
        // Empty messages, such as a blank server message, become a fixed fallback text.
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(applicationContext, mes, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Cleared before super so responses that arrive late skip all UI work.
        isVisible = false
        super.onDestroy()
    }


}

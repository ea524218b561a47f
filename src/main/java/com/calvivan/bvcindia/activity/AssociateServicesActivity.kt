/*
 * Shows one associate's details and lets the user act on them. In onCreate it reads the stored
 * user from DbHelper and the associate id from the intent, then getAssociateDetails asks the API
 * through Retrofit for slides, coupons, offers, categories, contact details and a video link. The
 * response fills a slide pager with tabs, two horizontal lists and a three-column grid, and hides
 * each section that comes back empty. The adapters call back into this activity. A coupon tap
 * opens a dialog that copies the code, an offer tap opens a dialog whose claim button calls
 * applyOffer and reloads on success, and a category tap opens the detail screen. The isVisible
 * flag, true from onCreate until onDestroy, gates the UI work in every network callback.
 */
package com.calvivan.bvcindia.activity

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.AmenitiesAdapter
import com.calvivan.bvcindia.adapter.CouponAdapter
import com.calvivan.bvcindia.adapter.ImageViewpagerAdapter
import com.calvivan.bvcindia.adapter.OfferAdapter
import com.calvivan.bvcindia.adapter.RoomTypeAdapter
import com.calvivan.bvcindia.adapter.RulesAdapter
import com.calvivan.bvcindia.adapter.ServiceGridAdapter
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.GlobalData
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.chipview.ChipCloud
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself as the click listener for the slide, coupon, offer and category adapters, so
 * each adapter reports taps back here with the tapped JSON item and its position.
 */
class AssociateServicesActivity : AppCompatActivity(), ImageViewpagerAdapter.ImageOnClick, CouponAdapter.StoreOnClickListener, OfferAdapter.StoreOnClickListener, ServiceGridAdapter.ServieOnClickListener {
    private var photo: String? = null
    /**
     * Set false in onDestroy. The Retrofit callbacks check it before touching views, so a response
     * that arrives after the screen is destroyed changes nothing.
     */
    private var isVisible: Boolean? = null
    /**
     * Blocking progress dialog inflated from the progressdialog layout in onCreate. setDialog
     * shows and hides it, and only the offer-claim request uses it.
     */
    private var dialog: AlertDialog? = null
    private var restService: ApiService? = null
    /**
     * Logged-in user decoded from the JSON that DbHelper stores. Its auth field builds the bearer
     * header for both requests, and it stays null when nothing is stored.
     */
    var user: User? = null
    var profileData: User? = null
    private var dbHelper: DbHelper? = null
    /**
     * Starts as an empty array, so a category tap before the first load still passes "[]" to the
     * detail screen. Each successful load replaces it with the response's available_coupons.
     */
    private var couponArray: JSONArray? = JSONArray()
    /**
     * Null until the first successful load. The view-all click treats null and empty the same way.
     */
    private var offerArray: JSONArray? = null
    internal var back: ImageView? = null
    internal var progressBar1: ProgressBar? = null
    internal var associateLayout: LinearLayout? = null
    internal var couponsLayout: LinearLayout? = null
    internal var offersLayout: LinearLayout? = null

    internal var profilepic: CircularImageView? = null
    internal var tab: TabLayout? = null
    internal var viewPager: ViewPager? = null
    internal var associateView: RecyclerView? = null
    internal var couponsView: RecyclerView? = null
    internal var offersView: RecyclerView? = null
    internal var viewAssociate: TextView? = null
    internal var viewOffers: TextView? = null
    internal var viewCoupons: TextView? = null
    var rulesAdapter: RulesAdapter? = null
    var amenitiesAdapter: AmenitiesAdapter? = null
    var roomAdapter: RoomTypeAdapter? = null
    lateinit var pgCloud2: ChipCloud
    internal var address: TextView? = null
    internal var phone: TextView? = null
    internal var email: TextView? = null
    internal var videoThumb: ImageView? = null
    /**
     * Set only when the response's video value contains "youtube". The thumbnail click ignores it
     * while it is null.
     */
    private var videoLink: String? = null
    internal var videoLayout: LinearLayout? = null
    var selectedRoomPos: Int? = null
    var roomList = ArrayList<String>()
    var data: JSONArray? = null
    private val times = ArrayList<String>()
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private var selectedTime: String? = null
    private var selectedDate: String? = null
    /**
     * Kept so imageOnClick can pass the same slide array to the full-screen viewer.
     */
    var slideList: JSONArray? = null
    /**
     * Value of the "json" extra, sent as the associate identifier in getAssociateService.
     */
    private var id: String? = null

    private val TAG = "MyActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_associate_services)

        dbHelper = DbHelper(applicationContext)
        // Stored user as a JSON string. A null or empty value leaves user null, and the request in
        // getAssociateDetails then fails inside its outer catch.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            // The anonymous TypeToken subclass hands Gson the full User type to deserialize into.
            user = Gson().fromJson(userData, object : TypeToken<User>() {

            }.type)
        }
        isVisible = true
        restService = (application as MainApplication).client
        // The dialog is only built here. It stays hidden until applyOffer calls setDialog(true).
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        builder.setView(inflater.inflate(R.layout.progressdialog, null))
        dialog = builder.create()
        val extras = intent.extras
        if (extras != null) {
            // The id comes from the "json" extra. The photo is read only when a "profile" key
            // exists, and it is forwarded to the view-all coupon and detail screens.
            id = extras.getString("json")
            if (extras.containsKey("profile")) {
                photo = extras.getString("profile")
            }
        }
        tab = findViewById(R.id.tab)
        viewPager = findViewById(R.id.image_pager)
        associateView = findViewById(R.id.rv_associate)
        couponsView = findViewById(R.id.rv_coupons)
        offersView = findViewById(R.id.rv_offers)
        associateLayout = findViewById(R.id.ll_associate)
        couponsLayout = findViewById(R.id.ll_coupons)
        offersLayout = findViewById(R.id.ll_today_offer)
        viewAssociate = findViewById(R.id.tv_view_associate)
        viewCoupons = findViewById(R.id.tv_coupons)
        viewOffers = findViewById(R.id.tv_offers)
        profilepic = findViewById(R.id.iv_profile)
        progressBar1 = findViewById(R.id.progress1)
        back = findViewById(R.id.iv_close)
        email = findViewById(R.id.tv_emaillink)
        phone = findViewById(R.id.tv_phonelink)
        address = findViewById(R.id.tv_address)
        videoThumb = findViewById(R.id.img_thumnail)
        videoLayout = findViewById(R.id.ll_video)
        // Hidden until the response confirms that the video is a YouTube link.
        videoLayout!!.visibility = View.GONE

        videoThumb!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val networkUtil = NetworkUtil()
                // Checks connectivity before starting an ACTION_VIEW intent, which lets whichever
                // app handles the URI open the video.
                if (networkUtil.isNetworkAvailable(applicationContext)) {
                    if (videoLink != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)))
                    }

                } else {
                    toast("No internet connection")
                }
            }
        })

        phone!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Acts only on text longer than three characters, so tapping the field while it is
                // still empty before the load does nothing. ACTION_DIAL opens the dialer
                // pre-filled and does not place the call.
                if (phone!!.text.toString().length > 3) {
                    val call = android.net.Uri.parse("tel:" + phone!!.text.toString())
                    val surf = Intent(Intent.ACTION_DIAL, call)
                    startActivity(surf)
                }
            }
        })
        email!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (email!!.text.toString().length > 3) {
                    // ACTION_SENDTO with a mailto URI limits the choice to email apps. The chooser
                    // lets the user pick one, with empty subject and body.
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", email!!.text.toString(), null))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                    startActivity(Intent.createChooser(emailIntent, "Send email..."))
                }
            }
        })

        back!!.setOnClickListener { onBackPressed() }

        // Nested scrolling is off so the grid scrolls together with the enclosing page instead of
        // on its own.
        associateView!!.isNestedScrollingEnabled = false
        // Lays categories out three per row, so seven categories take three rows of 3, 3 and 1.
        associateView!!.layoutManager = GridLayoutManager(applicationContext, 3)
        couponsView!!.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        offersView!!.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)



        viewCoupons!!.setOnClickListener {
            // Passes the whole coupon array as a JSON string extra. An empty or null array shows a
            // toast instead of opening the list.
            if (couponArray != null && couponArray!!.length() > 0) {
                val intent = Intent(baseContext, ViewAllCouponActivity::class.java)
                intent.putExtra("array", couponArray.toString())
                if (photo != null) {
                    intent.putExtra("profile", photo)

                }
                startActivity(intent)

            } else {
                toast("Associate list empty")
            }
        }

        viewOffers!!.setOnClickListener {
            // Same pattern as coupons, but without the profile photo extra.
            if (offerArray != null && offerArray!!.length() > 0) {
                val intent = Intent(baseContext, ViewAllOfferActivity::class.java)
                intent.putExtra("array", offerArray.toString())
                startActivity(intent)

            } else {
                toast("Offer list empty")
            }
        }
        // The load starts last, after every view and listener is bound, because the callbacks
        // dereference those views with !!.
        getAssociateDetails()


    }

    /**
     * Loads the associate's details and fills the screen. It runs from onCreate and again after a
     * successful offer claim. A status of "auth_required" wipes the stored user and restarts from
     * the splash screen, "success" fills every section, and any other status shows the server
     * message. The progress bar stays visible from the call until the response, the failure or the
     * caught exception.
     */
    private fun getAssociateDetails( ) {
        try {

                progressBar1!!.visibility = View.VISIBLE

            // The header is "Bearer " plus the stored token. If user is null, the !! throws here,
            // and the outer catch hides the progress bar and shows a toast.
            val call = restService!!.getAssociateService("Bearer " + user!!.auth, id)

            Log.i(TAG, id.toString())
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        progressBar1!!.visibility = View.GONE
                        try {

                            if (response.body() != null) {
                                // Converts the Gson JsonObject to org.json through its string
                                // form, so all later reads use org.json getters.
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("auth_required", ignoreCase = true)) {
                                    toast(message)
                                    DbHelper(applicationContext).deleteUserData()
                                    val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                    // CLEAR_TASK together with NEW_TASK removes every activity in
                                    // the task. Back therefore cannot return to a screen that
                                    // needs the login just deleted.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)

                                } else if (status.equals("success", ignoreCase = true)) {


                                    // getJSONObject and getJSONArray throw JSONException when a
                                    // key is missing. A response without any of slides,
                                    // available_coupons, offers or categories jumps to the catch
                                    // below, and the sections after it are not filled.
                                    val itemResponse = jsonObject.getJSONObject("data")
                                    val dataArray = itemResponse.getJSONArray("slides")
                                    slideList = dataArray
                                    if (dataArray != null && dataArray.length() > 0) {
                                        val adapter = ImageViewpagerAdapter(applicationContext, dataArray, this@AssociateServicesActivity)
                                        viewPager!!.adapter = adapter
                                        // Binds the tabs to the pager so they act as a page
                                        // indicator, with one tab per slide.
                                        tab!!.setupWithViewPager(viewPager)
                                        viewPager!!.visibility = View.VISIBLE
                                    }
                                    // Overwritten on every load, so the view-all and detail
                                    // screens always receive the latest coupons.
                                    couponArray = itemResponse.getJSONArray("available_coupons")
                                    if (couponArray != null && couponArray!!.length() > 0) {
                                        val couponAdapter = CouponAdapter(applicationContext, couponArray!!, this@AssociateServicesActivity)
                                        couponsView!!.adapter = couponAdapter
                                        couponsLayout!!.visibility = View.VISIBLE
                                    } else {
                                        couponsLayout!!.visibility = View.GONE
                                    }
                                    offerArray = itemResponse.getJSONArray("offers")
                                    if (offerArray != null && offerArray!!.length() > 0) {
                                        val offerAdapter = OfferAdapter(applicationContext, offerArray!!, this@AssociateServicesActivity)
                                        offersView!!.adapter = offerAdapter
                                        offersLayout!!.visibility = View.VISIBLE
                                    } else {
                                        offersLayout!!.visibility = View.GONE
                                    }
                                    val serviceArray = itemResponse.getJSONArray("categories")
                                    if (serviceArray != null && serviceArray.length() > 0) {
                                        val serviceAdapter = ServiceGridAdapter(applicationContext, serviceArray, this@AssociateServicesActivity)
                                        associateView!!.adapter = serviceAdapter
                                        associateLayout!!.visibility = View.VISIBLE
                                    } else {
                                        associateLayout!!.visibility = View.GONE
                                    }
                                    val emailLink = itemResponse.optString("email")
                                    val phoneLink = itemResponse.optString("phone")
                                    val addressLink = itemResponse.optString("address")
                                    phone!!.setText(phoneLink)
                                    email!!.setText(emailLink)

                                    // optString turns a JSON null into the text "null", so a null
                                    // address shows "-". A missing address key gives an empty
                                    // string and shows blank.
                                    if (addressLink != "null") {
                                        address!!.setText(addressLink)
                                    } else {
                                        address!!.setText("-")
                                    }
                                    if (itemResponse.getString("video") != null) {
                                        // Only links containing "youtube" get a thumbnail. Any
                                        // other value keeps the video section hidden.
                                        if (itemResponse.getString("video").contains("youtube")) {
                                            videoLayout!!.visibility = View.VISIBLE
                                            videoLink = itemResponse.getString("video")
                                            // Builds the thumbnail address from the id that
                                            // extractYoutubeId takes from the link's v parameter.
                                            val url_to_thumbnail = "http://img.youtube.com/vi/" + extractYoutubeId(videoLink) + "/0.jpg"
                                            Glide.with(this@AssociateServicesActivity)
                                                    .load(url_to_thumbnail)
                                                    .into(videoThumb!!)
                                        } else {
                                            videoLayout!!.visibility = View.GONE
                                        }
                                    } else {
                                        videoLayout!!.visibility = View.GONE
                                    }
                                } else {
                                    toast(message)
                                }
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Shows the parser's message, for example the text naming a missing
                            // key.
                            toast(e.message!!)

                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        progressBar1!!.visibility = View.GONE
                        // Covers network errors and body conversion failures, with a fixed text
                        // when the throwable has no message.
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                progressBar1!!.visibility = View.GONE
                toast("Something went wrong")
            }
        }

    }

    // Returns the value of the "v" query parameter of a YouTube link
    @Throws(MalformedURLException::class)
    fun extractYoutubeId(url: String?): String? {
        var id: String? = null
        // The query is the part of the URL after "?". For ".../watch?v=abc&t=5" it is "v=abc&t=5".
        val query = URL(url).query
        // Splitting on "&" gives the pairs "v=abc" and "t=5".
        val param = query.split("&".toRegex()).toTypedArray()
        for (row in param) {
            val param1 = row.split("=".toRegex()).toTypedArray()
            // Keeps the value of the last "v" pair, so the example returns "abc". Without a v pair
            // the result stays null.
            if (param1[0] == "v") {
                id = param1[1]
            }
        }

        return id
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so callbacks that arrive later skip all UI work.
        isVisible = false
        super.onDestroy()
    }

    override fun imageOnClick() {
        // Sends the slide array as a string plus the current page index, so the full-screen viewer
        // opens on the image the user tapped.
        startActivity(Intent(this, ImageViewpagerActivity::class.java).putExtra("list", "$slideList").putExtra("pos", viewPager!!.currentItem))
    }

    private fun toast(mes: String) {
        var mes = mes
        // Replaces an empty message with "No Data found", which covers optString returning "" when
        // the server sends no message.
        if (mes.isEmpty()) mes = "No Data found"
        Toast.makeText(baseContext, mes, Toast.LENGTH_SHORT).show()
    }

    private fun setDialog(show: Boolean) {
        // The dialog is nullable, so both calls do nothing before onCreate has built it.
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Shows a coupon in a full-size dialog with the BottomDialogs style: title, image, code and
     * description. Tapping the layout copies the code to the clipboard. The coupon values come
     * from optString, so missing fields show as empty text.
     */
    private fun couponDialog(coupon: JSONObject) {
        val couponDialog = Dialog(this, R.style.BottomDialogs)
        val view = LayoutInflater.from(this).inflate(R.layout.coupon_details, null)
        val layout = view.findViewById<LinearLayout>(R.id.ll_layout)
        val code = view.findViewById<TextView>(R.id.tv_coupon)
        val desc = view.findViewById<TextView>(R.id.tv_desc)
        val tv_image = view.findViewById<ImageView>(R.id.tv_image)
        val close = view.findViewById<ImageView>(R.id.iv_close)
        val title = view.findViewById<TextView>(R.id.tv_title)
        title.text = coupon.optString("title")


        close.setOnClickListener { couponDialog.dismiss() }
        // The image address is GlobalData.IMAGE_BASE_URL followed by the coupon's relative image
        // path, with a small placeholder shown while it loads.
        Glide.with(applicationContext)
                .load(GlobalData.IMAGE_BASE_URL + coupon.optString("image"))
                .placeholder(R.drawable.placeholder_small)
                .into(tv_image)

        code.text = coupon.optString("code")
        desc.text = coupon.optString("description")
        close.setOnClickListener { couponDialog.dismiss() }
        layout.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Puts the coupon code on the clipboard as plain text, with "BVC App" as the clip's
            // label.
            val clip = ClipData.newPlainText("BVC App", coupon.optString("code"))
            clipboard.setPrimaryClip(clip)
            Toast.makeText(applicationContext, "Copied", Toast.LENGTH_SHORT).show()
        }
        couponDialog.setCancelable(true)
        couponDialog.setContentView(view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT))
        couponDialog.show()
    }

    override fun couponItemClick(operation: JSONObject, pos: Int) {

        couponDialog(operation)
    }

    /**
     * Shows an offer in the same style of dialog. The description is rendered as HTML, and the
     * claim button calls applyOffer with the offer's id.
     */
    override fun offerItemClick(operation: JSONObject, pos: Int) {
        val offerDialog = Dialog(this, R.style.BottomDialogs)

        val view = LayoutInflater.from(this).inflate(R.layout.offer_details_popup, null)
        val tv_image = view.findViewById<ImageView>(R.id.tv_image)
        val close = view.findViewById<ImageView>(R.id.iv_close)
        val title = view.findViewById<TextView>(R.id.tv_title)
        val desc = view.findViewById<TextView>(R.id.tv_desc)
        title.text = operation.optString("title")
        val tv_claim = view.findViewById<Button>(R.id.tv_claim)
        title.text = operation.optString("title")
        desc.text = operation.optString("description")
        // The Html.fromHtml overload that takes a mode flag exists only from API 24 (N), so older
        // devices use the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            desc.text = Html.fromHtml(operation.optString("description"), Html.FROM_HTML_MODE_COMPACT)
        } else {
            desc.text = Html.fromHtml(operation.optString("description"))

        }
        close.setOnClickListener { offerDialog.dismiss() }
        tv_claim.setOnClickListener {
            val networkUtil = NetworkUtil()
            // The claim needs a connection. The dialog is passed along so applyOffer can close it
            // once the server answers.
            if (networkUtil.isNetworkAvailable(applicationContext)) {

                val offer_id = operation.optString("id")
                applyOffer(offer_id, offerDialog)

            } else {
                toast("No internet connection")
            }
        }

        Glide.with(applicationContext)
                .load(GlobalData.IMAGE_BASE_URL + operation.optString("image"))
                .placeholder(R.drawable.placeholder_small)
                .into(tv_image)
        offerDialog.setCancelable(true)
        offerDialog.setContentView(view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT))
        offerDialog.show()
    }

    /**
     * Claims an offer by id. It shows the blocking progress dialog, posts the claim and, on any
     * response, closes both that dialog and the offer dialog. A "success" status toasts the server
     * message and reloads the details. Other statuses, an empty body or a parse error only toast.
     * On failure the request is logged and a toast is shown.
     */
    private fun applyOffer(offer_id: String, offerDialog: Dialog?) {
        try {
            setDialog(true)
             val call = restService!!.getApplyOffer("Bearer " + user!!.auth, offer_id)

            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isVisible == true) {
                        try {


                                // Both dialogs close before the body is read, so they close even
                                // when parsing fails or the status is not success.
                                setDialog(false)
                                if (offerDialog != null && offerDialog.isShowing)
                                    offerDialog.dismiss()

                            if (response.body() != null) {
                                val jsonObject = JSONObject(response.body()!!.toString())
                                val status = jsonObject.optString("status")
                                val message = jsonObject.optString("message")
                                if (status.equals("success", ignoreCase = true)) {
                                    toast(message)
                                    // Reloads the whole screen so the coupon and offer lists
                                    // reflect the claim.
                                    getAssociateDetails()
                                } else {
                                    setDialog(false)
                                    toast(message)
                                }
                            } else {
                                setDialog(false)
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            setDialog(false)
                            toast("Something went wrong")
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        // Logs the failed request, including its method and URL, under the tag
                        // "dd".
                        Log.e("dd",call.request().toString());
                        toast(t.message ?: "Something went wrong")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }

    }

    /**
     * Opens the detail screen for the tapped category. It passes the category JSON, the current
     * coupon array as a string and, when present, the profile photo.
     */
    override fun serviceItemClick(operation: JSONObject, pos: Int) {
        val intent = Intent(baseContext, AssociateDetailActivity::class.java)
        intent.putExtra("json", operation.toString())
        intent.putExtra("couponArray", couponArray.toString())
        if (photo != null) {
            intent.putExtra("profile", photo)

        }
        startActivity(intent)
    }
}

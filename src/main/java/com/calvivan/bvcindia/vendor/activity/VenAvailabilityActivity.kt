/*
 * Shows a vendor's availability slots for one chosen service and date, and lets the vendor add new
 * slot ranges or delete existing ones through a remote API. onCreate reads the stored vendor from
 * the local database and then starts two requests side by side. One fetches the vendor's services
 * and, when any exist, picks the first and loads its slots for today. The other caches the
 * category list that the add-service popup needs. selectedService and selectedDate together decide
 * what the list shows, and each successful add or remove reloads the list from them; every network
 * callback checks isVisible before touching views.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.vendor.adapter.VenAvailabilityAdapter
import com.calvivan.bvcindia.vendor.adapter.VenCouponListAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.jvm.internal.Ref

/**
 * Serves as the listener for both adapter interfaces, so adapter rows report item clicks and
 * delete requests back to this activity.
 */
class VenAvailabilityActivity : AppCompatActivity(),
    VenCouponListAdapter.NotifyOnClickListener,
    VenAvailabilityAdapter.VenAvailabilityOnClickListener {

    internal var back: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    internal var empty: TextView? = null
    internal var newService: TextView? = null
    /**
     * Single blocking progress dialog built once in onCreate and switched by setDialog. The
     * category, sub-category, submit and remove requests use it, while list and service loads use
     * progressBar2 instead.
     */
    private var dialog: AlertDialog? = null
    private var dbHelper: DbHelper? = null
    /**
     * Vendor record parsed from the JSON kept by DbHelper; its auth value is sent as a Bearer
     * token with every request. It stays null when nothing is stored.
     */
    var user: VendorUser? = null
    private var restService: ApiService? = null
    /**
     * True from onCreate until onDestroy, and null before onCreate. Callbacks compare it with ==
     * true, so both null and false skip all view work.
     */
    private var isVisible: Boolean? = null
    internal var progressBar2: ProgressBar? = null
    /**
     * The add-service popup last opened. A new Dialog is created on each open, and this field lets
     * submitTimeNew dismiss it after a successful save.
     */
    private var availabilityDialog: Dialog? = null
    internal var category: Spinner? = null
    /**
     * Category list from getCategory, in server order, and null until that request succeeds.
     * Spinner position p maps to index p - 1 because the spinner shows a placeholder at position
     * 0.
     */
    private var categoryArray: JSONArray? = null
    /**
     * Sub-categories of the chosen category from getSubCategory, with the same one-item offset as
     * categoryArray. It is set to null whenever another category is picked.
     */
    private var subCategoryArray: JSONArray? = null
    /**
     * Id of the chosen sub-category. The popup's Next button refuses to submit while it is null,
     * and it becomes the cat argument of submitTimeNew.
     */
    var selectedSubCat: String? = null
    internal var date: TextView? = null
    internal var selectService: TextView? = null
    /**
     * Date string sent with each list request. It is set to today in onCreate and replaced by each
     * pick in the date picker.
     */
    internal var selectedDate: String? = null
    /**
     * Uses the English locale so digits and separators stay ASCII whatever the device language;
     * months and days are padded to two digits, for example month 03.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    /**
     * The vendor's services as returned by getMyServices; only element 0 is read here, to choose
     * the initial service.
     */
    internal var serviceArray: JSONArray? = null
    /**
     * Id of the service whose slots are listed. It is null until getMyServices finds at least one
     * service, and the refresh paths check it before loading.
     */
    internal var selectedService: String? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    internal var subCategory: Spinner? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ven_activity_availability)
        // Set before any request starts, so that callbacks arriving later pass the visibility
        // check.
        isVisible = true

        // Retrofit service shared through the application object; every request below is queued on
        // it.
        restService = (application as MainApplication).client
        val progressDialog = AlertDialog.Builder(this)
        progressDialog.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        dialog = progressDialog.create()

        dbHelper = DbHelper(applicationContext)
        // If no user is stored, user stays null. The user!! in each request then throws inside
        // that request's try block, and its catch shows a toast instead of crashing.
        val userData = dbHelper!!.getuserData()
        if (userData != null && userData.isNotEmpty()) {
            user = Gson().fromJson(userData, VendorUser::class.java)
        }

        back = findViewById(R.id.iv_back)
        recyclerView = findViewById(R.id.rv_list)
        progressBar2 = findViewById(R.id.progress3)
        newService = findViewById(R.id.tv_new_service)
        empty = findViewById(R.id.tv_empty)
        date = findViewById(R.id.tv_date)
        selectService = findViewById(R.id.tv_service)
        swipeRefreshLayout = findViewById(R.id.swipe)
        // Pull-to-refresh reloads the current service's slots for the current date. The refresh
        // spinner is stopped at once because getAvailabilityList shows its own progress bar.
        swipeRefreshLayout!!.setOnRefreshListener {
            if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                if (selectedService != null) {
                    getAvailabilityList(selectedDate!!, selectedService!!)
                }
                swipeRefreshLayout!!.setRefreshing(false)
            } else {
                swipeRefreshLayout!!.setRefreshing(false)
                toast("No internet connection")
            }
        }

        back!!.setOnClickListener { onBackPressed() }
        newService!!.setOnClickListener {
            // getCategory fills categoryArray asynchronously. Tapping before it arrives, or after
            // it failed or came back empty, shows a toast instead of opening the popup.
            if (categoryArray != null && categoryArray!!.length() > 0) {
                newServiceDialog()
            } else {
                toast("Category Empty")
            }
        }
        date!!.setOnClickListener {
            // The picker opens on the current year and month, with the day set one after today's
            // day of month.
            val datePickerDialog = DatePickerDialog(
                this@VenAvailabilityActivity,
                android.R.style.Theme_Holo_Light_DarkActionBar,
                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                    val selectedDates = StringBuilder()
                    selectedDates.append(year.toString())
                    selectedDates.append("-")
                    // The picker's month is zero-based, so 1 is added, and months below 10 get a
                    // leading zero. The day is appended exactly as given, so month index 2 with
                    // day 5 yields year-03-5.
                    if (month + 1 < 10) {
                        selectedDates.append("0")
                    }
                    selectedDates.append((month +1).toString())
                    selectedDates.append("-")
                    selectedDates.append(dayOfMonth.toString())
                    selectedDate = selectedDates.toString()
                    date!!.setText(selectedDate)

                    // The list reloads only when a service is already selected; otherwise the new
                    // date is kept for the next load.
                    if (selectedService != null) {
                        getAvailabilityList(selectedDate!!, selectedService!!)
                    }
                },
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1
            )
            datePickerDialog.show()
        }
        // Today's date, padded by sdf, is the initial filter, and getMyServices uses it for the
        // first list load.
        selectedDate = sdf.format(Date())
        date!!.setText(selectedDate)

        selectService!!.setOnClickListener(VenAvailabilityServiceClickListener(this))

        recyclerView!!.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        // Both requests start together. getMyServices triggers the first list load when it
        // succeeds, while getCategory only fills categoryArray for the popup.
        getMyServices()
        getCategory()
    }


    /**
     * Loads the slots of service serv on date and installs a new VenAvailabilityAdapter holding
     * the returned array, which reports clicks back to this activity. An empty data array hides
     * the list and shows the empty label. A non-success status only toasts the server message and
     * leaves the current list as it is.
     */
    internal fun getAvailabilityList(date: String, serv: String) {
        try {
            progressBar2!!.visibility = View.VISIBLE

            // The call is asynchronous; the progress bar stays visible until onResponse or
            // onFailure hides it.
            restService!!.venMyAvailabilityList("Bearer " + user!!.auth, serv, date)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // Responses that arrive after onDestroy are dropped here without touching
                        // any view.
                        if (isVisible == true) {
                            progressBar2!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")

                                    // An auth_required status means the session is no longer
                                    // accepted. The saved user is deleted and the splash screen
                                    // starts with the task cleared, so Back cannot return to this
                                    // screen.
                                    if (status.equals("auth_required", true)) {
                                        toast(message)
                                        DbHelper(applicationContext).deleteUserData()
                                        val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    } else {
                                        if (status.equals("success", true)) {
                                            // getJSONArray throws when data is missing or not an
                                            // array; that lands in the JSONException handler
                                            // below, which shows the generic toast.
                                            val array = responses.getJSONArray("data")
                                            if (array != null && array.length() > 0) {
                                                val adapter =
                                                    VenAvailabilityAdapter(
                                                        applicationContext,
                                                        array,
                                                        this@VenAvailabilityActivity
                                                    )
                                                // A fresh adapter replaces the old one on every
                                                // load, so the list always shows only the latest
                                                // response.
                                                recyclerView!!.adapter = adapter
                                                empty!!.visibility = View.GONE
                                                recyclerView!!.visibility = View.VISIBLE
                                            } else {
                                                recyclerView!!.visibility = View.GONE
                                                empty!!.visibility = View.VISIBLE
                                            }
                                        } else {
                                            toast(message)
                                        }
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
                            progressBar2!!.visibility = View.GONE
                            toast("Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast("Something went wrong")
                progressBar2!!.visibility = View.GONE
            }
        }

    }


    /**
     * Fetches the vendor's services. When the list is not empty, it makes the first one the
     * selected service, shows its title on the service selector and loads its slots for
     * selectedDate. An empty list shows the empty label and leaves selectedService null, so
     * refreshes do nothing until a service exists.
     */
    private fun getMyServices() {
        try {
            progressBar2!!.visibility = View.VISIBLE

            restService!!.venMyServices("Bearer " + user!!.auth)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            progressBar2!!.visibility = View.GONE
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")

                                    // Same session-expiry handling as in getAvailabilityList.
                                    if (status.equals("auth_required", true)) {
                                        toast(message)
                                        DbHelper(applicationContext).deleteUserData()
                                        val intent = Intent(baseContext, SplashActivity_kotlin::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    } else {
                                        if (status.equals("success", true)) {
                                            serviceArray = responses.getJSONArray("data")
                                            if (serviceArray != null && serviceArray!!.length() > 0) {
                                                // Element 0 is the default choice. For example, data
                                                // [{"id":"7","title":"Hall"}, …] sets
                                                // selectedService to "7", shows "Hall" and loads
                                                // service 7's slots.
                                                selectedService =
                                                    serviceArray!!.getJSONObject(0)
                                                        .optString("id")
                                                selectService!!.text =
                                                    serviceArray!!.getJSONObject(0)
                                                        .optString("title")

                                                getAvailabilityList(
                                                    selectedDate!!,
                                                    serviceArray!!.getJSONObject(0)
                                                        .optString("id")
                                                )
                                            } else {
                                                // No services: only the empty label is shown, and
                                                // the recycler view's visibility is left unchanged.
                                                empty!!.visibility = View.VISIBLE
                                            }
                                        } else {
                                            toast(message)
                                        }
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
                            progressBar2!!.visibility = View.GONE
                            toast("Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                toast("Something went wrong")
                progressBar2!!.visibility = View.GONE
            }
        }

    }


    /**
     * Builds the add-service popup from scratch on each open. It holds category and sub-category
     * spinners, a date range, a status checkbox and a container of time slot rows that starts with
     * one row. Next checks the category choices and every slot row, collects the rows into a JSON
     * array and sends them with the date range through submitTimeNew. A successful save there
     * closes the popup.
     */
    private fun newServiceDialog() {
        availabilityDialog = Dialog(this@VenAvailabilityActivity, R.style.BottomDialogs)
        val layoutInflater =
            LayoutInflater.from(this@VenAvailabilityActivity)
        val view = layoutInflater.inflate(R.layout.new_service_popup, null)
        val cancel = view.findViewById<ImageView>(R.id.iv_close)
        // The spinners are kept in fields because the getSubCategory callback fills subCategory
        // after this method has returned.
        category = view.findViewById(R.id.sp_category)
        subCategory = view.findViewById(R.id.sp_sub_category)
        val title = view.findViewById<EditText>(R.id.et_title)
        val submit = view.findViewById<TextView>(R.id.tv_new_service)
        val llButton = view.findViewById<LinearLayout>(R.id.ll_time_slots)
        val fromdate = view.findViewById<TextView>(R.id.et_start_time)
        val todate = view.findViewById<TextView>(R.id.et_end_time)
        val checkbox = view.findViewById<CheckBox>(R.id.cb_status)
        val next = view.findViewById<LinearLayout>(R.id.ll_next)
        val scrollView = view.findViewById<ScrollView>(R.id.scroll)

        fromdate.setOnClickListener(StartDateClickListener(this, fromdate))

        todate.setOnClickListener(EndDateClickListener(this, todate))

        // The listener is attached before the adapter is set; the first-item selection the spinner
        // reports for position 0 is ignored by the position check below.
        category!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?, position: Int, id: Long
            ) {
                // Position 0 is the "Main Service Category" placeholder, so spinner position p
                // maps to categoryArray index p - 1. Choosing the placeholder does not clear the
                // sub-category list. Another category drops the sub-category chosen under the last.
                if (position > 0) {
                    selectedSubCat = null
                    subCategoryArray = null
                    // If the sub-category request fails or returns nothing, the sub-category
                    // spinner keeps its old entries while subCategoryArray stays null. Picking one
                    // of those entries then leaves selectedSubCat null.
                    getSubCategory(categoryArray!!.optJSONObject(position - 1).optString("id"))
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        subCategory!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?, position: Int, id: Long
            ) {
                // Position 0 is the "Sub Service Category" placeholder and leaves any earlier
                // choice in place. The safe calls keep selectedSubCat null when subCategoryArray
                // was cleared or never loaded.
                if (position > 0) {
                    selectedSubCat =
                        subCategoryArray?.optJSONObject(position - 1)?.optString("id")
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
        // Placeholder first, then category titles in array order, so spinner positions equal
        // categoryArray indices plus one. categoryArray is non-null here because the button that
        // opens the popup checks it.
        val list1 = ArrayList<String>()
        list1.add("Main Service Category")
        for (j in 0 until categoryArray!!.length()) {
            list1.add(categoryArray!!.optJSONObject(j).optString("title"))
        }
        if (category != null) {
            if (list1 != null && list1.size > 0) {
                category!!.adapter = ArrayAdapter<String>(
                    this@VenAvailabilityActivity,
                    R.layout.textview_white, list1
                )
            }
        }

        // The add-row listener receives the row container, the popup title field and the scroll
        // view, each wrapped in a Ref.ObjectRef whose element is set as it is created.
        submit.setOnClickListener(AddTimeRowClickListener(this, Ref.ObjectRef<View>().apply { element = llButton }, Ref.ObjectRef<View>().apply { element = title }, Ref.ObjectRef<View>().apply { element = scrollView }))

        // First time slot row, shown without save button and with its remove button hidden
        val newTimeSlote =
            LayoutInflater.from(this@VenAvailabilityActivity).inflate(R.layout.ven_availability_time_item, null)
        val from = newTimeSlote.findViewById<TextView>(R.id.et_start_time)
        val tto = newTimeSlote.findViewById<TextView>(R.id.et_end_time)
        val quantity = newTimeSlote.findViewById<EditText>(R.id.et_qty)
        val ivSave = newTimeSlote.findViewById<ImageView>(R.id.iv_save)
        val ivremove = newTimeSlote.findViewById<ImageView>(R.id.iv_remove)


        ivSave.visibility = View.GONE
        // INVISIBLE keeps the remove icon's space in the row, while GONE takes the save icon out
        // of the layout altogether.
        ivremove.visibility = View.INVISIBLE

        // The remove listener receives the row container, wrapped in a Ref.ObjectRef, and this
        // row's remove icon.
        ivremove.setOnClickListener(RemoveTimeRowClickListener(Ref.ObjectRef<View>().apply { element = llButton }, ivremove))

        // The time pickers receive the text views whose placeholder labels "From" and "To" the
        // Next checks later test against.
        from!!.setOnClickListener(StartTimeClickListener(this, from))

        tto!!.setOnClickListener(VenAvailabilityEndTimeListener(this, tto))



        // The save icon's listener receives this row's end-time view, the popup title field, the
        // row's quantity field and the icon itself.
        ivSave.setOnClickListener(VenAvailabilitySaveClickListener(this, tto, title, quantity, ivSave))

        // Every child of llButton must keep this layout's view nesting, because Next walks the
        // rows by child index.
        llButton!!.addView(newTimeSlote)

        next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    // tto's parent is the first row's time container. Child 0 is its start time
                    // and child 2 its end time, the same indices the row loop and submitTime use.
                    val from = tto.parent as LinearLayout
                    val startT = from.getChildAt(0) as TextView
                    val endT = from.getChildAt(2) as TextView

                    // The selected text is compared with the placeholder title, ignoring case, so
                    // the placeholder counts as no choice.
                    if (category!!.selectedItem != null && !category!!.selectedItem.toString().equals("Main Service Category", true)) {

                        if (selectedSubCat != null) {

                            // Collect every time slot row, stopping at the first incomplete one
                            val array = JSONArray()
                            // Each row is a LinearLayout whose child 0 holds the title EditText at
                            // index 0 and a time container at index 1. Inside that container,
                            // index 0 is the start time, 2 the end time and 3 the quantity. A row
                            // still showing a placeholder time or an empty field stops the submit
                            // with a toast.
                            for (i in 0 until llButton!!.childCount) {
                                val o = llButton!!.getChildAt(i) as LinearLayout
                                val child = o.getChildAt(0) as LinearLayout
                                val title1 = child.getChildAt(0) as EditText
                                val time = child.getChildAt(1) as LinearLayout
                                val fromDate = time.getChildAt(0) as TextView
                                val toDate = time.getChildAt(2) as TextView
                                val quantity = time.getChildAt(3) as EditText

                                if (title1.text.toString().trim().isEmpty()) {
                                    toast("Enter Slot Title")
                                    // return leaves onClick itself, not just the loop, so no
                                    // request is sent and the popup stays open.
                                    return
                                }
                                if (fromDate.text.toString().equals("From", true)) {
                                    toast("Select From Time")
                                    return
                                }
                                if (toDate.text.toString().equals("to", true)) {
                                    toast("Select To Time")
                                    return
                                }
                                if (quantity.text.toString().trim().isEmpty()) {
                                    toast("Enter Slot Quantity")
                                    return
                                }


                                // Each complete row becomes an object with title, start_time,
                                // end_time and qty, all as the texts shown. Two complete rows give
                                // an array of two such objects in screen order.
                                val jo = JSONObject()
                                jo.put("title", title1.text.toString())
                                jo.put("start_time", fromDate.text.toString())
                                jo.put("end_time", toDate.text.toString())
                                jo.put("qty", quantity.text.toString())
                                array.put(jo)
                            }



                            // After the loop, the first row's quantity and times are checked
                            // again, with case-sensitive label comparisons. The popup's date range
                            // must also no longer show its "From Date" and "To Date" labels.
                            if (quantity.text.trim().isNotEmpty()) {
                                if (!startT.text.toString().equals("From")) {
                                    if (!endT.text.toString().equals("To")) {
                                        if (!fromdate.text.toString().equals("From Date", true)) {
                                            if (!todate.text.toString().equals("To Date", true)) {
                                                var status = "false"
                                                // The checkbox state is sent as the string "true" or
                                                // "false", not as a boolean.
                                                if (checkbox.isChecked) {
                                                    status = "true"
                                                }
                                                submitTimeNew(
                                                    selectedSubCat!!,
                                                    array,
                                                    fromdate.text.toString(),
                                                    todate.text.toString(),
                                                    status
                                                )
                                            } else {
                                                toast("Select To Date")
                                            }
                                        } else {
                                            toast("Select From Date")
                                        }
                                    } else {
                                        toast("Select To Time")
                                    }
                                } else {
                                    toast("Select From Time")
                                }
                            } else {
                                toast("Enter Quantity")
                            }
                        } else {
                            toast("Select Sub Service Category")
                        }
                    } else {
                        toast("Select Main Service Category")
                    }
                } else {
                    toast("No internet connection")
                }
            }
        })

        // Closing only dismisses the popup. Fields such as selectedSubCat and subCategoryArray
        // keep their values until another category is picked.
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                availabilityDialog!!.dismiss()
            }
        })
        // setCancelable(true) also lets Back dismiss the popup; the content is laid out to fill
        // the dialog window.
        availabilityDialog!!.setCancelable(true)
        availabilityDialog!!.setContentView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        availabilityDialog!!.show()
    }


    /**
     * Loads the sub-categories of category id cat and fills the sub-category spinner with a
     * placeholder followed by their titles. A missing or empty data array, or a non-success
     * status, shows "Sub Category Empty" and leaves the spinner's old items.
     */
    private fun getSubCategory(cat: String) {
        try {
            setDialog(true)
            restService!!.getSubCategory("Bearer " + user!!.auth, cat)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")
                                    if (status.equals("success", true)) {
                                        // optJSONArray returns null instead of throwing when data
                                        // is absent, which the check below treats like an empty
                                        // list.
                                        subCategoryArray = responses.optJSONArray("data")
                                        if (subCategoryArray != null && subCategoryArray!!.length() > 0) {
                                            val list = ArrayList<String>()
                                            list.add("Sub Service Category")
                                            for (j in 0 until subCategoryArray!!.length()) {
                                                list.add(
                                                    subCategoryArray!!.getJSONObject(j).optString(
                                                        "title"
                                                    )
                                                )
                                            }
                                            if (subCategory != null) {
                                                if (list != null && list.size > 0) {
                                                    subCategory!!.adapter = ArrayAdapter<String>(
                                                        this@VenAvailabilityActivity,
                                                        R.layout.textview_white, list
                                                    )
                                                }
                                            }
                                        } else {
                                            toast("Sub Category Empty")
                                        }
                                    } else {
                                        toast("Sub Category Empty")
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
                            setDialog(false)
                            // When the throwable has no message, a generic text is shown instead;
                            // an empty message becomes "No Data found" through toast.
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }


    /**
     * Sends the sub-category id, the collected slot rows, the date range texts and the status flag
     * in one request. On success it shows the server message, closes the popup and reloads the
     * list.
     */
    private fun submitTimeNew(
        cat: String, array: JSONArray,
        startDate: String,
        endDate: String, status: String
    ) {
        try {
            setDialog(true)
            restService!!.submitAvailabilityNew("Bearer " + user!!.auth, cat, array, startDate, endDate, status)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")
                                    if (status.equals("success", true)) {
                                        toast(message)

                                        // The check is needed because the user may have closed the
                                        // popup already while the request ran.
                                        if (availabilityDialog != null && availabilityDialog!!.isShowing) {
                                            availabilityDialog!!.dismiss()
                                        }

                                        // With no service selected yet, the services are fetched
                                        // instead; that request selects the first service and
                                        // loads its list.
                                        if (selectedService != null) {
                                            getAvailabilityList(selectedDate!!, selectedService!!)
                                        } else {
                                            getMyServices()
                                        }
                                    } else {
                                        toast(message)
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
                            setDialog(false)
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }

    /**
     * Submits one slot (start, end, title, qty) for category cat. pos must be a time container
     * laid out like the rows Next reads: start at 0, end at 2 and quantity at 3.
     */
    internal fun submitTime(
        cat: String, start: String, end: String, qty: String,
        title: String, pos: LinearLayout
    ) {
        try {
            setDialog(true)
            restService!!.submitAvailability("Bearer " + user!!.auth, cat, start, end, title, qty)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")
                                    if (status.equals("success", true)) {
                                        toast(message)
                                        // On success the row returns to its placeholders, so the
                                        // popup's checks treat it as unset again. The list is then
                                        // reloaded, or the services are fetched when none is
                                        // selected.
                                        val from = pos.getChildAt(0) as TextView
                                        val till = pos.getChildAt(2) as TextView
                                        val qyty = pos.getChildAt(3) as EditText

                                        from.text = "From"
                                        till.text = "To"
                                        qyty.text.clear()


                                        if (selectedService != null) {
                                            getAvailabilityList(selectedDate!!, selectedService!!)
                                        } else {
                                            getMyServices()
                                        }

                                    } else {
                                        toast(message)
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
                            setDialog(false)
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }

    /**
     * Fetches all categories; on success it only stores them in categoryArray for the add-service
     * popup. A failed or rejected request leaves categoryArray null, so the popup button keeps
     * showing "Category Empty".
     */
    private fun getCategory() {
        try {
            setDialog(true)
            restService!!.getCategoryInSide("Bearer " + user!!.auth)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")
                                    if (status.equals("success", true)) {
                                        // optJSONArray yields null when data is absent or not an
                                        // array, and the open button treats that like an empty
                                        // list.
                                        categoryArray = responses.optJSONArray("data")
                                    } else {
                                        toast(message)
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
                            setDialog(false)
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }

    /**
     * Shows or hides the shared progress dialog. Each request using it calls this with true before
     * queuing and with false in every callback and catch path.
     */
    private fun setDialog(show: Boolean) {
        if (show)
            dialog?.show()
        else
            dialog?.dismiss()
    }

    /**
     * Empty messages, which optString returns for a missing "message" field, are replaced by "No
     * Data found". The toast uses the application context rather than the activity.
     */
    internal fun toast(mes: String) {
        var mes1 = mes
        if (mes1.isEmpty()) {
            mes1 = "No Data found"
        }
        Toast.makeText(applicationContext, mes1, Toast.LENGTH_SHORT).show()
    }

    /**
     * Cleared before super.onDestroy. Pending calls are not cancelled here, so their callbacks
     * rely on this flag to skip view updates.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    override fun availabilityItemClick(operation: JSONObject) {

    }

    /**
     * Asks for confirmation first. Yes sends the slot's "id" to removeAvail and closes the dialog,
     * while No is handled by RemoveItemDismissListener.
     */
    override fun availabililyRemoveItemClick(operation: JSONObject) {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage("Are you sure to delete this slot?")

            .setPositiveButton("Yes"
            ) { di: DialogInterface, _i: Int ->
                removeAvail(operation.optString("id"))
                di.dismiss()
            }
            .setNegativeButton("No", RemoveItemDismissListener)
            .show()
    }


    /**
     * Deletes availability entry cat on the server. Errors only toast and leave the list as it is.
     */
    private fun removeAvail(cat: String) {
        try {
            setDialog(true)
            restService!!.removeAvailability("Bearer " + user!!.auth, cat)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (isVisible == true) {
                            setDialog(false)
                            try {
                                if (response.body() != null) {
                                    val responses =
                                        JSONObject(response.body()!!.toString())
                                    val status = responses.optString("status")
                                    val message = responses.optString("message")
                                    if (status.equals("success", true)) {
                                        toast(message)
                                        // On success the list is reloaded with the current
                                        // selectedDate and selectedService, so the deleted slot
                                        // disappears.
                                        getAvailabilityList(selectedDate!!, selectedService!!)
                                    } else {
                                        toast(message)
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
                            setDialog(false)
                            toast(t.message ?: "Something went wrong")
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast(e.message ?: "Something went wrong")
            }
        }

    }

    override fun associateItemClick(operation: JSONObject, pos: Int) {

    }
}

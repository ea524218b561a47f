/*
 * Lets the signed-in user edit their profile through one form. onCreate reads a stored user record
 * for its auth token and a profile JSON from the launching intent, uses that JSON to fill the
 * form, and wires the pickers and the submit button. Submit validates the form and sends all text
 * fields in one request. Picking a profile photo or either ID image sends that file right away in
 * its own multipart request. Every request shows the shared progress dialog, toasts the server's
 * message and broadcasts "update_profile" on success. Callbacks skip UI work once isVisible is
 * false.
 */
package com.calvivan.bvcindia.activity

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.User
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.view.circleImage.CircularImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.nguyenhoanglam.imagepicker.model.Config
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.melvivel.senka.view.SpouseDatePickerDialog
import com.melvivel.senka.view.SupportedDatePickerDialog

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is the listener for both the main and the spouse spinner pickers. The two
 * interfaces have different callback methods, onDateSet and onSpouseDateSet, so each dialog's
 * result goes to its own set of day, month and year boxes.
 */
class EditprofileActivity : AppCompatActivity(), SupportedDatePickerDialog.OnDateSetListener,SpouseDatePickerDialog.OnDateSetListener {


    /**
     * Obtained from MainApplication in onCreate before any listener can fire. Each of the four
     * request methods builds its call from it.
     */
    private lateinit var restService: ApiService
    private var dbHelper: DbHelper? = null
    /**
     * Replaced in onCreate by the user parsed from local storage when a non-empty string is
     * stored. Only its auth value is read, as the Bearer token in every request. If nothing is
     * stored, it stays a blank User and the token is whatever that default holds.
     */
    private var user: User? = User()
    private var bottomsheet: Dialog? = null
    private var imagespath: String? = null

    internal var close: ImageView? = null
    internal var submit: Button? = null
    internal var username: EditText? = null
    internal var dateBox: EditText? = null
    internal var monthBox: EditText? = null
    internal var yearBox: EditText? = null
    internal var email: EditText? = null
    internal var occupation: EditText? = null
    internal var fname: EditText? = null
    internal var mName: EditText? = null
    internal var profielpic: CircularImageView? = null
    internal var personalId: TextView? = null
    internal var adhaar: TextView? = null
    internal var personalIdLayout: LinearLayout? = null
    internal var adhaarLayout: LinearLayout? = null
    internal var married: CheckBox? = null
    internal var unmarried: CheckBox? = null
    internal var marriedLayout: LinearLayout? = null
    internal var marriageDate: EditText? = null
    internal var residentialDoor: EditText? = null
    internal var residentialBuildingName: EditText? = null
    internal var residentialAdress: EditText? = null
    internal var residentialCity: EditText? = null
    internal var residentialState: EditText? = null
    internal var officeDoor: EditText? = null
    internal var officeBuildingName: EditText? = null
    internal var officeAddress: EditText? = null
    internal var officeCity: EditText? = null
    internal var officeState: EditText? = null
    internal var spouseName: EditText? = null
    internal var spousedd: EditText? = null
    internal var spousemm: EditText? = null
    internal var spouseyyyy: EditText? = null
    internal var childrens: EditText? = null
    internal var above18: CheckBox? = null
    internal var below18: CheckBox? = null
    internal var spouseLayout: LinearLayout? = null
    internal var yearsLayout: LinearLayout? = null
    /**
     * Set only from the intent's "profile" extra. Besides filling the form, it supplies the phone
     * value sent by all four requests, so every request depends on this extra having been present.
     */
    var profileData: User? = null
    /**
     * File path of the picked first ID image. postIdproof1 reads it, and a successful upload
     * clears it.
     */
    private var idProofPath: String? = null
    private var adhaarPath: String? = null
    private var mobileS: String? = null
    private var mVerificationId: String? = null
    private var userid: String? = null
    /**
     * True from onCreate until onDestroy. Network callbacks check it so they never show dialogs or
     * toasts for an activity that has already been destroyed.
     */
    internal var isVisible: Boolean? = null
    private var progressBarOtp: ProgressBar? = null

    private var dialog: AlertDialog? = null
    /**
     * Captured once when the activity is created. Both spinner pickers open at this date rather
     * than at the value already in the boxes.
     */
    private var currentDate = Calendar.getInstance()
    /**
     * Request codes passed to the image picker and matched again in onActivityResult. Each upload
     * target needs its own value, so the three must stay distinct.
     */
    private var IMAGE_CODE: Int? = 100
    private var ID_PROOF_CODE: Int? = 101
    private var ADHAAR_CODE: Int? = 102

    /**
     * Shared by both wedding-date listeners. After a pick, the next dialog opens at that same date
     * instead of today.
     */
    internal val myCalendar = Calendar.getInstance()
    /**
     * Formats the wedding date as, for example, 2015-11-08. Locale.ENGLISH keeps the digits ASCII
     * whatever the device locale is.
     */
    var sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    /**
     * Zero-pads day and month numbers to two digits, so 7 becomes "07", which is the shape the
     * submitted date strings use.
     */
    var formatter = DecimalFormat("00")
    /**
     * The order matters. Views are looked up before any listener is attached or any field is
     * filled, so every !! below depends on those ids existing in activity_edit_profile.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        isVisible = true
        restService = (application as MainApplication).getClient()
        dbHelper = DbHelper(applicationContext)
        // Only the auth token of this stored record is used later. A null or empty string leaves
        // the default User in place.
        val userString = dbHelper!!.getuserData()
        if (userString != null) {
            if (userString.length > 0) {
                // An anonymous TypeToken subclass keeps the generic User type at runtime so Gson
                // can deserialize into it.
                val userTypeHolder = object : TypeToken<User?>() {}
                user = Gson().fromJson(userString, userTypeHolder.type)
            }

        }

        // One progress dialog is built here and reused by setDialog for every request, so only one
        // instance is ever shown or dismissed.
        val alert = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.progressdialog, null)
        alert.setView(view)
        dialog = alert.create()


        close = findViewById(R.id.iv_close)
        submit = findViewById(R.id.btn_signup)
        username = findViewById(R.id.et_username)
        dateBox = findViewById(R.id.et_date)
        monthBox = findViewById(R.id.et_month)
        yearBox = findViewById(R.id.et_year)
        email = findViewById(R.id.et_email)
        occupation = findViewById(R.id.et_occupation)
        fname = findViewById(R.id.et_fname)
        mName = findViewById(R.id.et_mname)
        profielpic = findViewById(R.id.profilepic)
        personalId = findViewById(R.id.et_personal_id)
        adhaar = findViewById(R.id.et_adhaar_id)
        personalIdLayout = findViewById(R.id.ll_upload_id)
        adhaarLayout = findViewById(R.id.ll_adhaar_id)
        married = findViewById(R.id.cb_married)
        unmarried = findViewById(R.id.cb_unmarried)
        marriedLayout = findViewById(R.id.ll_married)
        marriageDate = findViewById(R.id.et_wending_date)
        residentialDoor = findViewById(R.id.et_resident_door_no)
        residentialBuildingName = findViewById(R.id.et_resident_bulding_name)
        residentialAdress = findViewById(R.id.et_home_address)
        residentialCity = findViewById(R.id.et_resident_city)
        residentialState = findViewById(R.id.et_resident_state)
        officeDoor = findViewById(R.id.et_office_door_no)
        officeBuildingName = findViewById(R.id.et_office_building_name)
        officeAddress = findViewById(R.id.et_office_address)
        officeCity = findViewById(R.id.et_office_city)
        officeState = findViewById(R.id.et_office_state)
        spouseName = findViewById(R.id.et_spouse_name)
        spousedd = findViewById(R.id.et_spouse_date)
        spousemm = findViewById(R.id.et_spouse_month)
        spouseyyyy = findViewById(R.id.et_spouse_year)
        spouseLayout = findViewById(R.id.ll_spouse_dob)
        childrens = findViewById(R.id.et_childrens)
        above18 = findViewById(R.id.cb_above18)
        below18 = findViewById(R.id.cb_below)
        yearsLayout = findViewById(R.id.ll_above18)


        // wedding date is picked with a calendar dialog
        marriageDate!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // The picker's month is zero-based, and Calendar.set expects the same
                    // convention. The formatted text therefore shows the real month, for example
                    // month 10 becomes "11".
                    DatePickerDialog(this@EditprofileActivity, { _, year, month, dayOfMonth ->
                        myCalendar.set(year, month, dayOfMonth)
                        marriageDate!!.setText(sdf.format(myCalendar.time))
                    }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show()
                }
            }
        }
        // Clicking opens the same picker as gaining focus. This lets a second tap on an
        // already-focused field still open the dialog.
        marriageDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DatePickerDialog(this@EditprofileActivity, { _, year, month, dayOfMonth ->
                    myCalendar.set(year, month, dayOfMonth)
                    marriageDate!!.setText(sdf.format(myCalendar.time))
                }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show()
            }
        })
        // Checking married shows the spouse name, spouse date, children, wedding date and
        // age-group views. Unchecking hides them. Setting unmarried to false first keeps the two
        // boxes mutually exclusive.
        married!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    unmarried!!.isChecked = false
                    spouseName!!.visibility = View.VISIBLE
                    spouseLayout!!.visibility = View.VISIBLE
                    childrens!!.visibility = View.VISIBLE
                    marriageDate!!.visibility = View.VISIBLE
                    yearsLayout!!.visibility = View.VISIBLE
                }else{
                    spouseName!!.visibility = View.GONE
                    spouseLayout!!.visibility = View.GONE
                    childrens!!.visibility = View.GONE
                    marriageDate!!.visibility = View.GONE
                    yearsLayout!!.visibility = View.GONE
                }
            }
        })

        // Unchecking married here fires married's own listener with false. That listener hides the
        // spouse-related views, so choosing unmarried hides them too.
        unmarried!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    married!!.isChecked = false
                }
            }
        })

        // The above18 and below18 boxes are kept mutually exclusive. Both may still end up
        // unchecked, which postData sends the same way as below18.
        above18!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    below18!!.isChecked = false
                }
            }
        })
        below18!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    above18!!.isChecked = false
                }
            }
        })
        //setData
        val bundle = intent.extras
        // Only the "profile" extra fills the form. Without it, every field stays empty and
        // profileData stays null.
        if (bundle != null) {
            val profileData = bundle.getString("profile")
            if (profileData != null) {
                val userTypeHolder = object : TypeToken<User?>() {}
                // The parsed User is kept in the field. The local val of the same name holds only
                // the raw JSON string.
                this.profileData =
                    Gson().fromJson(profileData.toString(), userTypeHolder.type)
                // Each view is filled only when its property is non-null, so missing JSON keys
                // leave the layout's default text in place.
                if (this.profileData!!.name != null) {
                    username!!.setText(this.profileData!!.name)
                }
                if (this.profileData!!.email != null) {
                    email!!.setText(this.profileData!!.email)
                }
                if (this.profileData!!.occupation != null) {
                    occupation!!.setText(this.profileData!!.occupation)
                }
                if (this.profileData!!.father_name != null) {
                    fname!!.setText(this.profileData!!.father_name)
                }
                if (this.profileData!!.mother_name != null) {
                    mName!!.setText(this.profileData!!.mother_name)
                }
                // Expects the yyyy-MM-dd shape. For example, "1990-04-07" splits into year 1990,
                // month 04 and day 07, which fill the three boxes in reverse order.
                if (this.profileData!!.dob != null) {
                    val dob = this.profileData!!.dob!!.split("-")
                    dateBox!!.setText(dob[2])
                    monthBox!!.setText(dob[1])
                    yearBox!!.setText(dob[0])
                }
                // A null or empty photo value shows the bundled person_white drawable. Any other
                // string is handed to Glide as the image source.
                if (this.profileData!!.photo != null) {
                    if (this.profileData!!.photo!!.length > 0) {
                        Glide.with(applicationContext).load(this.profileData!!.photo)
                            .into(profielpic!!)
                    } else {
                        Glide.with(applicationContext).load(R.drawable.person_white)
                            .into(profielpic!!)
                    }
                } else {
                    Glide.with(applicationContext).load(R.drawable.person_white).into(profielpic!!)
                }
                if (this.profileData!!.wedding_date != null) {
                    marriageDate!!.setText(this.profileData!!.wedding_date)
                }
                if (this.profileData!!.spouse_name != null) {

                    spouseName!!.setText(this.profileData!!.spouse_name)
                }

                if (this.profileData!!.spouse_dob != null) {
                    // Same yyyy-MM-dd split as the user's own date of birth, going into the three
                    // spouse boxes.
                    val dob = this.profileData!!.spouse_dob!!.split("-")
                    spousedd!!.setText(dob[2])
                    spousemm!!.setText(dob[1])
                    spouseyyyy!!.setText(dob[0])
                }

                if (this.profileData!!.childrens != null) {
                    childrens!!.setText(this.profileData!!.childrens)
                }
                if (this.profileData!!.door_no != null) {
                    residentialDoor!!.setText(this.profileData!!.door_no)
                }


                if (this.profileData!!.building_name != null) {
                    residentialBuildingName!!.setText(this.profileData!!.building_name)
                }

                if (this.profileData!!.address != null) {
                    residentialAdress!!.setText(this.profileData!!.address)
                }

                if (this.profileData!!.city != null) {
                    residentialCity!!.setText(this.profileData!!.city)
                }

                if (this.profileData!!.state != null) {
                    residentialState!!.setText(this.profileData!!.state)
                }

                if (this.profileData!!.office_door_no != null) {
                    officeDoor!!.setText(this.profileData!!.office_door_no)
                }

                if (this.profileData!!.office_building_name != null) {
                    officeBuildingName!!.setText(this.profileData!!.office_building_name)
                }

                if (this.profileData!!.office_address != null) {
                    officeAddress!!.setText(this.profileData!!.office_address)
                }

                if (this.profileData!!.office_city != null) {
                    officeCity!!.setText(this.profileData!!.office_city)
                }

                if (this.profileData!!.office_state != null) {
                    officeState!!.setText(this.profileData!!.office_state)
                }

                // These labels show the server's stored values for the two ID images. After a new
                // pick they are overwritten with the local file path.
                if (this.profileData!!.id_proof1 != null) {
                    personalId!!.setText(this.profileData!!.id_proof1)
                }

                if (this.profileData!!.id_proof2 != null) {
                    adhaar!!.setText(this.profileData!!.id_proof2)
                }


            }
        }
        // Closing behaves like the system back button, so no edits are saved.
        close?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()

            }
        })
        // All three pickers differ only in request code. The code decides which view and which
        // upload method onActivityResult uses when the result comes back.
        profielpic?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Single-selection mode is on, so the result normally holds one image.
                ImagePicker.with(this@EditprofileActivity)
                    .setFolderMode(true)
                    .setFolderTitle("Album")
                    .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                    .setDirectoryName("Image Picker")
                    .setMultipleMode(false)
                    .setShowNumberIndicator(true)
                    .setMaxSize(10)
                    .setLimitMessage("You can select 1 image")
                    .setRequestCode(IMAGE_CODE!!)
                    .start()
            }
        })
        // Picking here ends in postIdproof1, which uploads the file as the id_proof1 part.
        personalIdLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ImagePicker.with(this@EditprofileActivity)
                    .setFolderMode(true)
                    .setFolderTitle("Album")
                    .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                    .setDirectoryName("Image Picker")
                    .setMultipleMode(false)
                    .setShowNumberIndicator(true)
                    .setMaxSize(10)
                    .setLimitMessage("You can select 1 image")
                    .setRequestCode(ID_PROOF_CODE!!)
                    .start()

            }
        })
        // Picking here ends in postProof2, which uploads the file as the id_proof2 part.
        adhaarLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ImagePicker.with(this@EditprofileActivity)
                    .setFolderMode(true)
                    .setFolderTitle("Album")
                    .setRootDirectoryName(Config.ROOT_DIR_DCIM)
                    .setDirectoryName("Image Picker")
                    .setMultipleMode(false)
                    .setShowNumberIndicator(true)
                    .setMaxSize(10)
                    .setLimitMessage("You can select 1 image")
                    .setRequestCode(ADHAAR_CODE!!)
                    .start()

            }
        })

        // Checks run in order and stop at the first failure. Only that one toast is shown, and
        // postData runs only when every required field passes.
        submit!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without a connection, no field is validated and only the connectivity toast
                // appears.
                if (NetworkUtil().isNetworkAvailable(applicationContext)) {
                    if (username!!.text.toString().trim().isEmpty()) {
                        toast("Enter username")
                    } else if (dateBox!!.text.toString().trim().isEmpty()) {
                        toast("Enter date")
                    } else if (monthBox!!.text.toString().trim().isEmpty()) {
                        toast("Enter month")
                    } else if (yearBox!!.text.toString().trim().isEmpty()) {
                        toast("Enter year")
                    } else if (email!!.text.toString().trim().isEmpty()) {
                        toast("Enter Email")

                    } else if(married!!.isChecked){
                        // Spouse name and all three spouse date boxes are required only while
                        // married is checked. Office, address and wedding-date fields are never
                        // required.
                        if (spouseName!!.text.toString().trim().isEmpty()) {
                            toast("Enter Spouse name")
                        } else if (spousedd!!.text.toString().trim().isEmpty()) {
                            toast("Enter Spouse date of birth")
                        } else if (spousemm!!.text.toString().trim().isEmpty()) {
                            toast("Enter Spouse date of birth")
                        } else if (spouseyyyy!!.text.toString().trim().isEmpty()) {
                            toast("Enter Spouse date of birth")
                        }  else {
                            postData()
                        }
                    }else {
                        // When married is unchecked, spouse fields are still sent by postData with
                        // whatever text they hold. Empty date boxes produce "--".
                        postData()
                    }
                } else {
                    toast("No internet connection")
                }
            }
        })

        // Click, long click and focus on any of the three date-of-birth boxes all open the same
        // spinner dialog. Its callback fills all three boxes together.
        dateBox!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dobDialog()
            }

        })

        dateBox!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                dobDialog()
                // Returning false tells Android the long press was not consumed.
                return false
            }
        })
        // Opening on focus also covers reaching the box with the keyboard or the next-field
        // action, not just a tap.
        dateBox!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    dobDialog()

                }
            }
        }
        monthBox!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dobDialog()
            }

        })
        monthBox!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                dobDialog()
                return false
            }
        })
        monthBox!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    dobDialog()

                }
            }
        }
        yearBox!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dobDialog()
            }

        })
        yearBox!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                dobDialog()
                return false
            }
        })
        yearBox!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    dobDialog()

                }
            }
        }



        // The spouse boxes follow the same click, long click and focus pattern, but open the
        // spouse dialog so the result lands in the spouse boxes.
        spousedd!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                spouseDobDialog()
            }

        })

        spousedd!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                spouseDobDialog()
                return false
            }
        })
        spousedd!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    spouseDobDialog()

                }
            }
        }


        spousemm!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                spouseDobDialog()
            }

        })
        spousemm!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                spouseDobDialog()
                return false
            }
        })
        spousemm!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    spouseDobDialog()

                }
            }
        }


        spouseyyyy!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                spouseDobDialog()
            }

        })

        spouseyyyy!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                spouseDobDialog()
                return false
            }
        })
        spouseyyyy!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    spouseDobDialog()

                }
            }
        }



    }

    /**
     * Passing this as the listener routes the chosen date to onDateSet.
     * R.style.SpinnerDatePickerDialogTheme gives the dialog its spinner look.
     */
    private fun dobDialog() {
        val year: Int = currentDate.get(Calendar.YEAR)
        val month: Int = currentDate.get(Calendar.MONTH)
        val day: Int = currentDate.get(Calendar.DAY_OF_MONTH)
        val dlg = SupportedDatePickerDialog(
            this,
            R.style.SpinnerDatePickerDialogTheme,
            this,
            year, month, day
        )
        dlg.show()

    }

    /**
     * Writes all three boxes from one pick. For example, year 1998, month 2 and day 5 become "05",
     * "03" and "1998", which submit as "1998-03-05".
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // The picker's month is zero-based, so 1 is added before padding.
        val formatedMonth = formatter.format(month + 1)
        val formatedDay = formatter.format(dayOfMonth)
        dateBox!!.setText(formatedDay)
        monthBox!!.setText(formatedMonth)
        yearBox!!.setText(year.toString() + "")
    }

    /**
     * Same as dobDialog, except the SpouseDatePickerDialog reports through onSpouseDateSet.
     */
    private fun spouseDobDialog() {
        val year: Int = currentDate.get(Calendar.YEAR)
        val month: Int = currentDate.get(Calendar.MONTH)
        val day: Int = currentDate.get(Calendar.DAY_OF_MONTH)
        val dlg = SpouseDatePickerDialog(
            this,
            R.style.SpinnerDatePickerDialogTheme,
            this,
            year, month, day
        )
        dlg.show()

    }

    /**
     * Same formatting as onDateSet, written to the spouse boxes instead.
     */
    override fun onSpouseDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val formatedMonth = formatter.format(month + 1)
        val formatedDay = formatter.format(dayOfMonth)
        spousedd!!.setText(formatedDay)
        spousemm!!.setText(formatedMonth)
        spouseyyyy!!.setText(year.toString() + "")
    }

    /**
     * Sends name, email, phone, date of birth and the picked photo as multipart parts through
     * restService.updateProfile. Any exception thrown while building the request is caught below,
     * which dismisses the dialog and shows a generic toast.
     */
    private fun postProfilePic() {
        try {
            // The dialog is shown before building the parts, so every exit path must dismiss it,
            // both callbacks and the catch block included.
            setDialog(true)
            val name = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                username!!.text.toString()
            )
            val emailId = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                email!!.text.toString()
            )
            // Phone comes from the intent's profile, not from any editable field. If that extra
            // was missing, this !! throws and the outer catch handles it.
            val phone = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                profileData!!.phone
            )
            // Built from the three boxes in year-month-day order. Empty boxes give "--".
            val dob = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "${yearBox!!.text.toString()}-${monthBox!!.text.toString()}-${dateBox!!.text.toString()}"
            )

            // imagespath is set in onActivityResult just before this method is called. That
            // ordering is why the !! holds.
            val file = File(imagespath!!)
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // The part is named "photo", and its filename is the full local path rather than just
            // the file name.
            val imageBody = MultipartBody.Part.createFormData("photo", imagespath, requestFile)

            // Kept in the shared uploadCall field, overwriting any earlier upload call.
            uploadCall =
                restService.updateProfile("Bearer ${user!!.auth}", name, emailId, phone, dob, imageBody)

            // On Android, Retrofit's enqueue delivers both callbacks on the main thread, so the
            // dialog and toast calls here run on the UI thread.
            uploadCall!!.enqueue(object : Callback<JsonObject?> {
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    // Skipped entirely after onDestroy. In that case the dialog is neither
                    // dismissed nor a toast shown.
                    if (isVisible == true) {
                        setDialog(false)
                        Log.e("dd", "${call.request()}")
                        toast(t.message ?: "Something went wrong")
                    }
                }

                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val main = JSONObject(response.body()!!.toString())
                                val status = main.optString("status")
                                val message = main.optString("message")
                                // The status field is compared case-insensitively, so "Success"
                                // also counts. Only then do other screens listening for
                                // "update_profile" hear about the change.
                                if(status.equals("success", true)){
                                    sendBroadcast(Intent().setAction("update_profile"))
                                }
                                // The message is toasted whether the update succeeded or not. A
                                // missing message key gives "" from optString, which toast turns
                                // into "No Data found".
                                toast(message)
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Reached for failures while building or enqueueing the request, not for network
            // errors, which arrive in onFailure instead.
            e.printStackTrace()
            if (isVisible == true) {
                setDialog(false)
                toast("Something went wrong")
            }
        }
    }

    /**
     * Mirrors postProfilePic, but uploads the image picked for adhaar as the id_proof2 part
     * through restService.updateIdProof2. On success it also clears adhaarPath.
     */
    private fun postProof2() {
        try {
            setDialog(true)
            val name = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                username!!.text.toString()
            )
            val emailId = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                email!!.text.toString()
            )
            val phone = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                profileData!!.phone
            )
            val dob = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "${yearBox!!.text.toString()}-${monthBox!!.text.toString()}-${dateBox!!.text.toString()}"
            )

            // adhaarPath is set in onActivityResult immediately before this call.
            val file = File(adhaarPath!!)
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val imageBody = MultipartBody.Part.createFormData("id_proof2", adhaarPath, requestFile)
            uploadCall =
                restService.updateIdProof2(
                    "Bearer ${user!!.auth}",
                    name,
                    emailId,
                    phone,
                    dob,
                    imageBody
                )

            uploadCall!!.enqueue(object : Callback<JsonObject?> {
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        Log.e("dd", "${call.request()}")
                        toast(t.message ?: "Something went wrong")
                    }
                }

                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)

                        try {
                            if (response.body() != null) {
                                // A body that is not a JSON object makes JSONObject throw
                                // JSONException. The catch below then toasts the parser's message.
                                val main = JSONObject(response.body().toString() ?: "")
                                val status = main.optString("status")
                                val message = main.optString("message")
                                if(status.equals("success", true)){
                                    sendBroadcast(Intent().setAction("update_profile"))
                                    toast(message)
                                    // The path is cleared only after a successful upload. A failed
                                    // one leaves it set and keeps the path shown in the label.
                                    adhaarPath =null
                                }else{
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
     * Mirrors postProof2, but for the first ID image: it sends the id_proof1 part through
     * restService.updateIdProof1 and clears idProofPath on success.
     */
    private fun postIdproof1() {
        try {
            setDialog(true)
            val name = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                username!!.text.toString()
            )
            val emailId = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                email!!.text.toString()
            )
            val phone = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                profileData!!.phone
            )
            val dob = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                "${yearBox!!.text.toString()}-${monthBox!!.text.toString()}-${dateBox!!.text.toString()}"
            )

            val file = File(idProofPath!!)
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // As with the other uploads, the full local path is used as the part's filename.
            val imageBody = MultipartBody.Part.createFormData("id_proof1", idProofPath, requestFile)
            uploadCall =
                restService.updateIdProof1(
                    "Bearer ${user!!.auth}",
                    name,
                    emailId,
                    phone,
                    dob,
                    imageBody
                )

            uploadCall!!.enqueue(object : Callback<JsonObject?> {
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        Log.e("dd", "${call.request()}")
                        toast(t.message ?: "Something went wrong")
                    }
                }

                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val main = JSONObject(response.body().toString() ?: "")
                                val status = main.optString("status")
                                val message = main.optString("message")
                                if(status.equals("success", true)){
                                    sendBroadcast(Intent().setAction("update_profile"))
                                    toast(message)
                                    // The label keeps showing the local path even after this field
                                    // is cleared.
                                    idProofPath =null
                                }else{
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
     * Sends every text field of the form as plain arguments in one restService.updateProfile call.
     * Unlike the uploads, no file is attached.
     */
    private fun postData() {
        try {
            // Married status is sent as "1" when married is checked and "0" otherwise, including
            // when neither box is checked.
            var marriedStatus = "0"
            if(married!!.isChecked){
                marriedStatus = "1"
            }
            else{
                marriedStatus = "0"
            }

            // Sent as "1" only for above18. Both below18 and no selection send "0".
            var children = "0"
            if(above18!!.isChecked){
                children = "1"
            }
            else{
                children = "0"
            }
            // Shown before the call is built, so a failure from a !! below is still dismissed by
            // the catch block.
            setDialog(true)
            // The argument order must match the order of parameters in the ApiService method
            // exactly. The dates are joined as year-month-day from their three boxes each.
            val call = restService.updateProfile("Bearer ${user!!.auth}",
                username!!.text.toString(),email!!.text.toString(),
                profileData!!.phone,"${yearBox!!.text.toString()}-${monthBox!!.text.toString()}-${dateBox!!.text.toString()}",
                occupation!!.text.toString(),fname!!.text.toString(),
                mName!!.text.toString(),spouseName!!.text.toString(),
                "${spouseyyyy!!.text.toString()}-${spousemm!!.text.toString()}-${spousedd!!.text.toString()}",
                residentialAdress!!.text.toString(), officeAddress!!.text.toString(),
                childrens!!.text.toString(),marriageDate!!.text.toString(),residentialDoor!!.text.toString(),
                residentialBuildingName!!.text.toString(),residentialCity!!.text.toString(),residentialState!!.text.toString(),
                officeDoor!!.text.toString(),officeBuildingName!!.text.toString(), officeCity!!.text.toString(),
                officeState!!.text.toString(), marriedStatus,children)
            // This call is held only in a local val, unlike the upload calls, which are stored in
            // uploadCall.
            call.enqueue(object : Callback<JsonObject?> {
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    if (isVisible == true) {
                        setDialog(false)
                        Log.e("dd", "${call.request()}")
                        toast(t.message ?: "Something went wrong")
                    }
                }

                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    if (isVisible == true) {
                        setDialog(false)
                        try {
                            if (response.body() != null) {
                                val main = JSONObject(response.body()!!.toString())
                                val status = main.optString("status")
                                val message = main.optString("message")
                                // The same success check and broadcast as the uploads, so
                                // listeners cannot tell a text update from an image update.
                                if(status.equals("success", true)){
                                    sendBroadcast(Intent().setAction("update_profile"))
                                }
                                toast(message)
                            } else {
                                toast("Something went wrong")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            toast(e.message!!)
                        }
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
     * Works on the single dialog built in onCreate. It does nothing if the dialog was never
     * created.
     */
    fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    /**
     * Chooses the upload by request code. Each branch stores the picked path, updates the related
     * view, then starts that upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For the profile photo, Q and later load the preview from the image's URI and earlier
        // versions from its file path. Both branches store the path and upload from it.
        if (ImagePicker.shouldHandleResult(requestCode, resultCode, data, IMAGE_CODE!!)) {
            val images = ImagePicker.getImages(data)
            for (image: Image in images) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imagespath = image.path
                    Glide.with(applicationContext).load(image.uri).into(profielpic!!)
                    // Called once per returned image. Single-selection mode normally means one
                    // upload.
                    postProfilePic()
                } else {
                    imagespath = image.path
                    Glide.with(applicationContext).load(image.path).into(profielpic!!)
                    postProfilePic()
                }
            }
        }
        else if(ImagePicker.shouldHandleResult(requestCode, resultCode, data, ID_PROOF_CODE!!)){
            // For the first ID image, both SDK branches do the same thing: show the path in the
            // label and upload it.
            val images = ImagePicker.getImages(data)
            for (image: Image in images) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    idProofPath = image.path
                    personalId!!.text =idProofPath
                    postIdproof1()
                } else {
                    idProofPath = image.path
                    personalId!!.text =idProofPath
                    postIdproof1()

                }
            }
        }
        else if(ImagePicker.shouldHandleResult(requestCode, resultCode, data, ADHAAR_CODE!!)){
            // For the adhaar image, both SDK branches likewise show the path and upload through
            // postProof2.
            val images = ImagePicker.getImages(data)
            for (image: Image in images) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    adhaarPath = image.path
                    adhaar!!.text = adhaarPath
                    postProof2()
                } else {
                    adhaarPath = image.path
                    adhaar!!.text = adhaarPath
                    postProof2()
                }
            }
        }
        // Called for every request code after the branches above, so results meant for the
        // superclass still reach it.
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Holds the most recently started image upload. Each upload method overwrites it.
     */
    private var uploadCall: Call<JsonObject>? = null
    /**
     * Clearing isVisible before teardown makes any callback that arrives later skip its dialog and
     * toast work.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }

    /**
     * Falls back to "No Data found" for an empty message, for example when the server reply has no
     * message field. It uses the application context so it still works from callbacks.
     */
    fun toast(mes: String) {
        val message = if (mes.isNullOrEmpty()) {
            "No Data found"
        } else mes
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}

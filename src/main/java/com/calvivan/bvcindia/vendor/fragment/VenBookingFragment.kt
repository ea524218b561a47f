/*
 * Shows one day's bookings for the signed-in vendor and takes each one through start and
 * completion. The date picker and the reload icon both call getBookings, which rebuilds the list
 * adapter; the adapter calls bookingItemClick or bookingBillingItemClick back for a row. Starting
 * sends the booking id with the OTP typed in a bottom sheet. Completing collects bill rows in a
 * dialog, turns them into a JSON bill in billOf, shows its totals in a confirm sheet and sends it.
 * Every call goes through enqueueAnswer, gated on isVisible, and reloads the list on success;
 * auth_required signs the vendor out.
 */
package com.calvivan.bvcindia.vendor.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.MainApplication
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.activity.SplashActivity_kotlin
import com.calvivan.bvcindia.model.VendorUser
import com.calvivan.bvcindia.utils.ApiService
import com.calvivan.bvcindia.utils.DbHelper
import com.calvivan.bvcindia.utils.NetworkUtil
import com.calvivan.bvcindia.utils.enqueueAnswer
import com.calvivan.bvcindia.vendor.adapter.VenBookingHistoryAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject


import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The vendor's bookings of one date: a booked one is started with the customer's OTP, an ongoing one is billed and completed.
 */
class VenBookingFragment : Fragment(), VenBookingHistoryAdapter.BookingHistoryOnClickListener {

    private var restService: ApiService? = null
    private var user: VendorUser? = null
    private var dialog: AlertDialog? = null
    /**
     * Set in onViewCreated and cleared in onDestroy; callbacks test it with == true, so answers
     * that arrive after that are dropped.
     */
    private var isVisible: Boolean? = null

    private var bookingList: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var empty: TextView? = null
    private var dateView: TextView? = null

    /**
     * The selected date, shared by the picker and getBookings; it starts at today and lasts as
     * long as this fragment instance.
     */
    private val calendar = Calendar.getInstance()
    /**
     * An English locale keeps the digits of the sent date in plain ASCII, whatever the device
     * language is.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ven_fragment_booking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        restService = (requireActivity().application as MainApplication).client

        // Built once and reused by start and complete through setDialog; the user cannot cancel
        // it.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(layoutInflater.inflate(R.layout.progressdialog, null))
        builder.setCancelable(false)
        dialog = builder.create()

        // The stored vendor holds the token every call below sends after "Bearer ".
        val userData = DbHelper(requireActivity()).getuserData()
        if (userData != null && userData.isNotEmpty()) user = Gson().fromJson(userData, VendorUser::class.java)

        dateView = view.findViewById(R.id.tv_date)
        bookingList = view.findViewById(R.id.rv_booking)
        progressBar = view.findViewById(R.id.progress3)
        empty = view.findViewById(R.id.tv_empty)
        // Both start hidden: getBookings shows the spinner, and the empty label is set only when
        // an answer arrives.
        progressBar!!.visibility = View.GONE
        empty!!.visibility = View.GONE
        bookingList!!.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)

        dateView!!.text = sdf.format(calendar.time)
        dateView!!.setOnClickListener {
            // The picker opens on the current selection; the month it returns starts at zero, as
            // Calendar.set expects, so it is passed on unchanged.
            DatePickerDialog(requireActivity(), { _, year, month, day ->
                calendar.set(year, month, day)
                dateView!!.text = sdf.format(calendar.time)
                // Picking a date reloads the list at once.
                getBookings()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        view.findViewById<ImageView>(R.id.iv_reload).setOnClickListener { getBookings() }
        getBookings()
    }

    /**
     * Lists the bookings of the chosen date (vendor_app.php auth_get=bookings).
     */
    private fun getBookings() {
        // When offline, the list keeps what it last showed and the spinner is not started.
        if (!NetworkUtil().isNetworkAvailable(getActivity())) {
            toast("No internet connection")
            return
        }
        progressBar!!.visibility = View.VISIBLE
        // onDone hides the spinner for every outcome, success or not.
        restService!!.venGetHistory("Bearer " + user?.auth, sdf.format(calendar.time))
            .enqueueAnswer({ isVisible == true }, ::toast, ::signOut, { progressBar!!.visibility = View.GONE }) { json, _ ->
                val data = json.optJSONArray("data") ?: JSONArray()
                // A new adapter for each answer replaces the old list entirely; a missing "data"
                // array shows as an empty list with the empty label.
                bookingList!!.adapter = VenBookingHistoryAdapter(requireActivity(), data, this@VenBookingFragment)
                empty!!.visibility = if (data.length() > 0) View.GONE else View.VISIBLE
            }
    }

    /**
     * A booked row: the detail sheet, where the customer's OTP starts the service.
     */
    override fun bookingItemClick(operation: JSONObject) {
        // Built anew on each tap, so no OTP from an earlier sheet carries over.
        val sheet = BottomSheetDialog(requireActivity(), R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.ven_booking_detail_popup, null)
        sheet.setContentView(view)
        view.findViewById<TextView>(R.id.tv_name).text = operation.optString("name")
        view.findViewById<TextView>(R.id.tv_phone).text = operation.optString("phone")
        view.findViewById<TextView>(R.id.tv_time).text = operation.optString("start_at")
        view.findViewById<TextView>(R.id.tv_id).text = "Booking #" + operation.optString("id")
        val otp = view.findViewById<EditText>(R.id.et_otp)
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(DetailDismissListener(sheet))
        view.findViewById<Button>(R.id.btn_start).setOnClickListener {
            // The OTP is trimmed before both the test and the sending; it is checked before the
            // network, so an empty entry is caught offline too.
            if (otp.text.toString().trim().isEmpty()) {
                toast("Enter the customer's OTP")
            } else if (!NetworkUtil().isNetworkAvailable(getActivity())) {
                toast("No internet connection")
            } else {
                startService(operation.optString("id"), otp.text.toString().trim(), sheet)
            }
        }
        sheet.show()
    }

    /** A wrong OTP keeps the sheet open for another try. */
    private fun startService(bookingId: String, otp: String, sheet: BottomSheetDialog) {
        setDialog(true)
        // The sheet is dismissed inside onSuccess, after onDone has already closed the progress
        // dialog.
        restService!!.startService("Bearer " + user?.auth, bookingId, otp)
            .enqueueAnswer({ isVisible == true }, ::toast, ::signOut, { setDialog(false) }) { _, message ->
                sheet.dismiss()
                toast(if (message.isEmpty()) "Service started" else message)
                getBookings()
            }
    }

    /**
     * An ongoing row: the billing dialog, whose rows BillingAddListener adds and its listeners total with 18 % GST.
     */
    override fun bookingBillingItemClick(operation: JSONObject) {
        // A plain Dialog that setContentView below sizes to match the parent both ways; bill rows
        // go into ll_services.
        val billing = Dialog(requireActivity(), R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.ven_billing_popup, null)
        val services = view.findViewById<LinearLayout>(R.id.ll_services)
        val tax = view.findViewById<TextView>(R.id.tv_tax)
        val total = view.findViewById<TextView>(R.id.tv_total)
        val scroll = view.findViewById<ScrollView>(R.id.scroll)
        val remarks = view.findViewById<EditText>(R.id.et_remarks)
        view.findViewById<TextView>(R.id.tv_name).text = operation.optString("name") + " - Booking #" + operation.optString("id")
        // Both totals read zero until rows are added.
        tax.text = resources.getString(R.string.rupees) + " 0"
        total.text = resources.getString(R.string.rupees) + " 0"

        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener(DismissDialogListener(billing))
        // BillingAddListener is given the row container, both total labels and the scroll view,
        // plus this fragment for its toast.
        view.findViewById<TextView>(R.id.tv_add).setOnClickListener(BillingAddListener(this, services, tax, total, scroll))
        view.findViewById<Button>(R.id.btn_complete).setOnClickListener {
            // A null bill means billOf has already toasted the problem, so the dialog stays open
            // for editing.
            val bill = billOf(services)
            if (bill != null) completeSheet(operation.optString("id"), bill, remarks.text.toString().trim(), billing)
        }
        billing.setCancelable(true)
        billing.setContentView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        billing.show()
    }

    /**
     * The bill as additional_services ({services: [{name, price, qty, amount}], amount_sub_total, amount_gst,
     * amount_total}); blank rows and rows of quantity 0 are left out. Null, after a toast, when a row is incomplete.
     */
    private fun billOf(services: LinearLayout): JSONObject? {
        val list = JSONArray()
        var subTotal = 0
        // Rows are read in on-screen order, and each one must contain et_name, et_price and
        // tv_count.
        for (i in 0 until services.childCount) {
            val row = services.getChildAt(i)
            val name = row.findViewById<EditText>(R.id.et_name).text.toString().trim()
            val price = row.findViewById<EditText>(R.id.et_price).text.toString().trim()
            // A count that is not a whole number is taken as 0, which drops the row.
            val qty = row.findViewById<TextView>(R.id.tv_count).text.toString().trim().toIntOrNull() ?: 0
            // A row is skipped when its name and price are both blank, or when its count is 0 or
            // less, even if name and price are filled.
            if ((name.isEmpty() && price.isEmpty()) || qty <= 0) continue
            // Prices must be whole numbers: "500" passes, while "499.50" or an empty price gives
            // null and stops the whole bill.
            val unit = price.toIntOrNull()
            if (name.isEmpty() || unit == null) {
                toast("Enter the name and price of every service")
                return null
            }
            // Example: price 500 with count 2 adds 1000, and the row's amount is "1000".
            subTotal += unit * qty
            val item = JSONObject()
            item.put("name", name)
            item.put("price", unit.toString())
            item.put("qty", qty.toString())
            item.put("amount", (unit * qty).toString())
            list.put(item)
        }
        // Dividing by 100.0 gives a fractional tax: a subtotal of 1000 gives 180.0, and a subtotal
        // of 333 gives 59.94.
        val gst = subTotal * 18 / 100.0
        val bill = JSONObject()
        bill.put("services", list)
        bill.put("amount_sub_total", subTotal.toString())
        // Tax and total get two decimals in an English locale, such as "180.00" and "1180.00",
        // while the subtotal stays a plain integer string such as "1000". With no rows kept, all
        // three are zero and the service list is empty.
        bill.put("amount_gst", String.format(Locale.ENGLISH, "%.2f", gst))
        bill.put("amount_total", String.format(Locale.ENGLISH, "%.2f", subTotal + gst))
        return bill
    }

    /**
     * The complete sheet: the bill's totals, and Confirm to close the booking with it.
     */
    private fun completeSheet(bookingId: String, bill: JSONObject, remarks: String, billing: Dialog) {
        // Shows the totals exactly as billOf formatted them, each after the rupee sign.
        val sheet = BottomSheetDialog(requireActivity(), R.style.BottomDialogs)
        val view = layoutInflater.inflate(R.layout.ven_complete_popup, null)
        sheet.setContentView(view)
        val rupees = resources.getString(R.string.rupees) + " "
        view.findViewById<TextView>(R.id.tv_sub_total).text = rupees + bill.optString("amount_sub_total")
        view.findViewById<TextView>(R.id.tv_gst).text = rupees + bill.optString("amount_gst")
        view.findViewById<TextView>(R.id.tv_grand_total).text = rupees + bill.optString("amount_total")
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(CompleteDismissListener(sheet))
        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The network is checked when Confirm is tapped, not when the sheet opens.
            if (NetworkUtil().isNetworkAvailable(getActivity())) {
                completeService(bookingId, bill, remarks, sheet, billing)
            } else {
                toast("No internet connection")
            }
        }
        sheet.show()
    }

    private fun completeService(bookingId: String, bill: JSONObject, remarks: String, sheet: BottomSheetDialog, billing: Dialog) {
        setDialog(true)
        // The total goes out twice, inside the bill and as a separate argument read from it.
        restService!!.completeService("Bearer " + user?.auth, bookingId, bill, bill.optString("amount_total"), remarks)
            .enqueueAnswer({ isVisible == true }, ::toast, ::signOut, { setDialog(false) }) { _, message ->
                sheet.dismiss()
                // Both layers close only on success; after an error they stay open, so the vendor
                // can tap Confirm again.
                billing.dismiss()
                toast(if (message.isEmpty()) "Service completed" else message)
                getBookings()
            }
    }

    /**
     * The token was refused: forget the stored vendor and restart at the splash.
     */
    private fun signOut(message: String) {
        toast(message)
        // DbHelper and the Intent need an attached activity, and requireActivity throws without
        // one.
        DbHelper(requireActivity()).deleteUserData()
        val intent = Intent(requireActivity(), SplashActivity_kotlin::class.java)
        // The cleared task removes the vendor screens from the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun setDialog(show: Boolean) {
        if (show) dialog?.show() else dialog?.dismiss()
    }

    override fun onDestroy() {
        isVisible = false
        // Dismissed so the progress window is not left over a destroyed screen while a call is
        // pending.
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Also used by BillingAddListener. An empty message shows as "No Data found".
     */
    fun toast(mes: String) {
        // A detached fragment has no activity, so the toast is skipped instead of failing.
        val context = getActivity() ?: return
        Toast.makeText(context, if (mes.isEmpty()) "No Data found" else mes, Toast.LENGTH_SHORT).show()
    }
}

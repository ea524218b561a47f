/*
 * Appends one editable availability row to the time list on each click and gives that row its own
 * remove, time-picker and save handlers. The three Ref holders are read only when a handler runs.
 * By then their elements must hold the row list LinearLayout, the title EditText and the
 * ScrollView. The row keeps its times as text at child indexes 0 and 2 of a shared parent layout.
 * The pickers write those slots, and save reads them back before passing everything to the
 * activity's submitTime.
 */
package com.calvivan.bvcindia.vendor.activity

import android.app.TimePickerDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.NetworkUtil

import java.util.Calendar

import kotlin.jvm.internal.Ref

class AddTimeRowClickListener(private val activity: VenAvailabilityActivity, private val timelayout: Ref.ObjectRef<View>, private val title: Ref.ObjectRef<View>, private val scroll: Ref.ObjectRef<View>) : View.OnClickListener{

    override fun onClick(v: View?) {
        // Inflated with no parent, so root layout_ attributes in the item XML are not applied, and
        // the row takes default params from addView below.
        val child = LayoutInflater.from(activity).inflate(R.layout.ven_availability_time_item, null)
        val startTime = child.findViewById<TextView>(R.id.et_start_time)
        val endTime = child.findViewById<TextView>(R.id.et_end_time)
        val qty = child.findViewById<EditText>(R.id.et_qty)
        val clickedsave = child.findViewById<ImageView>(R.id.iv_save)
        val clickedRemove = child.findViewById<ImageView>(R.id.iv_remove)

        clickedRemove.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View?) {
                // Every row must be a LinearLayout with an ImageView at index 1, or the casts
                // throw.
                val childtotal = (timelayout.element as LinearLayout).childCount
                for(i in 0 until childtotal)
                {
                    val row = (timelayout.element as LinearLayout).getChildAt(i)
                    val rowRemove = (row as LinearLayout).getChildAt(1)
                    // Matches on the id given at creation, which no other row carries.
                    if(((rowRemove as ImageView).id == clickedRemove.id))
                    {
                        (timelayout.element as LinearLayout).removeViewAt(i)
                        // The break matters because removeViewAt shrinks the count and shifts
                        // later indexes, so continuing to childtotal would read past the end. With
                        // rows A, B and C and B's button clicked, i=1 matches and only B is
                        // removed.
                        break;
                    }
                }
            }

        })

        // The save icon starts hidden, though its listener is still attached below.
        clickedsave.visibility = View.GONE


            startTime.setOnClickListener(object : View.OnClickListener{
                override fun onClick(it: View?) {
                    val c = Calendar.getInstance()
                    // IntRef lets the picker lambda assign these values; first they give the
                    // dialog its starting hour and minute, taken from the current time.
                    val hour = Ref.IntRef()
                    hour.element = c.get(Calendar.HOUR_OF_DAY)
                    val minute = Ref.IntRef()
                    minute.element = c.get(Calendar.MINUTE)

                    val tpd = TimePickerDialog(activity,TimePickerDialog.OnTimeSetListener { view, hourOfDay, minutes ->
                        hour.element = hourOfDay
                        minute.element = minutes

                        // Nothing is zero-padded, so hour 9 and minute 5 give "9:5". hourOfDay is
                        // 0..23 even though the picker shows a 12-hour view.
                        val time = hourOfDay.toString() + ":" + minutes
                        ((startTime.parent as LinearLayout).getChildAt(0) as TextView).setText(time)
                    }, hour.element, minute.element, false)
                    tpd.show()
                }
            })

            endTime.setOnClickListener(object : View.OnClickListener{
                override fun onClick(it: View?) {
                    val c = Calendar.getInstance()
                    val hour = Ref.IntRef()
                    hour.element  = c.get(Calendar.HOUR_OF_DAY)
                    val minute = Ref.IntRef()
                    minute.element  = c.get(Calendar.MINUTE)

                    val tpd = TimePickerDialog(activity,TimePickerDialog.OnTimeSetListener { view, hourOfDay, minutes ->
                        hour.element  =  hourOfDay
                        minute.element  = minutes

                        // Same as the start picker, but the result goes to child 2 of the row.
                        val time =  hourOfDay.toString() + ":" +  minutes
                        ((endTime.parent as LinearLayout).getChildAt(2) as TextView).setText(time)
                    }, hour.element, minute.element , false)
                    tpd.show()
                }
            })

            clickedsave.setOnClickListener(object : View.OnClickListener{
                override fun onClick(it: View?) {
                    // Checks run in a fixed order and stop at the first failure with one toast:
                    // network, main category, sub category, title, quantity, then both times.
                    if (NetworkUtil().isNetworkAvailable(activity.applicationContext)) {
                        // Both times are read from endTime's parent, at the same indexes the
                        // pickers fill.
                        val startTimeString = ((endTime.parent as LinearLayout).getChildAt(0) as TextView).text.toString()
                        val endTimeString = ((endTime.parent as LinearLayout).getChildAt(2) as TextView).text.toString()
                        // A null selection, or the placeholder "Main Service Category" in any
                        // letter case, counts as no category.
                        if (activity.category!!.selectedItem != null && !activity.category!!.selectedItem.toString().equals("Main Service Category", true)) {
                            if (activity.selectedSubCat == null) {
                                activity.toast("Select Sub Service Category")
                                return
                            }
                            val titleText = (title.element as EditText).text.toString()
                            if (titleText.trim().isEmpty()) {
                                activity.toast("Enter Title")
                                return
                            }
                            // When text still equals From or To, the picker for that time was
                            // never used.
                            if (qty.text.trim().length > 0) {
                                if (startTimeString.equals("From")) {
                                    activity.toast("Select From Time")
                                    return
                                }
                                if (endTimeString.equals("To")) {
                                    activity.toast("Select To Time")
                                    return
                                }
                                // The row layout itself is passed along with the values, and the
                                // title is read again untrimmed.
                                activity.submitTime(activity.selectedSubCat!!, startTimeString, endTimeString, qty.text.toString(), (title.element as EditText).text.toString(), (clickedsave.parent as LinearLayout))
                            } else {
                                activity.toast("Enter Quantity")
                            }
                        } else {
                            activity.toast("Select Main Service Category")
                        }
                    } else {
                        activity.toast("No internet connection")
                    }
                }
            })


        // The remove button gets a new id of its own, matched by the remove listeners
        clickedRemove.id = View.generateViewId()
        (timelayout.element as LinearLayout).addView(child)
    ( scroll.element as ScrollView).scrollTo(0, (scroll.element as ScrollView).bottom);
    }
}

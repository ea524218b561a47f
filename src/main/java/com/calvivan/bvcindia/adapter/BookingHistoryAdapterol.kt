/*
 * Shows a searchable list of bookings and reports taps to the listener passed in. Each row carries
 * the vendor name, booking title, status, OTP and date-time text. Two lists are kept: allArrayList
 * is the full set the search scans, and modelArrayList is what the rows display. Running the
 * filter from getFilter matches the query against vendor names and swaps the displayed list for
 * the matches. update replaces the full set and refills the displayed list.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.model.BookingModel

class BookingHistoryAdapterol(
    private val context: Context,
    private var modelArrayList: ArrayList<BookingModel>,
    private var allArrayList: ArrayList<BookingModel>,
    private val studioItemClick: BookingHistoryAdapterol.BookingHistoryOnClickListener
) : RecyclerView.Adapter<BookingHistoryAdapterol.MyViewHolder>(), Filterable {



    interface BookingHistoryOnClickListener {
        fun associateItemClick(operation: BookingModel, pos: Int)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var title: TextView = view.findViewById(R.id.tv_title)
        internal var bookid: TextView = view.findViewById(R.id.tv_id)
        internal var time: TextView = view.findViewById(R.id.tv_time)

        internal var otp: TextView = view.findViewById(R.id.tv_otp)
        internal var otpTitle: TextView = view.findViewById(R.id.tv_otptitle)

        internal var cardView: RelativeLayout = view.findViewById(R.id.ll_layout)
        internal var viewStatus: TextView = view.findViewById(R.id.tv_view_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.booking_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The listener is reset on each bind, so a recycled row reports the booking it was last
        // bound to.
        holder.cardView.setOnClickListener {
            studioItemClick.associateItemClick(
                modelArrayList[position],
                position
            )
        }



        holder.title.text = modelArrayList[position].vendor_name

        // The OTP text is cleared when there is none, so that a recycled holder does not keep the
        // previous booking's code.
        if(modelArrayList[position].otp!=null)
        {
            holder.otpTitle.text=("OTP : ")
            holder.otp.text = modelArrayList[position].otp
        }else
        {
          holder.otp.text = ""
        }

        holder.viewStatus.text = modelArrayList[position].status

        holder.bookid.text = modelArrayList[position].title;

        holder.time.text =
            "Date & Time " + modelArrayList[position].booked_date + " " + modelArrayList[position].created_at


    }

    override fun getItemCount(): Int {
        return modelArrayList.size
    }



    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * One filter is created per adapter, so every getFilter call returns this same instance.
     */
    private val mFilter =
        ItemFilter()

    private inner class ItemFilter : Filter() {
        // Android's Filter runs this on a worker thread and publishResults on the UI thread. It
        // builds a new list and leaves allArrayList unchanged. Matching is a lower-cased substring
        // test. For example, the query "Ab" becomes "ab" and keeps "Cab Co", because "cab co"
        // contains it. An empty query keeps every row, since every string contains the empty
        // string.
        override fun performFiltering(constraint: CharSequence): FilterResults {

            val filterString = constraint.toString().toLowerCase()
            val results = FilterResults()
            val count = allArrayList.size
            val nlist =
                ArrayList<BookingModel>(count)
            var filterableString: String
            for (i in 0 until count) {
                // Every vendor_name must be non-null, because the not-null assertion throws on a
                // null name and stops the filtering.
                filterableString = allArrayList[i].vendor_name!!
                // Entries without a vendor name are always kept
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(allArrayList[i])
                } else if (filterableString.isEmpty()) {
                    nlist.add(allArrayList[i])
                }
            }
            results.values = nlist
            results.count = nlist.size
            return results
        }

        override fun publishResults(
            constraint: CharSequence,
            results: FilterResults
        ) {
            // The cast holds because performFiltering always stores an ArrayList. From here on,
            // the displayed list is that fresh list rather than the one given to the constructor,
            // so later update calls clear and refill it instead.
            modelArrayList = results.values as ArrayList<BookingModel>
            notifyDataSetChanged()
        }
    }

    /**
     * This replaces the full list the filter searches, then clears and refills whichever list is
     * shown now. Passing that same list leaves the shown list empty, since clear runs before addAll.
     */
    fun update(array: ArrayList<BookingModel>) {
        allArrayList = ArrayList(array)
        modelArrayList.clear()
        modelArrayList.addAll(array)
        notifyDataSetChanged()
    }


}

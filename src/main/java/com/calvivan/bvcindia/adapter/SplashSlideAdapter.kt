/*
 * Builds each ViewPager page as a centred text view made in code, showing the app name and the
 * page's place among all pages; subclasses change only the page count, which is four by default.
 */
package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.calvivan.bvcindia.R

/**
 * The pages of the first-run slideshow: one plain page each.
 */
open class SplashSlideAdapter(private val context: Context, private val pages: Int = 4) : PagerAdapter() {

    override fun getCount(): Int = pages

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = TextView(context)
        page.gravity = Gravity.CENTER
        // Positions start at zero, so with four pages the page at position 2 reads "3 / 4".
        page.text = context.getString(R.string.app_name) + "\n" + (position + 1) + " / " + pages
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }
}

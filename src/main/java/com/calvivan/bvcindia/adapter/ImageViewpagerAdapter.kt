package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData
import org.json.JSONArray

/**
 * The pages of an image slider: one image per slide object ("image" path); a tap calls imageOnClick().
 */
class ImageViewpagerAdapter(
        private val context: Context,
        private val slides: JSONArray,
        private val listener: ImageOnClick
) : PagerAdapter() {

    /** How each page's image is fitted: cropped to fill in the sliders, whole in the full-screen viewer. */
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    interface ImageOnClick {
        fun imageOnClick()
    }

    override fun getCount(): Int = slides.length()

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(context)
        image.scaleType = scaleType
        image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A slide is an object with its relative image path under "image"; a plain string entry
        // is taken as the path itself.
        val path = slides.optJSONObject(position)?.optString("image") ?: slides.optString(position)
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + path)
            .placeholder(R.drawable.placeholder_small)
            .into(image)
        image.setOnClickListener { listener.imageOnClick() }
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }
}

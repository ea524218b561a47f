package com.calvivan.bvcindia.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.utils.GlobalData
import org.json.JSONArray

/**
 * The pages of an image slider: one image per slide object ("image" path) in a page of its own,
 * with the id iv_image that ParallaxPageTransformer moves; a tap on a page calls imageOnClick().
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

    /**
     * The count follows the array, so changing slides needs notifyDataSetChanged.
     */
    override fun getCount(): Int = slides.length()

    /**
     * The page object is the view itself, so this is an identity check.
     */
    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = FrameLayout(context)
        val image = ImageView(context)
        image.id = R.id.iv_image
        // scaleType is read only when a page is created. Set it before the pager builds its pages,
        // because pages already built keep the old value.
        image.scaleType = scaleType
        page.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A slide is an object with its relative image path under "image"; a plain string entry
        // is taken as the path itself.
        val path = slides.optJSONObject(position)?.optString("image") ?: slides.optString(position)
        Glide.with(context)
            .load(GlobalData.IMAGE_BASE_URL + path)
            .placeholder(R.drawable.placeholder_small)
            .into(image)
        // The ImageView itself is not clickable, so taps reach this page listener.
        page.setOnClickListener { listener.imageOnClick() }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        // Nothing is cached: a page that comes back is built again and its image is reloaded.
        container.removeView(page as View)
    }
}

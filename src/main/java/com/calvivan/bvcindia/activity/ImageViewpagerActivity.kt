package com.calvivan.bvcindia.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.calvivan.bvcindia.R
import com.calvivan.bvcindia.adapter.ImageViewpagerAdapter
import org.json.JSONArray
import org.json.JSONException

/**
 * Full-screen viewer of a slider's images ("list": the slides as a JSON array string), opened at page "pos".
 */
class ImageViewpagerActivity : AppCompatActivity(), ImageViewpagerAdapter.ImageOnClick {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewpager)
        val pager = findViewById<ViewPager>(R.id.image_pager)
        val close = findViewById<ImageView>(R.id.iv_close)

        // A missing or unparsable list (the callers send "null" when they have none) shows no pages.
        val slides = try {
            JSONArray(intent.getStringExtra("list") ?: "[]")
        } catch (e: JSONException) {
            JSONArray()
        }
        // This activity is the tap listener, and its imageOnClick does nothing.
        val adapter = ImageViewpagerAdapter(this, slides, this)
        // The whole image fits inside the page and keeps its ratio.
        adapter.scaleType = ImageView.ScaleType.FIT_CENTER
        pager.adapter = adapter
        // With no "pos" the pager opens on page 0. ViewPager clamps an out-of-range page to the
        // first or last one.
        pager.currentItem = intent.getIntExtra("pos", 0)

        close.setOnClickListener { finish() }
    }

    /** A tap on an image here does nothing: the viewer is already full screen. */
    override fun imageOnClick() {
    }
}

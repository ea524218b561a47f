/*
 * Clips each frame to the largest circle centred in the view and then lets the normal ImageView
 * drawing run inside that clip, so any image shows as a round picture.
 */
package com.calvivan.bvcindia.view.circleImage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView drawn as a circle: profile pictures.
 */
class CircularImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * Kept as a field and reset on every draw, so onDraw allocates no new Path.
     */
    private val circle = Path()

    override fun onDraw(canvas: Canvas) {
        circle.reset()
        // The radius is half the shorter side, so a 200x120 view gets a circle of radius 60
        // centred at (100, 60).
        circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW)
        // The clip has to come before super.onDraw; if it came after, the image would already be
        // drawn unclipped.
        canvas.clipPath(circle)
        super.onDraw(canvas)
    }
}

package com.calvivan.bvcindia.view.chipview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A row of chips; the screens declare it and set nothing on it.
 */
class ChipCloud(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)

package com.calvivan.bvcindia.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The password field of the login, sign-up and reset screens.
 */
class EditTextPassword(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)

package com.calvivan.bvcindia.view

import android.text.method.PasswordTransformationMethod

/**
 * Masks the characters of a password field.
 */
class MyPasswordTransformationMethod : PasswordTransformationMethod()

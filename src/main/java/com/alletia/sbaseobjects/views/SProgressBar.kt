/*
 * A ProgressBar whose colour can be set in code. setProgressColor tints both the indeterminate and
 * the determinate drawables with one colour.
 */
package com.alletia.sbaseobjects.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

class SProgressBar(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {

    fun setProgressColor(color: Int) {
        indeterminateTintList = ColorStateList.valueOf(color)
        progressTintList = ColorStateList.valueOf(color)
    }
}

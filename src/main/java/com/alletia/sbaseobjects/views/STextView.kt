package com.alletia.sbaseobjects.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * An AppCompatTextView usable in layout XML that adds no behaviour of its own.
 */
class STextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)

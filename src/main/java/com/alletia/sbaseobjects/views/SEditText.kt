/*
 * An AppCompatEditText usable in layout XML that adds no behaviour of its own.
 */
package com.alletia.sbaseobjects.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class SEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs)

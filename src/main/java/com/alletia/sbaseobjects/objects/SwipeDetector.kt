/*
 * Sends every touch on the given view through a gesture detector driven by the swipe listener, and
 * falls back to the view's own touch handling.
 */
package com.alletia.sbaseobjects.objects

import android.view.View
import androidx.core.view.GestureDetectorCompat
import com.alletia.sbaseobjects.listeners.SwipeGestureListener

class SwipeDetector(private val view: View, private val swipeListener: SwipeGestureListener) {

    private val gestureDetector by lazy {
        GestureDetectorCompat(view.context, swipeListener)
    }

    init {
        view.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event) || v.onTouchEvent(event)
        }
    }
}

// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): an ImageView that,
// while zoomable, scales itself around the fingers with a pinch (1x to 3x) and takes the touches;
// not zoomable it is a plain ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

open class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {

    private var zoomable = true

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = (scaleX * detector.scaleFactor).coerceIn(1f, 3f)
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) {
            scaleX = 1f
            scaleY = 1f
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (zoomable) scaleDetector.onTouchEvent(event)
        return super.onTouchEvent(event) || zoomable
    }
}

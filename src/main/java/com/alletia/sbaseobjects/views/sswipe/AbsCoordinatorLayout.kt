package com.alletia.sbaseobjects.views.sswipe

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Holds a SwipeLayout whose content can be dragged between anchors; subclasses place the views
 * and follow the movement.
 */
abstract class AbsCoordinatorLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    protected val mForegroundView: SwipeLayout = SwipeLayout(context, this)

    init {
        addView(mForegroundView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Called after every layout pass, once all sibling views have their size.
     */
    abstract fun doInitialViewsLocation()

    /**
     * globalPercent runs from the first anchor (0) to the last (1); index is the pair of anchors
     * the view is between and relativePercent its place from anchor index (0) to index + 1 (1).
     */
    abstract fun onTranslateChange(globalPercent: Float, index: Int, relativePercent: Float)

    /**
     * The view came back to its resting place (translation 0) at the end of a movement.
     */
    abstract fun onClosed()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        post { doInitialViewsLocation() }
    }
}

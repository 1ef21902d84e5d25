/*
 * Wraps a foreground view in the internal swipe layout from the base class (mForegroundView) and
 * shifts optional left and right background views while the foreground is dragged. The init block
 * reads the three view ids and a background-effect strength from XML attributes.
 * doInitialViewsLocation resolves those ids in the parent, moves the foreground into the swipe
 * layout and anchors it, once. onTranslateChange then moves the background views by a fraction of
 * their width on each step and reports when a drag starts, while close and onClosed bracket a
 * closing animation through the closing flag.
 */
package com.alletia.sswipe

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.alletia.sbaseobjects.R
import com.alletia.sbaseobjects.views.sswipe.AbsCoordinatorLayout
import com.alletia.sbaseobjects.views.sswipe.SSwipeListener
import com.alletia.sbaseobjects.views.sswipe.SwipeLayout

/**
 * Layout which makes it easy to swipe an item
 */
class SSwipeCoordinatorLayout(context: Context, attrs: AttributeSet? = null) : AbsCoordinatorLayout(context, attrs) {

    /**
     * Fraction of a background view's width used for its shift; 0 keeps the background views
     * still.
     */
    private var movementMultiplier: Float = 0f

    private var leftView: View? = null
    private var rightView: View? = null
    private var foregroundView: View? = null
    /**
     * Ids are read in init but only resolved in doInitialViewsLocation, by searching the parent
     * view.
     */
    private var foregroundId : Int? = null
    private var leftId : Int? = null
    private var rightId : Int? = null

    /**
     * True from close() until onClosed(), so an animated close does not report a start of
     * movement.
     */
    private var closing = false
    /**
     * Makes doInitialViewsLocation reparent and anchor only on its first call.
     */
    private var initialized = false
    /**
     * Movement state of the view
     * Used to know when the view is moved from 100%
     */
    private var movementState = 1.0f

    /**
     * Swipe listener
     */
    var swipeListener: SSwipeListener? = null

    init {
        if (attrs != null) {
            val array = context.theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.SSwipeCoordinatorLayout,
                    0, 0
            )
            try {

                foregroundId = array.getResourceId(R.styleable.SSwipeCoordinatorLayout_sswipeForegroundView, 0)
                rightId = array.getResourceId(R.styleable.SSwipeCoordinatorLayout_sswipeRightView, 0)
                leftId = array.getResourceId(R.styleable.SSwipeCoordinatorLayout_sswipeLeftView, 0)
                // The attribute holds tenths, so a value of 5 gives a multiplier of 0.5.
                movementMultiplier = array.getInt(R.styleable.SSwipeCoordinatorLayout_sswipeBackgroundEffect, 0) / 10f

            } finally {
                array.recycle()
            }
        }
    }

    /**
     * Obtain internal swipe layout
     */
    val swipeLayout : SwipeLayout
        get() = mForegroundView

    /**
     * Obtain the draggable view (swiping view)
     */
    val draggableView : View?
        get() = foregroundView

    override fun doInitialViewsLocation() {
        if(!initialized) {
            foregroundId?.let {
                foregroundView = (parent as ViewGroup).findViewById(it)
                // Move the foreground view into the internal swipe layout; a view not found is
                // reported below
                foregroundView?.let { view ->
                    (view.parent as ViewGroup).removeView(view)
                    mForegroundView.addView(view)
                }
            }

            leftId?.let{ leftView = (parent as ViewGroup).findViewById(it) }
            rightId?.let{ rightView = (parent as ViewGroup).findViewById(it) }

            // The foreground view is required, while the left and right views are optional.
            if(foregroundView == null)
                throw IllegalStateException("ForegroundView not found")

            // Anchors come from the background views' laid-out sizes: a right view 120 wide and a
            // left view whose right edge is at 100 give anchor(-120, 0, 100).
            if(rightView != null && leftView != null)
                mForegroundView.anchor(rightView!!.width * -1, 0, leftView!!.right)
            else if(leftView != null)
                mForegroundView.anchor(leftView!!.right, leftView!!.left)
            else if(rightView != null)
                mForegroundView.anchor(rightView!!.width * -1,0)


            initialized = true
        }
    }

    override fun onTranslateChange(globalPercent: Float, index: Int, relativePercent: Float) {
        val oldState = movementState
        movementState = relativePercent
        // Fires only on the step where the relative position leaves 1, and not while close() is
        // animating.
        if(!closing && oldState == 1f && relativePercent != 1f)
            swipeListener?.onStartedMoving()

        leftView?.let {left ->
            rightView?.let {right ->
                when(index) {
                    0 -> {
                        val translateValue = relativePercent * movementMultiplier
                        // For example, width 200, relativePercent 0.5 and multiplier 0.5 shift the
                        // right view 50 to the right.
                        right.translationX = right.width.toFloat() * translateValue
                    }
                    1 -> {
                        val translateValue = (1f - relativePercent) * movementMultiplier
                        // The left view is pulled further left as relativePercent falls below 1.
                        left.translationX = left.width.toFloat() * translateValue * -1f
                    }
                }
                return
            }
        }

        // With only one background view, index is ignored and the same formulas are applied on
        // every step.
        rightView?.let { right ->
            right.translationX = right.width.toFloat() * relativePercent * movementMultiplier
        }

        leftView?.let { left ->
            left.translationX = (1f - relativePercent) * left.width.toFloat() * movementMultiplier * -1f
        }

    }

    override fun onClosed() {
        closing = false
    }

    val isOpen: Boolean get() { return swipeLayout.isOpen }

    /**
     * Animate closing the view
     */
    fun close() {
        // Set before the animation starts, so translation callbacks during it do not fire
        // onStartedMoving.
        closing = true
        swipeLayout.smoothTranslateTo(0)
    }

    /**
     * Reset to original position, without any animation
     */
    fun reset() {
        swipeLayout.translateTo(0)
    }

}

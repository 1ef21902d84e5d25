/*
 * Touches arrive through onInterceptTouchEvent, which claims the gesture only once a sideways drag
 * begins. onTouchEvent then moves the view by the finger's offset from the touch-down point. Both
 * use startTouch and trackDrag, which keep the down point, the starting translation and the
 * finger's velocity. moveTo clamps each position to the anchor range and calls report, which turns
 * the translation into the global percent, pair index and relative percent passed to the owner.
 * Nothing moves until anchor has been given at least two positions.
 */
package com.alletia.sbaseobjects.views.sswipe

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.animation.doOnEnd
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the foreground view and lets the user drag it sideways between the anchors (x offsets
 * in px from its resting place, 0); on release it settles on the nearest anchor, or on the next
 * one in the direction of a fling. Every move is reported to owner.
 */
@SuppressLint("ViewConstructor")
class SwipeLayout(context: Context, private val owner: AbsCoordinatorLayout) : FrameLayout(context) {

    /**
     * Empty until anchor is called. With fewer than two anchors, moves, reports and touches are
     * all ignored.
     */
    private var anchors = intArrayOf()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    private var downX = 0f
    private var downY = 0f
    /**
     * Translation at touch-down; while dragging, the position is this plus the finger's x offset.
     */
    private var startTranslation = 0f
    private var lastX = 0f
    private var lastTime = 0L
    /**
     * Latest horizontal finger speed in px/s, positive to the right; settle uses it to detect a
     * fling.
     */
    private var velocity = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    /**
     * Any translation other than 0 counts as open, including mid-animation.
     */
    val isOpen: Boolean
        get() = translationX != 0f

    /**
     * Sets the anchors in order; relative percents run from each anchor to the next.
     */
    fun anchor(vararg positions: Int) {
        anchors = positions
        report()
    }

    fun translateTo(position: Int) {
        animator?.cancel()
        moveTo(position.toFloat())
        // Jumps without animation, and reports closing whenever position 0 was asked for.
        if (position == 0) owner.onClosed()
    }

    fun smoothTranslateTo(position: Int) {
        animator?.cancel()
        // Starts from the current translation, so an interrupted settle continues from where it
        // stopped.
        animator = ValueAnimator.ofFloat(translationX, position.toFloat()).apply {
            duration = ANIMATION_MS
            addUpdateListener { moveTo(it.animatedValue as Float) }
            // Also runs after cancel, so only an animation that reached 0 closes.
            doOnEnd { if (translationX == 0f) owner.onClosed() }
            start()
        }
    }

    private fun moveTo(x: Float) {
        if (anchors.size < 2) return
        // Clamps between the smallest and largest anchor, whatever their order. For example,
        // anchors (0, -300) allow -300 to 0.
        translationX = x.coerceIn(anchors.minOrNull()!!.toFloat(), anchors.maxOrNull()!!.toFloat())
        report()
    }

    private fun report() {
        if (anchors.size < 2) return
        val x = translationX
        val first = anchors.first()
        val last = anchors.last()
        // For example, anchors (0, -200, -400) with x = -300 give global (-300 - 0) / (-400 - 0) =
        // 0.75. Equal first and last anchors give 1.
        val global = if (last != first) (x - first) / (last - first) else 1f
        // Takes the first pair whose span holds x. For x = -300 that is index 1 (-200 to -400),
        // with relative (-300 + 200) / (-400 + 200) = 0.5. A shared anchor such as -200 falls in
        // the earlier pair.
        val index = (0 until anchors.size - 1).firstOrNull {
            x >= min(anchors[it], anchors[it + 1]) && x <= max(anchors[it], anchors[it + 1])
        } ?: (anchors.size - 2)
        val from = anchors[index]
        val to = anchors[index + 1]
        owner.onTranslateChange(global, index, if (to != from) (x - from) / (to - from) else 1f)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (anchors.size < 2) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> trackDrag(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Returning true takes the rest of the gesture from the children; taps stay with them
        // until a drag begins.
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (anchors.size < 2) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> {
                trackDrag(ev)
                // Raw screen coordinates are used so the view's own translation does not shift the
                // finger position it measures.
                if (dragging) moveTo(startTranslation + ev.rawX - downX)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a real drag settles; a tap leaves the view where it is.
                if (dragging) settle()
                dragging = false
            }
        }
        // Always claims events, so it keeps receiving the gesture after a DOWN that no child took.
        return true
    }

    private fun startTouch(ev: MotionEvent) {
        // Touching stops any settle animation, so the finger takes over from the current spot.
        animator?.cancel()
        downX = ev.rawX
        downY = ev.rawY
        startTranslation = translationX
        lastX = ev.rawX
        lastTime = ev.eventTime
        velocity = 0f
        dragging = false
    }

    /**
     * Keeps the speed of the finger (px/s) and starts the drag once it moves sideways past the
     * touch slop.
     */
    private fun trackDrag(ev: MotionEvent) {
        // Events with the same timestamp are skipped to avoid dividing by zero. For example, 30 px
        // in 15 ms gives 2000 px/s.
        if (ev.eventTime > lastTime) velocity = (ev.rawX - lastX) * 1000f / (ev.eventTime - lastTime)
        lastX = ev.rawX
        lastTime = ev.eventTime
        val dx = ev.rawX - downX
        // The drag starts only when sideways motion beats both the slop and the vertical motion,
        // leaving vertical scrolls to others.
        if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(ev.rawY - downY)) {
            dragging = true
            // Stops ancestors such as a scrolling list from taking the rest of the gesture.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }

    private fun settle() {
        val x = translationX
        // Without a fling, the nearest anchor wins. For example, x = -100 with anchors (0, -300)
        // settles at 0.
        val target = when {
            // On a fling to the right, the target is the closest anchor above x, or the largest
            // anchor if none is above. For example, anchors (0, -300) at x = -250 settle at 0.
            velocity > minFlingVelocity -> anchors.filter { it > x }.minOrNull() ?: anchors.maxOrNull()!!
            // On a fling to the left, the target is the closest anchor below x, or the smallest
            // anchor if none is below.
            velocity < -minFlingVelocity -> anchors.filter { it < x }.maxOrNull() ?: anchors.minOrNull()!!
            else -> anchors.minByOrNull { abs(it - x) }!!
        }
        smoothTranslateTo(target)
    }

    companion object {
        private const val ANIMATION_MS = 200L
    }
}

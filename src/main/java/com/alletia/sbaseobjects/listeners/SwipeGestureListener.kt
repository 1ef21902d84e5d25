package com.alletia.sbaseobjects.listeners

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Turns a fling into a swipe in one of four directions; onSwipe returns whether it was used.
 */
abstract class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

    enum class Direction { LEFT, RIGHT, UP, DOWN }

    abstract fun onSwipe(direction: Direction): Boolean

    // Taking the down event is what lets the detector see the fling that follows.
    override fun onDown(e: MotionEvent) = true

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        return when {
            abs(dx) > abs(dy) && abs(dx) > SWIPE_DISTANCE && abs(velocityX) > SWIPE_VELOCITY ->
                onSwipe(if (dx > 0) Direction.RIGHT else Direction.LEFT)
            abs(dy) > SWIPE_DISTANCE && abs(velocityY) > SWIPE_VELOCITY ->
                onSwipe(if (dy > 0) Direction.DOWN else Direction.UP)
            else -> false
        }
    }

    companion object {
        private const val SWIPE_DISTANCE = 100
        private const val SWIPE_VELOCITY = 100
    }
}

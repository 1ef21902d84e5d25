package com.alletia.sbaseobjects.views.sswipe

interface SSwipeListener {
    /**
     * The foreground view starts leaving its resting place.
     */
    fun onStartedMoving()
}

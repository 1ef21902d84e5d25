/*
 * Extension helpers for views: visibility shorthands, listener adapters that take one lambda, text
 * helpers, Glide image loading and ConstraintLayout changes. The constraint helpers work as a
 * pair. cloneSet copies the layout's current constraints into a new ConstraintSet, lets the caller
 * change it and applies it back. animateSetChanges starts a delayed transition first, so the
 * change that cloneSet applies is animated.
 */
package com.alletia.skotlinextensions

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.text.HtmlCompat
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.bumptech.glide.Glide

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isVisible() = visibility == View.VISIBLE

val View.isGone: Boolean
    get() = visibility == View.GONE

/**
 * Visible and onVisible run when condition holds; otherwise hiddenVisibility (GONE unless given).
 */
fun View.visibleIf(condition: Boolean, hiddenVisibility: Int = View.GONE, onVisible: () -> Unit = {}) {
    // onVisible runs only after the view is made visible, which is how setTextOrGone sets text
    // just in that branch; on the hidden branch the old text stays.
    if (condition) {
        visible()
        onVisible()
    } else {
        visibility = hiddenVisibility
    }
}

/**
 * Hiding here always uses the GONE default, never INVISIBLE.
 */
fun View.setVisibility(visible: Boolean) = visibleIf(visible)

fun TextView.goneIfEmpty() {
    // This only hides: a non-empty text does not make the view visible again.
    if (text.isNullOrEmpty()) gone()
}

/**
 * A null or empty value hides the view and leaves its current text unchanged.
 */
fun TextView.setTextOrGone(value: String?) = visibleIf(!value.isNullOrEmpty()) { text = value }

fun htmlText(textView: TextView, html: String) {
    // FROM_HTML_MODE_LEGACY separates block elements with two newlines.
    textView.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

/**
 * setOnCheckedChangeListener replaces any listener set before.
 */
fun CompoundButton.onChecked(action: (Boolean) -> Unit) = setOnCheckedChangeListener { _, isChecked -> action(isChecked) }

/**
 * action gets the whole text after each change.
 */
fun EditText.onTextChanged(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    // Only afterTextChanged reports, and a null Editable arrives as an empty string. The watcher
    // is added rather than set, so each call adds one more watcher.
    override fun afterTextChanged(s: Editable?) = action(s?.toString() ?: "")
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
})

/**
 * Whitespace counts as content here; only null or length 0 is empty.
 */
fun EditText.isEmpty() = text.isNullOrEmpty()

fun EditText.setString(value: String) = setText(value)

fun ImageView.loadUrl(url: String) {
    // Glide.with(view) ties the request to the lifecycle of the view's host, and into replaces any
    // earlier request on this view.
    Glide.with(this).load(url).into(this)
}

/**
 * action gets the progress on every change.
 */
fun SeekBar.setListener(action: (Int) -> Unit) = setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
    // This runs for user drags and for programmatic progress changes alike, because fromUser is
    // ignored.
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = action(progress)
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
})

fun View.scale(value: Float) {
    scaleX = value
    scaleY = value
}

/**
 * Animates the layout changes made to this layout's children before the next frame.
 */
fun ConstraintLayout.anima() = TransitionManager.beginDelayedTransition(this)

/**
 * Applies changes to a copy of the layout's current constraints.
 */
fun ConstraintLayout.cloneSet(changes: ConstraintSet.() -> Unit) = ConstraintSet().apply {
    // clone reads the constraints of every child, which needs each child to have an id.
    clone(this@cloneSet)
    changes()
    applyTo(this@cloneSet)
}

/**
 * Same as cloneSet, animated; doOnEnd runs when the animation ends.
 */
fun ConstraintLayout.animateSetChanges(doOnEnd: () -> Unit = {}, constraintSet: ConstraintSet.() -> Unit) {
    // The transition must begin before cloneSet calls applyTo. beginDelayedTransition captures the
    // start state now and animates to what the next layout pass produces; doOnEnd runs when that
    // AutoTransition ends.
    TransitionManager.beginDelayedTransition(this, AutoTransition().addListener(object : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) = doOnEnd()
    }))
    cloneSet(constraintSet)
}

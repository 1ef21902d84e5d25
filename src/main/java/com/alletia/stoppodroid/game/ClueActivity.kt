/*
 * Runs one step of a location-based clue game: it shows the clue for the current step, follows the
 * device location and shows how near the player is, then opens a scan screen and moves on when
 * that screen reports success. onCreate reads the step from the launch intent, then loadContent
 * fills the screen and saves the step. Location updates are requested in onStart and removed in
 * onStop, and each fix flows through onLocationChanged into drawDistance. The top-level player,
 * rangeLevel, clueLocation and lastLocation outlive any one screen, so a new clue screen starts
 * from the last band and the last fix.
 */
package com.alletia.stoppodroid.game

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.alletia.mobappi.R
import com.alletia.mobappi.helpers.MPreferences
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.getJsonFromAssets
import com.alletia.skotlinextensions.hasPermissions
import com.alletia.skotlinextensions.negative
import com.alletia.skotlinextensions.neutral
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.scale
import com.alletia.skotlinextensions.visible

private var currentStep = 1
/**
 * Shared sound for a change of distance band; onCreate releases the previous one and creates a new
 * one, and drawDistance plays it.
 */
internal var player: MediaPlayer? = null
/**
 * Current distance band from 1 (nearest) to 5 (farthest); it is 0 until the first drawDistance, so
 * that first drawing always counts as a change and vibrates.
 */
internal var rangeLevel: Int = 0
internal var clueLocation = Location("")
/**
 * Last received fix; until the first one arrives it holds the default Location coordinates, and
 * loadContent measures from them.
 */
internal var lastLocation = Location("")

class ClueActivity : MobappiActivity(), LocationListener {

	companion object {
		const val REQUEST_QR = 323
		const val STEP_KEY = "step"

		/**
		 * The step must be passed here, because onCreate reads the extras with !! and uses the
		 * step as a 1-based clue index.
		 */
		fun open(context: Context, step: Int) {
			val intent = Intent(context, ClueActivity::class.java)
			intent.putExtra(STEP_KEY, step)
			context.startActivity(intent)
		}
	}

	// Loaded once, on first use, from a path that depends on country_code: a non-empty prefix p
	// gives "p-jsons/game_config.json". Every use applies !!, so a failed load throws at the first
	// clue lookup.
	val config: GameConfig? by lazy {
		val prefix = getString(R.string.country_code)
		getJsonFromAssets(
			this, if (prefix.isNotEmpty()) "$prefix-jsons/game_config.json" else "jsons/game_config.json",
			GameConfig::class.java
		)
	}

	// 1-based, so clue data is always read at index currentStep - 1.
	var currentStep = 1

	val locationManager: LocationManager by lazy {
		getSystemService(Context.LOCATION_SERVICE) as LocationManager
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_clue)
		createScanButton()

		// If the key is missing, getInt returns 0 and the later clues[-1] lookup throws.
		currentStep = intent.extras!!.getInt(STEP_KEY)
		loadContent()

		// Runs after loadContent, so the band view shows the far image and text until the next
		// location fix redraws it.
		findViewById<ImageView>(R.id.range).visible()
		findViewById<ImageView>(R.id.range).setImageDrawable(getDrawable(R.drawable.molt_lluny))
		findViewById<TextView>(R.id.textRange).text = getString(R.string.game_distance_far)

		// Add Animation in back
		val animator = ValueAnimator.ofFloat(1f, 1.3f)
		// The value runs from 1 to 1.3, so alpha = (1.3 - v) * 4 falls from 1.2 to 0. For example,
		// v = 1.05 gives 1.0, and the radar fades as it grows.
		animator.duration = 1250
		animator.interpolator = AccelerateDecelerateInterpolator()
		animator.addUpdateListener {
			findViewById<CardView>(R.id.cardRadar).scale(it.animatedValue as Float)
			findViewById<CardView>(R.id.cardRadar).alpha = (1.3f - (it.animatedValue as Float)) * 4
		}
		animator.addListener(object : Animator.AnimatorListener {
			// Restarting on end, after a 500 ms pause, makes the pulse loop until the screen is
			// destroyed.
			override fun onAnimationEnd(animation: Animator) {
				if (isDestroyed) return
				animator.startDelay = 500
				animator.start()
			}

			override fun onAnimationRepeat(animation: Animator) {
			}

			override fun onAnimationCancel(animation: Animator) {

			}

			override fun onAnimationStart(animation: Animator) {
			}
		})
		animator.start()

		// The shared player of an earlier clue screen is released before it is replaced.
		player?.release()
		player = MediaPlayer.create(mContext, R.raw.range_changed)
	}

	private fun loadContent() {
		// Saving on every load is what lets "exit and save" in onBackPressed resume at this step.
		MPreferences.gameSavedStep = currentStep
		clueLocation.latitude = config!!.clues[currentStep - 1].lat
		clueLocation.longitude = config!!.clues[currentStep - 1].lon

		// Draws at once from the last known fix rather than waiting for the next update, which can
		// take up to 5 s.
		drawDistance(lastLocation.distanceTo(clueLocation))

		if (currentStep == 1) {
			supportActionBar?.setTitle(getString(R.string.game_start))
		} else {
			supportActionBar?.setTitle(String.format("%d\u00aa pista", currentStep))
		}

		val res = mContext.resources

		// The background array is indexed by currentStep and not currentStep - 1, so it needs one
		// more entry than there are clues.
		val drawableImageResourceId = res.getIdentifier(
			res.getStringArray(R.array.background)[currentStep], "drawable",
			this.packageName
		)

		findViewById<ImageView>(R.id.image).setImageDrawable(res.getDrawable(drawableImageResourceId, null))

		val drawableIndicatorResourceId = res.getIdentifier(
			res.getStringArray(R.array.steps_game)[currentStep - 1], "drawable",
			this.packageName
		)

		findViewById<ImageView>(R.id.progress).setImageDrawable(res.getDrawable(drawableIndicatorResourceId, null))

		findViewById<TextView>(R.id.clueDescription).text = config!!.clues[currentStep - 1].strDesc

		// The click handler is set again on each load so it reads the current step; the scan
		// result comes back in onActivityResult under REQUEST_QR.
		findViewById<Button>(R.id.scanButton).onClick {
			if (currentStep <= res.getStringArray(R.array.steps_game).size) {
				val intent = Intent(mContext, ScanActivity::class.java)
				intent.putExtra(ScanActivity.KEY_CLUE, config!!.clues[currentStep - 1])
				startActivityForResult(intent, REQUEST_QR)
			}
		}
	}


	// Saving keeps the step stored by loadContent, exiting resets the saved step to 1, and the
	// neutral choice only closes the dialog.
	override fun onBackPressed() {
		AlertDialog.Builder(mContext)
			.setTitle(R.string.game_exit_alert_title)
			.positive(R.string.game_exit_and_save) {
				finish()
			}
			.neutral(R.string.game_cancel)
			.negative(R.string.game_exit) {
				MPreferences.gameSavedStep = 1
				finish()
			}.show()
	}

	fun createScanButton() {

		// Normal state
		val shape = GradientDrawable()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			shape.setColor(getColor(R.color.colorPrimary))
		} else {
			shape.setColor(resources.getColor(R.color.colorPrimary))
		}
		shape.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

		// Pressed state
		val shapeSelected = GradientDrawable()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			shapeSelected.setColor(getColor(R.color.button_selected))
		} else {
			shapeSelected.setColor(resources.getColor(R.color.button_selected))
		}
		shapeSelected.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

		val stateListDrawable = StateListDrawable()
		stateListDrawable.setExitFadeDuration(250)

		// StateListDrawable uses the first state that matches, and the empty state set matches
		// everything, so the pressed state must be added first.
		stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), shapeSelected)
		stateListDrawable.addState(intArrayOf(), shape)

		findViewById<Button>(R.id.scanButton).background = stateListDrawable

	}

	private fun setupLocationManager() {

		// Without fine location permission no updates arrive, and the band stays as drawn from
		// lastLocation.
		if (hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

			val location = Location("")
			location.latitude = config!!.clues[currentStep - 1].lat
			location.longitude = config!!.clues[currentStep - 1].lon

			val criteria = Criteria()
			criteria.accuracy = Criteria.ACCURACY_FINE

			// A minimum distance of 0 gives updates about every 5 s even when the device is still,
			// and mainLooper delivers them on the UI thread, where drawDistance touches views.
			locationManager.requestLocationUpdates(5000, 0f, criteria, this, mainLooper)
		}
	}

	@SuppressLint("MissingPermission")
	override fun onStart() {
		setupLocationManager()
		super.onStart()
	}


	// Matches onStart, which asks for the updates again.
	override fun onStop() {
		locationManager.removeUpdates(this)
		super.onStop()
	}

	override fun onLocationChanged(location: Location?) {
		// The target is set again on each fix because clueLocation is shared at the top level, not
		// owned by this screen.
		clueLocation.latitude = config!!.clues[currentStep - 1].lat
		clueLocation.longitude = config!!.clues[currentStep - 1].lon

		val distance = location?.distanceTo(clueLocation)

		// A null fix leaves both lastLocation and the display unchanged.
		if (location != null) lastLocation = location
		if (distance != null) drawDistance(distance)
	}


	override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
	}

	override fun onProviderEnabled(provider: String?) {
	}

	override fun onProviderDisabled(provider: String?) {
	}

	// Bands: over 350 m gives 5, over 150 m gives 4, over 50 m gives 3, over 10 m gives 2, and
	// anything else gives 1. For example, 120 m gives 3. A NaN distance fails every comparison and
	// falls into band 1.
	private fun drawDistance(distance: Float) {

		findViewById<ImageView>(R.id.range).visible()

		val oldRange = rangeLevel

		rangeLevel = when {
			distance > 350 -> {
				findViewById<ImageView>(R.id.range).setImageDrawable(getDrawable(R.drawable.molt_lluny))
				findViewById<TextView>(R.id.textRange).text = getString(R.string.game_distance_far)
				5
			}
			distance <= 350 && distance > 150 -> {
				findViewById<ImageView>(R.id.range).setImageDrawable(getDrawable(R.drawable.lluny))
				findViewById<TextView>(R.id.textRange).text = getString(R.string.game_distance_approximate)
				4
			}
			distance <= 150 && distance > 50 -> {
				findViewById<ImageView>(R.id.range).setImageDrawable(getDrawable(R.drawable.normal))
				findViewById<TextView>(R.id.textRange).text = getString(R.string.game_distance_close)
				3
			}
			distance <= 50 && distance > 10 -> {
				findViewById<ImageView>(R.id.range).setImageDrawable(getDrawable(R.drawable.a_prop))
				findViewById<TextView>(R.id.textRange).text = getString(R.string.game_distance_next_to)
				2
			}
			else -> {
				findViewById<ImageView>(R.id.range).setImageDrawable(getDrawable(R.drawable.molt_a_prop))
				findViewById<TextView>(R.id.textRange).text = getString(R.string.game_distance_found)
				1
			}
		}

		// Feedback fires only on a change of band, so repeated fixes inside one band stay silent.
		if (rangeLevel != oldRange) {
			// Vibrate and play a sound
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
				if (v.hasVibrator()) {
					v.vibrate(
						VibrationEffect.createOneShot(
							250,
							VibrationEffect.DEFAULT_AMPLITUDE
						)
					)
				}
			} else {
				//deprecated in API 26
				val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
				if (v.hasVibrator()) {
					v.vibrate(250)
				}
			}

			player?.start()
		}

	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == REQUEST_QR && resultCode == Activity.RESULT_OK) {
			// Moves to the next clue while one remains. For example, with 5 clues a successful
			// scan at step 5 opens EndgameActivity and closes this screen.
			if (currentStep < config!!.clues.size) {
				currentStep++
				loadContent()
			} else {
				startActivity(EndgameActivity::class.java)
				finish()
			}
		}
	}

}

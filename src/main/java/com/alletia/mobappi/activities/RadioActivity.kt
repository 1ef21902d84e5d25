/*
 * Shows a radio screen whose volume bar and play button control RadioPlayer. onCreate tints the
 * views, hides the controls behind a progress bar and calls setupViews. setupViews queries the
 * player on a background coroutine, then switches to the main thread to either reveal the controls
 * or show the error label. It runs again on each new intent and, between onResume and onPause, on
 * every RadioPlayer listener callback.
 */
package com.alletia.mobappi.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.alletia.mobappi.R
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.mobappi.objects.RadioPlayer
import com.alletia.sbaseobjects.views.SProgressBar
import com.alletia.skotlinextensions.anima
import com.alletia.skotlinextensions.clearTask
import com.alletia.skotlinextensions.dlog
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.setListener
import com.alletia.skotlinextensions.setStatusbarColor
import com.alletia.skotlinextensions.visible

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RadioActivity : MobappiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start time for the debug log, giving onCreate's duration in milliseconds.
        val time = System.currentTimeMillis()
        setContentView(R.layout.activity_radio)
        initActionBar()

        // Context.getColor exists only from API 23, so older versions use the Resources lookup.
        val colorPrimaryDark = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(R.color.colorPrimaryDark) else MobappiApplication.app.resources.getColor(R.color.colorPrimaryDark)
        setStatusbarColor(colorPrimaryDark)

        findViewById<SProgressBar>(R.id.progress).setProgressColor(colorPrimaryDark)
        // mutate gives this SeekBar its own drawable state, so the color filter does not tint
        // other views sharing it.
        val progressDrawable = findViewById<SeekBar>(R.id.volume).progressDrawable.mutate()
        progressDrawable.setColorFilter(colorPrimaryDark, PorterDuff.Mode.SRC_IN)
        findViewById<SeekBar>(R.id.volume).progressDrawable = progressDrawable

        // The controls start hidden with the spinner showing, until setupViews reveals them or
        // shows the error label.
        findViewById<TextView>(R.id.radio_title).text = ""
        findViewById<TextView>(R.id.radio_subtitle).text = ""
        findViewById<SeekBar>(R.id.volume).gone()
        findViewById<ImageButton>(R.id.play).gone()
        findViewById<SProgressBar>(R.id.progress).visible()
        setupViews()
        dlog("Time for onCreate: ${System.currentTimeMillis() - time}ms", "RadioActivity")
    }

    /**
     * Runs on GlobalScope's default dispatcher, so the RadioPlayer queries stay off the main
     * thread; no caller here keeps the returned Job.
     */
    fun setupViews(): Job = GlobalScope.launch {
        val time = System.currentTimeMillis()
        if (RadioPlayer.isWorking()) {
            findViewById<SeekBar>(R.id.volume).setListener {
                RadioPlayer.setVolume(it)
            }
            findViewById<ImageButton>(R.id.play).setOnClickListener {
                // The value toggle returns picks the icon: pause while playing, play otherwise.
                val playing = RadioPlayer.toggle()
                findViewById<ImageButton>(R.id.play).setImageResource(if (playing) R.drawable.radio_pause else R.drawable.radio_play)
            }
            // The state is read in the background and captured in vals, then applied to the views
            // in the Main coroutine.
            val currentVolume = RadioPlayer.getVolume()
            val isPlaying = RadioPlayer.isPlaying()
            launch(Dispatchers.Main) {
                findViewById<SeekBar>(R.id.volume).setProgress(currentVolume)
                findViewById<ImageButton>(R.id.play).setImageResource(if (isPlaying) R.drawable.radio_pause else R.drawable.radio_play)
                // Reveal the controls only if one of them is still hidden
                if (findViewById<SeekBar>(R.id.volume).visibility == View.GONE || findViewById<ImageButton>(R.id.play).visibility == View.GONE) {
                    findViewById<ConstraintLayout>(R.id.constraint).anima()
                    findViewById<SeekBar>(R.id.volume).visible()
                    findViewById<ImageButton>(R.id.play).visible()
                    findViewById<TextView>(R.id.errorLabel).gone()
                    findViewById<SProgressBar>(R.id.progress).gone()
                }
            }
        } else {
            // When the player is not working, the error label replaces the spinner and the
            // controls stay hidden.
            launch(Dispatchers.Main) {
                findViewById<ConstraintLayout>(R.id.constraint).anima()
                findViewById<SProgressBar>(R.id.progress).gone()
                findViewById<TextView>(R.id.errorLabel).visible()
            }
        }
        dlog("Time for setupViews: ${System.currentTimeMillis() - time}ms", "RadioActivity")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Registration runs on a plain thread; each callback ignores its Boolean and rebuilds the
        // views through setupViews.
        Thread {
            RadioPlayer.registerListener { _: Boolean ->
                setupViews()
            }
            // A pause that came first has unregistered already, so the listener goes again.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) RadioPlayer.unregisterListener()
        }.start()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so callbacks stop reaching setupViews while
        // paused.
        RadioPlayer.unregisterListener()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.home, android.R.id.home -> {
                // Below other activities, home acts as back. As the task root, this activity
                // finishes and starts MenuActivity in a cleared task instead.
                if (!isTaskRoot) super.onBackPressed() else {
                    finish()
                    val intent = Intent(this, MenuActivity::class.java).apply {
                        clearTask()
                    }
                    // A negative request code means no result is delivered, so this acts like
                    // startActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) startActivityForResult(intent, -1, null) else startActivityForResult(intent, -1)
                }
                // Returning true marks the home item as handled; other items go to the superclass.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     *  init titlebar
     */
    private fun initActionBar() {
        // Zero elevation removes the action bar shadow; the background uses the status bar's
        // color, chosen by API level as in onCreate.
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor(R.color.colorPrimaryDark))) else supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimaryDark)))
    }

}

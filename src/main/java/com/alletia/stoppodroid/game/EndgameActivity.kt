/*
 * Shows the game's closing screen. It reads a GameConfig from a JSON asset chosen by the
 * country_code string, shows its thanks message and sets MPreferences.gameSavedStep to 1. It also
 * gives two buttons rounded backgrounds that change colour while pressed. The exit button opens
 * WelcomeActivity and the sorteig button opens SorteigActivity, and each then finishes this
 * activity; the toolbar home item reuses the exit button's click. Both styling methods look up
 * views, so they only work after setContentView.
 */
package com.alletia.stoppodroid.game

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.alletia.mobappi.R
import com.alletia.mobappi.helpers.MPreferences
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.getJsonFromAssets
import com.alletia.skotlinextensions.onClick

class EndgameActivity : MobappiActivity() {

    /**
     * Loaded once, on first access. A country code such as es gives es-jsons/game_config.json, and
     * an empty one gives jsons/game_config.json. It is nullable, so the !! below throws if nothing
     * was loaded.
     */
    val config: GameConfig? by lazy {
        val countryCode = getString(R.string.country_code)
        val path = "${if(countryCode.isNotEmpty()) "$countryCode-" else ""}jsons/game_config.json"

        getJsonFromAssets(this, path, GameConfig::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_endgame)

        createExitButton()

        createSorteigButton()

        findViewById<TextView>(R.id.message).text = config!!.strThanksMsg
        // Set on every creation of this screen, before either button is tapped.
        MPreferences.gameSavedStep = 1

        findViewById<Button>(R.id.exitButton).onClick {
            startActivity(WelcomeActivity::class.java)
            finish()
        }

        findViewById<Button>(R.id.sorteigButton).onClick {
            startActivity(SorteigActivity::class.java)
            finish()
        }
    }

    /**
     * Both the platform and the app home ids run the exit button's listener through performClick,
     * so up navigation behaves like exit; a null item falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home,
            R.id.home -> {
                findViewById<Button>(R.id.exitButton).performClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun createExitButton() {
        val mainDrawable = GradientDrawable()
        // Context.getColor exists only from API 23 (M), so older devices read the colour through
        // Resources.
        val oldSDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        if (oldSDK) {
            mainDrawable.setColor(resources.getColor(R.color.colorPrimary))
        } else {
            mainDrawable.setColor(getColor(R.color.colorPrimary))
        }
        mainDrawable.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

        // drawable to use when pressed the button
        var pressedDrawable = GradientDrawable()
        if (oldSDK) {
            pressedDrawable.setColor(resources.getColor(R.color.button_selected))
        } else {
            pressedDrawable.setColor(getColor(R.color.button_selected))
        }
        pressedDrawable.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

        val clickDrawable = StateListDrawable()
        // Fades the pressed colour out over 250 ms when the finger lifts.
        clickDrawable.setExitFadeDuration(250)
        clickDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
        // The empty state set matches every state, so it must be added after the pressed entry;
        // StateListDrawable uses the first match, and adding it first would hide the pressed
        // colour.
        clickDrawable.addState(intArrayOf(), mainDrawable)

        findViewById<Button>(R.id.exitButton).background = clickDrawable

    }

    /**
     * Same rounded 32 dp background as the exit button, but its pressed colour is colorPrimaryDark
     * instead of button_selected.
     */
    fun createSorteigButton() {
        val mainDrawable = GradientDrawable()
        val oldSDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        if (oldSDK)
            mainDrawable.setColor(resources.getColor(R.color.colorPrimary))
        else
            mainDrawable.setColor(getColor(R.color.colorPrimary))

        mainDrawable.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

        // drawable to use when pressed the button
        var pressedDrawable = GradientDrawable()
        if (oldSDK)
            pressedDrawable.setColor(resources.getColor(R.color.colorPrimaryDark))
        else
            pressedDrawable.setColor(getColor(R.color.colorPrimaryDark))
        pressedDrawable.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

        val clickDrawable = StateListDrawable()
        clickDrawable.setExitFadeDuration(250)
        clickDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
        clickDrawable.addState(intArrayOf(), mainDrawable)

        findViewById<Button>(R.id.sorteigButton).background = clickDrawable
    }
}

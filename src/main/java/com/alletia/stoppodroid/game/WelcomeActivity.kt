/*
 * Shows the game's welcome screen: an image named by the first background entry, a welcome text
 * from a country-specific JSON config asset, and a start button styled in code. When a saved step
 * above 1 exists, the button reads as resume. A tap opens ClueActivity at that step and finishes
 * this screen, asking for location and camera permissions first if they are missing.
 */
package com.alletia.stoppodroid.game

import android.Manifest
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.alletia.mobappi.R
import com.alletia.mobappi.helpers.MPreferences
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.getJsonFromAssets
import com.alletia.skotlinextensions.hasPermissions
import com.alletia.skotlinextensions.onClick

class WelcomeActivity : MobappiActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        createNextButton()
        // A non-empty code becomes a path prefix, so "xx" reads "xx-jsons/game_config.json", while
        // an empty code reads "jsons/game_config.json".
        val prefix = getString(R.string.country_code).let {
            if (it.isNotEmpty()) "$it-" else it
        }
        val gameConfig = getJsonFromAssets("${prefix}jsons/game_config.json", GameConfig::class.java)
        val resources = mContext.resources
        val backgrounds = resources.getStringArray(R.array.background)
        // The array holds drawable names rather than IDs, so the first name is resolved to a
        // resource ID at runtime by looking it up in this package.
        val image = resources.getIdentifier(backgrounds [0], "drawable", packageName)
        findViewById<ImageView>(R.id.image).setImageDrawable(resources.getDrawable(image, null))
        findViewById<TextView>(R.id.text).text = gameConfig!!.strWelcomeMsg

        // The step is read once here and captured by the click listener, so the label and the
        // opened clue always use the same value.
        val step = MPreferences.gameSavedStep
        if (step > 1)
            findViewById<Button>(R.id.start).text = getString(R.string.game_resume)
        findViewById<Button>(R.id.start).onClick {
            if (hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)){
                ClueActivity.open(mContext, step)
                finish()
            } else {
                askForPermissions(arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), object : SFragmentActivity.SimplePermissionListener {
                    override fun onPermissionsGranted() {
                        ClueActivity.open(mContext, step)
                        finish()
                    }
                })
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?) =
        when (item?.itemId) {
            // The platform home ID and the app's own R.id.home are both treated as the up button
            // and mapped to back navigation.
            android.R.id.home, R.id.home -> {
                onBackPressed()
                true
            } else -> {
                super.onOptionsItemSelected(item)
            }
        }

    fun createNextButton() {
        val normal = GradientDrawable()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            normal.setColor(getColor(R.color.colorPrimary))
        } else {
            normal.setColor(resources.getColor(R.color.colorPrimary))
        }
        normal.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

        val selected = GradientDrawable()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selected.setColor(getColor(R.color.button_selected))
        } else {
            selected.setColor(resources.getColor(R.color.button_selected))
        }
        selected.cornerRadius = SFragmentActivity.dpToPx(mContext, 32).toFloat()

        val states = StateListDrawable()
        states.setExitFadeDuration(250)
        // The pressed entry must be added before the empty state set, because StateListDrawable
        // uses the first match and an empty set matches every state.
        states.addState(intArrayOf(android.R.attr.state_pressed), selected)
        states.addState(intArrayOf(), normal)

        findViewById<Button>(R.id.start).background = states
    }
}

/*
 * Runs a contest entry form: name, mail and phone fields plus a switch accepting the conditions.
 * Pressing the submit button checks every field, marks each empty one and shows a dialog if the
 * switch is off, and only then passes the values to sendContest. Its callback shows a
 * SorteigDialog with a thank-you or error message, and on success opens WelcomeActivity after the
 * dialog's timeout. The conditions text carries a clickable span over part of the string.
 */
package com.alletia.stoppodroid.game

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.alletia.mobappi.R
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.skotlinextensions.isEmpty
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.toast

import kotlinx.android.synthetic.main.activity_sorteig.*

class SorteigActivity: MobappiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sorteig)

        createButton()

        participa.onClick {

            // Acts as a flag: each check runs even after a failure, so all problems are shown at
            // once rather than stopping at the first.
            var iError = 0

            if(nameEditText.isEmpty()) {
                nameEditText.setError(getString(R.string.game_required_field))
                iError=1
            }

            if(mailEditText.isEmpty()) {
                mailEditText.setError(getString(R.string.game_required_field))
                iError=1
            }

            if(phoneEditText.isEmpty()) {
                phoneEditText.setError(getString(R.string.game_required_field))
                iError=1
            }

            if(!switchConditions.isChecked) {
                AlertDialog.Builder(mContext)
                    .setMessage(getString(R.string.game_conditions_error))
                    .positive(R.string.game_sorteig_ok)
                    .show()

                iError = 1
            }

            if(iError == 0) {

                var name = nameEditText.text.toString()
                var mail = mailEditText.text.toString()
                var phone = phoneEditText.text.toString()

                // The callback's flag is true on failure; the error dialog leaves the form open so
                // the user can resubmit.
                sendContest(name, mail, phone) { error ->
                    if (!error) {
                        val title = getString(R.string.game_sorteig_enviat_title)
                        val msg = getString(R.string.game_sorteig_enviat_msg)
                        SorteigDialog.newInstance(R.drawable.gracies, title, msg).show(supportFragmentManager, SorteigDialog.TAG)

                        // Delays the move to WelcomeActivity by DIALOG_TIMEOUT so the thank-you
                        // dialog stays visible first.
                        Handler().postDelayed({
                            startActivity(WelcomeActivity::class.java)
                        }, SorteigDialog.DIALOG_TIMEOUT)

                    } else {
                        val title = getString(R.string.game_sorteig_error_title)
                        val msg = getString(R.string.game_sorteig_error_msg)
                        SorteigDialog.newInstance(R.drawable.error, title, msg).show(supportFragmentManager, SorteigDialog.TAG)
                    }
                }
            }
        }

        var strLegalConditionsText=getString(R.string.game_conditions)
        var conditionsId = getString(R.string.game_conditions_span)
        var conditionsStart = strLegalConditionsText.indexOf(conditionsId, 0, false)
        var conditionsEnd = conditionsStart + getString(R.string.game_conditions_span).length

        val conditionsClickable = SpannableString(strLegalConditionsText)

        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                toast("Open conditions")
            }
        }

        conditionsClickable.setSpan(clickable, conditionsStart, conditionsEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        // Without LinkMovementMethod a ClickableSpan receives no taps.
        conditions.movementMethod = LinkMovementMethod.getInstance()

        conditions.text = conditionsClickable
    }

    // Same pill background as the result button: rounded with a 32 dp radius, primary colour
    // normally, a separate colour while pressed, fading out over 250 ms.
    fun createButton() {

        val shapeDrawable = GradientDrawable()

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shapeDrawable.setColor(this.getColor(R.color.colorPrimary))
        }else{
            shapeDrawable.setColor(this.resources.getColor(R.color.colorPrimary))
        }

        shapeDrawable.cornerRadius = dpToPx(this.mContext, 32).toFloat()

        val shapeDrawablePressed = GradientDrawable()

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shapeDrawablePressed.setColor(this.getColor(R.color.button_selected))
        }else{
            shapeDrawablePressed.setColor(this.resources.getColor(R.color.button_selected))
        }

        shapeDrawablePressed.cornerRadius = dpToPx(this.mContext, 32).toFloat()

        val stateList = StateListDrawable()
        stateList.setExitFadeDuration(250)
        stateList.addState(intArrayOf(android.R.attr.state_pressed), shapeDrawablePressed)
        // Added last because the empty state set matches any state and the first matching entry is
        // used.
        stateList.addState(intArrayOf(), shapeDrawable)

        participa.background = stateList
    }
}

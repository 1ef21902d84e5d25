/*
 * Runs the camera to find a QR code whose text matches the clue's expected string, then shows a
 * result panel whose button ends the activity with RESULT_OK on a match or RESULT_CANCELED on a
 * mismatch. The clue must arrive as a parcelable under KEY_CLUE; its QR string, order and item
 * texts drive both the comparison and the success content. Decoding runs continuously and is
 * limited to QR codes. The camera is paused in onPause and resumed in onResume only once camera
 * permission is granted.
 */
package com.alletia.stoppodroid.game

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.alletia.mobappi.R
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.visible

import kotlinx.android.synthetic.main.activity_scan.*

class ScanActivity: MobappiActivity() {

    lateinit var targetQr: String
    lateinit var clue: GameConfig.Clue
    // Last decoded text, used to ignore repeated reports of the same code; reset to "" on every
    // resume.
    private var qrCode: String? = null

    companion object {
        const val KEY_CLUE = "clue"
    }

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {

            // Continuous decoding can report the same code many times, so only a new, non-empty
            // text re-renders the panel.
            if(result.text.isEmpty() || result.text == qrCode) {
                return
            }

            qrCode = result.text

            Log.d("QR_CODE", qrCode)

            // On a match the success content is set again (an earlier mismatch may have replaced
            // it) and shown, and the camera pauses. On a mismatch the views are overwritten with
            // error content and scanning continues.
            if(qrCode != "" && qrCode == targetQr) {
                createSuccessDialog()
                dialog.visible()
                // Pausing stops further decoding, so a later different code cannot overwrite the
                // success content.
                cameraView.pause()
            } else {
                createErrorDialog()
                dialog.visible()
            }

        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan)

        createContinueButton()

        // Precondition: throws if the extras or the clue are missing.
        clue = intent.extras!!.getParcelable<GameConfig.Clue>(KEY_CLUE)!!
        targetQr = clue.strQR

        cameraView.setStatusText("")
        // Hides the scanner's overlay and status text so only the camera preview shows.
        cameraView.viewFinder.visibility = View.INVISIBLE

        val formats = listOf(BarcodeFormat.QR_CODE)
        cameraView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        cameraView.decodeContinuous(callback)

        // Success content is prepared up front; the callback resets it after any error content.
        createSuccessDialog()
    }

    private fun createSuccessDialog() {

        // The clue's order is 1-based: order 1 takes the first entry of the items array, a
        // drawable name resolved at runtime, so the array needs an existing drawable for each
        // order.
        val id = this.resources.getIdentifier(resources.getStringArray(R.array.items)[clue.order - 1], "drawable", this.packageName)

        imageItem.setImageDrawable(resources.getDrawable(id, null))
        titleItem.text = clue.strTitleItem
        descItem.text = clue.strDescItem
        continueButton.text = getString(R.string.game_continue)
        // Continue reports RESULT_OK with an empty intent and closes the scanner.
        continueButton.onClick {
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun createErrorDialog() {
        imageItem.setImageDrawable(getDrawable(R.drawable.qr_error))
        titleItem.text = getString(R.string.game_scan_error_title)
        descItem.text = getString(R.string.game_scan_error_msg)
        continueButton.text = getString(R.string.game_scan_error_button)
        // A wrong code lets the user leave with RESULT_CANCELED; if they stay, scanning keeps
        // running and a later match replaces this content.
        continueButton.onClick {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // Clearing the remembered code lets the same QR be accepted again after the activity
        // returns to the foreground.
        qrCode = ""

        // Camera preview starts only on grant; denial closes the activity.
        askForPermissions(Manifest.permission.CAMERA, object : SFragmentActivity.PermissionListener {
            override fun onPermissionsGranted() {
                cameraView.resume()
            }
            override fun onPermissionsDenied() {
                finish()
            }
        })

    }

    override fun onPause() {
        super.onPause()
        cameraView.pause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // On M and above, if no rationale is to be shown and the camera is still denied, the user
        // cannot be asked again, so a toast is shown and the activity closes; otherwise default
        // handling runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "Can't access camera", Toast.LENGTH_LONG).show()
            finish()

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Builds a pill-shaped background with a pressed colour for the result button;
    // Context.getColor exists only from M, so older versions use Resources.getColor.
    fun createContinueButton() {

        val shapeDrawable = GradientDrawable()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shapeDrawable.setColor(this.getColor(R.color.colorPrimary))
        } else {
            shapeDrawable.setColor(this.resources.getColor(R.color.colorPrimary))
        }

        shapeDrawable.cornerRadius = dpToPx(this.mContext, 32).toFloat()

        val shapeDrawablePressed = GradientDrawable()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shapeDrawablePressed.setColor(this.getColor(R.color.button_selected))
        } else {
            shapeDrawablePressed.setColor(this.resources.getColor(R.color.button_selected))
        }

        shapeDrawablePressed.cornerRadius = dpToPx(this.mContext, 32).toFloat()

        val stateList = StateListDrawable()
        stateList.setExitFadeDuration(250)
        stateList.addState(intArrayOf(android.R.attr.state_pressed), shapeDrawablePressed)
        // The empty state set matches every state, so it must be added after the pressed state or
        // the pressed drawable would never be chosen.
        stateList.addState(intArrayOf(), shapeDrawable)

        continueButton.background = stateList
    }
}

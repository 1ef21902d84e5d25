/*
 * Base activity that routes runtime permission requests to listeners, with helpers for starting
 * activities, dp conversion, hiding the keyboard and switching locale. askForPermissions files
 * each listener under a new request code. onRequestPermissionsResult passes the answer to that
 * listener and removes it, so each listener is answered at most once.
 */
package com.alletia.sbaseobjects.objects

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.alletia.skotlinextensions.hasPermissions
import java.util.Locale

/**
 * Base of every screen.
 */
open class SFragmentActivity : AppCompatActivity() {

    val mContext: Context
        get() = this

    /**
     * Pending listeners, keyed by request code, kept from the request until its result arrives.
     */
    private val permissionListeners = mutableMapOf<Int, PermissionListener>()
    /**
     * Last request code issued.
     */
    private var lastPermissionRequest = 0

    interface PermissionListener {
        fun onPermissionsGranted()
        fun onPermissionsDenied()
    }

    /**
     * For callers that only act on a grant; a denial is ignored.
     */
    interface SimplePermissionListener : PermissionListener {
        override fun onPermissionsDenied() = Unit
    }

    fun askForPermissions(permission: String, listener: PermissionListener) = askForPermissions(listOf(permission), listener)

    /**
     * Granted at once when all are held already; otherwise the system asks and the answer reaches
     * listener from onRequestPermissionsResult.
     */
    fun askForPermissions(permissions: List<String>, listener: PermissionListener) {
        if (hasPermissions(*permissions.toTypedArray())) {
            listener.onPermissionsGranted()
            return
        }
        // Codes cycle through 1 to 255: from 255 the next is 255 % 255 + 1 = 1, and the first
        // request, from 0, gets 1.
        lastPermissionRequest = lastPermissionRequest % 0xff + 1
        permissionListeners[lastPermissionRequest] = listener
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), lastPermissionRequest)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // remove fetches the listener and forgets it in one step. A code this class did not store
        // finds no listener and is ignored.
        permissionListeners.remove(requestCode)?.let { listener ->
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                listener.onPermissionsGranted()
            } else {
                listener.onPermissionsDenied()
            }
        }
    }

    /**
     * Starts activityClass with an explicit Intent that carries no extras.
     */
    fun startActivity(activityClass: Class<*>) = startActivity(Intent(this, activityClass))

    fun dpToPx(dp: Int) = dpToPx(this, dp)

    /**
     * Hides the soft keyboard of the focused view.
     */
    fun amagarTeclat() {
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Makes language the default locale and applies it to this activity's and the app's resources.
     */
    fun setLocale(language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        // Updates both this activity's resources and the application's, so text loaded through
        // either context follows the new locale.
        listOf(resources, applicationContext.resources).forEach { res ->
            val config = Configuration(res.configuration).apply { setLocale(locale) }
            @Suppress("DEPRECATION")
            res.updateConfiguration(config, res.displayMetrics)
        }
    }

    companion object {
        /**
         * Static form for callers that have a Context but no SFragmentActivity.
         */
        fun dpToPx(context: Context, dp: Int) = com.alletia.skotlinextensions.dpToPx(context, dp)
    }
}

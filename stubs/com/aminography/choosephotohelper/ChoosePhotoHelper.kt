// Stand-in for com.aminography:choosephotohelper (not served here): showChooser asks the system
// for an image (ACTION_GET_CONTENT) from the fragment; onActivityResult copies the chosen content
// into a cache file and hands its file Uri to the callback.
package com.aminography.choosephotohelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.aminography.choosephotohelper.callback.ChoosePhotoCallback
import java.io.File

/**
 * This stub's showChooser only opens the system picker for an existing image, unlike the library,
 * whose chooser also lets the user take a new photo with the camera.
 */
class ChoosePhotoHelper private constructor(private val fragment: Fragment, private val callback: ChoosePhotoCallback<Uri>) {

    fun showChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        fragment.startActivityForResult(intent, REQUEST_CODE_PICK)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val source = data?.data
        if (requestCode != REQUEST_CODE_PICK || resultCode != Activity.RESULT_OK || source == null) return
        val context = fragment.requireContext()
        val file = File.createTempFile("photo", ".jpg", context.cacheDir)
        context.contentResolver.openInputStream(source)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        callback.onChoose(Uri.fromFile(file))
    }

    class Builder internal constructor() {
        private var fragment: Fragment? = null
        private var callback: ChoosePhotoCallback<Uri>? = null

        fun withFragment(fragment: Fragment) = apply { this.fragment = fragment }

        fun withCallback(callback: ChoosePhotoCallback<Uri>) = apply { this.callback = callback }

        fun build() = ChoosePhotoHelper(fragment!!, callback!!)
    }

    companion object {
        const val REQUEST_CODE_PICK = 0x7051

        @JvmStatic
        fun builder() = Builder()
    }
}

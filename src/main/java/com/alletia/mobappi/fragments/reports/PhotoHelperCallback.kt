/*
 * Receives each URI picked through the photo chooser and passes it to the fragment's addImage,
 * dropping it once imagesList holds four or more files.
 */
package com.alletia.mobappi.fragments.reports

import android.net.Uri
import com.aminography.choosephotohelper.callback.ChoosePhotoCallback

class PhotoHelperCallback<T> internal constructor(private val fragment: ReportsImagesFragment) : ChoosePhotoCallback<Uri> {

    override fun onChoose(uri: Uri) {
        if (fragment.imagesList.size > 3)
            return

        fragment.addImage(uri)
    }

}

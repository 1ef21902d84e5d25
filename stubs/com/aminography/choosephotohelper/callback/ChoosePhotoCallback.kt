// Stand-in for com.aminography:choosephotohelper (not served here): the callback that receives
// the chosen photo.
package com.aminography.choosephotohelper.callback

interface ChoosePhotoCallback<T> {
    fun onChoose(photo: T)
}

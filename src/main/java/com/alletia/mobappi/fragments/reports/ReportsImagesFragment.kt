/*
 * Lets the user attach up to four photos to a report and reports the current selection to the host
 * activity. The photo chooser delivers a URI through PhotoHelperCallback into addImage, which
 * stores it as a File and fills the next slot. Delete buttons remove a file by slot index, and
 * updateImages then redraws all four slots from imagesList, so the remaining photos shift down.
 * Each redraw also switches the upload card between opening the chooser and doing nothing, and
 * sends a copy of the list to the listener.
 */
package com.alletia.mobappi.fragments.reports

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.net.toFile

import com.aminography.choosephotohelper.ChoosePhotoHelper
import com.bumptech.glide.Glide
import com.alletia.mobappi.R
import com.alletia.sbaseobjects.views.STextView
import com.alletia.skotlinextensions.dpToPx
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.tc
import com.alletia.skotlinextensions.visible

import java.io.File

class ReportsImagesFragment(pos: Int, tag: String) : ReportsFragment(pos, tag) {

    /**
     * The host activity must implement this; it gets a copy of the selected files after each
     * redraw.
     */
    interface OnImagesSelectionChangeListener {
        fun onSelectionChanged(listImages: List<File>)
    }

    /**
     * Count of filled slots, used by addImage as the index of the next free slot; the add and
     * delete handlers keep it equal to imagesList.size.
     */
    var nImages = 0
    private var listener: OnImagesSelectionChangeListener? = null
    val imagesList = mutableListOf<File>()
    /**
     * Slot views ordered so that index 3 is the upload card's own image, which therefore fills
     * last.
     */
    val cardImagesHelper = mutableListOf<ImageView>()
    val cardDeleteHelper = mutableListOf<ImageButton>()

    /**
     * Dashed outline marking free slots 0 to 2; emptyDrawable stands in for slot 3, the upload
     * card.
     */
    private val placeholderDrawable = GradientDrawable()
    private val emptyDrawable = GradientDrawable()

    /**
     * Built on first use, either from showAddImagesDialog or from onActivityResult.
     */
    private val photoHelper: ChoosePhotoHelper by lazy {
        ChoosePhotoHelper
                .builder()
                .withFragment(this@ReportsImagesFragment)
                .withCallback(PhotoHelperCallback<Uri>(this@ReportsImagesFragment))
                .withFragment(this@ReportsImagesFragment)
                .build()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reports_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Shows a one-based step number; for example, order 0 displays "1".
        view.findViewById<STextView>(R.id.stepNumber).text = (order + 1).toString()

        cardImagesHelper.add(0, view.findViewById(R.id.card2Image))
        cardImagesHelper.add(1, view.findViewById(R.id.card3Image))
        cardImagesHelper.add(2, view.findViewById(R.id.card4Image))
        cardImagesHelper.add(3, view.findViewById(R.id.card1Image))

        cardDeleteHelper.add(0, view.findViewById(R.id.deleteCard2))
        cardDeleteHelper.add(1, view.findViewById(R.id.deleteCard3))
        cardDeleteHelper.add(2, view.findViewById(R.id.deleteCard4))
        cardDeleteHelper.add(3, view.findViewById(R.id.deleteCard1))

        // Each delete removes the file at its own slot index and then redraws. For example, with
        // [A, B, C], the deleteCard3 button (index 1) leaves [A, C] and sets nImages to 2.
        cardDeleteHelper[3].onClick {
            imagesList.removeAt(3)
            nImages--
            updateImages()
        }
        cardDeleteHelper[0].onClick {
            imagesList.removeAt(0)
            nImages--
            updateImages()
        }
        cardDeleteHelper[1].onClick {
            imagesList.removeAt(1)
            nImages--
            updateImages()
        }
        cardDeleteHelper[2].onClick {
            imagesList.removeAt(2)
            nImages--
            updateImages()
        }

        placeholderDrawable.cornerRadius = dpToPx(mContext, 14).toFloat()
        // Draws a 2dp stroke made of 10dp dashes with 10dp gaps.
        placeholderDrawable.setStroke(dpToPx(mContext, 2), ContextCompat.getColor(mContext, R.color.colorPrimaryDark), dpToPx(mContext, 10).toFloat(), dpToPx(mContext, 10).toFloat())

        // Initial empty state: three dashed slots plus a bare upload card.
        view.findViewById<ImageView>(R.id.card1Image).setImageDrawable(emptyDrawable)
        view.findViewById<ImageView>(R.id.card2Image).setImageDrawable(placeholderDrawable)
        view.findViewById<ImageView>(R.id.card3Image).setImageDrawable(placeholderDrawable)
        view.findViewById<ImageView>(R.id.card4Image).setImageDrawable(placeholderDrawable)

        // Upload pictures
        view.findViewById<CardView>(R.id.card1).onClick {
            showAddImagesDialog()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the listener fails at attach time, so updateImages can
        // dereference listener while the fragment is attached.
        if (context is OnImagesSelectionChangeListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnImagesSelectionChangeListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the helper so that it can deliver the picked photo to
        // PhotoHelperCallback.
        photoHelper.onActivityResult(requestCode, resultCode, data)
    }

    internal fun addImage(uri: Uri) {
        tc(this) {
            // Fills the first free slot before updateImages redraws the whole grid.
            Glide.with(mContext).load(uri).into(cardImagesHelper[nImages])
            // toFile accepts only file-scheme URIs; any other (a gallery's content URI) is copied
            // into a cache file.
            imagesList.add(if (uri.scheme == ContentResolver.SCHEME_FILE) uri.toFile() else File.createTempFile("report", ".jpg", mContext.cacheDir).apply {
                mContext.contentResolver.openInputStream(uri)!!.use { input -> outputStream().use { input.copyTo(it) } }
            })
            cardDeleteHelper[nImages].visible()
            nImages++
            if (nImages == 4) {
                view!!.findViewById<CardView>(R.id.card1).onClick {}
            } else {
                // Upload pictures
                view!!.findViewById<CardView>(R.id.card1).onClick {
                    showAddImagesDialog()
                }
            }
            updateImages()
        }
    }


    override fun onResume() {
        super.onResume()
        updateImages()
    }

    internal fun showAddImagesDialog() {
        photoHelper.showChooser()
    }

    internal fun updateImages() {
        // Above four files the redraw is skipped, because only four slots exist.
        if (imagesList.size > 4)
            return

        if (imagesList.size == 4) {
            view!!.findViewById<CardView>(R.id.card1).onClick { }
        } else {
            // Upload pictures
            view!!.findViewById<CardView>(R.id.card1).onClick {
                showAddImagesDialog()
            }
        }
        // For example, with two files, slots 0 and 1 show photos with delete buttons, slot 2 shows
        // the dashed placeholder, and slot 3 shows emptyDrawable, with their delete buttons
        // hidden.
        for (i in 0..3) {
            if (i < imagesList.size) {
                Glide.with(mContext).load(imagesList[i]).into(cardImagesHelper[i])
                cardDeleteHelper[i].visible()
            } else {
                Glide.with(mContext).load(if (i == 3) emptyDrawable else placeholderDrawable).into(cardImagesHelper[i])
                cardDeleteHelper[i].gone()
            }
        }

        // Sends a copy, so the listener cannot change the fragment's own list.
        listener!!.onSelectionChanged(imagesList.toList())
    }
}

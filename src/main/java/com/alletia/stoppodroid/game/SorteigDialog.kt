/*
 * Shows a dialog that the user cannot cancel, with a title, a message and an image taken from its
 * argument bundle, and closes itself after a fixed delay. newInstance stores the three values
 * under the keys "title", "message" and "image". onCreate reads them back into fields.
 * onViewCreated writes them into the inflated layout and schedules the dismissal.
 */
package com.alletia.stoppodroid.game

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alletia.mobappi.R

class SorteigDialog : DialogFragment() {
    private var title: String? = null
    private var message: String? = null
    /**
     * This stays null only when the fragment has no arguments, and onViewCreated unwraps it with
     * !!, so instances must be built through newInstance.
     */
    private var imageRes: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title")
            message = it.getString("message")
            imageRes = it.getInt("image")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sorteig_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A transparent window background lets the layout draw its own shape without the default
        // dialog frame behind it.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)


        // Back presses and outside touches are ignored, so the timed dismissal below is the only
        // close path this class sets up.
        isCancelable = false

        val tvTitle = requireView().findViewById<TextView>(R.id.textViewTitle)
        tvTitle.text = title

        val tvMessage = requireView().findViewById<TextView>(R.id.textViewMessage)
        tvMessage.text = message

        val logo = requireView().findViewById<ImageView>(R.id.logo)
        logo.setImageResource(imageRes!!)


        // Utilitzem un handler per tancar el dialeg als 3500 milisegons. A dialog no longer added
        // (recreated, or the screen closed) is left alone; one whose state is saved still closes.
        Handler().postDelayed({ if (isAdded) dismissAllowingStateLoss() }, 3500L)
    }

    companion object {
        const val TAG = "Sorteig Dialog"
        const val DIALOG_TIMEOUT: Long = 4000 // Milisegons

        @JvmStatic
        fun newInstance(imageRes: Int, title: String, message: String): SorteigDialog
            {
                return SorteigDialog().apply {
                        val args = Bundle()
                        args.putString("title", title)
                        args.putString("message", message)
                        args.putInt("image", imageRes)
                        arguments = args
                    }
            }
    }
}

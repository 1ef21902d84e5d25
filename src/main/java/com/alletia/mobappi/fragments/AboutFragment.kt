/*
 * Shows the about entries for one module, fetched through aboutInfo, in a list where videos open
 * in an external viewer and image taps go to the host activity. newInstance puts the module into
 * the arguments bundle, onCreate reads it back, and onViewCreated sends it with the request. The
 * host activity is expected to implement ImageClickListener; the listener is set in onAttach and
 * cleared in onDetach.
 */
package com.alletia.mobappi.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.AboutUsItemAdapter
import com.alletia.mobappi.datamanager.aboutInfo
import com.alletia.mobappi.objects.MobappiFragment
import com.alletia.skotlinextensions.elog
import com.alletia.skotlinextensions.positive

class AboutFragment : MobappiFragment() {

    /**
     * This is the module sent with the request; it stays 0 when no ARG_MODULE argument was given.
     */
    private var module : Int = 0

    private var listener : ImageClickListener? = null

    interface ImageClickListener {
        fun onImageClicked(images: List<String>, selected: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            module = it.getInt("ARG_MODULE", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the activity does not implement ImageClickListener, the cast fails, the error is only
        // logged, and listener stays null.
        try {
            listener = activity as ImageClickListener
        } catch (e: Exception) {
            elog(e, "SAbout")
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The callback reports success, an error message and the result list; a success with a
        // null result shows nothing.
        aboutInfo(module) { success, message ,result->
            when(success){
                true->{

                    if(result != null){
                        val vAdapter = AboutUsItemAdapter(mContext, object: AboutUsItemAdapter.AboutUsItemListener {

                            override fun onVideoClick(videoUrl: String) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)))
                            }

                            override fun onImageClick(images: List<String>, selected: Int) {
                                listener!!.onImageClicked(images, selected)
                            }
                        })
                        vAdapter.items = result
                        val vRecycler = requireView().findViewById<RecyclerView>(R.id.list)
                        vRecycler.adapter = vAdapter
                    }
                }
                // On failure, the returned message is shown in a dialog with an OK button.
                false->{
                    val builder = AlertDialog.Builder(mContext)
                        .setMessage(message)
                    builder.positive(R.string.ok)
                        .show()
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String, module : Int): AboutFragment {
            return AboutFragment().apply {
                label = title
                // Keeping the module in arguments lets it survive fragment recreation, because
                // onCreate reads it again.
                arguments = Bundle().apply {
                    putInt("ARG_MODULE", module)
                }
            }
        }
    }
}

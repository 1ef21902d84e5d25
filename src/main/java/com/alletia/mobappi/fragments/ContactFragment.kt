/*
 * Builds a contact screen for one module from the list that contactInfo returns for the module
 * number. For each item it inflates rows and appends them to the layout's linearLayout: title
 * text, extra text, a web link, an address, the item's sorted phones and mails, and an image
 * gallery. Tapping a row opens a browser, map, dialer or mail app through intents. Gallery taps go
 * to the hosting activity through ImageClickListener, which is taken in onAttach and cleared in
 * onDetach. A failed load shows the error message in a dialog instead of adding rows.
 */
package com.alletia.mobappi.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.AboutGalleryImageAdapter
import com.alletia.mobappi.databinding.ContactFragmentImagesItemBinding
import com.alletia.mobappi.databinding.ContactFragmentItemBinding
import com.alletia.mobappi.datamanager.contactInfo
import com.alletia.mobappi.objects.MobappiFragment
import com.alletia.skotlinextensions.elog
import com.alletia.skotlinextensions.getOrPlaceholder
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.htmlText
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.toast
import com.alletia.skotlinextensions.visible
import java.util.Locale

class ContactFragment : MobappiFragment() {
    companion object {
        /**
         * Creates the fragment with its label and stores the module under "ARG_MODULE". onCreate
         * reads the same key, so both strings must stay identical.
         */
        @JvmStatic
        fun newInstance(title: String, module: Int) =
            ContactFragment().apply {
                label = title
                arguments = Bundle().apply {
                    putInt("ARG_MODULE", module)
                }
            }
    }

    /**
     * Module number sent to contactInfo. It stays 0 when the fragment has no arguments or the key
     * is missing.
     */
    private var module = 0
    /**
     * Hosting activity seen as ImageClickListener. It is null before attach, after detach, and
     * when the activity does not implement the interface.
     */
    private var listener: ImageClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The default of 0 matches the field's initial value, so a missing key and absent
            // arguments behave the same.
            module = it.getInt("ARG_MODULE", 0)
        }
    }

    override fun onCreateView(
        inflater:  LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws when the activity lacks the interface. The catch logs it and leaves
            // listener null, while gallery taps use the listener with !!, so the host must
            // implement ImageClickListener.
            listener = activity as ImageClickListener

        } catch (e: Exception) {
            elog(e, "SAbout")
        }
    }

    override fun onDetach() {
        // Cleared before super so the fragment keeps no reference to the activity it is leaving.
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The callback gets a success flag, an error message and the item list. Rows are appended
        // in list order, and each item may add any number of rows, including none.
        contactInfo(module) { success, errorMessage, data ->
            if (success) {
                // A success without data ends the callback with no rows and no dialog.
                data ?: return@contactInfo

                // Per item, rows are added in a fixed order: title, extra, web, address, phones,
                // mails, gallery. Each row is inflated against linearLayout only for its layout
                // params, with attachToRoot false, and is then added with addView.
                data.forEach { item ->
                    /* TITLE */
                    if (item.strTitle.isNotEmpty()) {
                        // Binding
                        val itemBinding = DataBindingUtil.inflate<ContactFragmentItemBinding>(
                            LayoutInflater.from(mContext),
                            R.layout.contact_fragment_item,
                            requireView().findViewById(R.id.linearLayout),
                            false
                        )

                        // Show data
                        itemBinding.title.text = item.strTitle
                        // The description is rendered as HTML through htmlText, while the title
                        // stays plain text.
                        htmlText(itemBinding.content, item.strHtmlDesc)
                        // Text-only rows hide the icon because the shared row layout carries one.
                        itemBinding.icon.gone()
                        requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                    }

                    /* EXTRA */
                    if (item.strExtraTitle.isNotEmpty() || item.strHtmlExtra.isNotEmpty()) {
                        // Binding
                        val itemBinding = DataBindingUtil.inflate<ContactFragmentItemBinding>(
                            LayoutInflater.from(mContext),
                            R.layout.contact_fragment_item,
                            requireView().findViewById(R.id.linearLayout),
                            false
                        )

                        // Show data
                        itemBinding.title.text = item.strExtraTitle.getOrPlaceholder(getString(R.string.contact_extra_title_default))
                        // This row appears when either the extra title or the extra HTML is
                        // non-empty, so its content can be empty. An empty title is passed through
                        // getOrPlaceholder with the contact_extra_title_default string.
                        htmlText(itemBinding.content, item.strHtmlExtra)
                        itemBinding.icon.gone()
                        requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                    }

                    /* WEB */
                    if (item.strWebUrl.isNotEmpty()) {
                        // Binding
                        val itemBinding = DataBindingUtil.inflate<ContactFragmentItemBinding>(
                            LayoutInflater.from(mContext),
                            R.layout.contact_fragment_item,
                            requireView().findViewById(R.id.linearLayout),
                            false
                        )

                        // Show data
                        itemBinding.title.text = item.strWebTitle
                        itemBinding.content.text = item.strWebDesc
                        // The row shows strWebTitle and strWebDesc. strWebUrl is used only when
                        // the row is tapped.
                        itemBinding.icon.setImageDrawable(mContext.getDrawable(R.drawable.sabout_icon_web))
                        itemBinding.icon.visible()
                        itemBinding.root.onClick {
                            // Open web
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.strWebUrl))
                            // The URL goes unchanged into ACTION_VIEW, and the system picks a
                            // handler based on its scheme.
                            mContext.startActivity(i)
                        }
                        requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                    }

                    /* ADDRESS */
                    if (item.strAddress.isNotEmpty()) {
                        // Binding
                        val itemBinding = DataBindingUtil.inflate<ContactFragmentItemBinding>(
                            LayoutInflater.from(mContext),
                            R.layout.contact_fragment_item,
                            requireView().findViewById(R.id.linearLayout),
                            false
                        )

                        // Show data
                        itemBinding.title.text = getString(R.string.localitzacio_adreca_title)
                        itemBinding.content.text = item.strAddress
                        itemBinding.icon.setImageDrawable(mContext.getDrawable(R.drawable.sabout_icon_address))
                        itemBinding.icon.visible()
                        itemBinding.root.onClick {
                            // Open map
                            val address = String.format(Locale.ENGLISH, "geo:%f,%f", item.lat, item.lon)
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
                            mContext.startActivity(intent)
                        }
                        requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                    }

                    /* TELEFONS */
                    item.arrayPhone.sorted().forEach { phone ->
                        if (phone.strPhone.isNotEmpty()) {
                            // Binding
                            val itemBinding = DataBindingUtil.inflate<ContactFragmentItemBinding>(
                                LayoutInflater.from(mContext),
                                R.layout.contact_fragment_item,
                                requireView().findViewById(R.id.linearLayout),
                                false
                            )

                            // Show data
                            itemBinding.title.text = phone.strTitle
                            // Phones were sorted before the loop, so these rows follow the phone
                            // type's compareTo order. Entries with an empty number add no row.
                            itemBinding.content.text = phone.strPhone
                            itemBinding.icon.setImageDrawable(mContext.getDrawable(R.drawable.sabout_icon_phone))
                            itemBinding.icon.visible()
                            itemBinding.root.onClick {
                                // Open dialer
                                val dialIntent = Intent(Intent.ACTION_DIAL)
                                // ACTION_DIAL only fills in the number in the dialer and does not
                                // place the call. With no dialer installed, the catch shows a
                                // toast instead.
                                dialIntent.data = Uri.parse("tel:" + phone.strPhone)
                                try {
                                    mContext.startActivity(dialIntent)
                                } catch (e: ActivityNotFoundException) {
                                    mContext.toast(getString(R.string.intent_app_not_found))
                                }
                            }
                            requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                        }
                    }

                    /* EMAIL */
                    item.arrayMail.sorted().forEach { mail ->
                        if (mail.strMail.isNotEmpty()) {
                            // Binding
                            val itemBinding = DataBindingUtil.inflate<ContactFragmentItemBinding>(
                                LayoutInflater.from(mContext),
                                R.layout.contact_fragment_item,
                                requireView().findViewById(R.id.linearLayout),
                                false
                            )

                            // Show data
                            itemBinding.title.text = mail.strTitle
                            // Mails are sorted the same way as phones, and an empty address adds
                            // no row.
                            itemBinding.content.text = mail.strMail
                            itemBinding.icon.setImageDrawable(mContext.getDrawable(R.drawable.sabout_icon_mail))
                            itemBinding.icon.visible()
                            itemBinding.root.onClick {
                                // Open mail
                                val mailIntent = Intent(Intent.ACTION_SENDTO)
                                // ACTION_SENDTO with a mailto URI limits the handlers to mail
                                // apps. A missing handler produces the same toast as the dialer.
                                mailIntent.data = Uri.parse("mailto:" + mail.strMail)
                                try {
                                    mContext.startActivity(mailIntent)
                                } catch (e: ActivityNotFoundException) {
                                    mContext.toast(getString(R.string.intent_app_not_found))
                                }
                            }
                            requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                        }
                    }

                    /* GALERIA IMATGES */
                    if (item.arrayImg.isNotEmpty()) {
                        // Binding
                        val itemBinding = DataBindingUtil.inflate<ContactFragmentImagesItemBinding>(
                            LayoutInflater.from(mContext),
                            R.layout.contact_fragment_images_item,
                            requireView().findViewById(R.id.linearLayout),
                            false
                        )

                        // Show data
                        val aboutGalleryImageAdapter = AboutGalleryImageAdapter(object :
                            AboutGalleryImageAdapter.ImageListener {
                            // selected is the position the adapter reports. The whole URL list is
                            // rebuilt from arrayImg on each tap, in arrayImg order.
                            override fun onClick(selected: Int) {
                                // Open gallery
                                val urlList = item.arrayImg.map { it.strUrlImg }
                                // The host receives every image URL of this item plus the tapped
                                // index, so it can open a gallery at that image.
                                listener!!.onImageClicked(urlList, selected)
                            }
                        })
                        // The adapter gets the same arrayImg that urlList is mapped from, so an
                        // adapter position indexes the matching URL.
                        aboutGalleryImageAdapter.items = item.arrayImg

                        itemBinding.listImages.adapter = aboutGalleryImageAdapter
                        requireView().findViewById<LinearLayout>(R.id.linearLayout)?.addView(itemBinding.root)
                    }

                }

                /* KO */
            } else {
                // On failure, errorMessage is shown in a dialog with an OK button and no rows are
                // added.
                val dialog = AlertDialog.Builder(mContext)
                    .setMessage(errorMessage)
                    .positive(R.string.ok)
                dialog.show()
            }
        }
    }

    /**
     * Implemented by the hosting activity. images holds the URLs of one item's gallery, and
     * selected is the tapped index within them.
     */
    interface ImageClickListener {
        fun onImageClicked(images: List<String>, selected: Int)
    }

}

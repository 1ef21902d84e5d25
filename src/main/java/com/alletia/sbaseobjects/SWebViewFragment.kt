/*
 * Fragment that loads one URL in a WebView under a toolbar styled by a Parcelable Config.
 * newInstance puts the URL and Config in the arguments, and the url and config properties read
 * them back from there, so both survive recreation. onViewCreated styles the toolbar and adds the
 * optional back button and menu. It then installs a WebViewClient that shows the progress bar
 * while a page loads. When the page finishes, the toolbar takes the page title, and also the URL
 * when showUrl is set.
 */
package com.alletia.sbaseobjects

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.alletia.sbaseobjects.views.SProgressBar
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.visible
import com.alletia.skotlinextensions.visibleIf

/**
 * Shows url in a WebView under an optional toolbar drawn as config says.
 */
class SWebViewFragment : Fragment() {

    /**
     * Toolbar look. Colours default to the context theme's colorPrimaryDark (status bar) and
     * colorPrimary (toolbar); backImage 0 shows no back button.
     */
    class Config(context: Context?) : Parcelable {
        /**
         * Resolved once when the Config is built. With a null context, as in the Parcel
         * constructor, it starts as black until overwritten.
         */
        var statusbarColor = themeColor(context, R.attr.colorPrimaryDark)
        var backgroundColor = themeColor(context, R.attr.colorPrimary)
        /**
         * A drawable resource id for the navigation icon.
         */
        var backImage = 0
        var txtColor = Color.WHITE
        var showUrl = false
        var showMenu = false
        var toolbarVisible = true

        /**
         * Passes null so no theme is read, then overwrites every field from the parcel.
         */
        private constructor(parcel: Parcel) : this(null) {
            statusbarColor = parcel.readInt()
            backgroundColor = parcel.readInt()
            backImage = parcel.readInt()
            txtColor = parcel.readInt()
            // Booleans travel as ints, with 1 meaning true and anything else false.
            showUrl = parcel.readInt() == 1
            showMenu = parcel.readInt() == 1
            toolbarVisible = parcel.readInt() == 1
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Same order as the Parcel constructor reads.
            parcel.writeInt(statusbarColor)
            parcel.writeInt(backgroundColor)
            parcel.writeInt(backImage)
            parcel.writeInt(txtColor)
            parcel.writeInt(if (showUrl) 1 else 0)
            parcel.writeInt(if (showMenu) 1 else 0)
            parcel.writeInt(if (toolbarVisible) 1 else 0)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel) = Config(parcel)
            override fun newArray(size: Int): Array<Config?> = arrayOfNulls(size)

            /**
             * With resolveRefs true, a colour reference is followed to its value, so value.data
             * holds the colour. With no context, or an attribute the theme lacks, the result is
             * black.
             */
            private fun themeColor(context: Context?, attr: Int): Int {
                val value = TypedValue()
                return if (context?.theme?.resolveAttribute(attr, value, true) == true) value.data else Color.BLACK
            }
        }
    }

    /**
     * Read from the arguments on every access; a missing URL gives an empty string.
     */
    private val url: String
        get() = requireArguments().getString(ARG_URL) ?: ""

    /**
     * Unparcelled on each access. With no Config in the arguments, a new one is built from the
     * current context's theme.
     */
    private val config: Config
        get() = requireArguments().getParcelable(ARG_CONFIG) ?: Config(context)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.sbase_webview_fragment, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A single read serves the whole setup, and the WebView callbacks capture this same
        // object.
        val config = config
        val toolbar = view.findViewById<Toolbar>(R.id.sbaseWebToolbar)
        val webView = view.findViewById<WebView>(R.id.sbaseWebView)
        val progress = view.findViewById<SProgressBar>(R.id.sbaseWebProgress)

        toolbar.visibleIf(config.toolbarVisible)
        toolbar.setBackgroundColor(config.backgroundColor)
        toolbar.setTitleTextColor(config.txtColor)
        toolbar.setSubtitleTextColor(config.txtColor)
        // With 0 the toolbar gets no icon and no click handler.
        if (config.backImage != 0) {
            toolbar.setNavigationIcon(config.backImage)
            toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        }
        // Items go straight onto the toolbar's own menu rather than through the activity's options
        // menu.
        if (config.showMenu) {
            toolbar.menu.add(R.string.sbase_webview_reload).setOnMenuItemClickListener {
                webView.reload()
                true
            }
            toolbar.menu.add(R.string.sbase_webview_open_browser).setOnMenuItemClickListener {
                // Opens the page currently shown, or the starting URL while the WebView has none
                // yet.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webView.url ?: url)))
                true
            }
        }

        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        webView.webViewClient = object : WebViewClient() {
            // Runs for every page load, including links followed inside the view.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visible()
            }

            // Runs for every load, so the title follows the page now shown. Without showUrl the
            // subtitle is never set.
            override fun onPageFinished(view: WebView, url: String?) {
                progress.gone()
                toolbar.title = view.title
                if (config.showUrl) toolbar.subtitle = url
            }
        }
        webView.loadUrl(url)
    }

    companion object {
        /**
         * These match the Intent extra names SWebViewActivity reads.
         */
        private const val ARG_URL = "webview_url"
        private const val ARG_CONFIG = "config"

        /**
         * Creating the fragment through here puts url and config in the arguments that the url and
         * config properties read.
         */
        fun newInstance(url: String, config: Config) = SWebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putParcelable(ARG_CONFIG, config)
            }
        }
    }
}

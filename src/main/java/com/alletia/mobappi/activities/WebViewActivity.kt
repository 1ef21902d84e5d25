/*
 * Shows one web page in a WebView inside the app, with an optional action bar title. open() packs
 * the URL and title into the intent, and onCreate reads them back. loadUrl shows the progress bar
 * and loads the page. Its WebViewClient keeps clicked links inside the WebView, and its
 * WebChromeClient hides the bar once progress reaches 100. The Home menu item calls loadUrl again,
 * and the up arrow behaves like Back.
 */
package com.alletia.mobappi.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alletia.mobappi.R
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.sbaseobjects.views.SProgressBar
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.visible

class WebViewActivity : MobappiActivity() {

    /**
     * Set once in onCreate and reused by the Home menu item, so Home always returns to the
     * starting page, not the current one.
     */
    private lateinit var webUrl: String
    companion object {
        @JvmStatic
        fun open(context: Context, url: String, title: String?) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)


        // Throws if the activity starts without a "url" extra, so callers are expected to go
        // through open().
        webUrl = intent.extras!!.getString("url")!!

        intent.extras?.getString("title")?.let { supportActionBar?.title = it }

        loadUrl()

        // Context.getColor is available only from API 23, so older versions use the Resources
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor(R.color.colorPrimaryDark)))
        } else {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimaryDark)))
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_webview, menu)
        return true
    }

    /**
     * Returning true marks the item as handled; unknown items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            when (item?.itemId) {
                R.id.webHome -> {
                    loadUrl()
                    true
                }
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    /**
     * Runs on every Home press, showing the progress bar again and replacing both clients each
     * time.
     */
    private fun loadUrl() {
        findViewById<SProgressBar>(R.id.loading).visible()
        findViewById<WebView>(R.id.webview).loadUrl(webUrl)
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (view != null) {
                    view.loadUrl(request?.url.toString())
                }
                // The page is loaded above, so the WebView must not load it again.
                return true
            }
        }
        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            // The bar is hidden only at exactly 100, and only loadUrl shows it again, so links
            // followed inside the page load without it.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if(newProgress == 100) {
                    findViewById<SProgressBar>(R.id.loading).gone()
                }
            }
        }
    }

}

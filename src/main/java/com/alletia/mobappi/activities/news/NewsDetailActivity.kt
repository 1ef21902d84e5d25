/*
 * Shows one news item: the activity reads a news id, module and category title from its launching
 * intent, requests the item through newsDetail, and fills in the title, reformatted date and an
 * HTML body rendered in a WebView. The body is wrapped with a head that links a bundled stylesheet
 * and colours links with the primary dark colour. The loaded response is kept in newObject, which
 * the share action reads only once it is set. openNewsDetail builds the intent under the same keys
 * the activity reads, so both sides depend on those constants.
 */
package com.alletia.mobappi.activities.news

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alletia.mobappi.R
import com.alletia.mobappi.datamanager.newsDetail
import com.alletia.mobappi.datamanager.responses.NewsNewDetailResponse
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.skotlinextensions.changeDateFormat
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.setTextOrGone

class NewsDetailActivity : MobappiActivity() {

    var newId: Int = 0
    /**
     * Zero means no module was passed; onCreate finishes the activity in that case.
     */
    var module: Int = 0

    lateinit var newObject: NewsNewDetailResponse

    companion object {
        const val KEY_NEWS_ID = "newsId"
        const val KEY_MODULE = "module"
        const val KEY_TITLE = "title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)

        val content = findViewById<WebView>(R.id.content)

        content.settings.javaScriptEnabled = true
        content.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        content.settings.setAppCacheEnabled(true)
        content.settings.useWideViewPort = true
        content.settings.loadWithOverviewMode = true
        content.settings.loadsImagesAutomatically = true
        content.settings.domStorageEnabled = true
        content.settings.builtInZoomControls = true
        content.settings.displayZoomControls = false

        content.setBackgroundColor(0x00000000)

        // With a wide viewport and overview mode enabled, this smallest initial scale leaves the
        // WebView to zoom the page out to fit its width.
        content.setInitialScale(1)

        intent?.let {
            it.extras?.let {
                newId = it.getInt(KEY_NEWS_ID)
                // A missing module extra reads as 0, which the check below treats as invalid.
                module = it.getInt(KEY_MODULE, 0)

                // This return exits onCreate itself through the inline lambdas, so no request is
                // made and initActionBar is skipped for an activity that is already finishing.
                if(module == 0){
                    finish();
                    return;
                }

                val categoryTitle = findViewById<TextView>(R.id.categoryTitle)
                categoryTitle.setTextOrGone(it.getString(KEY_TITLE))

                // The first callback argument is ignored; only the message and the parsed object
                // are used.
                newsDetail(newId, module){ _, message, newObject ->
                    // A failed request shows the server's message and leaves newObject unset.
                    if (newObject == null) {
                        AlertDialog.Builder(this).setMessage(message).positive(R.string.ok).show()
                        return@newsDetail
                    }
                    findViewById<TextView>(R.id.newsTitle).text = newObject.strTitle

                    // The server's yyyyMMddHHmmss timestamp is shown as day/month/year
                    // hour:minute.
                    findViewById<TextView>(R.id.date).text = newObject.strDate.changeDateFormat("yyyyMMddHHmmss", "dd/MM/yyyy HH:mm")

                    val stringContent = formatWebviewContent(newObject.strContent)
                    // The asset base URL lets the stylesheet's relative path
                    // css/news_detailstyle.css resolve against the app's bundled assets.
                    findViewById<WebView>(R.id.content).loadDataWithBaseURL("file:///android_asset/", stringContent, "text/html", "utf-8", "")
                    this.newObject = newObject
                }
            }
        }
        initActionBar()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_news_detail, menu)
        return true
    }

    private fun formatWebviewContent(_strContentEncoded: String): String {
        // Formatting with an empty first argument only copies the encoded content into a mutable
        // string.
        var strContent = String.format("%s%s", "", _strContentEncoded)

        val colorLink: String
        val colorPrimaryDark = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getColor(R.color.colorPrimaryDark)
        } else {
            resources.getColor(R.color.colorPrimaryDark)
        }
        // An opaque colour such as 0xFF3F51B5 becomes "ff3f51b5", and removing the "ff" alpha
        // prefix below leaves the six-digit CSS value "3f51b5".
        colorLink = java.lang.Integer.toHexString(colorPrimaryDark)

        val strHead = ("<head>"
                + "<meta name=\"viewport\" content=\"width=device-width\">" + "<LINK href=\"css/news_detailstyle.css\" type=\"text/css\" rel=\"stylesheet\"/>"
                + "<style>a:link {text-decoration:none; color: #" + colorLink.removePrefix("ff")
                + "}</style>" + "</head>")


        // The content is placed in a body after the generated head, with a trailing line break.
        strContent = String.format("%s <body> %s <br></body>", strHead, strContent)
        return strContent
    }

    private fun initActionBar() {
        // Zero elevation removes the shadow under the action bar.
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor(R.color.colorPrimaryDark)))
        } else {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimaryDark)))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val res: Boolean

        when (item?.itemId){
            android.R.id.home -> {
                onBackPressed()
                res = true
            }

            // Nothing to share until the detail has loaded.
            R.id.menu_share -> if (!::newObject.isInitialized) res = true else {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"

                // Opens the share target as its own entry in recents.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, newObject.strTitle)
                // The shared text is the title, then the URL on the next line, then the localized
                // share message.
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s \n " + getString(R.string.news_share_message), newObject.strTitle, newObject.strUrl))
                startActivity(shareIntent)
                res = true
            }

            else -> {
                res = super.onOptionsItemSelected(item)
            }
        }

        return res
    }

}

/**
 * moduleId must be non-zero, otherwise the activity closes as soon as it starts.
 */
fun Context.openNewsDetail(newsId : Int, moduleId : Int, title: String){
    val i = Intent(this, NewsDetailActivity::class.java)
    i.putExtra(NewsDetailActivity.KEY_NEWS_ID, newsId)
    i.putExtra(NewsDetailActivity.KEY_MODULE, moduleId)
    i.putExtra(NewsDetailActivity.KEY_TITLE, title)

    startActivity(i)
}

/*
 * Shows the social items of one module in a swipe-to-refresh list, and tapping an item opens its
 * URL in whatever app handles it. The module id and title arrive as intent extras, set by
 * openSocial. getSocialItems loads the list through getSocialList, both on start and on each pull.
 * When the loader reports that it used local data, a dialog shows its message with a retry button,
 * and the adapter is left unchanged.
 */
package com.alletia.mobappi.activities.social

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.social.SocialItemAdapter
import com.alletia.mobappi.datamanager.getSocialList
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.skotlinextensions.neutral
import com.alletia.skotlinextensions.positive

import kotlinx.android.synthetic.main.activity_social.*

fun Context.openSocial(module: Int, title: String) {
    // Both extras are read back in SocialActivity: the title lazily, the module in onCreate.
    val intent = Intent(this, SocialActivity::class.java)
    intent.putExtra(SocialActivity.KEY_ACTIVITY_TITLE, title)
    intent.putExtra(SocialActivity.KEY_MODULE, module)
    startActivity(intent)
}

class SocialActivity : MobappiActivity() {
    companion object {
        const val KEY_MODULE = "module"
        const val KEY_ACTIVITY_TITLE = "activityTitle"
    }

    /**
     * Null when the extra is missing.
     */
    private val activityTitle by lazy {
        this.intent?.extras?.getString(KEY_ACTIVITY_TITLE)

    }

    private var module = 0

    internal val mAdapter by lazy {
        SocialItemAdapter {
            // Hands the item's strUrl to any app that handles ACTION_VIEW.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.strUrl)))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social)
        title = activityTitle

        initActionBar()

        // Without extras the activity finishes, yet the rest of onCreate still runs and loads with
        // module 0.
        this.intent?.extras?.run {
            module = getInt(KEY_MODULE)
        } ?: run {
            finish()
        }

        list.adapter = mAdapter

        // The spinner is shown before the first load; the getSocialList callback turns it off
        // whatever the result.
        swipe.isRefreshing = true
        swipe.setOnRefreshListener { getSocialItems() }

        getSocialItems()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    internal fun getSocialItems() {
        getSocialList(module) { usedLocal, message, itemsList ->
            swipe.isRefreshing = false

            // Retry calls this method again without turning the spinner back on.
            if (usedLocal) {
                AlertDialog.Builder(this)
                        .setMessage(message)
                        .positive(R.string.ok)
                        .neutral(R.string.retry) {
                            getSocialItems()
                        }
                        .show()
            } else {
                mAdapter.setItems(itemsList)
            }
        }
    }

    private fun initActionBar() {
        supportActionBar?.run {
            // Zero elevation removes the action bar's shadow.
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@SocialActivity, R.color.colorPrimaryDark)))

        }
    }
}

/*
 * Activity that hosts one SWebViewFragment filling the content area. The URL and toolbar Config
 * come from its Intent extras. A missing Config falls back to theme defaults, and a missing URL
 * becomes an empty string.
 */
package com.alletia.sbaseobjects

import android.os.Bundle
import com.alletia.sbaseobjects.objects.SFragmentActivity
import com.alletia.skotlinextensions.replaceFragment
import com.alletia.skotlinextensions.setStatusbarColor

/**
 * Full screen SWebViewFragment for the extras "webview_url" and "config".
 */
class SWebViewActivity : SFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment draws its own toolbar.
        supportActionBar?.hide()
        val config = intent.getParcelableExtra<SWebViewFragment.Config>("config") ?: SWebViewFragment.Config(this)
        setStatusbarColor(config.statusbarColor)
        // Only on a first start; after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.replaceFragment(
                android.R.id.content,
                SWebViewFragment.newInstance(intent.getStringExtra("webview_url") ?: "", config)
            )
        }
    }
}

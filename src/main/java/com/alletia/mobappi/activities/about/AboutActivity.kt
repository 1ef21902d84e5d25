/*
 * Shows an about and contact screen for one module, whose id and title arrive as intent extras set
 * by open. onCreate reads those extras, styles the action bar and shows a progress view while
 * aboutConfig fetches the module's config. On success, initContent builds a tabbed pager holding
 * an AboutFragment, a ContactFragment, both in the configured order, or neither. The fragments
 * call onImageClicked to fill a full-screen image pager over a background view. Tapping that
 * background or pressing back hides the image pager before normal back handling runs.
 */
package com.alletia.mobappi.activities.about

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.ImagePagerAdapter
import com.alletia.mobappi.datamanager.aboutConfig
import com.alletia.mobappi.datamanager.responses.AboutConfigResponse
import com.alletia.mobappi.fragments.AboutFragment
import com.alletia.mobappi.fragments.ContactFragment
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.MobappiFragment
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.isVisible
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.visible
import kotlinx.android.synthetic.main.activity_about.*
import kotlin.jvm.JvmStatic

class AboutActivity : MobappiActivity(), AboutFragment.ImageClickListener, ContactFragment.ImageClickListener {

    /**
     * Set only in initContent, which runs after a successful fetch, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: AboutPagerAdapter
    /**
     * Read from the "module" extra, where 0 means the extra was absent; the value is passed to
     * aboutConfig and to every fragment created here.
     */
    private var module: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // The title extra is optional; without it the action bar keeps its default title.
        intent.extras?.getString("title")?.let {
            supportActionBar?.title = it
        }

        module = intent.extras?.getInt("module", 0) ?: 0
        if (module == 0) finish()

        supportActionBar?.apply {
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@AboutActivity, R.color.colorPrimaryDark)))
            setDisplayHomeAsUpEnabled(true)
            elevation = 0f
        }

        // Tapping the background closes the image preview, the same as the back press handled
        // below.
        imagePreviewBackground.onClick {
            imagePreviewViewpager.gone()
            imagePreviewBackground.gone()
        }

        // The progress view stays up until the callback runs; on failure the tabs stay hidden and
        // the message is shown in a dialog with an OK button.
        progress.visible()
        aboutConfig(module) { success, message, response ->
            progress.gone()

            if (success) {
                tabLayout.visible()
                initContent(response!!)
            } else {
                AlertDialog.Builder(mContext, R.style.MobappiDialog)
                        .setMessage(message)
                        .positive(R.string.ok)
                        .show()
            }
        }
    }

    private fun initContent(config: AboutConfigResponse) {
        // adapter is lateinit and is assigned in every branch, and it is read below. With neither
        // section available it has no pages.
        when {
            // Example: with both sections available and isAboutFirst false, page 0 is the contact
            // fragment and page 1 is the about fragment.
            config.isAboutAvailable && config.isContactAvailable -> {
                adapter = if (config.isAboutFirst)
                    AboutPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, listOf(
                            AboutFragment.newInstance(config.strAboutTitle, module),
                            ContactFragment.newInstance(config.strContactTitle, module)
                    ))
                else
                    AboutPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, listOf(
                            ContactFragment.newInstance(config.strContactTitle, module),
                            AboutFragment.newInstance(config.strAboutTitle, module)
                    ))
            }
            config.isAboutAvailable -> {
                // With a single page there is nothing to switch between, so the tab indicator is
                // made transparent.
                tabLayout.setSelectedTabIndicator(ColorDrawable(Color.TRANSPARENT))
                adapter = AboutPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, listOf(
                        AboutFragment.newInstance(config.strAboutTitle, module)
                ))
            }
            config.isContactAvailable -> {
                tabLayout.setSelectedTabIndicator(ColorDrawable(Color.TRANSPARENT))
                adapter = AboutPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, listOf(
                        ContactFragment.newInstance(config.strContactTitle, module)
                ))
            }
            else -> adapter = AboutPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, listOf())
        }

        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's page titles.
        viewpager.adapter = adapter
        tabLayout.setupWithViewPager(viewpager)
    }

    /**
     * The up arrow goes through onBackPressed, so it closes an open image preview before it leaves
     * the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Each tab title is taken from the fragment's label. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
     */
    private class AboutPagerAdapter(fm: FragmentManager, behavior: Int, val items: List<MobappiFragment>) : FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int) = items[position]
        override fun getCount() = items.size
        override fun getPageTitle(position: Int) = items[position].label
    }

    companion object {
        @JvmStatic
        fun open(context: Context,
                 title: String,
                 moduleId: Int) {

            // These extra keys must match the ones onCreate reads.
            val i = Intent(context, AboutActivity::class.java)
            i.putExtra("title", title)
            i.putExtra("module", moduleId)
            context.startActivity(i)
        }
    }

    override fun onBackPressed() {
        // Whether the image pager is visible decides if back only closes the preview or leaves the
        // activity.
        if (imagePreviewViewpager.isVisible()) {
            imagePreviewViewpager.gone()
            imagePreviewBackground.gone()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * selected indexes into images. Each click installs a new adapter, replacing the previous one,
     * and passing false to setCurrentItem jumps to the image without animation.
     */
    override fun onImageClicked(images: List<String>, selected: Int) {
        imagePreviewViewpager.adapter = ImagePagerAdapter(
                mContext,
                images,
                listener = { }
        )

        imagePreviewViewpager.setCurrentItem(selected, false)
        imagePreviewViewpager.visible()
        imagePreviewBackground.visible()
    }
}

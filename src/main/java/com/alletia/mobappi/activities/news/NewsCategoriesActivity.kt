/*
 * Pages through the categories of one news module, 24 per request, and opens NewsListActivity for
 * the chosen category. onCreate reads the module and title from the extras and loads the first
 * page. Each successful page is appended, and currentPage moves on by one. The adapter's second
 * lambda asks for the next page through the same getCategories.
 */
package com.alletia.mobappi.activities.news

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.news.NewsCategoryAdapter
import com.alletia.mobappi.datamanager.newsCategoryList
import com.alletia.mobappi.helpers.dialog
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.skotlinextensions.positive
import kotlinx.android.synthetic.main.activity_list.*

/**
 * Categories of a news module without a tab bar; a category opens its news list. Takes the
 * extras of NewsListActivity and hands them on.
 */
class NewsCategoriesActivity : MobappiActivity() {

    // 0 when the KEY_MODULE extra is missing.
    private var module = 0
    // Next page to request; it only advances on success, so after a failure the same page is asked
    // for again.
    private var currentPage = 0

    private val mAdapter: NewsCategoryAdapter by lazy {
        // putExtras(intent) copies every extra this screen received, including the tab bar,
        // collection and module flags. The category's id and title are then put over them.
        NewsCategoryAdapter({ category ->
            startActivity(Intent(this, NewsListActivity::class.java)
                    .putExtras(intent)
                    .putExtra(NewsListActivity.KEY_CATEGORY_ID, category.id)
                    .putExtra(NewsListActivity.KEY_CATEGORY_TITLE, category.strTitle))
        }, {
            getCategories()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        module = intent.getIntExtra(NewsListActivity.KEY_MODULE, 0)
        title = intent.getStringExtra(NewsListActivity.KEY_TITLE)
        supportActionBar?.run {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@NewsCategoriesActivity, R.color.colorPrimaryDark)))
        }
        list.adapter = mAdapter
        getCategories()
    }

    private fun getCategories() {
        // On error no items are added; the server's message, or the default error text, is shown
        // in a dialog.
        newsCategoryList(0, currentPage, 24, module) { error, message, results ->
            if (!error) {
                currentPage++
                mAdapter.addItems(results)
            } else {
                dialog().setMessage(message).positive(R.string.ok).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

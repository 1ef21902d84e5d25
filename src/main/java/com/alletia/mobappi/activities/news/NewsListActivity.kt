/*
 * Shows a paged list of news items for one module, optionally narrowed by a category picked from a
 * tab strip. onCreate reads the launch extras, chooses a two-column grid or a linear list
 * depending on the collection flag, and then loads either categories or news. getCategories and
 * getNews request 24 items per call and advance their page counters only on success. An empty page
 * clears the matching "has more" flag, so later plain loads are skipped. Pull-to-refresh and
 * category taps reload from page zero and replace the list, while the adapters' second callback
 * appends the next page.
 */
package com.alletia.mobappi.activities.news

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.news.NewsNewAdapter
import com.alletia.mobappi.adapters.news.NewsNewGridAdapter
import com.alletia.mobappi.adapters.news.TabCategoriesAdapter
import com.alletia.mobappi.datamanager.newsCategoryList
import com.alletia.mobappi.datamanager.newsNewsList
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.goneIfEmpty
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.visible
import kotlinx.android.synthetic.main.activity_news_list.*

class NewsListActivity: MobappiActivity() {

    // Lazy, so only the adapter that onCreate attaches is built. The first callback opens the
    // detail screen with the item id, the module and the shown category label. The second asks for
    // the next page without refreshing.
    private val classicAdapter: NewsNewAdapter by lazy {
        NewsNewAdapter({ newNew ->
            openNewsDetail(newNew.id, module, categoryName.text.toString())
        }, {
            getNews()
        })
    }
    private val gridAdapter: NewsNewGridAdapter by lazy {
        NewsNewGridAdapter({ newNew ->
            openNewsDetail(newNew.id, module, categoryName.text.toString())
        }, {
            getNews()
        })
    }
    private val categoriesAdapter: TabCategoriesAdapter by lazy {
        // A tap switches categoryId and reloads with refresh on, so the list restarts at page 0
        // and is replaced rather than appended to. It loads even if hasMore was cleared by the
        // previous category.
        TabCategoriesAdapter {
            categoryId = it.id
            getNews(true)
        }
    }
    companion object {
        const val KEY_CATEGORY_ID = "categoryId"
        const val KEY_MODULE = "module"
        const val KEY_TABBAR = "tabbar"
        const val KEY_TITLE = "title"
        const val KEY_COLLECTION = "collection"
        const val KEY_CATEGORY_TITLE = "categoryTitle"
        const val KEY_HAS_CATEGORIES = "hasCategories"
    }

    var categoryId: Int = 0
    var module = 0
    var isTabbar = false
    var isCollection = false
    var currentPage = 0
    var currentCategoryPage = 0
    private var hasMore = true
    private var hasMoreCategories = true
    var hasCategories = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)

        // With no extras, nothing is configured and nothing is loaded.
        intent?.extras?.run {
            categoryId = getInt(KEY_CATEGORY_ID)
            module = getInt(KEY_MODULE, 0)
            // finish() does not end this block, so the setup below still runs for a zero module.
            if (module == 0) {
                finish()
            }
            isTabbar = getBoolean(KEY_TABBAR, false)
            isCollection = getBoolean(KEY_COLLECTION, false)
            hasCategories = getBoolean(KEY_HAS_CATEGORIES, false)
            title = getString(KEY_TITLE, "")
            // The category title extra must be present; the !! throws if it is missing.
            if (getString(KEY_CATEGORY_TITLE)!!.isNotEmpty()) {
                categoryName.visible()
                categoryName.text = getString(KEY_CATEGORY_TITLE)
            } else {
                categoryName.goneIfEmpty()
            }
            if (isCollection) {
                val layoutManager = GridLayoutManager(mContext, 2)
                // Each position's width, out of the 2 columns, is taken from gridAdapter.getSpan.
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int) = gridAdapter.getSpan(position)
                }
                list.layoutManager = layoutManager
                list.adapter = gridAdapter
            } else {
                list.layoutManager = LinearLayoutManager(mContext)
                list.adapter = classicAdapter
            }

            // Categories are shown only in tab bar mode when categories exist; this branch
            // requests categories, not news.
            if (isTabbar && hasCategories) {
                categoriesList.adapter = categoriesAdapter
                categoriesList.visible()
                getCategories()
            } else {
                categoriesList.gone()
                getNews()
            }
        }
        swipe.setOnRefreshListener {
            currentPage = 0
            getNews(true)
        }
        initActionBar()
    }

    private fun initActionBar() {
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Context.getColor needs API 23. Older versions fall back to the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(
                            getColor(R.color.colorPrimaryDark)))
        } else {
            @Suppress("DEPRECATION")
            supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(
                            resources.getColor(R.color.colorPrimaryDark)))
        }
    }

    private fun getCategories() {
        if (hasMoreCategories) {
            newsCategoryList(
                    0,
                    currentCategoryPage,
                    24,
                    module) { error, message, results ->
                hasMoreCategories = !results!!.isEmpty()
                if (!error) {
                    currentCategoryPage++
                    categoriesAdapter.addItems(results)
                } else {
                    AlertDialog.Builder(this).setMessage(message).positive(R.string.ok).show()
                }
            }
        }
    }

    fun getNews(isRefreshing: Boolean = false) {
        if (hasMore || isRefreshing) {
            swipe.isRefreshing = true
            // A refresh ignores hasMore and always asks for page 0. For example, after pages 0, 1
            // and 2 have loaded, currentPage is 3; a refresh fetches page 0 and sets currentPage
            // to 1, so the next append fetches page 1.
            newsNewsList(categoryId, if (isRefreshing) 0 else currentPage, 24, module) { error, message, results ->
                swipe.isRefreshing = false
                hasMore = !results!!.isEmpty()
                if (!error) {
                    // Refreshed results (the first page) replace the items; the next page is the second.
                    if (isRefreshing) {
                        currentPage = 1
                        if (isCollection) {
                            gridAdapter.items = results
                        } else {
                            classicAdapter.items = results
                        }
                    } else {
                        currentPage++
                        if (isCollection) {
                            gridAdapter.addItems(results)
                        } else {
                            classicAdapter.addItems(results)
                        }
                    }
                } else {
                    AlertDialog.Builder(this).setMessage(message).positive(R.string.ok).show()
                }
            }
        }
    }

    // The up arrow enabled in initActionBar acts as the back button.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

/*
 * Shows the push categories stored in Room and toggles a category's selection on tap. The list
 * follows a LiveData from the categories DAO. A toggle written on a background thread therefore
 * returns through the observer and redraws the rows, with no direct change to the adapter.
 */
package com.alletia.mobappi.activities.notifications

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.AirlaunchCategoryAdapter
import com.alletia.mobappi.datamanager.getCategoriesLive
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchDB
import com.alletia.mobappi.datamanager.room.airlaunch.model.AirlaunchCategory
import com.alletia.mobappi.objects.MobappiActivity
import kotlinx.android.synthetic.main.activity_list.*

/**
 * The stored push categories; a tap toggles one's selection in Room, which NotificationsActivity
 * observes as its filter.
 */
class AirlaunchCategoriesActivity : MobappiActivity(), AirlaunchCategoryAdapter.AirlaunchCategoryListener {

    private val mAdapter: AirlaunchCategoryAdapter by lazy { AirlaunchCategoryAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        title = getString(R.string.categories)
        supportActionBar?.run {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@AirlaunchCategoriesActivity, R.color.colorPrimaryDark)))
        }
        list.adapter = mAdapter
        // getCategoriesLive hands over the DAO's LiveData at once. Observing with this ties
        // updates to the activity's lifecycle, and null emissions are skipped.
        getCategoriesLive { liveCategories ->
            liveCategories.observe(this, Observer { categories ->
                if (categories != null) mAdapter.items = categories
            })
        }
    }

    // Writes the opposite of the selection the tapped row shows; each tap starts its own thread.
    override fun onClick(item: AirlaunchCategory) {
        // Room refuses queries on the main thread.
        Thread { AirlaunchDB.db.categoriesDao().selectCategory(item.id, !item.isSelected) }.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Lists the sessions of one event, passed as the parcelable "eventDetail" extra, and returns the
 * date of the picked session. Each session becomes an SEvent so EventAdapter can show it. A row
 * tap or a session tap ends the activity with RESULT_OK and a "sessionDate" extra. The
 * add-to-calendar action opens the system calendar editor instead. If the extra is missing, the
 * activity finishes at once.
 */
package com.alletia.mobappi.activities.calendar

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.CalendarContract
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.events.EventAdapter
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.events.EventDetail
import com.alletia.mobappi.objects.events.SEvent
import com.alletia.skotlinextensions.toDate
import kotlinx.android.synthetic.main.activity_list.*

/**
 * The sessions of the "eventDetail" extra; the chosen one goes back as the "sessionDate" extra.
 */
class EventSessionsListActivity : MobappiActivity(), EventAdapter.EventListener {

    private val mAdapter: EventAdapter by lazy { EventAdapter(showMonth = true, listener = this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        title = getString(R.string.event_more_sessions)
        supportActionBar?.run {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@EventSessionsListActivity, R.color.colorPrimaryDark)))
        }
        // finish() returns Unit, so the elvis ends onCreate here, and the adapter is never
        // attached.
        val event = intent.getParcelableExtra<EventDetail>("eventDetail") ?: return finish()
        // A missing category name becomes an empty string, which every generated row shows.
        val category = intent.getStringExtra("categoryName") ?: ""
        list.adapter = mAdapter
        // One row per session, dated by its start (EventDetailActivity matches it on strDateStart).
        mAdapter.items = event.arrayDate.mapIndexed { index, session ->
            SEvent(0, index, session.strDateStart ?: session.strDate ?: "", event.place?.strTitlePlace ?: "",
                    event.strSubtitle, event.strTitle, category)
        }
    }

    // The result only reaches the caller if that caller started this activity for a result.
    override fun openSession(date: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("sessionDate", date))
        finish()
    }

    // strDate holds the date built for the row in onCreate (start date, else date, else empty), so
    // a row tap returns the same value as openSession.
    override fun openEvent(item: SEvent) = openSession(item.strDate)

    // ACTION_EDIT opens a prefilled event that the user still confirms. The begin time is the
    // session date in epoch milliseconds, the subtitle becomes the description and the place
    // becomes the location.
    override fun addToCalendar(item: SEvent) {
        startActivity(Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.strDate.toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss")!!.time)
                .putExtra(CalendarContract.Events.TITLE, item.strTitle)
                .putExtra(CalendarContract.Events.DESCRIPTION, item.strSubtitle)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, item.strPlace))
    }

    // The up arrow behaves like Back, so the activity closes without setting RESULT_OK.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

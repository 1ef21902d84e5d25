/*
 * Shows a pager of month grids with the events for a tapped day listed beneath, filtered by an
 * optional event category picked from the action bar. getEvents fetches a year's events, splits
 * them into 36 months (previous, current and next year), and fills both the pager and
 * mapYearMonth. A day tap in the pager goes through showEventsFromDay, which reads mapYearMonth,
 * and also records the day in dateSelected. The category dialog is built only after loadCategories
 * succeeds, and picking a category calls getEvents again with dateSelected, so the pager returns
 * to the same month.
 */
package com.alletia.mobappi.activities.calendar

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.CalendarContract
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.events.CalendarPagerAdapter
import com.alletia.mobappi.adapters.events.EventAdapter
import com.alletia.mobappi.datamanager.getEvents
import com.alletia.mobappi.datamanager.getEventsCategory
import com.alletia.mobappi.datamanager.model.EventsCategory
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.events.MonthYear
import com.alletia.mobappi.objects.events.SEvent
import com.alletia.skotlinextensions.capitalizeFirst
import com.alletia.skotlinextensions.changeDateFormat
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.invisible
import com.alletia.skotlinextensions.neutral
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.tc
import com.alletia.skotlinextensions.toDate
import com.alletia.skotlinextensions.toString
import com.alletia.skotlinextensions.visible
import kotlinx.android.synthetic.main.activity_calendar.*
import java.util.Calendar

class CalendarActivity : MobappiActivity(), EventAdapter.EventListener {

    companion object {
        const val KEY_MODULE = "module"
        const val KEY_TITLE = "title"
    }

    private var dialogCategories: AlertDialog? = null
    private lateinit var selectCategoryItem: MenuItem
    /**
     * Events grouped by year, then by zero-based month; rebuilt from scratch on every getEvents
     * call and read by showEventsFromDay.
     */
    val mapYearMonth = mutableMapOf<Int, MutableMap<Int, List<SEvent>>>()
    private var module: Int = 0

    val categoriesList: MutableList<EventsCategory> = mutableListOf()

    private val eventsAdapter: EventAdapter by lazy {
        EventAdapter(listener = this)
    }
    /**
     * Starts at the current moment and is updated on each day tap, so a category change reopens
     * the last tapped day.
     */
    private var dateSelected: Calendar = Calendar.getInstance()


    private val calendarAdapter: CalendarPagerAdapter by lazy {
        // Called with the tapped day and its month; the events are shown before dateSelected is
        // updated, which is fine because showEventsFromDay does not read dateSelected.
        CalendarPagerAdapter { day, monthYear ->
            showEventsFromDay(day, monthYear)
            dateSelected.apply {
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.MONTH, monthYear.month)
                set(Calendar.YEAR, monthYear.year)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        initActionBar()
        if ((intent == null) || intent?.extras == null) {
            finish()
        } else {
            // The module id defaults to 0 when the extra is absent, and is passed to both the
            // category and the event requests.
            module = intent?.extras?.getInt(KEY_MODULE, 0)!!
        }
        // Falls back to the default calendar title when the caller supplies none.
        val title = intent?.extras?.getString(KEY_TITLE) ?: getString(R.string.title_activity_calendar)
        setTitle(title)

        loadCategories()

        calendarPager.adapter = calendarAdapter

        listEvents.adapter = eventsAdapter
        getEvents(selectDate = dateSelected)

        calendarPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                try {
                    // The item list is empty before the first load completes, so a page callback
                    // can arrive with an index that is out of range; that case is caught and the
                    // title is left unchanged.
                    val monthYear = calendarAdapter.items[position]
                    // Only month and year are set, so the day of month stays today's; only "LLLL
                    // yyyy" is formatted from it.
                    val calendar = Calendar.getInstance().apply {
                        set(Calendar.MONTH, monthYear.month)
                        set(Calendar.YEAR, monthYear.year)
                    }
                    setMonthTitle(calendar)
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
                super.onPageSelected(position)
            }
        })
    }

    fun loadCategories() {
        getEventsCategory(module) { isError, strMsg, categories ->
            if (isError) {
                // Retry calls loadCategories again; until a load succeeds, dialogCategories stays
                // null and the category menu item does nothing.
                AlertDialog.Builder(this)
                    .positive(R.string.ok)
                    .neutral(R.string.retry) {
                        loadCategories()
                    }
                    .setMessage(strMsg)
                    .show()
            } else {
                categoriesList.clear()
                categoriesList.addAll(categories)
                // Dialog row 0 is the "all" entry, so row i maps to categories[i - 1].
                val items = mutableListOf(getString(R.string.event_all))
                val categoriesListString = categories.map { it.toString() }
                items.addAll(categoriesListString)
                val itemsList = items.toTypedArray()
                dialogCategories = AlertDialog
                    .Builder(this)
                    .setItems(itemsList) { _, it ->
                        if (it == 0) {
                            // A category id of 0 requests events from every category.
                            getEvents(catid = 0, selectDate = dateSelected)
                            // selectCategoryItem is set in onCreateOptionsMenu; the dialog can
                            // only be opened from that menu, so it is initialised by the time a
                            // row is clicked.
                            selectCategoryItem.title = getString(R.string.event_all)
                        } else {
                            getEvents(catid = categories[it - 1].id, selectDate = dateSelected)
                            selectCategoryItem.title = categories[it - 1].toString()
                        }
                    }
                    .create()
            }
        }
    }

    fun getEvents(catid: Int? = null, selectDate: Calendar) {
        setMonthTitle(selectDate)
        mapYearMonth.clear()

        // Counts the months in the three-year range that come before the selected month, giving
        // the pager page to open; for example, a selected month index of 3 in the current year
        // gives 12 + 3 = 15.
        var initMonthPager = 0

        val calendarMonths = mutableListOf<MonthYear>()

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val selectedYear = selectDate.get(Calendar.YEAR)
        val selectedMonth = selectDate.get(Calendar.MONTH)

        loading.visible()
        calendarPager.invisible()
        // The request always uses the current year, whatever year selectDate holds.
        getEvents(currentYear, catid, module) { error, message, events ->
            if (error) {
                tc {
                    AlertDialog.Builder(this)
                        .setMessage(message)
                        .positive(R.string.ok)
                        .neutral(R.string.retry) {
                            getEvents(catid, selectDate)
                        }
                        .show()
                }
            } else {
                val sortedEvents = events.sorted()
                // Builds 36 pages: 12 months each for last, this and next year, in order, matching
                // the count in initMonthPager.
                for (year in currentYear - 1..currentYear + 1) {
                    val monthEvents = mutableMapOf<Int, List<SEvent>>()

                    for (month in 0..11) {
                        // Year followed by the one-based month as two digits, e.g. month index 0
                        // gives "01" and 10 gives "11", compared with the first six characters of
                        // strDate.
                        val monthStrYear =
                                year.toString() + "" + (if (month < 9) "0" + (month + 1).toString() else (month + 1).toString())
                        val filterEvents = mutableListOf<SEvent>()
                        sortedEvents.forEach { event ->
                            if (event.strDate.length < 15) {
                                val sourceFormat = "yyyyMMddHHmmss"
                                val zonedFormat = "yyyyMMddHHmmssZ"
                                event.strDate = event.strDate.changeDateFormat(sourceFormat, zonedFormat)
                            }
                            if (event.strDate.substring(0, 6) == monthStrYear) {
                                filterEvents.add(event)
                            }
                        }
                        calendarMonths.add(MonthYear(month, year, filterEvents))
                        monthEvents[month] = filterEvents

                        if ((year < selectedYear) || ((year == selectedYear) && (month < selectedMonth))) {
                            initMonthPager++
                        }
                    }

                    mapYearMonth[year] = monthEvents
                }
            }
            // This runs on error too, in which case the pager gets an empty list.
            calendarAdapter.items = calendarMonths

            calendarPager.setCurrentItem(initMonthPager, false)
            val day = selectDate.get(Calendar.DAY_OF_MONTH)
            showEventsFromDay(day, MonthYear(selectedMonth, selectedYear, emptyList()))
            loading.gone()
            calendarPager.visible()


        }
        // Touches on the surrounding card are passed on to the pager so swiping works over the
        // whole card.
        card.setOnTouchListener { _, event ->
            calendarPager.dispatchTouchEvent(event)
        }
    }

    /**
     * Formats the standalone month name and year, strips "de " and "d'" particles, capitalises the
     * first letter, then shows and returns the text.
     */
    private fun setMonthTitle(calendar: Calendar) = calendar.time.toString("LLLL yyyy")
            .replace("de |d'".toRegex(), "")
            .capitalizeFirst()
            .apply {
                currentMonthTv.text = this
            }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_calendar, menu)
        // Kept for the category dialog, which renames this item to the chosen category.
        selectCategoryItem = menu!!.findItem(R.id.category_item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            when (item?.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                R.id.category_item -> {
                    dialogCategories?.show()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    private fun initActionBar() {
        supportActionBar?.apply {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@CalendarActivity, R.color.colorPrimaryDark)))
        }
    }

    /**
     * True hides the list and plays the empty-state animation; false shows the list again.
     */
    private fun showAnimation(show: Boolean) {
        if (show) {
            listEvents.gone()
            noEventsText.visible()
            noEventsAnimation.visible()
            noEventsAnimation.playAnimation()
        } else {
            listEvents.visible()
            noEventsAnimation.gone()
            noEventsText.gone()
        }
    }

    fun showEventsFromDay(dayNumber: Int, monthYear: MonthYear) {
        //each position of adapter corresponding to month and each day to events
        mapYearMonth[monthYear.year]
                ?.get(monthYear.month)
                ?.filter {
                    it.strDate.changeDateFormat("yyyyMMddHHmmss", "dd", "0").toInt() == dayNumber
                }
                ?.apply {

                    // Each event is copied with its category title taken from categoriesList, or
                    // an empty string if no category matches its catid.
                    eventsAdapter.items = this.map { event ->
                        event.copy(strCategory = categoriesList.find { event.catid == it.id }?.strTitle
                                ?: "")
                    }
                }?.isEmpty()
                ?.apply {
                    showAnimation(this)
                }
            ?: showAnimation(true)
    }

    override fun addToCalendar(item: SEvent) {
        // Opens the system calendar editor with start time, title, description and location filled
        // in, leaving the user to save the event.
        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        // Parses the zoned date written by getEvents; the non-null assertion throws if the text
        // does not match either pattern.
        val dateStartMillis = item.strDate.toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss")!!.time
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStartMillis)
        intent.putExtra(CalendarContract.Events.TITLE, item.strTitle)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, item.strSubtitle)
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.strPlace)
        startActivity(intent)
    }

    /**
     * Forwards the event's id, category title and date string, together with the module, to
     * openEventDetail.
     */
    override fun openEvent(item: SEvent) =
        openEventDetail(
            this,
            eventId = item.id,
            category = item.strCategory,
            eventDate = item.strDate,
            module = module
        )

    override fun openSession(date: String) {
        //no session calendar
    }

}

/*
 * Shows one calendar event, loaded by module and event id from the launching intent, with its HTML
 * description, place, static map, navigation, share and add-to-calendar actions. onCreate fetches
 * the detail through getEventDetail, turns date-only sessions into zero-length ones, picks
 * dateIndex from the requested day, and then calls updateDateContent to render that session.
 * onActivityResult can move dateIndex after the sessions list returns, and it renders again.
 * mEvent is assigned only in the success callback, so rendering, the sessions list and sharing all
 * depend on a completed load. When the intent has no extras, or the load succeeds with a null
 * detail, the activity finishes.
 */
package com.alletia.mobappi.activities.calendar

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.alletia.mobappi.R
import com.alletia.mobappi.datamanager.getEventDetail
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.events.EventDetail
import com.alletia.skotlinextensions.capitalizeFirst
import com.alletia.skotlinextensions.changeDateFormat
import com.alletia.skotlinextensions.cloneSet
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.positive
import com.alletia.skotlinextensions.sameDay
import com.alletia.skotlinextensions.setTextOrGone
import com.alletia.skotlinextensions.toDate
import com.alletia.skotlinextensions.visibleIf

import kotlinx.android.synthetic.main.activity_event_detail.*

class EventDetailActivity : MobappiActivity() {

    // Extra keys for the launching intent; KEY_DATE holds the requested day, which onCreate parses
    // with the yyyyMMdd pattern.
    companion object {
        const val KEY_MODULE = "module"
        const val KEY_EVENT_ID = "eventId"
        const val KEY_CATEGORY_NAME = "categoryName"
        const val KEY_DATE = "strDate"
    }

    // Assigned only when getEventDetail succeeds; reading it earlier throws, which is why the
    // share action checks isInitialized first.
    private lateinit var mEvent: EventDetail
    private var categoryName: String? = null
    private var strDate: String? = null
    // Index into mEvent.arrayDate of the session on screen; it stays 0 when no day was requested
    // or no session matches it.
    private var dateIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detail)

        initActionBar()

        // getInt returns 0 when KEY_EVENT_ID or KEY_MODULE is absent, so a missing id still
        // triggers a request.
        intent.extras?.let { extras ->
            val eventId = extras.getInt(KEY_EVENT_ID)
            categoryName = extras.getString(KEY_CATEGORY_NAME)
            strDate = extras.getString(KEY_DATE)
            getEventDetail(extras.getInt(KEY_MODULE), eventId) { isError, message, eventDetail ->
                if (isError) {
                    // On error only the dialog is shown, and the screen stays open without event
                    // content.
                    AlertDialog.Builder(this).setMessage(message).positive(R.string.ok).show()
                } else {
                    eventDetail?.let {
                        mEvent = it
                        mEvent.arrayDate.forEach {
                            // A session with only strDate becomes a zero-length session: its start
                            // is strDate in the zoned format, and its end equals its start. This
                            // runs before the session of the day is chosen, so it can be chosen.
                            if (it.strDateStart == null && it.strDate != null) {
                                it.strDateStart = it.strDate.changeDateFormat("yyyyMMddHHmmss", "yyyyMMddHHmmssZ")
                                it.strDateEnd = it.strDateStart
                            }
                        }

                        eventTitle.text = it.strTitle
                        subtitle.text = it.strSubtitle
                        // Select the session whose date range contains the requested day
                        strDate?.let { date ->
                            date.toDate("yyyyMMdd")?.also { selectedDate ->
                                it.arrayDate.firstOrNull { arrayDate ->
                                    val dateStart = arrayDate.strDateStart.toDate("yyyyMMdd")
                                    // Both ends are cut to yyyyMMdd, so times are ignored: a
                                    // session from day 1 to day 3 matches a request for day 2
                                    // through the strict after/before test, and a request for day
                                    // 1 or day 3 through sameDay.
                                    val dateEnd = arrayDate.strDateEnd.toDate("yyyyMMdd")
                                    dateStart != null &&
                                            dateEnd != null &&
                                            ((selectedDate.after(dateStart) && selectedDate.before(dateEnd)) || selectedDate.sameDay(dateStart) || selectedDate.sameDay(dateEnd))
                                }.also { arrayDate ->
                                    dateIndex = it.arrayDate.indexOf(arrayDate)
                                    // indexOf(null) gives -1 when no session matched, so the first
                                    // session is shown instead.
                                    if (dateIndex < 0) {
                                        dateIndex = 0
                                    }
                                    if (dateIndex >= it.arrayDate.size) {
                                        dateIndex = it.arrayDate.size - 1
                                    }
                                }
                            }
                        }
                        // The category label comes from the intent extra, not from the loaded
                        // detail.
                        eventCategory.setTextOrGone(categoryName)

                        // The asset base URL lets the relative stylesheet path written by
                        // formatWebviewContent resolve inside the app's assets.
                        htmlContent.loadDataWithBaseURL(
                            "file:///android_asset/",
                            formatWebviewContent(it.strHtmlDesc),
                            "text/html",
                            "utf-8",
                            ""
                        )
                        // The web button opens strUrlPublic in any browser, and it is removed from
                        // the layout when that URL is empty.
                        if (it.strUrlPublic.isNotEmpty()) {
                            webBtn.onClick {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(it.strUrlPublic)
                                startActivity(intent)
                            }
                        } else {
                            webBtn.visibility = View.GONE
                        }
                        navigateBtn.onClick {
                            // The 0,0 centre is paired with a q=lat,lon query, so the maps app
                            // searches for the place's coordinates.
                            val gmmIntentUri = Uri.parse(
                                    String.format("geo:0,0?q=%s,%s",
                                            it.place?.lat.toString().replace(",", "."),
                                            it.place?.lon.toString().replace(",", ".")
                                    )
                            )
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            // setPackage limits the view intent to the Google Maps app rather than
                            // offering a chooser.
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        }

                        locationTitle.text = it.place?.strTitlePlace ?: ""
                        locationAddress.text = it.place?.strAddress ?: ""
                        locationCity.text = String.format("%s, %s",
                                it.place?.strCP,
                                it.place?.strCity
                        )

                        // Runs after dateIndex is chosen, because it reads
                        // mEvent.arrayDate[dateIndex].
                        updateDateContent()

                        (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { googleMap ->
                            val latLng = LatLng(it.place?.lat ?: 0.0, it.place?.lon ?: 0.0)
                            // The marker sits on the place coordinates, or on 0,0 when there is no
                            // place.
                            googleMap.addMarker(MarkerOptions().position(latLng))
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(latLng).zoom(18f).build()))
                            // With zoom 18 and all gestures off, the map is a fixed preview;
                            // navigation goes through navigateBtn.
                            googleMap.uiSettings.setAllGesturesEnabled(false)
                        }

                        // The sessions list is offered only for two or more sessions; INVISIBLE
                        // keeps the button's space in the layout, unlike GONE.
                        if (it.arrayDate.size > 1) {
                            moreSessions.onClick {
                                // Request code 4557 is the one onActivityResult checks for a
                                // chosen session.
                                startActivityForResult(Intent(this, EventSessionsListActivity::class.java).putExtra("eventDetail", mEvent).putExtra("categoryName", categoryName), 4557)
                            }
                        } else {
                            moreSessions.visibility = View.INVISIBLE
                        }

                        constraint.cloneSet {
                            // The whole place group is hidden when the event has no place.
                            setVisibility(R.id.placeGroup, if (it.place != null) View.VISIBLE else View.GONE)
                        }
                    } ?: finish()
                }
            }
        } ?: finish()
    }

    // Wraps the event HTML in a head with a device-width viewport, the asset stylesheet and a link
    // colour; the "%s%s" with an empty first part returns the content unchanged.
    private fun formatWebviewContent(strContentEncoded: String): String {
        val strText = String.format("%s%s", "", strContentEncoded)
        val htmlHeader = String.format("%s%s%s",
                "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width\">" +
                "<LINK href=\"css/news_detailstyle.css\" type=\"text/css\" rel=\"stylesheet\"/>",
                "<style>a:link {text-decoration:none; color: #${Integer.toHexString(ContextCompat.getColor(this, R.color.colorPrimaryDark)).removePrefix("ff")}}</style>",
                "</head>"
        )

        return String.format("%s <body> %s <br></body>", htmlHeader, strText)
    }

    // The returned sessionDate is matched against either strDate or strDateStart, so sessions with
    // either field can be selected.
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4557) {
            data?.getStringExtra("sessionDate")?.also { strDate ->
                mEvent.arrayDate.firstOrNull { it.strDate == strDate || it.strDateStart == strDate }?.also {
                    // When nothing matches, dateIndex keeps its earlier value.
                    dateIndex = mEvent.arrayDate.indexOf(it)
                }
            }
            // Re-renders for any result code, including a cancel with no data, which redraws the
            // current session.
            updateDateContent()
        }
    }

    // Renders the session at dateIndex: a capitalized weekday and long date, the first image if
    // there is one, the hour range, and the add-to-calendar action.
    private fun updateDateContent() {
        eventDate.text =
                mEvent.arrayDate[dateIndex].strDateStart.changeDateFormat("yyyyMMddHHmmssZ", "EEEE, dd MMMM yyyy.").capitalizeFirst()
        eventImage.visibleIf(mEvent.arrayImg?.isNotEmpty() == true) {
            Glide.with(this).load(mEvent.arrayImg?.firstOrNull() ?: "").into(eventImage)
        }
        // For a session from 18:30 to 20:00 this gives "18:30h - 20:00h"; a zero-length session
        // shows the same hour twice.
        val hourStart = mEvent.arrayDate[dateIndex].strDateStart.changeDateFormat("yyyyMMddHHmmssZ", "HH:mm")
        val hourEnd = mEvent.arrayDate[dateIndex].strDateEnd.changeDateFormat("yyyyMMddHHmmssZ", "HH:mm")
        hourDesc.text = String.format("%sh - %sh", hourStart, hourEnd)
        // The listener reads dateIndex when tapped, so after a new session is chosen it adds that
        // session.
        addToCalendar.onClick {
            // ACTION_EDIT with the calendar event MIME type opens the calendar app's new-event
            // screen with these fields filled in.
            val intent = Intent(Intent.ACTION_EDIT)
            intent.type = "vnd.android.cursor.item/event"
            // The begin and end extras take epoch milliseconds, taken from the parsed Date.
            val startDate = mEvent.arrayDate[dateIndex].strDateStart.toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss")!!.time
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate)
            val endDate = mEvent.arrayDate[dateIndex].strDateEnd.toDate("yyyyMMddHHmmssZ", "yyyyMMddHHmmss")!!.time
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate)
            intent.putExtra(CalendarContract.Events.TITLE, mEvent.strTitle)
            intent.putExtra(CalendarContract.Events.DESCRIPTION, mEvent.strSubtitle)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mEvent.place?.strTitlePlace)
            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_event_detail, menu)
        return true
    }

    // The Up arrow acts like the back button.
    override fun onOptionsItemSelected(item: MenuItem?) = when (item!!.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        // Nothing to share until the event has loaded.
        R.id.event_share -> if (!::mEvent.isInitialized) true else {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mEvent.strTitle)
            // The title and strUrlShare fill the two %s, giving the title, the URL, and the share
            // text on separate lines.
            val shareMessage = "%s\n%s \n ${getString(R.string.news_share_message)}"
            // The title and strUrlShare fill the two %s placeholders.
            val finalizedMessage = String.format(shareMessage, mEvent.strTitle, mEvent.strUrlShare)
            sendIntent.putExtra(Intent.EXTRA_TEXT, finalizedMessage)
            startActivity(sendIntent)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // Makes the action bar flat and colours it colorPrimaryDark, the same colour
    // formatWebviewContent uses for links.
    private fun initActionBar() {
        supportActionBar?.also {
            it.elevation = 0f
            it.setDisplayHomeAsUpEnabled(true)
            it.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimaryDark)))
        }
    }
}

package com.alletia.mobappi.datamanager

import androidx.lifecycle.LiveData
import com.alletia.mobappi.datamanager.requests.airlaunch.AirlaunchBaseRequest
import com.alletia.mobappi.datamanager.requests.airlaunch.CategoriesRequest
import com.alletia.mobappi.datamanager.responses.airlaunch.CategoriesResponse
import com.alletia.mobappi.datamanager.responses.airlaunch.NewNotificationResponse
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchDB
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification
import com.alletia.mobappi.datamanager.room.airlaunch.model.AirlaunchCategory
import com.alletia.mobappi.helpers.AirlaunchPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Push inbox: categories and notifications from the server, kept in Room.

interface CountListener {
    fun onSuccess(count: Int)
}

interface NotificationsLiveListener {
    fun onReceived(notifications: LiveData<List<AirlaunchNotification>>)
}

/**
 * Runs [work] off the main thread (Room refuses the main one), then [then] on it.
 */
private fun inBackground(work: () -> Unit, then: () -> Unit) = GlobalScope.launch(Dispatchers.IO) {
    work()
    withContext(Dispatchers.Main) { then() }
}

private fun newNotificationsRequest(filters: String) = AirlaunchBaseRequest(
    strDate = AirlaunchPrefs.lastUpdate, strLang = lang(), sdid = AirlaunchPrefs.sdid, strFilter = filters)

/**
 * Stores the server's categories; each keeps its selection, a new one comes selected.
 */
fun getCategories(done: (isOk: Boolean, message: String?) -> Unit) =
    enqueue(CategoriesResponse::class.java, { response ->
        if (response.ok) inBackground({
            val dao = AirlaunchDB.db.categoriesDao()
            val stored = dao.getAll()
            dao.replaceAllWith(response!!.getArray().map { category ->
                category.copy(isSelected = stored.find { it.id == category.id }?.isSelected ?: true)
            })
        }) { done(true, response!!.message) }
        else done(false, response.msg)
    }) { json("airlaunch/categories", CategoriesRequest(strLang = lang())) }

fun getCategoriesLive(done: (LiveData<List<AirlaunchCategory>>) -> Unit) = done(AirlaunchDB.db.categoriesDao().getAllLive())

/**
 * Fetches the notifications newer than AirlaunchPrefs.lastUpdate for [filters] ("all" or category
 * titles joined by commas), stores them as new and moves lastUpdate to the newest one.
 */
fun getNewNotifications(filters: String, done: (isOk: Boolean, message: String?) -> Unit) =
    enqueue(NewNotificationResponse::class.java, { response ->
        if (response.ok) {
            val received = response!!.getArray()
            inBackground({ AirlaunchDB.db.notificationsDao().addNew(received) }) {
                received.maxOfOrNull { it.date }?.let { AirlaunchPrefs.lastUpdate = it }
                done(true, response.message)
            }
        } else done(false, response.msg)
    }) { json("airlaunch/notifications", newNotificationsRequest(filters)) }

fun getNotificationsLive(listener: NotificationsLiveListener) =
    listener.onReceived(AirlaunchDB.db.notificationsDao().getAllLive())

/**
 * The push inbox's filter for the categories' selection, for getNewNotifications.
 */
fun notificationFilters(categories: List<AirlaunchCategory>): String {
    // Example: with A, B and C where A and C are selected, filters becomes "A,C".
    // If every category is selected, or the list is empty, it becomes "all".
    var filters = ""
    var onlySelected = true
    for (category in categories) {
        if (!category.isSelected) onlySelected = false

        if (category.isSelected) {
            if (filters.isNotEmpty()) filters += ","
            filters += category.title
        }
    }
    if (onlySelected) filters = "all"
    return filters
}

/**
 * How many notifications the server holds that the inbox has not fetched yet, with the inbox's
 * filter of the stored categories.
 */
fun getNotificationCount(listener: CountListener) {
    var filters = "all"
    inBackground({ filters = notificationFilters(AirlaunchDB.db.categoriesDao().getAll()) }) {
        enqueue(NewNotificationResponse::class.java, { response ->
            if (response.ok) listener.onSuccess(response!!.getArray().size)
        }) { json("airlaunch/notifications", newNotificationsRequest(filters)) }
    }
}

// Stand-in for the OneSignal push SDK (com.onesignal:OneSignal), whose servers hand out the device
// id and deliver the pushes: the id is a UUID made once on this device and kept in
// SharedPreferences; a push the user opens reaches the app through openNotification(payload),
// which a run or test calls with the notification's data.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

object OneSignal {
    fun interface IdsAvailableHandler {
        fun idsAvailable(userId: String, registrationId: String?)
    }

    fun interface NotificationOpenedHandler {
        fun notificationOpened(data: JSONObject)
    }

    private var appContext: Context? = null
    private val pendingIdsHandlers = mutableListOf<IdsAvailableHandler>()
    private var openedHandler: NotificationOpenedHandler? = null
    /** Tags sent for this device, as the push server would keep them. */
    val tags = mutableMapOf<String, String>()

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
        pendingIdsHandlers.forEach { answerIds(context.applicationContext, it) }
        pendingIdsHandlers.clear()
    }

    /** Answers on the main looper once init has run, as when the ids come back from the server. */
    @JvmStatic
    fun idsAvailable(handler: IdsAvailableHandler) {
        appContext?.let { answerIds(it, handler) } ?: pendingIdsHandlers.add(handler)
    }

    private fun answerIds(context: Context, handler: IdsAvailableHandler) {
        val prefs = context.getSharedPreferences("onesignal_stand_in", Context.MODE_PRIVATE)
        val id = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        Handler(Looper.getMainLooper()).post { handler.idsAvailable(id, null) }
    }

    @JvmStatic
    fun sendTags(values: Map<String, String>) {
        tags.putAll(values)
    }

    @JvmStatic
    fun setNotificationOpenedHandler(handler: NotificationOpenedHandler?) {
        openedHandler = handler
    }

    /** What the user's tap on a delivered push does: hands the push's data to the opened handler. */
    @JvmStatic
    fun openNotification(data: JSONObject) {
        openedHandler?.notificationOpened(data)
    }
}

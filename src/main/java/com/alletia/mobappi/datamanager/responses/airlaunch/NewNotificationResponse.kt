/*
 * Holds a notifications reply; getArray returns an empty list when the array is absent, so callers
 * need no null check.
 */
package com.alletia.mobappi.datamanager.responses.airlaunch

import com.alletia.mobappi.datamanager.responses.BaseResponse
import com.alletia.mobappi.datamanager.room.airlaunch.AirlaunchNotification

class NewNotificationResponse: BaseResponse() {

    private var arrayNotification : List<AirlaunchNotification>? = null

    fun getArray(): List<AirlaunchNotification> = arrayNotification ?: ArrayList()

}

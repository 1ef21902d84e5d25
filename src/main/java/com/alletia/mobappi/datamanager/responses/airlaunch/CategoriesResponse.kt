/*
 * Holds a categories reply; getArray returns an empty list when the array is absent, so callers
 * need no null check.
 */
package com.alletia.mobappi.datamanager.responses.airlaunch

import com.alletia.mobappi.datamanager.responses.BaseResponse
import com.alletia.mobappi.datamanager.room.airlaunch.model.AirlaunchCategory

class CategoriesResponse: BaseResponse() {

    private var arrayCategory : List<AirlaunchCategory>? = null

    fun getArray(): List<AirlaunchCategory> = arrayCategory ?: ArrayList()

}

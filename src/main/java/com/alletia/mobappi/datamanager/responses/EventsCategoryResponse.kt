package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.EventsCategory

/**
 * Categories come under array; isOk tells whether the call succeeded.
 */
data class EventsCategoryResponse(
        val array: List<EventsCategory>
) : BaseResponse()

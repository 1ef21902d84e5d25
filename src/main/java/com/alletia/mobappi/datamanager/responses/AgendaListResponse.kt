/*
 * Open response class carrying a list of SEvent values; subclassable.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.objects.events.SEvent

open class AgendaListResponse(val array: List<SEvent>) : BaseResponse()

/*
 * Carries a list of place list items on top of BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.PlaceListItem

data class PlacesListResponse(
        val array: List<PlaceListItem>) : BaseResponse()

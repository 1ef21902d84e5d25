/*
 * Carries a mutable list of place categories on top of BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.PlacesCategory

data class PlacesCategoryListResponse (
     val array: MutableList<PlacesCategory>): BaseResponse()

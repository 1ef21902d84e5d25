/*
 * Full detail of one place, returned as a BaseResponse: its category id, coordinates, address
 * parts, web URL, and lists of mail and phone entries.
 */
package com.alletia.mobappi.datamanager.model

import com.alletia.mobappi.datamanager.responses.BaseResponse

data class PlaceDetailResponse(
    val id: Int,
    val catId: Int,
    val lat: Double,
    val lon: Double,
    val strTitle: String,
    val strAddress: String,
    val strCity: String,
    val strCP: String,
    val strUrl: String,
    val arrayMail: List<ArrayMail>,
    val arrayPhone: List<ArrayPhone>
) : BaseResponse()

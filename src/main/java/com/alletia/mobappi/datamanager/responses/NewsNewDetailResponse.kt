/*
 * Carries one news entry's id, content, date, title, URL and RSS comments URL on top of
 * BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

open class NewsNewDetailResponse(val id: Int,
                                 val strContent: String,
                                 val strDate: String,
                                 val strTitle: String,
                                 val strUrl: String,
                                 val strUrlRssComments: String): BaseResponse()

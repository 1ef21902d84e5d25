/*
 * Carries a total count and a list of news items on top of BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.NewsNew

open class NewsNewsListResponse(val total: Int,
                                val array: List<NewsNew>): BaseResponse()

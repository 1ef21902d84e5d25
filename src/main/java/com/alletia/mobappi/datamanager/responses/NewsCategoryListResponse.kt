/*
 * Carries a total count and a list of news categories on top of BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.NewsCategory

data class NewsCategoryListResponse(
        val total: Int,
        val array: List<NewsCategory>): BaseResponse()

/*
 * Carries a list of social items on top of BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.SocialItem

data class SocialListResponse(
        val array: List<SocialItem>) : BaseResponse()

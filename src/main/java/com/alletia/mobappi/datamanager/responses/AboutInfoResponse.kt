/*
 * Response carrying a list of AboutUsItem values named array.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.AboutUsItem

data class AboutInfoResponse(
        val array: List<AboutUsItem>
) : BaseResponse()

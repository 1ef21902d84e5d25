/*
 * Response carrying a list of AboutContactItem values named array.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.AboutContactItem

data class AboutContactResponse(
        val array: List<AboutContactItem>
) : BaseResponse()

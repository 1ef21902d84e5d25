/*
 * Carries a list of report categories on top of BaseResponse.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.datamanager.model.ReportCategory

data class ReportsCategoryResponse(
        val array: List<ReportCategory>) : BaseResponse()

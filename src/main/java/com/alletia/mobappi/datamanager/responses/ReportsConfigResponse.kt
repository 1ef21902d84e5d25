package com.alletia.mobappi.datamanager.responses

/**
 * hasCategories false means reports go without a category list.
 */
class ReportsConfigResponse(val hasCategories: Boolean) : BaseResponse()

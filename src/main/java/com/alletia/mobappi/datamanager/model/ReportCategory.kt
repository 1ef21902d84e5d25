package com.alletia.mobappi.datamanager.model

import com.google.gson.annotations.SerializedName

/**
 * url, when given, is a web page that replaces the location step.
 */
data class ReportCategory(
    val id: Int,
    @SerializedName("strUrl") val url: String?,
    @SerializedName("strTitle") val title: String,
    @SerializedName("strUrlImg") val urlImg: String
)

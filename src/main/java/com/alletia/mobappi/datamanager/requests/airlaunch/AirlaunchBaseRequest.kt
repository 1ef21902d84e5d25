/*
 * Immutable request parameters; platform and filter default to "android" and "all" when omitted.
 */
package com.alletia.mobappi.datamanager.requests.airlaunch

data class AirlaunchBaseRequest(
    val strDate: String,
    val strToken: String = "YOUR_API_TOKEN",
    val strLang: String,
    val sdid: String,
    val strPlatform: String = "android",
    val strFilter: String = "all"
)

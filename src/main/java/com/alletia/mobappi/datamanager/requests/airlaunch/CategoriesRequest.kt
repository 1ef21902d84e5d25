/*
 * Two-field request value; only the language must be given.
 */
package com.alletia.mobappi.datamanager.requests.airlaunch

data class CategoriesRequest(
        val strToken: String = "YOUR_API_TOKEN",
        val strLang: String
)

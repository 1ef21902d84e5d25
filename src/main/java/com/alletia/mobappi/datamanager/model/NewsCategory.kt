/*
 * One news category with title, description, and thumbnail and banner URLs.
 */
package com.alletia.mobappi.datamanager.model

data class NewsCategory(
    val id: Int,
    val strTitle: String,
    val strDesc: String,
    val strUrlThumb: String,
    val strUrlBanner: String
)

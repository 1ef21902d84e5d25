/*
 * One news item with title, description, thumbnail URL and its date as text.
 */
package com.alletia.mobappi.datamanager.model

data class NewsNew(
    val id: Int,
    val strTitle: String,
    val strDesc: String,
    val strUrlThumb: String,
    val strDate: String
)

/*
 * Holds one section with images, HTML content, title and video URL; sections sort ascending by
 * order.
 */
package com.alletia.mobappi.datamanager.model

data class AboutUsItem(
    val arrayImg: List<String>,
    val id: Int,
    val order: Int,
    val strHtmlContent: String,
    val strTitle: String,
    val strUrlVideo: String
) : Comparable<AboutUsItem> {
    override fun compareTo(other: AboutUsItem): Int {
        return order - other.order
    }
}

/*
 * A social link, pairing the title shown with the URL it points to.
 */
package com.alletia.mobappi.datamanager.model

data class SocialItem(val strTitle: String, val strUrl: String)

/*
 * A places category with its title and the URL of its pin image.
 */
package com.alletia.mobappi.datamanager.model

data class PlacesCategory(val id: Int, val strTitle: String, val strUrlPinImg: String)

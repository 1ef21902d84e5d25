/*
 * Minimal place entry with its id, category id and coordinates.
 */
package com.alletia.mobappi.datamanager.model

data class PlaceListItem(val id: Int, val catid: Int, val lat: Double, val lon: Double)

package com.alletia.mobappi.datamanager.model

data class EventsCategory(val id: Int, val strTitle: String) {
    // The category dialog lists the categories by this text.
    override fun toString() = strTitle
}

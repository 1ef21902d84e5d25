/*
 * Pairs a phone number with a title, with no ordering.
 */
package com.alletia.mobappi.datamanager.model

data class ArrayPhone(
    val strPhone: String,
    val strTitle: String
)

/*
 * Pairs a mail address with a title, with no ordering.
 */
package com.alletia.mobappi.datamanager.model

data class ArrayMail(
    val strMail: String,
    val strTitle: String
)

package com.alletia.skotlinextensions

import android.util.Log

/**
 * Runs block on the receiver; any exception is logged under the receiver's class name and
 * swallowed.
 */
fun <T> T.tc(block: T.() -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        e.elog(this?.let { it::class.java.simpleName } ?: "tc")
    }
}

/**
 * Same as the receiver form, with caller giving the log tag.
 */
fun tc(caller: Any?, block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        e.elog(caller?.let { it::class.java.simpleName } ?: "tc")
    }
}

fun dlog(message: String, tag: String) {
    Log.d(tag, message)
}

fun elog(e: Throwable, tag: String) {
    Log.e(tag, e.message ?: e.toString(), e)
}

@JvmName("elogReceiver")
fun Throwable.elog(tag: String = "SKotlinExtensions") = elog(this, tag)

/**
 * True when any id is set (0 means no resource).
 */
fun anyValidResource(vararg resIds: Int) = resIds.any { it != 0 }

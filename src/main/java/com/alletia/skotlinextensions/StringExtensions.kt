package com.alletia.skotlinextensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats with the default locale; null gives an empty string.
 */
fun Date?.toString(pattern: String): String =
    this?.let { SimpleDateFormat(pattern, Locale.getDefault()).format(it) } ?: ""

/**
 * Tries the patterns in order and returns the first parse that succeeds, or null. A text longer
 * than a pattern gives the date it starts with ("yyyyMMdd" on a full timestamp); a time that the
 * clock skips (a summer-time change) is read leniently.
 */
fun String?.toDate(vararg patterns: String): Date? = this?.let { text ->
    patterns.firstNotNullOfOrNull { pattern ->
        val format = SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }
        listOf(text, text.take(pattern.length)).firstNotNullOfOrNull { runCatching { format.parse(it) }.getOrNull() }
            ?: runCatching { format.apply { isLenient = true }.parse(text) }.getOrNull()
    }
}

/**
 * Reads the text with inFormat and writes it with outFormat; defaultValue when it can't be read.
 */
fun String?.changeDateFormat(inFormat: String, outFormat: String, defaultValue: String = ""): String =
    this.toDate(inFormat)?.toString(outFormat) ?: defaultValue

fun String.capitalizeFirst(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

/**
 * True when the whole text matches regex.
 */
fun String.matches(regex: String): Boolean = regex.toRegex().matches(this)

/**
 * The text, or placeholder when it is null or empty.
 */
fun String?.getOrPlaceholder(placeholder: String): String = if (this.isNullOrEmpty()) placeholder else this

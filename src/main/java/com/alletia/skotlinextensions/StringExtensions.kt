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
 * Tries the patterns in order and returns the first parse that succeeds, or null.
 */
fun String?.toDate(vararg patterns: String): Date? = this?.let { text ->
    patterns.firstNotNullOfOrNull { runCatching { SimpleDateFormat(it, Locale.getDefault()).parse(text) }.getOrNull() }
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

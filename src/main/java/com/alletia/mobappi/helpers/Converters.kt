/*
 * Converts between a list of strings and its JSON text with Gson, using a TypeToken so the element
 * type is known at runtime.
 */
package com.alletia.mobappi.helpers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {
    fun toStringList(value: String): List<String>
            = Gson().fromJson(value, object : TypeToken<List<String>>() {}.type)
    fun fromStringList(list: List<String>?): String
            = Gson().toJson(list)
}

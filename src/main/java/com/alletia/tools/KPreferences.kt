/*
 * Base for typed access to one private SharedPreferences file: subclasses give the context and the
 * file name, and every read and write goes through the preferences getter. Writes use apply, so
 * memory is updated at once and disk later.
 */
package com.alletia.tools

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * SharedPreferences file named preferencesName, opened on each use so the context is read late.
 */
abstract class KPreferences {
    abstract val appContext: Context
    abstract val preferencesName: String

    val preferences: SharedPreferences
        get() = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun put(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    /**
     * A missing key gives null; T is reified, so the call site names the type, e.g.
     * getJson<Settings>(key).
     */
    inline fun <reified T> getJson(key: String): T? = getString(key)?.let { Gson().fromJson(it, T::class.java) }

    fun putJson(key: String, value: Any) = put(key, Gson().toJson(value))
}

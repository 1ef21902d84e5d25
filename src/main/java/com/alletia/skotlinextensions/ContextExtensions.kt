/*
 * Small helpers on Android framework types: dialog buttons that take a plain callback, intent
 * flags, the status bar colour, toasts, dp conversion, a permission check and reading a JSON asset
 * with Gson. The permission check and the asset reader each have a plain-function twin that passes
 * its context argument to the receiver form. Both forms would compile to the same static
 * signature, so @JvmName gives the receiver form a separate JVM name.
 */
package com.alletia.skotlinextensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.Gson

/**
 * The dialog and button index that the listener gets are dropped. The builder is returned so calls
 * chain, e.g. builder.positive(okText) { save() }.negative(cancelText).
 */
fun AlertDialog.Builder.positive(@StringRes text: Int, onClick: () -> Unit = {}): AlertDialog.Builder =
    setPositiveButton(text) { _, _ -> onClick() }

fun AlertDialog.Builder.negative(@StringRes text: Int, onClick: () -> Unit = {}): AlertDialog.Builder =
    setNegativeButton(text) { _, _ -> onClick() }

fun AlertDialog.Builder.neutral(@StringRes text: Int, onClick: () -> Unit = {}): AlertDialog.Builder =
    setNeutralButton(text) { _, _ -> onClick() }

/**
 * The started activity becomes the root of a new task, closing the others.
 */
fun Intent.clearTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

fun Activity.setStatusbarColor(color: Int) {
    window.statusBarColor = color
}

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * applyDimension multiplies by the display density and toInt truncates, so 3 dp at density 1.5
 * gives 4.5 and then 4 px.
 */
fun dpToPx(context: Context, dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

/**
 * True only when every permission is granted; with no permissions, all on the empty array gives
 * true.
 */
@JvmName("hasPermissionsReceiver")
fun Context.hasPermissions(vararg permissions: String) =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

fun hasPermissions(context: Context, vararg permissions: String) = context.hasPermissions(*permissions)

/**
 * Reads the assets file at path as JSON of type clazz; null when it is missing or unreadable.
 */
@JvmName("getJsonFromAssetsReceiver")
fun <T> Context.getJsonFromAssets(path: String, clazz: Class<T>): T? = try {
    // use closes the asset stream even when parsing throws, and the catch below turns a missing
    // file or a JSON mismatch into a logged null.
    assets.open(path).use { Gson().fromJson(it.reader(), clazz) }
} catch (e: Exception) {
    e.elog("getJsonFromAssets")
    null
}

fun <T> getJsonFromAssets(context: Context, path: String, clazz: Class<T>): T? = context.getJsonFromAssets(path, clazz)

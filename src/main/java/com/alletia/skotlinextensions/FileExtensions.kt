package com.alletia.skotlinextensions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * FileOutputStream replaces existing contents, and the platform default charset is used.
 * IOException is logged and not rethrown; the stream is closed either way.
 */
fun File.write(data: String) {
    try {
        OutputStreamWriter(FileOutputStream(this)).use { osw ->
            osw.write(data) // write the text in file
        }
    } catch (e: IOException) {
        e.elog()
    }
}

fun File.write(data: ByteArray) {
    try {
        FileOutputStream(this).use { fos ->
            fos.write(data) // write the bytes in file
        }
    } catch (e: IOException) {
        e.elog()
    }
}

/**
 * Copy `this` file to `destinationFile`
 */
fun File.copy(destinationFile: File) {
    this.tc {
        if (!destinationFile.exists()) {
            destinationFile.createNewFile()
        }
        // Reads the whole source into memory, then overwrites the destination.
        destinationFile.write(this@copy.readBytes())
    }
}

fun Context.openFile(file: File, type: String) {
    this.tc {
        this@openFile.startActivity(this@openFile.getOpenFileIntent(file, type))
    }
}

fun Context.openFile(file: File) {
    this.tc {
        this@openFile.startActivity(this@openFile.getOpenFileIntent(file))
    }
}

fun Context.openPdf(file: File) {
    this.tc {
        this@openPdf.openFile(file, "application/pdf")
    }
}

/**
 * The authority must match a FileProvider declared by the app. getUriForFile throws if the file is
 * outside that provider's configured paths.
 */
fun Context.getOpenFileIntent(file: File, type: String, provider: String = "$packageName.provider"): Intent {
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(FileProvider.getUriForFile(this@getOpenFileIntent, provider, file), type)
        // Lets the receiving app read the content URI without holding storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * No MIME type is set, so the receiver has to infer it from the URI.
 */
fun Context.getOpenFileIntent(file: File): Intent {
    return Intent(Intent.ACTION_VIEW).apply {
        data = this@getOpenFileIntent.getUriForFile(file)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}


fun Context.getUriForFile(file: File, provider: String = "$packageName.provider"): Uri {
    return FileProvider.getUriForFile(this, provider, file)
}

// STORAGE
fun Context.hasWriteExternalPermission() = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun File.toPart(context: Context, paramName: String? = null): MultipartBody.Part {
    // The type follows the file's extension. If there is none known, "Unknown" is used, which
    // toMediaTypeOrNull rejects, so the body then has no content type.
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    val reqFile = this.asRequestBody((type ?: "Unknown").toMediaTypeOrNull())
    // The form field name defaults to the file's own name.
    val finalParamName = paramName ?: this@toPart.name
    return MultipartBody.Part.createFormData(finalParamName, this.name, reqFile)
}

fun List<File>.toParts(context: Context): List<MultipartBody.Part> = mutableListOf<MultipartBody.Part>().apply {
    this@toParts.forEach {
        this.add(it.toPart(context))
    }
}

/*
 * Packs a list of files into one zip in the app's cache folder, off the main thread. The result
 * comes back through a ZipListener. An empty list is reported straight away; completion and errors
 * are posted to the main thread.
 */
package com.alletia.sbaseobjects.tools

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ImageTools {

    abstract class ZipListener {
        abstract fun onZipComplete(path: String)
        abstract fun onZipError(ex: Exception)
        abstract fun onZipEmpty()
    }

    /**
     * Writes files into one zip in the cache folder on a background thread; listener is called
     * on the main thread with the zip's path.
     */
    fun zipFiles(context: Context, files: ArrayList<File>, listener: ZipListener) {
        // Reported at once, on the caller's thread, and no zip file is created.
        if (files.isEmpty()) {
            listener.onZipEmpty()
            return
        }
        // The timestamp keeps the zips of separate runs apart.
        val zipFile = File(context.cacheDir, "images_${System.currentTimeMillis()}.zip")
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                // Entries take only the file name, so two files with the same name make
                // putNextEntry throw and the run ends in onZipError. use closes the stream even
                // when a copy fails.
                ZipOutputStream(zipFile.outputStream().buffered()).use { zip ->
                    files.forEach { file ->
                        zip.putNextEntry(ZipEntry(file.name))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
                // Posted only after use has closed the stream, so the zip is complete when the
                // listener reads it.
                mainHandler.post { listener.onZipComplete(zipFile.absolutePath) }
            } catch (e: Exception) {
                mainHandler.post { listener.onZipError(e) }
            }
        }.start()
    }
}

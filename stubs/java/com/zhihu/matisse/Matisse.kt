/*
 * Stands in for com.zhihu.android:matisse (not served here): an image picker started from an
 * activity, whose result gives the chosen images as Uris or as file paths. The stand-in opens the
 * system picker (see SelectionCreator).
 */
package com.zhihu.matisse

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import java.io.File

class Matisse private constructor(private val activity: Activity) {

    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean = true): SelectionCreator {
        return SelectionCreator(activity, mimeTypes)
    }

    companion object {
        /** The application, for copying picked content into its cache. */
        private var appContext: Context? = null
        /** The count asked for by the last picker opened. */
        internal var maxSelectable = 1
        /** Where the camera offered by the last picker writes its photo. */
        internal var captureFile: File? = null

        @JvmStatic
        fun from(activity: Activity): Matisse {
            appContext = activity.applicationContext
            return Matisse(activity)
        }

        /**
         * The picked images, at most the count asked for; else the photo taken, if any.
         */
        @JvmStatic
        fun obtainResult(data: Intent): List<Uri> {
            val uris = mutableListOf<Uri>()
            data.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let { uris.add(it) }
                }
            }
            if (uris.isEmpty()) {
                data.data?.let { uris.add(it) }
            }
            val photo = captureFile
            captureFile = null
            if (uris.isEmpty() && photo != null && photo.length() > 0) {
                uris.add(Uri.fromFile(photo))
            } else {
                photo?.takeIf { it.length() == 0L }?.delete()
            }
            return uris.take(maxSelectable)
        }

        /**
         * The same images as files: a file Uri gives its path; picked content is copied into the
         * app's cache first. An image that can't be read is left out.
         */
        @JvmStatic
        fun obtainPathResult(data: Intent): List<String> {
            val context = appContext
            return obtainResult(data).mapIndexedNotNull { index, uri ->
                when {
                    uri.scheme == ContentResolver.SCHEME_FILE -> uri.path
                    context != null -> copyToCache(context, uri, index)
                    else -> null
                }
            }
        }

        private fun copyToCache(context: Context, uri: Uri, index: Int): String? {
            return try {
                val extension = context.contentResolver.getType(uri)
                    ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "jpg"
                val directory = File(context.cacheDir, "matisse").apply { mkdirs() }
                val file = File(directory, "image_${System.currentTimeMillis()}_$index.$extension")
                val input = context.contentResolver.openInputStream(uri) ?: return null
                input.use { source -> file.outputStream().use { source.copyTo(it) } }
                file.absolutePath
            } catch (e: Exception) {
                null
            }
        }
    }
}

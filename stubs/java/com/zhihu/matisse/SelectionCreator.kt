/*
 * Stands in for com.zhihu.android:matisse (not served here): the chain of picker options. The
 * system picker stands in for the library's gallery, so only the mime types, the count and the
 * camera option change what is shown; the gallery's look (grid size, orientation, thumbnails,
 * engine, theme, counters, toolbar) is accepted and left to the system picker.
 */
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

import java.io.File

class SelectionCreator internal constructor(
    private val activity: Activity,
    private val mimeTypes: Set<MimeType>
) {
    private var maxSelectable = 1
    private var capture = false
    private var captureStrategy: CaptureStrategy? = null

    fun countable(countable: Boolean) = this

    fun capture(enable: Boolean) = apply { capture = enable }

    fun captureStrategy(strategy: CaptureStrategy) = apply { captureStrategy = strategy }

    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable.coerceAtLeast(1) }

    fun gridExpectedSize(size: Int) = this

    fun restrictOrientation(orientation: Int) = this

    fun thumbnailScale(scale: Float) = this

    fun imageEngine(imageEngine: GlideEngine) = this

    fun theme(themeId: Int) = this

    fun showSingleMediaType(showSingleMediaType: Boolean) = this

    fun autoHideToolbarOnSingleTap(enable: Boolean) = this

    /**
     * Opens the system picker for the chosen types, several at a time when more than one may be
     * chosen. With capture on (and a strategy), the camera is offered beside it, writing into a
     * new file that obtainResult returns when no picked image comes back.
     */
    fun forResult(requestCode: Int) {
        val pickIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeTypes.size == 1) mimeTypes.first().mimeTypeName else "image/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
            if (maxSelectable > 1) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        Matisse.maxSelectable = maxSelectable
        Matisse.captureFile = null
        val strategy = captureStrategy
        val intent = if (capture && strategy != null) {
            val file = newCaptureFile(strategy)
            Matisse.captureFile = file
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, strategy.authority, file))
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            Intent.createChooser(pickIntent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        } else {
            pickIntent
        }
        activity.startActivityForResult(intent, requestCode)
    }

    private fun newCaptureFile(strategy: CaptureStrategy): File {
        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(activity.filesDir, Environment.DIRECTORY_PICTURES)
        val directory = File(pictures, strategy.directory)
        directory.mkdirs()
        return File(directory, "JPEG_${System.currentTimeMillis()}.jpg")
    }
}

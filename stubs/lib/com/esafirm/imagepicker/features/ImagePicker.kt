// Stand-in for the ImagePicker library (com.esafirm.imagepicker): `ImagePicker.create(fragment)` configures and starts the
// system's image picker (ACTION_GET_CONTENT for images, with the camera's ACTION_IMAGE_CAPTURE offered beside
// it when the camera is shown) for a result to the fragment; `ImagePicker.shouldHandle(requestCode, resultCode, data)` tells
// whether a result is the picker's, and `ImagePicker.getFirstImageOrNull(data)` turns it into the picked image, copied to a file in the
// app's cache when it comes as a content uri or a camera bitmap.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.v4.app.Fragment
import java.io.File
import com.esafirm.imagepicker.model.Image
import java.io.FileOutputStream

class ImagePicker private constructor(private val fragment: Fragment) {
    private var returnMode = ReturnMode.NONE
    private var single = false
    private var theme = 0
    private var showCamera = true

    /** When picks return to the caller. */
    fun returnMode(returnMode: ReturnMode) = apply { this.returnMode = returnMode }

    /** One image only. */
    fun single() = apply { single = true }

    /** The picker's theme. */
    fun theme(theme: Int) = apply { this.theme = theme }

    /** Whether the camera is offered beside the gallery. */
    fun showCamera(showCamera: Boolean) = apply { this.showCamera = showCamera }

    /** Starts the picker for a result to the fragment. */
    fun start() {
        val gallery = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single)
        val intent = if (showCamera) {
            Intent.createChooser(gallery, null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        } else gallery
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        private const val REQUEST_CODE = 553
        private var appContext: Context? = null

        fun create(fragment: Fragment): ImagePicker {
            appContext = fragment.requireContext().applicationContext
            return ImagePicker(fragment)
        }

        /** Whether this activity result is a picked image. */
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null

        /** The first picked image; throws when the result holds none. */
        fun getFirstImageOrNull(data: Intent?): Image {
            val context = appContext ?: throw IllegalStateException("no picker was created")
            val dir = File(context.cacheDir, "imagepicker").apply { mkdirs() }
            val uri: Uri? = data?.data ?: data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            if (uri == null) {
                val bitmap = data?.extras?.get("data") as? Bitmap
                    ?: throw IllegalArgumentException("the result holds no image")
                val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                return Image(file.lastModified(), file.name, file.absolutePath)
            }
            if (uri.scheme == null || uri.scheme == "file") {
                val file = File(uri.path ?: throw IllegalArgumentException("no path in $uri"))
                return Image(file.absolutePath.hashCode().toLong(), file.name, file.absolutePath)
            }
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "image"
            val file = File(dir, "${System.currentTimeMillis()}_${name.substringAfterLast('/')}")
            val input = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("cannot open $uri")
            input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
            val id = try { ContentUris.parseId(uri) } catch (e: RuntimeException) { file.absolutePath.hashCode().toLong() }
            return Image(id, name, file.absolutePath)
        }
    }
}

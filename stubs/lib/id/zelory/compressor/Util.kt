// Stand-in for the image helpers of the Compressor library (id.zelory.compressor) behind the project's own
// Compressor: copy the source image into the cache, decode a sampled bitmap, turn it upright, and write it
// out in a format and quality.
package id.zelory.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/** Copies the image into the app's cache (compressor/), where the constraints then work on it. */
fun copyToCache(context: Context, imageFile: File): File {
    val dir = File(context.cacheDir, "compressor").apply { mkdirs() }
    return imageFile.copyTo(File(dir, imageFile.name), overwrite = true)
}

/** The format a file's extension names (png, webp, else jpeg). */
fun compressFormat(file: File): Bitmap.CompressFormat = when (file.extension.lowercase()) {
    "png" -> Bitmap.CompressFormat.PNG
    "webp" -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
    else -> Bitmap.CompressFormat.JPEG
}

private fun extension(format: Bitmap.CompressFormat): String = when (format) {
    Bitmap.CompressFormat.PNG -> "png"
    Bitmap.CompressFormat.JPEG -> "jpg"
    else -> "webp"
}

/** Decodes the image sampled down by a power of two while it stays at least reqWidth x reqHeight. */
fun decodeSampledBitmapFromFile(file: File, reqWidth: Int, reqHeight: Int): Bitmap {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, options)
    var sampleSize = 1
    if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
        val halfHeight = options.outHeight / 2
        val halfWidth = options.outWidth / 2
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) sampleSize *= 2
    }
    options.inJustDecodeBounds = false
    options.inSampleSize = sampleSize
    return BitmapFactory.decodeFile(file.absolutePath, options)
        ?: throw IllegalArgumentException("cannot decode ${file.absolutePath}")
}

/** Turns the bitmap as the file's EXIF orientation says. */
fun determineImageRotation(file: File, bitmap: Bitmap): Bitmap {
    val degrees = when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** Writes the bitmap over the file (renamed to the format's extension) and returns the written file. */
fun overWrite(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): File {
    val target = if (compressFormat(file) == format && file.extension.isNotEmpty()) file
    else File(file.parentFile, "${file.nameWithoutExtension}.${extension(format)}")
    if (target != file) file.delete()
    FileOutputStream(target).use { bitmap.compress(format, quality, it) }
    return target
}

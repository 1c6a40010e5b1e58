package id.zelory.compressor

import android.content.Context
import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.default
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.CoroutineContext

object Compressor {

    /**
     * Compress
     * @param context android context
     * @param handler coroutine context. defaults [Dispatchers.IO]
     * @param builder config lambda applied to the compression settings; defaults to the default constraint
     * @return compressed [File]
     */
    suspend fun compress(
        context: Context,
        imageFile: File,
        handler: CoroutineContext = Dispatchers.IO,
        builder: (Compression.() -> Unit) = { default() }
    ): File = withContext(handler) {
        // The builder is applied to new settings, so one call's settings never reach another.
        val compression = Compression().apply(builder)

        var processedImage: File = copyToCache(context, imageFile)
        // Each constraint runs in order, repeating its satisfy step until its isSatisfied check
        // accepts the file.
        compression.constraints.forEach { constraint ->
            while (!constraint.isSatisfied(processedImage)) {
                processedImage = constraint.satisfy(processedImage)
            }

        }
        processedImage
    }

}

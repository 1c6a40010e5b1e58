package id.zelory.compressor

import android.content.Context
import g.a.a.c
import g.a.a.d.a as applyDefaults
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
        builder: (g.a.a.d.a.() -> Unit) = { applyDefaults() }
    ): File = withContext(handler) {
        // The builder is applied to new settings, so one call's settings never reach another.
        val compressionBuilder = g.a.a.d.a().apply(builder)

        var processedImage: File = c.a(context, imageFile)
        // Each item from a() runs in order, repeating its a step until its b check accepts the
        // file.
        compressionBuilder.a().forEach { compressor ->
            while (!compressor.b((processedImage))) {
                processedImage = compressor.a((processedImage))
            }

        }
        processedImage
    }

}

// Stand-in for the compression settings of the Compressor library (id.zelory.compressor.constraint) behind
// the project's own Compressor: the list of constraints a compression runs, each repeated until it is
// satisfied, and the default constraint (the extension `default(...)`): the image sampled down towards width x height, turned
// upright, and written in the format and quality.
package id.zelory.compressor.constraint

import android.graphics.Bitmap
import id.zelory.compressor.decodeSampledBitmapFromFile
import id.zelory.compressor.determineImageRotation
import id.zelory.compressor.overWrite
import java.io.File

/** One step of a compression: isSatisfied tells whether the file already meets it, satisfy makes a file that does. */
interface Constraint {
    fun isSatisfied(imageFile: File): Boolean
    fun satisfy(imageFile: File): File
}

class Compression {
    /** The constraints, in the order they run. */
    val constraints = mutableListOf<Constraint>()

    fun constraint(constraint: Constraint) {
        constraints.add(constraint)
    }
}

/** The default constraint: sampled towards width x height, upright, in format at quality. */
fun Compression.default(
    width: Int = 612,
    height: Int = 816,
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 80
) {
    constraint(DefaultConstraint(width, height, format, quality))
}

class DefaultConstraint(
    private val width: Int,
    private val height: Int,
    private val format: Bitmap.CompressFormat,
    private val quality: Int
) : Constraint {
    private var applied = false

    override fun isSatisfied(imageFile: File): Boolean = applied

    override fun satisfy(imageFile: File): File {
        val bitmap = determineImageRotation(imageFile, decodeSampledBitmapFromFile(imageFile, width, height))
        val result = overWrite(imageFile, bitmap, format, quality)
        applied = true
        return result
    }
}

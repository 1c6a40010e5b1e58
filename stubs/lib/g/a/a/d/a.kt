// Stand-in for the compression settings behind the project's own id.zelory.compressor.Compressor
// (`g.a.a.d.a`): the list of constraints a compression runs (a()), each repeated until it is satisfied, and
// the default constraint (the extension `a.a(...)`): the image sampled down towards width x height, turned
// upright, and written in the format and quality.
package g.a.a.d

import android.graphics.Bitmap
import g.a.a.c
import java.io.File

/** One step of a compression: b tells whether the file already meets it, a makes a file that does. */
interface Constraint {
    fun a(imageFile: File): File
    fun b(imageFile: File): Boolean
}

class a {
    private val constraints = mutableListOf<Constraint>()

    /** The constraints, in the order they run. */
    fun a(): List<Constraint> = constraints

    fun constraint(constraint: Constraint) {
        constraints.add(constraint)
    }
}

/** The default constraint: sampled towards width x height, upright, in format at quality. */
fun a.a(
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

    override fun b(imageFile: File): Boolean = applied

    override fun a(imageFile: File): File {
        val bitmap = c.rotateUpright(imageFile, c.decodeSampledBitmap(imageFile, width, height))
        val result = c.overWrite(imageFile, bitmap, format, quality)
        applied = true
        return result
    }
}

// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): writing text files.
package com.blankj.utilcode.util

import java.io.File
import java.io.IOException

object FileIOUtils {
    /**
     * Replaces the file's content with content (UTF-8), creating missing parent directories.
     * false when file or content is null or the write fails.
     */
    @JvmStatic
    fun writeFileFromString(file: File?, content: String?): Boolean {
        if (file == null || content == null) return false
        return try {
            file.parentFile?.mkdirs()
            file.writeText(content, Charsets.UTF_8)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}

// Stand-in for the ImagePicker library (com.esafirm.imagepicker): the picked image (id, file name, file path).
package com.esafirm.imagepicker.c

class b(private val id: Long, private val name: String, private val path: String) {
    /** The image's id. */
    fun a(): Long = id

    /** The image's file name. */
    fun b(): String = name

    /** The path of the image file. */
    fun c(): String = path
}

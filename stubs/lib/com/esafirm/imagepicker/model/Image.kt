// Stand-in for the ImagePicker library (com.esafirm.imagepicker): the picked image (id, file name, file path).
package com.esafirm.imagepicker.model

class Image(val id: Long, val name: String, val path: String)

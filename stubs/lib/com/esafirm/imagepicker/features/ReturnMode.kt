// Stand-in for the ImagePicker library (com.esafirm.imagepicker): the return mode, which picks hand their
// result straight back to the caller (here every pick and capture returns as soon as it is made).
package com.esafirm.imagepicker.features

enum class ReturnMode {
    NONE, ALL, CAMERA_ONLY, GALLERY_ONLY
}

/*
 * Hosts a one-shot, single-image pick. As soon as its view exists, it launches the ImagePicker
 * library with the camera hidden, and the picker's activity result comes back to onActivityResult.
 * A chosen image is handed to the callback given to setCallback, and the fragment then pops to
 * root. A cancelled pick pops without calling it. The companion helpers build paths under the
 * app's external "Image" files directory and copy a file there off the main thread.
 */
package com.sysaren.app.speaker.features.shared.imagepicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pub.devrel.easypermissions.EasyPermissions
import java.io.File

class ImagePickerFragment : ToolbarFragment() {

    companion object {

        private val TAG: String = ImagePickerFragment::class.java.simpleName

        /**
         * Appends name to the app-specific external "Image" directory, so "a.jpg" gives "<that
         * dir>/a.jpg".
         */
        fun getImagePath(name: String): String {
            return "${ManagerApplication.appContext.getExternalFilesDir("Image")}/$name"
        }

        @Throws
        suspend fun saveTemporaryImage(name: String, file: File): File {
            return withContext(Dispatchers.IO) {
                val path = getImagePath(name)
                val newFile = File(path)
                file.copyTo(newFile)
                return@withContext newFile
            }
        }
    }

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    private var callback: ((Image) -> Unit)? = null


    fun setCallback(callback: ((Image) -> Unit)) {
        this.callback = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "received activity result $requestCode, $resultCode")
        // Cancel is checked first so that a backed-out pick closes the screen without invoking the
        // callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            return popToRoot()
        }
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            Log.d(TAG, "image selected ${image.id}: ${image.name} @ ${image.path}")
            // Only the first image is used, matching the single() mode set in onViewCreated; with
            // no callback set, nothing is delivered.
            callback?.invoke(image)
            popToRoot()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Storage permission is requested on creation with request code 101; the picker is started
        // in onViewCreated without waiting for the answer.
        EasyPermissions.requestPermissions(this, "选择照片需要外部存储读写权限",
            101, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_picker, container, false)
        unbinder = ButterKnife.bind(this, view)
        setupToolbar(mToolbar)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imagePicker = ImagePicker.create(this)
        imagePicker.returnMode(ReturnMode.CAMERA_ONLY)
        imagePicker.single()
        imagePicker.theme(R.style.ImagePickerTheme)
        imagePicker.showCamera(false)
        imagePicker.start()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

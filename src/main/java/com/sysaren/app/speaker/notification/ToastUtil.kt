package com.sysaren.app.speaker.notification

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.sysaren.app.speaker.ManagerApplication

/**
 * Shows toasts on the application context. Callers toast from background coroutines too, so every
 * toast is posted to the main thread.
 */
object ToastUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(text: String) {
        post(text, Toast.LENGTH_SHORT)
    }

    private fun post(text: String, duration: Int) {
        mainHandler.post {
            Toast.makeText(ManagerApplication.appContext, text, duration).show()
        }
    }

    /**
     * Error messages: the same toast, kept on screen longer.
     */
    object ErrorToaster {
        fun show(text: String) {
            post(text, Toast.LENGTH_LONG)
        }
    }
}

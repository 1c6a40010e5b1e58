/*
 * Keeps the most recently registered Activity under a weak reference in a lazily created
 * process-wide singleton. When the finished flag is set at registration time, that Activity is
 * finished at once and the flag is cleared.
 */
package com.sysaren.app.speaker.util

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log

import java.lang.ref.WeakReference

class ScreenManager private constructor() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ScreenManager? = null

        fun getOrCreateInstance(): ScreenManager {
            if (instance == null) {
                instance = ScreenManager()
            }
            return instance as ScreenManager
        }
    }

    private var finished = false
    private var activityRef: WeakReference<Activity?>? = null

    fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
        Log.d("ScreenManager", "mIsFinished... $finished")
        if (finished) {
            finishActivity()
            return
        }
    }

    private fun finishActivity() {
        // The only caller sets activityRef first, so !! holds here. A collected Activity is just
        // logged, and the flag resets either way.
        val activity = activityRef!!.get()
        if (activity != null) {
            activity.finish()
        } else {
            Log.d("ScreenManager", "弱引用内对象为空")
        }
        finished = false
    }
}

// Stand-in for the Umeng page tracking (activity resume/pause counting): nothing is sent
// anywhere; each page start and end is only logged.
package analytics.tracking.pages

import android.content.Context
import android.util.Log

object PageTracker {
    private const val TAG = "PageTracker"

    @JvmStatic
    fun onResume(context: Context) {
        Log.i(TAG, "page start: ${context.javaClass.simpleName}")
    }

    @JvmStatic
    fun onPause(context: Context) {
        Log.i(TAG, "page end: ${context.javaClass.simpleName}")
    }
}

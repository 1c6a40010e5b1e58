package com.sysaren.app.speaker.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import com.sysaren.app.speaker.features.shared.webview.WebViewActivity

object ActivityNavigator {

    /**
     * The back action of a screen: pops the fragment last started on the activity's back stack,
     * or finishes the activity when nothing is stacked.
     */
    fun handleBackPress(activity: FragmentActivity) {
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            ActivityCompat.finishAfterTransition(activity)
        }
    }

    /**
     * Opens target: an http(s) address in WebViewActivity, anything else as an intent action.
     * Nothing happens when no activity handles the action.
     */
    fun navigate(context: Context, target: String) {
        val intent = if (target.startsWith("http://") || target.startsWith("https://")) {
            WebViewActivity.createIntent(context, target, "")
        } else {
            Intent(target)
        }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}

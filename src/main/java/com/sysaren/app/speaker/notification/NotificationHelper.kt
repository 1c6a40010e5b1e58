/*
 * Builds and posts a system notification from an alert's title and body, registering a
 * high-importance channel first on Android O and later. When the alert's target has a URL, tapping
 * the notification opens a web view stacked above the main launcher activity, so pressing back
 * returns into the app. The notification id serves both for posting and as the pending intent's
 * request code, so posting again with the same id replaces that notification and its tap target.
 */
package com.sysaren.app.speaker.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.sysaren.app.speaker.bean.Alert
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.shared.webview.WebViewActivity

class NotificationHelper(private val context: Context) : ContextWrapper(context) {
    // Puts the launcher activity beneath the target so back navigation returns to the app
    private fun createBackStack(
        context: Context,
        intent: Intent
    ): Array<Intent> {
        val mainIntent = Intent.makeRestartActivityTask(
            ComponentName(
                context,
                MainActivity::class.java
            )
        )
        mainIntent.action = Intent.ACTION_MAIN
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        return arrayOf(mainIntent, intent)
    }

    fun showNotification(alert: Alert, target: Alert.Target?, notificationId: Int) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "channel_id", "channel_name",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            // Recreating a channel with an existing id keeps its earlier settings, so repeating
            // this on every call changes nothing after the first.
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notificationBuilder = NotificationCompat.Builder(applicationContext, "channel_id")
        notificationBuilder
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(2131492865)
            .setContentTitle(alert.title)
            .setContentText(alert.body)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        if (target?.url != null) {
            val url = target.url!!
            val title = target.title!!
            val postIntent: Intent = WebViewActivity.createIntent(context, url, title)
            // The activities in the array start in order, which puts the web view above the main
            // activity. FLAG_UPDATE_CURRENT refreshes the extras of any pending intent that
            // already has this request code.
            notificationBuilder.setContentIntent(
                PendingIntent.getActivities(
                    context,
                    notificationId,
                    createBackStack(context, postIntent),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    companion object
}

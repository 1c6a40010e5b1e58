package com.sysaren.app.speaker

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sysaren.app.speaker.features.launcher.LauncherActivity
import com.sysaren.app.speaker.bean.Auth
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.service.SocketService
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * The device's part for the start and the tests: the stand-ins on this machine (once per JVM), the
 * settings pointing the app at them, the bound services' binders, and following started activities.
 */
object Device {
    val standIns: StandIns by lazy {
        StandIns().start().also {
            System.setProperty("speaker.gateway", it.baseUrl)
            System.setProperty("speaker.qrlogin", it.webSocketUrl)
            System.setProperty("speaker.broker", it.brokerUri)
            System.setProperty("speaker.version", it.versionUrl)
        }
    }

    /** The bound services of the running test, kept reachable while their binders are handed out. */
    private val services = mutableListOf<Any>()

    /** Starts the stand-ins, drops the app's singletons of an earlier test and registers the services' binders. */
    fun boot() {
        standIns
        // The device's media player plays every sound file it is handed (the scanner's beep) as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        listOf(UserAccount::class.java).forEach { cls ->
            cls.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        }
        val app = RuntimeEnvironment.getApplication()
        services.clear()
        for (service in listOf(SocketService::class.java, MqttService::class.java)) {
            val intent = Intent(app, service)
            val binder = Robolectric.setupService(service).also { services.add(it) }.onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service), binder)
        }
    }

    /** Signs the seed account in through the app's own calls, as the login screens do, and registers the device. */
    fun signIn(firstOpenDone: Boolean = true) = runBlocking {
        val account = UserAccount.getInstance()
        val request = Auth.Request("password", "YOUR_CLIENT_ID", null, standIns.phone, standIns.password, "k".repeat(32))
        account.setAuth(ApiClient.getTokenAsync(request, "").await())
        val user = ApiClient.parseUserInfoAsync().await()
        user.data = ApiClient.merchantAsync().await().data
        account.setUser(user)
        account.generateIdentifier()
        ApiClient.registerDeviceAsync(com.sysaren.app.speaker.bean.Device(account.identifier)).await()
        if (firstOpenDone) account.markFirstOpenDone()
    }

    /** Lets the main looper and the app's background threads run until [cond] holds, 15 s at most. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(50); Thread.sleep(50)
        }
    }

    /** While [block] runs, [answer] replies to the gateway requests it picks; for the others (null) the stand-in replies. */
    fun <T> answering(answer: (RecordedRequest) -> MockResponse?, block: () -> T): T {
        val gw = standIns.gateway
        gw.server.setDispatcher(object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) ?: gw.dispatch(request) })
        try { return block() } finally { gw.server.setDispatcher(gw) }
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Launches LauncherActivity as the launcher would and follows the screens it opens. */
    fun launch(): Activity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        idle(1100)
        return follow(launcher)
    }

    /** Opens each activity that [from] (and the ones after it) started, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        var current = from
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return current
            val cls = Class.forName(next.component?.className ?: continue) as Class<Activity>
            current = Robolectric.buildActivity(cls, next).setup().get()
            idle(100)
        }
    }

    /** The texts a person sees on [activity]'s screen. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}

package com.sysaren.app.speaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): runs the app in its host, Robolectric, against the stand-ins on this
 * machine, prints which screen shows with its visible texts and saves a screenshot under target/.
 * Not a test: surefire's patterns leave it out; the README runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Device.boot()
        println("Gateway stand-in: ${Device.standIns.baseUrl}  broker stand-in: ${Device.standIns.brokerUri}")
        println("Seed account: phone ${Device.standIns.phone}, password ${Device.standIns.password}")
        val activity = Device.launch()
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.map { it.javaClass.simpleName }
        println("Screen: ${activity.javaClass.simpleName} $fragments")
        println("Visible texts: ${Device.visibleTexts(activity)}")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}

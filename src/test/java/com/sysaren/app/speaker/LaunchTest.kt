/*
 * Checks where a launch ends: on the login screen with no stored sign-in, nowhere when the splash
 * is left early, and on the main screen with its bottom bar after signing in. Device.boot runs
 * before each test; it resets the account singleton and rebinds the services.
 */
package com.sysaren.app.speaker

import android.support.v4.app.FragmentActivity
import com.sysaren.app.speaker.features.login.LoginActivity
import com.sysaren.app.speaker.features.login.LoginFragment
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.shared.views.BottomBar
import com.sysaren.app.speaker.features.launcher.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun boot() = Device.boot()

    @Test
    fun withoutTokenTheLoginScreenShows() {
        val screen = Device.launch()
        assertTrue(screen is LoginActivity)
        val fragments = (screen as FragmentActivity).supportFragmentManager.fragments
        assertTrue(fragments.any { it is LoginFragment && it.isVisible })

        // Recreating the login activity must restore its LoginFragment without adding a second
        // one.
        val recreated = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate().get()
        assertEquals(1, recreated.supportFragmentManager.fragments.count { it is LoginFragment })
    }

    @Test
    fun leavingTheSplashWithinItsDelayOpensNoScreen() {
        // The splash is destroyed first. The looper then runs the same 1100 ms that Device.launch
        // waits, and no activity may have been started by then.
        Robolectric.buildActivity(LauncherActivity::class.java).setup().pause().stop().destroy()
        Device.idle(1100)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun withTokenAndMerchantsTheMainScreenShowsFourTabs() {
        Device.signIn()
        val screen = Device.launch()
        assertTrue(screen is MainActivity)
        // Each BottomBarTab is a direct child of the bar, so childCount is the number of tabs.
        val bar = screen.findViewById<BottomBar>(R.id.bottomBar)
        assertEquals(4, bar.childCount)
    }
}

package com.sysaren.app.speaker

import android.support.v4.app.FragmentActivity
import com.sysaren.app.speaker.features.login.LoginActivity
import com.sysaren.app.speaker.features.login.LoginFragment
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.shared.views.BottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    }

    @Test
    fun withTokenAndMerchantsTheMainScreenShowsFourTabs() {
        Device.signIn()
        val screen = Device.launch()
        assertTrue(screen is MainActivity)
        val bar = screen.findViewById<BottomBar>(R.id.bottomBar)
        assertEquals(4, bar.childCount)
    }
}

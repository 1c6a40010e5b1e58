/*
 * Drives the main screen under Robolectric. Each test signs in, launches MainActivity and finds
 * its single MainFragment, then clicks BottomBar tabs and checks which of that fragment's four
 * child fragments are hidden. The first test also posts UpdateOrderEvent on the default EventBus
 * to check the unread badge on tab 0. The second checks the delayed jump to tab 3 on a first open.
 * The third checks that taps on the about screen's version row change the BaseUrl domain in
 * RetrofitUrlManager. Device.idle runs the queued main-looper work after each click, so fragment
 * transactions have landed before the asserts.
 */
package com.sysaren.app.speaker.main

import android.view.View
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Order
import com.sysaren.app.speaker.event.EventTag
import com.sysaren.app.speaker.event.UpdateOrderEvent
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.main.MainFragment
import com.sysaren.app.speaker.features.main.income.SecondFragment
import com.sysaren.app.speaker.features.main.settings.FourTabFragment
import com.sysaren.app.speaker.features.main.settings.about.AboutFragment
import com.sysaren.app.speaker.features.shared.views.BottomBar
import com.sysaren.app.speaker.network.UserAccount
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Counts EventTag posts on the default EventBus. A test registers it only around the click it
 * measures and unregisters it in finally, so later posts are not counted.
 */
class EventTagCounter {
    var count = 0

    @Subscribe
    fun on(event: EventTag) {
        count++
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun boot() = Device.boot()

    /**
     * Launches the screen through Device.launch. single() fails the test if the activity holds no
     * MainFragment or more than one.
     */
    private fun openMain(): Pair<MainActivity, MainFragment> {
        val main = Device.launch() as MainActivity
        return main to main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
    }

    /**
     * Returns the hidden flags of the main fragment's children in tab order, for example [false,
     * true, true, true] while tab 0 shows. The !! fails the test if a slot holds no fragment.
     */
    private fun hidden(main: MainFragment) = main.fragments.map { it!!.isHidden }

    @Test
    fun tabsSwitchAndNewOrdersBadgeTheBillsTab() {
        Device.signIn()
        val (activity, main) = openMain()
        val bar = activity.findViewById<BottomBar>(R.id.bottomBar)
        // Once signed in, tab 0 shows and the other three tabs are hidden.
        assertEquals(listOf(false, true, true, true), hidden(main))

        bar.getTab(1)!!.performClick()
        Device.idle()
        assertEquals(listOf(true, false, true, true), hidden(main))
        assertTrue(main.fragments[1] is SecondFragment)

        // The same order is posted twice while tab 1 shows, and the badge on tab 0 reaches 2, so
        // each post counts even when the order id repeats.
        val now = System.currentTimeMillis()
        val order = Order("o-badge", 100.0, null, null, null, now, now, "pay")
        EventBus.getDefault().post(UpdateOrderEvent(order))
        EventBus.getDefault().post(UpdateOrderEvent(order))
        assertEquals(2, bar.getTab(0)!!.unreadCount)

        bar.getTab(0)!!.performClick()
        Device.idle()
        assertEquals(listOf(false, true, true, true), hidden(main))
        // Choosing tab 0 clears its badge.
        assertEquals(0, bar.getTab(0)!!.unreadCount)
        // while the bills tab shows, a new order raises no badge
        EventBus.getDefault().post(UpdateOrderEvent(order))
        assertEquals(0, bar.getTab(0)!!.unreadCount)

        val tags = EventTagCounter()
        EventBus.getDefault().register(tags)
        try {
            // Clicking the tab that already shows posts exactly one EventTag, counted by the
            // subscriber registered just above.
            bar.getTab(0)!!.performClick()
            assertEquals(1, tags.count)
        } finally {
            EventBus.getDefault().unregister(tags)
        }
    }

    @Test
    fun onFirstOpenTheSettingsTabIsChosenAfterTwoSecondsOnce() {
        // firstOpenDone = false makes this a first open. The bar starts on tab 0, and the 2100 ms
        // of idle covers the two-second delay before tab 3 is chosen and the first-open flag is
        // cleared.
        Device.signIn(firstOpenDone = false)
        val (activity, main) = openMain()
        val bar = activity.findViewById<BottomBar>(R.id.bottomBar)
        assertEquals(0, bar.currentItemPosition)
        Device.idle(2100)
        assertEquals(3, bar.currentItemPosition)
        assertEquals(listOf(true, true, true, false), hidden(main))
        assertFalse(UserAccount.instance.isFirstOpen)

        // The flag was cleared by the first open, so a second launch stays on tab 0 after the same
        // wait.
        val (again, _) = openMain()
        Device.idle(2100)
        assertEquals(0, again.findViewById<BottomBar>(R.id.bottomBar).currentItemPosition)
    }

    @Test
    fun tenQuickTapsOnAboutsVersionRowSwitchTheGateway() {
        Device.signIn()
        val (activity, main) = openMain()
        // Tab 3 holds FourTabFragment. Its about row adds AboutFragment to the activity's fragment
        // manager.
        activity.findViewById<BottomBar>(R.id.bottomBar).getTab(3)!!.performClick()
        Device.idle()
        (main.fragments[3] as FourTabFragment).view!!.findViewById<View>(R.id.rl_about).performClick()
        Device.idle()
        val about = activity.supportFragmentManager.fragments.filterIsInstance<AboutFragment>().single()
        assertTrue(about.isVisible)

        val urls = RetrofitUrlManager.getInstance()
        val row = about.view!!.findViewById<View>(R.id.rl_app_version)
        // Reads the current BaseUrl domain each time it is called, so it reflects any switch made
        // by the clicks.
        fun domain() = urls.fetchDomain("BaseUrl").toString()
        try {
            // Nine taps leave the domain at Device.standIns.baseUrl. The tenth switches it and
            // shows the new domain in a toast, and the next ten taps switch it again.
            repeat(9) { row.performClick() }
            Device.idle()
            assertEquals(Device.standIns.baseUrl, domain())
            row.performClick()
            Device.idle()
            assertEquals("https://gateway.paysite.example/", domain())
            assertEquals(domain(), ShadowToast.getTextOfLatestToast())
            repeat(10) { row.performClick() }
            Device.idle()
            assertEquals("https://gateway-staging.paysite.example/", domain())
            assertEquals(domain(), ShadowToast.getTextOfLatestToast())
        } finally {
            // RetrofitUrlManager is a singleton, so the BaseUrl domain is put back even when an
            // assert fails, keeping later tests on Device.standIns.baseUrl.
            urls.putDomain("BaseUrl", Device.standIns.baseUrl)
        }
    }
}

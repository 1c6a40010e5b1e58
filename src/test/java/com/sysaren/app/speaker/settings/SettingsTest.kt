/*
 * Robolectric tests of the main screen's fourth tab, the settings tab, each run after Device.boot
 * and Device.signIn against a launched MainActivity whose SocketService bind is answered by a
 * service the test holds. The tests drive the tab through its views and dialogs. They then check
 * the effects in three places: the gateway reached through Device.standIns, the UserAccount
 * singleton, and private fields of that service read by reflection. Tests that change the
 * gateway's brand or version put the old value back in a finally block, so later tests see the
 * seed data.
 */
package com.sysaren.app.speaker.settings

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.Device.waitFor
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Brand
import com.sysaren.app.speaker.features.login.LoginActivity
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.main.MainFragment
import com.sysaren.app.speaker.features.main.settings.FourTabFragment
import com.sysaren.app.speaker.features.main.settings.SettingsDialog
import com.sysaren.app.speaker.features.shared.views.BottomBar
import com.sysaren.app.speaker.features.shared.webview.WebViewFragment
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.service.SocketService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var service: SocketService
    private lateinit var main: MainActivity

    @Before
    fun boot() {
        Device.boot()
        // Our own SocketService bound for its intent (boot's binder is the default for every bind), so the
        // test can read what the activity told it.
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SocketService::class.java)
        service = Robolectric.setupService(SocketService::class.java)
        // This must come before Device.launch below; otherwise a bind the activity makes for this
        // intent gets boot's default binder, and the service fields read later never change.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, SocketService::class.java), service.onBind(intent))
        Device.signIn()
        main = Device.launch() as MainActivity
    }

    /** Opens the settings tab (the fourth of the bottom bar) and returns its fragment. */
    private fun settingsTab(): FourTabFragment {
        main.findViewById<BottomBar>(R.id.bottomBar).getChildAt(3).performClick()
        Device.idle(100)
        val mainFragment = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()
        // Index 3 of MainFragment's fragments is taken as this tab. The cast throws if the tab
        // order changes, and the visibility check fails if the click did not switch tabs.
        return (mainFragment.fragments[3] as FourTabFragment).also { assertTrue(it.isVisible) }
    }

    private fun click(id: Int) {
        main.findViewById<android.view.View>(id).performClick()
        Device.idle(100)
    }

    /**
     * getDeclaredField throws NoSuchFieldException if the named field is renamed in SocketService.
     */
    private fun inService(field: String) =
        SocketService::class.java.getDeclaredField(field).apply { isAccessible = true }.get(service)

    private fun voiceOpenInService() = inService("voiceOpen") as Boolean

    @Test
    fun brandNameIsShownAndItsRowOpensTheDetailPage() {
        settingsTab()
        waitFor("the brand") { main.findViewById<TextView>(R.id.tv_brand_name).text.isNotEmpty() }
        assertEquals("小王餐饮", main.findViewById<TextView>(R.id.tv_brand_name).text.toString())
        click(R.id.rl_brand_info)
        // Adds one level of child fragments, so a WebViewFragment is found at the top level or one
        // level down; deeper ones are missed.
        val fragments = main.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
        assertTrue(fragments.any { it is WebViewFragment })
    }

    @Test
    fun theTabComesUpBeforeASlowBrandAnswerWithItsSavedSwitchesAndANamelessBrandStillOpens() {
        val gateway = Device.standIns.gateway
        // Takes the brand's name away to check that a brand without a name still opens its page.
        val name = gateway.brand.remove("name")
        UserAccount.instance.printSwitch = true
        try {
            val held = CountDownLatch(1)
            // The latch makes sure this thread owns the gateway's monitor before the activity
            // launches. The thread then keeps it for 5000 ms, so any code that synchronizes on the
            // gateway waits that long.
            val slow = thread { synchronized(gateway) { held.countDown(); Thread.sleep(5000) } }
            held.await()
            main = Device.launch() as MainActivity
            val tab = settingsTab()
            assertTrue(slow.isAlive) // up while the gateway has not answered yet
            assertTrue(main.findViewById<Switch>(R.id.switch_print).isChecked)
            // Setting the switch from the saved printSwitch value must log no print-switch-open
            // event under this tag.
            assertTrue(ShadowLog.getLogsForTag("UmengAgent").none { it.msg.startsWith("event print_switch_open") })
            // Reads the tab's private brand field by reflection, so renaming that field breaks
            // this wait.
            waitFor("the brand") { getField<Brand?>(tab, "brand") != null }
            click(R.id.rl_brand_info)
            val fragments = main.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            assertTrue(fragments.any { it is WebViewFragment })
        } finally {
            gateway.brand.add("name", name)
        }
    }

    @Test
    fun voiceSwitchIsStoredAndForwardedToTheService() {
        settingsTab()
        val switch = main.findViewById<Switch>(R.id.switch_voice)
        assertTrue(switch.isChecked)
        // The toggle happens only after the service's mClientMessenger is set, that is, once the
        // activity has reached the service.
        waitFor("the service bound") { inService("mClientMessenger") != null }
        switch.performClick()
        // The switch starts checked, so the first click turns voice off and the second turns it
        // back on. After each click both the service's copy and UserAccount are checked.
        waitFor("voice off in the service") { !voiceOpenInService() }
        assertFalse(UserAccount.instance.isVoiceOpen)
        switch.performClick()
        waitFor("voice on in the service") { voiceOpenInService() }
        assertTrue(UserAccount.instance.isVoiceOpen)
    }

    @Test
    fun printCountIsChosenFromTheZeroToEightPicker() {
        settingsTab()
        click(R.id.rl_print)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // There are nine entries, one per count from 0 to 8, so list position 3 stands for a count
        // of 3, which the account stores as the string "3".
        assertEquals(9, dialog.listView.adapter.count)
        shadowOf(dialog.listView).performItemClick(3)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.idle(100)
        assertEquals("3", UserAccount.instance.printNumber)
    }

    @Test
    fun logoutUnregistersTheDeviceClearsTheAccountAndOpensLogin() {
        val identifier = UserAccount.instance.identifier
        // The device must be registered first, or the absence check after logout would pass with
        // nothing unregistered.
        assertTrue(Device.standIns.gateway.devices.containsKey(identifier))
        settingsTab()
        click(R.id.tv_log_out)
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<SettingsDialog>().single()
        // The confirm button is in the dialog fragment's own view, not the activity's, so it is
        // looked up through dialog.view.
        dialog.view!!.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // The gateway, the account and main's finishing state are checked only once a started
        // activity has been recorded on main.
        waitFor("login opened") { shadowOf(main).peekNextStartedActivity() != null }
        assertFalse(Device.standIns.gateway.devices.containsKey(identifier))
        assertTrue(UserAccount.instance.user == null && UserAccount.instance.accessToken.isNullOrEmpty())
        assertTrue(main.isFinishing)
        assertTrue(Device.follow(main) is LoginActivity)
    }

    @Test
    fun updateCheckToastsNoNewerVersionAndPromptsForANewerOne() {
        settingsTab()
        click(R.id.tv_check_update)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.update_no_newer), ShadowToast.getTextOfLatestToast())

        val gateway = Device.standIns.gateway
        val seed = gateway.version
        // deepCopy leaves seed untouched so the finally block can restore it; only the copy
        // carries version_name 9.0.0.
        gateway.version = seed.deepCopy().apply { addProperty("version_name", "9.0.0") }
        try {
            click(R.id.tv_check_update)
            waitFor("the update prompt") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertTrue(prompt.message.toString().contains("首个版本"))
        } finally {
            gateway.version = seed
        }
    }
}

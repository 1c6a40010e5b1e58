/*
 * Follows payments and pushes from the gateway in Device.standIns through to what the app does
 * with them: forwarding UpdateOrderEvent, joining and playing announcement sounds through
 * SoundPlayer, printing receipts, acknowledging the message and showing a notification. boot binds
 * SocketService and PrinterStandInService through the shadow application, resets the SoundPlayer
 * singleton by reflection, and subscribes the test to EventBus to collect forwarded order ids.
 * start launches MainActivity and waits until the device is targeted and MQTT is subscribed. After
 * that, pay or push inject orders and waitFor polls for their effects. Effects are read from files
 * in filesDir, the shadow SoundPool, ShadowLog tags and the gateway's recorded messages.
 */
package com.sysaren.app.speaker.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.SoundPool
import android.os.IBinder
import com.google.gson.Gson
import com.huawei.hms.support.api.push.PushReceiver
import com.sysaren.app.speaker.Device
import com.sysaren.app.speaker.Device.waitFor
import com.sysaren.app.speaker.bean.Payment
import com.sysaren.app.speaker.bean.SoundBean
import com.sysaren.app.speaker.event.SwitchVoiceOpen
import com.sysaren.app.speaker.event.ToggleEvent
import com.sysaren.app.speaker.event.UpdateOrderEvent
import com.sysaren.app.speaker.features.main.MainActivity
import com.sysaren.app.speaker.features.shared.webview.WebViewActivity
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.service.SocketConnection
import com.sysaren.app.speaker.service.SocketService
import com.sysaren.app.speaker.sound.SoundPlayer
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import printer.sdk.aidl.PrinterStandInService
import java.io.File
import java.util.Collections
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val gateway get() = Device.standIns.gateway
    private val me get() = UserAccount.getInstance().identifier
    /**
     * SoundPlayer is a singleton, so every test in the run shares this same instance and its
     * state.
     */
    private val player = SoundPlayer.getInstance()
    @Suppress("UNCHECKED_CAST")
    private val queue get() = field("queue").get(player) as LinkedList<SoundBean>
    /**
     * Holds the ids of orders posted on EventBus. The list is synchronized because posts can
     * arrive on threads other than the test's while the test polls it.
     */
    private val forwarded = Collections.synchronizedList(mutableListOf<String>())
    private var main: ActivityController<MainActivity>? = null
    private var socket: SocketService? = null

    @Subscribe
    fun onUpdateOrder(event: UpdateOrderEvent) { forwarded += event.order.id!! }

    @Before
    fun boot() {
        Device.boot()
        // The service's binder holds it only weakly (its handler's WeakReference): keep this one reachable.
        socket = Robolectric.setupService(SocketService::class.java)
        // Registers both the explicit intent and the returned binder, so the app's own bindService
        // for this intent gets the instance kept in socket.
        bind(Intent(app, SocketService::class.java), socket!!.onBind(Intent(app, SocketService::class.java)))
        val printer = Intent(PrinterStandInService.ACTION_BIND).setClass(app, PrinterStandInService::class.java)
        // The printer service is bound through its ACTION_BIND action together with an explicit
        // class.
        bind(printer, Robolectric.setupService(PrinterStandInService::class.java).onBind(printer))
        // The player is a singleton that outlives a test: each test starts with it idle.
        field("isPlaying").setBoolean(player, false)
        queue.clear()
        EventBus.getDefault().register(this)
    }

    @After
    fun end() {
        EventBus.getDefault().unregister(this)
        // Only tests that called start have a controller to take down. The null-safe calls skip
        // the rest.
        main?.pause()?.stop()?.destroy()
    }

    /**
     * Tells the shadow application which binder to hand out when the app binds this intent.
     */
    private fun bind(intent: Intent, binder: IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)

    private fun field(name: String) = SoundPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }


    /** MainActivity of the signed-in account, its device targeted by the bills tab and subscribed over MQTT. */
    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for three signals: the gateway sees this account's device with a target type, a
        // current merchant is set, and SocketService has logged its MQTT subscription.
        waitFor("device targeted and subscribed") {
            gateway.devices[me]?.targetType != null && !UserAccount.getInstance().currentMerchant.isNullOrEmpty() &&
                ShadowLog.getLogsForTag("SocketService").any { it.msg == "mqtt subscribe success" }
        }
    }

    /** Earlier tests' devices stay registered and connected: only [ids] stay targeted. */
    private fun onlyTargeted(vararg ids: String) = synchronized(gateway) {
        // Clearing targetType unhooks the other devices, so a payment reaches only the listed
        // ones.
        gateway.devices.values.filter { it.id !in ids }.forEach { it.targetType = null }
    }

    /** A customer pays at the stand-in where [device] is targeted: POST v1/payments, then GET once. */
    private fun pay(cents: Int, device: String): Payment.PaymentDetail = runBlocking {
        val d = gateway.devices[device]!!
        // The merchant is either the device's target itself or the owner of the checkstand it
        // targets. The checkstand id is passed only when the target type is checkstand.
        val m = gateway.merchants.first { it.id == d.targetId || it.checkstands.any { c -> c.id == d.targetId } }
        val request = Payment.Request(m.id, d.targetId.takeIf { d.targetType == "checkstand" }, cents, "134567890123456789", System.currentTimeMillis())
        // The POST returns the new payment's id and the GET reads its detail. Both are awaited
        // inside runBlocking, so pay returns only after the gateway has answered.
        ApiClient.getPaymentAsync(ApiClient.paymentAsync(request, "").await().data!!.id).await().data!!
    }

    /** The joined file [name] appears in filesDir, its words are [words] long and SoundPool plays it. */
    private fun announced(name: String, words: Int) {
        val file = File(app.filesDir, name)
        waitFor("joined $name") { file.exists() }
        // The joined file must be exactly words times the size of yuan.mp3. For example, pay12.5
        // has 6 words, so its length is six such sizes.
        assertEquals(words * app.assets.open("yuan.mp3").readBytes().size.toLong(), file.length())
        val pool = SoundPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(null) as SoundPool
        // Reports the joined file as loaded to the shadow pool, which is when the player plays it.
        shadowOf(pool).notifyPathLoaded(file.path, true)
        assertTrue(shadowOf(pool).wasPathPlayed(file.path))
        Device.idle()
    }

    private fun push(type: String, id: String, cents: Int, minutesAgo: Long = 0, trade: String = "pay.weixin.micropay",
                     tags: List<String> = emptyList(), sound: String = "sounds.default_pay") {
        // created_at is in seconds and is moved back by minutesAgo, so a test can push orders made
        // several minutes earlier.
        val order = mapOf("id" to id, "order_no" to "no_$id", "trade_type" to trade, "amount" to cents, "tags" to tags,
            "created_at" to System.currentTimeMillis() / 1000 - minutesAgo * 60, "merchant" to mapOf("name" to "m"))
        val alert = mapOf("title" to "t", "body" to "b", "sound" to sound)
        // Publishes the order as JSON with its type, data and alert on this device's topic.
        Device.standIns.broker.publish("/devices/$me", Gson().toJson(mapOf("type" to type, "data" to order, "alert" to alert)))
    }

    /**
     * Counts the PrinterService log lines that name the order number, which is the number of
     * receipts printed.
     */
    private fun receipts(orderNo: String) = ShadowLog.getLogsForTag("PrinterService").count { it.msg.contains(orderNo) }

    /**
     * Counts the SoundPlayer log lines for this exact amount text, for example amount: 1.01.
     */
    private fun spoken(amount: String) = ShadowLog.getLogsForTag("SoundPlayer").count { it.msg == "amount: $amount" }

    @Test
    fun paymentAtTheStandInIsAnnouncedForwardedAcknowledgedAndNotified() {
        Device.signIn()
        start()
        onlyTargeted(me)
        // 1250 cents is 12.5, so the joined file is named pay12.5.
        val paid = pay(1250, me)
        waitFor("forwarded order") { paid.id in forwarded }
        announced("pay12.5", 6) // pay, shi, 2, dian, 5, yuan
        // The app reports the message back to the gateway. The gateway records it by payment id,
        // together with the channel that delivered it.
        waitFor("message feedback") { gateway.messages[paid.id] != null }
        assertEquals("mqtt", gateway.messages[paid.id]!!.get("channel").asString)
        val manager = app.getSystemService(NotificationManager::class.java)
        // The payment notification is found by its title. Its small icon is checked, and so is the
        // WebViewActivity target of its content intent.
        val shown = shadowOf(manager).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "收款到账" }
        assertEquals(0x7f0c0001, shown.smallIcon.resId)
        assertEquals(WebViewActivity::class.java.name, shadowOf(shown.contentIntent).savedIntents.last().component!!.className)
    }

    @Test
    fun receiptIsPrintedWhileThePrintSwitchIsOnAndNotAfterItGoesOff() {
        Device.signIn()
        // Printing is on with two copies, so the first payment must log its order number twice.
        UserAccount.getInstance().printSwitch = true
        UserAccount.getInstance().printNumber = "2"
        start()
        onlyTargeted(me)
        val first = pay(1300, me)
        waitFor("two receipts") { receipts(first.order_no) == 2 }
        // ToggleEvent(false) turns printSwitch off at once. The second payment is still forwarded,
        // and half a second later no receipt names it.
        EventBus.getDefault().post(ToggleEvent(false))
        assertFalse(UserAccount.getInstance().printSwitch)
        val second = pay(1400, me)
        waitFor("forwarded order") { second.id in forwarded }
        Thread.sleep(500)
        assertEquals(0, receipts(second.order_no))
    }

    @Test
    fun huaweiPushMessageReachesTheService() {
        Device.signIn()
        start()
        val token = "tok" + System.nanoTime()
        // A token broadcast to the Huawei push receiver registers a device named huawei_android_
        // followed by the token. The nanoTime suffix keeps the token new on each run.
        app.sendBroadcast(Intent(PushReceiver.ACTION_TOKEN).putExtra(PushReceiver.EXTRA_TOKEN, token))
        val hw = "huawei_android_$token"
        waitFor("huawei device targeted") { gateway.devices[hw]?.targetType != null }
        onlyTargeted(hw)
        val paid = pay(1450, hw)
        // The payload the gateway published on that device's topic is sent again as the push
        // message broadcast, so this order reaches the service through PushReceiver.
        val payload = gateway.published.last { it.first == "/devices/$hw" }.second
        app.sendBroadcast(Intent(PushReceiver.ACTION_MESSAGE).putExtra(PushReceiver.EXTRA_MESSAGE, payload.toByteArray()))
        waitFor("forwarded order and feedback") { paid.id in forwarded && gateway.messages[paid.id] != null }
        announced("pay14.5", 6)
    }

    @Test
    fun amountsBecomeWordsWithWanYiiAndZeros() {
        // Each case pairs an amount and a sound key with the expected words. In 10050, for
        // example, the zeros inside a group are read once and a trailing zero is dropped, giving 1
        // wan 0 5 shi yuan. The file name is the first word plus the amount, as in pay12.5.
        val cases = listOf(
            "12.5" to "default_pay" to "pay shi 2 dian 5 yuan",
            "10050" to "deposit_increase" to "deposit_increase 1 wan 0 5 shi yuan",
            "123456789.05" to "deposit_reduce" to "deposit_reduce 1 yii 2 qian 3 bai 4 shi 5 wan 6 qian 7 bai 8 shi 9 dian 0 5 yuan",
            "10005.50" to "default_pay" to "pay 1 wan 0 5 dian 5 yuan",
            "110000.00" to "default_pay" to "pay shi 1 wan yuan",
            "20.0" to "default_pay" to "pay 2 shi yuan",
            "0.05" to "default_pay" to "pay 0 dian 0 5 yuan",
            "100000000" to "default_pay" to "pay 1 yii yuan",
            "300001050" to "default_pay" to "pay 3 yii 0 1 qian 0 5 shi yuan")
        for ((input, words) in cases) {
            player.playPayment(input.first, input.second)
            // The amount is the message argument, so a failure names the case that broke.
            assertEquals(input.first, words, queue.last.sounds.joinToString(" "))
            assertEquals(words.substringBefore(" ") + input.first, queue.last.fileName)
        }
        // Amounts with a leading zero, an empty string, or no integer part add nothing to the
        // queue.
        for (invalid in listOf("012", "", ".5")) player.playPayment(invalid, "default_pay")
        assertEquals(cases.size, queue.size)
        // Cleared so that no sound queued by this test plays during a later one.
        queue.clear()
    }

    @Test
    fun soundsThatCannotBeJoinedOrLoadedAreSkippedAndLaterOnesPlay() {
        // An unknown key is never joined, and remind_user is joined but its load then fails.
        // micro_pay_failure, queued after both, must still be joined and played.
        player.playSound("no_such_sound")
        player.playSound("remind_user")
        player.playSound("micro_pay_failure")
        Device.idle()
        assertFalse(File(app.filesDir, "no_such_sound").exists())
        val remind = File(app.filesDir, "remind_user")
        waitFor("joined remind_user") { remind.exists() }
        val pool = SoundPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(null) as SoundPool
        shadowOf(pool).notifyPathLoaded(remind.path, false)
        announced("micro_pay_failure", 1)
    }

    @Test
    fun serviceRestartedWithoutAClientConnectsAndAScreenClosedBeforeBindingUnbinds() {
        Device.signIn()
        // A sticky restart: the system starts the service again with a null intent, before any screen binds.
        Robolectric.setupService(SocketService::class.java).onStartCommand(null, 0, 1)
        waitFor("subscribed") { ShadowLog.getLogsForTag("SocketService").any { it.msg == "mqtt subscribe success" } }
        // A MainActivity that is destroyed right after create must leave no SocketConnection
        // bound.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
        Device.idle(100)
        assertTrue(shadowOf(app).boundServiceConnections.none { it is SocketConnection })
    }

    @Test
    fun staleAndSeenOrdersAreNotAnnouncedAgainAndVoiceOffSilences() {
        Device.signIn()
        start()
        // The nanoTime suffix keeps these order ids unique across tests.
        val n = System.nanoTime().toString()
        // Order a at 5 minutes old is forwarded and spoken, its repeat is dropped as already seen,
        // b at 7 minutes old is dropped as stale, and c plays. That gives forwarded ids [a, c] and
        // spoken counts 1, 0, 0, 1.
        push("payment.succeeded", "a$n", 101, minutesAgo = 5)
        push("payment.succeeded", "a$n", 102)
        push("payment.succeeded", "b$n", 103, minutesAgo = 7)
        push("payment.succeeded", "c$n", 104)
        waitFor("last order") { "c$n" in forwarded }
        assertEquals(listOf("a$n", "c$n"), forwarded.filter { it.endsWith(n) })
        assertEquals(listOf(1, 0, 0, 1), listOf("1.01", "1.02", "1.03", "1.04").map { spoken(it) })
        // With voice switched off, the order is still forwarded but its amount is not spoken.
        EventBus.getDefault().post(SwitchVoiceOpen(false))
        push("payment.succeeded", "d$n", 105)
        waitFor("order with voice off") { "d$n" in forwarded }
        assertEquals(0, spoken("1.05"))
    }

    @Test
    fun soundKeyIsChosenByTradeTypeThenTagAndOtherTypesPlayTheirSound() {
        Device.signIn()
        start()
        val n = System.nanoTime().toString()
        // The deposit.charge tag picks deposit_increase for 1005000 cents. Trade type
        // pay.deposit.refund wins over the same tag and picks deposit_reduce. The
        // merchant.reminder message plays its alert sound, remind_user.
        push("payment.succeeded", "a$n", 1005000, tags = listOf("deposit.charge"))
        push("payment.succeeded", "b$n", 500, trade = "pay.deposit.refund", tags = listOf("deposit.charge"))
        push("merchant.reminder", "c$n", 0, sound = "sounds.remind_user")
        // The word counts include the sound key's own clip: 7 for 10050.0 (deposit_increase 1 wan
        // 0 5 shi yuan) and 3 for 5.0 (deposit_reduce 5 yuan).
        announced("deposit_increase10050.0", 7)
        announced("deposit_reduce5.0", 3)
        announced("remind_user", 1)
    }
}

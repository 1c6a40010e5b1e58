/*
 * Hosts the root fragment and connects it to a background socket service and an optional printer
 * service. On creation it registers for EventBus events, keeps the screen on, holds a partial wake
 * lock, and starts and binds the socket service with a Messenger that wraps ActivityHandler. It
 * binds the printer only if the saved print switch is on. Subscribed events become numbered
 * Messages sent to the service, and each one is dropped while the connection is unbound.
 * ActivityHandler turns the service's replies into EventBus events and receipt prints, and
 * onDestroy undoes the bindings, the wake lock and the EventBus registration.
 */
package com.sysaren.app.speaker.features.main

import android.annotation.SuppressLint
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.support.v4.content.ContextCompat

import com.huawei.android.hms.agent.HMSAgent
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Alert
import com.sysaren.app.speaker.bean.Order
import com.sysaren.app.speaker.event.MarkerEvent
import com.sysaren.app.speaker.event.MqttStatusEvent
import com.sysaren.app.speaker.event.PlaceholderEvent
import com.sysaren.app.speaker.event.ReservedEvent
import com.sysaren.app.speaker.event.SendOrdMesEvent
import com.sysaren.app.speaker.event.SwitchVoiceOpen
import com.sysaren.app.speaker.event.ToggleEvent
import com.sysaren.app.speaker.event.UpdateOrderEvent
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.service.SocketConnection
import com.sysaren.app.speaker.service.SocketService
import com.sysaren.app.speaker.util.DeviceInfo
import com.sysaren.app.speaker.util.EventTracker
import com.sysaren.app.speaker.util.TaskExecutor

import java.lang.ref.WeakReference

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils

import me.yokeyword.fragmentation.SupportActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import printer.sdk.aidl.PrinterCallback
import printer.sdk.aidl.PrinterService
import printer.sdk.aidl.PrinterStandInService

import pub.devrel.easypermissions.EasyPermissions

import com.umeng.analytics.MobclickAgent

class MainActivity : SupportActivity() {

    /**
     * Created in onCreate before startSocketService, which wraps it in a Messenger; because the
     * field is lateinit, reading it any earlier would throw.
     */
    private lateinit var handler: ActivityHandler
    /**
     * Acquired in onCreate with no timeout and released in onDestroy, so the CPU stays awake for
     * as long as this activity exists.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Kept so stopSocketService stops the same service that startSocketService started.
     */
    private var socketIntent: Intent? = null
    private var serviceConnection: SocketConnection? = null

    /**
     * Mirrors the persisted print switch, while bindPrinter decides from printerBound rather than
     * from this field.
     */
    private var printEnabled = false

    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        registerEventBus()

        // Runs only on first open, so later launches leave the volume as the user set it.
        if (UserAccount.instance.isFirstOpen) {
            // Set the music stream to two thirds of its maximum volume
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Integer math divides before it multiplies: a maximum of 15 gives 15 / 3 * 2 = 10,
            // and a maximum of 16 also gives 10. Flags 0 shows no volume UI.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3 * 2, 0
            )
        }

        // After a configuration change or a restore, the fragment manager already holds
        // MainFragment, and loading it again would add a duplicate.
        if (findFragment(MainFragment::class.java) == null) {
            loadRootFragment(R.id.fl_container, MainFragment.newInstance())
        }

        DeviceInfo.keepScreenOn(this)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Socket service start")
        wakeLock!!.acquire()

        // Must come before startSocketService, because the socket connection is built from
        // Messenger(handler).
        handler = ActivityHandler(this)
        startSocketService()
        printEnabled = UserAccount.instance.printSwitch
        // Binds only when the saved switch is on; with false, bindPrinter's guard makes this call
        // a no-op.
        bindPrinter(printEnabled)

        requestPermissions()

        // The manufacturer check ignores case, and devices that do not match skip both the HMS
        // connection and the token request.
        if ("HUAWEI".equals(DeviceUtils.getManufacturer(), ignoreCase = true)) {
            connectHms()
            requestHmsToken()
        }
    }


    override fun onCreateFragmentAnimator(): me.yokeyword.fragmentation.anim.FragmentAnimator {
        return me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onDestroy() {
        // Goes through bindPrinter so unbindService runs only when the printer is bound; unbinding
        // a connection that is not bound throws IllegalArgumentException.
        bindPrinter(false)
        if (serviceConnection != null) {
            serviceConnection!!.unbind()
        }
        if (wakeLock != null) {
            wakeLock!!.release()
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onSwitchVoiceOpen(switchVoiceOpen: SwitchVoiceOpen) {
        sendVoiceOpen(switchVoiceOpen.isOpen)
    }

    @Subscribe
    fun onSendMessage(message: SendOrdMesEvent) {
        LogUtils.d("EVENT", "MainActivity onUpdateOrder")
        sendUpdateOrder(message.order, message.alert)
    }

    @Subscribe
    fun onPrintEvent(event: ToggleEvent) {
        // Persisting the toggle makes the next onCreate bind the printer in the same state.
        printEnabled = event.enabled
        UserAccount.instance.printSwitch = printEnabled
        bindPrinter(printEnabled)
    }

    @Subscribe
    fun onMicroPayFailedEvent(event: MarkerEvent) {
        sendMicroPayFailedMessage()
    }

    @Subscribe
    fun onRemindUser(event: PlaceholderEvent) {
        sendRemindUserMessage()
    }

    /**
     * Holds the activity weakly because the service can reach this Handler through its Messenger,
     * so it can outlive the activity. Once the reference is cleared, case 3 skips both posting and
     * printing; the other cases never use the activity.
     */
    private class ActivityHandler constructor(activity: MainActivity) : Handler() {
        private val activityRef: WeakReference<MainActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            // Each what code has its own branch, and codes with no branch are ignored.
            when (msg.what) {
                3 -> {
                    val data = msg.data
                    if (data != null) {
                        // A Bundle that arrives by IPC needs a class loader that knows Order, or
                        // unparcelling the custom Parcelable fails.
                        data.classLoader = ActivityHandler::class.java.classLoader
                        val order: Order? = data.getParcelable("key_update_order")
                        if (order != null) {
                            if (activity != null) {
                                LogUtils.d("EVENT", "MainActivity post UpdateOrderEvent")
                                EventBus.getDefault().post(UpdateOrderEvent(order))
                                // Both amount and order_no are read with !!, so an order missing
                                // either one throws here, after UpdateOrderEvent has already been
                                // posted.
                                val fee = (order.amount!! / 100).toString()
                                val mchName = order.merchant?.name + "-" + order.merchant?.subname
                                activity.printReceipt(mchName, order.order_no!!, fee)
                            }
                        }
                    }
                }
                // A connection failure is only tracked; no status reaches the UI.
                8 -> EventTracker.track(
                    "mqtt_connect_failed",
                    true
                )
                10 -> {
                    EventBus.getDefault().post(MqttStatusEvent(true, ""))
                }
                11 -> {
                    // A known phone manager app can kill the connection, so suggest removing it
                    if (DeviceInfo.isAppInstalled(
                            ManagerApplication.appContext,
                            "com.tencent.qqpimsecure"
                        )
                    ) {
                        EventBus.getDefault().post(
                            MqttStatusEvent(
                                false,
                                "\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u4e3a\u4e86\u4fdd\u8bc1\u64ad\u62a5\u7a33\u5b9a\u6027\uff0c\u5efa\u8bae\u5378\u8f7d\u817e\u8baf\u624b\u673a\u7ba1\u5bb6\u5e76\u91cd\u542f\u624b\u673a"
                            )
                        )
                        EventTracker.track("mqtt_connect_lost_from_tencent")
                    } else {
                        // Otherwise a generic disconnected status is posted and no event is
                        // tracked.
                        EventBus.getDefault().post(
                            MqttStatusEvent(
                                false,
                                "\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e"
                            )
                        )
                    }
                }
                9 -> EventTracker.track(
                    "mqtt_service_subscribe_failed",
                    true
                )
                12 -> EventBus.getDefault().post(ReservedEvent())
            }
        }

    }

    /**
     * The disconnect message has to go out before the unbind, because every send helper returns
     * early once the connection is no longer bound.
     */
    fun stopSocketService() {
        sendDisconnectMessage()
        serviceConnection!!.unbind()
        stopService(socketIntent)
    }

    private fun startSocketService() {
        socketIntent = Intent(this, SocketService::class.java)
        // On API 26 and above the service must call startForeground soon after this call; on older
        // versions ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, socketIntent!!)

        // Runs once the binding is up: authentication goes first, then the saved voice setting,
        // because only now is there a service messenger to send them through.
        val connectionCallback = object : SocketConnection.ConnectionCallback {
            override fun onConnected(context: Context) {
                sendAuthMessage()
                sendVoiceOpen(UserAccount.instance.isVoiceOpen)
            }
        }

        // Replies from the service arrive through Messenger(handler) and are handled by
        // ActivityHandler on the thread that created it in onCreate.
        serviceConnection = SocketConnection(this, Messenger(handler))
        serviceConnection!!.bind(connectionCallback)
    }

    private fun sendAuthMessage() {
        // While unbound, each send helper returns silently, so any message sent before the
        // connection is up is lost rather than queued.
        if (!serviceConnection!!.isBound) return

        // The target is null because the message goes out through serviceMessenger, not through a
        // local Handler; arg1 and arg2 are both 0.
        val msg = Message.obtain(null, 5, 0, 0)
        val bundle = Bundle()
        bundle.putString("key_access_token", UserAccount.instance.accessToken)
        bundle.putString("key_identifier", UserAccount.instance.identifier)
        msg.data = bundle
        msg.replyTo = serviceConnection!!.replyMessenger

        try {
            // A RemoteException, for example when the service process has died, is only logged,
            // and the message is dropped.
            serviceConnection!!.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendDisconnectMessage() {
        if (!serviceConnection!!.isBound) return

        val msg = Message.obtain(null, 6, 0, 0)
        msg.replyTo = serviceConnection!!.replyMessenger

        try {
            serviceConnection!!.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendMicroPayFailedMessage() {
        if (!serviceConnection!!.isBound) return

        // This message carries no Bundle, so its what code alone tells the service what to do.
        val msg = Message.obtain(null, 14)
        msg.replyTo = serviceConnection!!.replyMessenger

        try {
            serviceConnection!!.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendRemindUserMessage() {
        if (!serviceConnection!!.isBound) return

        val msg = Message.obtain(null, 13)
        msg.replyTo = serviceConnection!!.replyMessenger

        try {
            serviceConnection!!.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendUpdateOrder(order: Order,alert:Alert) {
        if (!serviceConnection!!.isBound) return

        val msg = Message.obtain(null, 3)
        val bundle = Bundle()
        // Order and alert go under separate keys; ActivityHandler reads key_update_order from
        // replies, the same key used here.
        bundle.putParcelable("key_update_order", order)
        bundle.putParcelable("key_update_alert", alert)
        msg.data = bundle
        msg.replyTo = serviceConnection!!.replyMessenger

        try {
            serviceConnection!!.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendVoiceOpen(open: Boolean) {
        if (!serviceConnection!!.isBound) return

        val msg = Message.obtain(null, 7, 0, 0)
        val bundle = Bundle()
        bundle.putBoolean("key_voice_open", open)
        msg.data = bundle
        msg.replyTo = serviceConnection!!.replyMessenger

        try {
            serviceConnection!!.serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun requestPermissions() {
        // Request code 101 identifies this request in the permission result, and both location
        // permissions are requested together.
        EasyPermissions.requestPermissions(
            this, "\u9700\u8981\u83b7\u53d6\u5b9a\u4f4d\u6743\u9650",
            101, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    private fun requestHmsToken() {
        // The token callback ignores both of its arguments, so nothing here uses the token it
        // returns.
        HMSAgent.Push.getToken { _, _ -> }
    }

    private fun connectHms() {
        HMSAgent.connect(this) { }
    }

    private fun printReceipt(merchantName: String, orderNo: String, amount: String) {
        // Returns at once while the printer service is not connected, so no print task is queued.
        if (printer == null) return

        // The remote printer calls are handed to TaskExecutor rather than run inside
        // handleMessage.
        TaskExecutor.instance.execute {
            try {
                // Prints printNumber copies, so a value of 0 prints nothing. A RemoteException in
                // any copy skips every copy after it.
                for (i in 0 until UserAccount.instance.printNumber!!.toInt()) {
                    printer!!.setAlignment(1, printerConfig)
                    printer!!.printTextWithFont("$merchantName\n", "", 45f, printerConfig)
                    printer!!.printTextWithFont("\u4ea4\u6613\u51ed\u8bc1\n", "", 30f, printerConfig)
                    printer!!.printTextWithFont(
                        "\u65f6\u95f4 " + TimeUtils.millis2String(System.currentTimeMillis()) + "\n",
                        "",
                        23f,
                        printerConfig
                    )
                    printer!!.newLine(printerConfig)

                    printer!!.printText("--------------------------------\n", printerConfig)
                    // Switches the alignment mode from 1 back to 0 before the order number, and
                    // the amount block sets it again.
                    printer!!.setAlignment(0, printerConfig)
                    printer!!.printText("\u8ba2\u5355\u53f7: $orderNo\n", printerConfig)
                    printer!!.newLine(printerConfig)

                    printer!!.printText("--------------------------------\n", printerConfig)
                    printer!!.setAlignment(0, printerConfig)
                    printer!!.printTextWithFont("\u6d88\u8d39\u603b\u989d:  " + amount + "\u5143\n", "", 30f, printerConfig)
                    printer!!.printTextWithFont("\u5b9e\u6536\u91d1\u989d:  " + amount + "\u5143\n", "", 30f, printerConfig)

                    printer!!.lineWrap(6, printerConfig)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }


    private var printer: PrinterService? = null
    private var printerConfig: PrinterCallback? = null
    private var printerBound = false

    /**
     * Fills printer when the binding connects and clears it if the service disconnects;
     * printReceipt checks it for null before printing.
     */
    private val printerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            printer = PrinterService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            printer = null
        }
    }

    /** The print switch binds the printer service while it is on and unbinds it when it goes off. */
    private fun bindPrinter(on: Boolean) {
        // Returns when the requested state already holds, so repeated toggles never bind twice and
        // never unbind a connection that is not bound.
        if (on == printerBound) return
        printerBound = on
        if (on) {
            val intent = Intent(PrinterStandInService.ACTION_BIND).setClass(this, PrinterStandInService::class.java)
            bindService(intent, printerConnection, Context.BIND_AUTO_CREATE)
        } else {
            unbindService(printerConnection)
            // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
            printer = null
        }
    }

    companion object {

        /**
         * Starts MainActivity with an intent that carries no extras and no flags.
         */
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }
}

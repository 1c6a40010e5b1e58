/*
 * Keeps an MQTT connection to a broker, turns pushed messages into notifications, voice prompts
 * and order updates, and relays connection state to one bound client through Messengers. A client
 * binds, gets the binder of messenger and sends code 5 with a token and device id; IncomingHandler
 * stores the reply Messenger and calls connectMqtt. connectComplete then subscribes to the device
 * topic and reports code 10. Payment messages go through processOrder, which forwards an order as
 * code 3 only when it is new and recent, posts feedback on an IO coroutine and plays the amount.
 * mqttClient, mClientMessenger, deviceId, accessToken and voiceOpen are shared between the handler
 * and the MQTT callbacks.
 */
package com.sysaren.app.speaker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Alert
import com.sysaren.app.speaker.bean.MessageState
import com.sysaren.app.speaker.bean.Order
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.notification.NotificationHelper
import com.sysaren.app.speaker.sound.SoundPlayer

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

import org.eclipse.paho.android.service.MqttAndroidClient
import org.json.JSONObject

class SocketService : Service() {

    companion object {
        private const val TAG = "SocketService"
        private const val foregroundNotificationId = 101

        /**
         * Paho reads this in seconds, so at least one packet must pass every 30 seconds or the
         * connection counts as lost.
         */
        private const val KEEP_ALIVE_INTERVAL = 30

        /**
         * QoS 1 is at-least-once delivery, so the same payment can arrive twice; processOrder
         * filters repeats through markMessageSeen.
         */
        private const val QOS = 1
        /**
         * The system property speaker.broker overrides the broker URI; without it the literal
         * default is used.
         */
        private val broker = System.getProperty("speaker.broker", "ssl://push.mqtt-broker.example:3033")
    }

    /**
     * Every client gets this one binder from onBind, so all client Messages end up in
     * IncomingHandler.handleMessage.
     */
    private val messenger: Messenger = Messenger(IncomingHandler(this))
    private var mqttClient: MqttAndroidClient? = null
    /**
     * Starts true and is changed only by code 7; it gates both the alert sound in messageArrived
     * and the payment voice in processOrder.
     */
    private var voiceOpen: Boolean = true

    private val voicePlayer = SoundPlayer.getInstance()

    /**
     * Code 5 sets this before it calls connectMqtt. A sticky restart connects before any client
     * registers, so it is null until then and messages for the client are dropped.
     */
    var mClientMessenger: Messenger? = null
    /**
     * Set by code 5. When null or empty, UserAccount's identifier is used for the client id and
     * the topic.
     */
    var deviceId: String? = null
    var accessToken: String? = null

    /**
     * Must run before connect, because connectComplete in this callback is what subscribes and
     * reports code 10.
     */
    private fun initClient() {
        createClient()
        val callbackListener = object : MqttCallbackExtended {
            override fun deliveryComplete(token: IMqttDeliveryToken) {
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                val content = String(message.payload)
                LogUtils.a(TAG, "messageArrived: $content")
                // optString gives "" for a missing key, so a message without a type takes the else
                // branch, and Gson turns an empty alert string into a null alert.
                val type = JSONObject(content).optString("type")
                val alert = Gson().fromJson<Alert?>(
                    JSONObject(content).optString("alert"), Alert::class.java
                )
                // The alert is shown even when processOrder drops the order as seen or stale; only
                // the order update, feedback and voice depend on that check.
                if (type == "payment.succeeded") {
                    val order =
                        Gson().fromJson(JSONObject(content).optString("data"), Order::class.java)
                    processOrder(order, alert)
                    if (alert == null) return
                    showAlert(alert, alert.target)
                } else {
                    // A notification needs a title or a body. The sound name is the part after the
                    // last dot, so "x.remind_user" plays "remind_user" and a name without a dot is
                    // used whole.
                    if (alert != null && (!alert.title.isNullOrEmpty() || !alert.body.isNullOrEmpty())) {
                        showAlert(alert, alert.target)
                    }
                    if (voiceOpen && !alert?.sound.isNullOrEmpty())
                        voicePlayer.playSound(alert?.sound?.split(".")?.last()!!)
                }
            }

            // Automatic reconnect is off (buildConnectOptions), so this callback does not
            // reconnect; it only reports code 11 to the client.
            override fun connectionLost(cause: Throwable?) {
                Log.i(TAG, "connectionLost")
                sendConnectionLost()
            }

            // Runs after every successful connect. With a clean session the broker keeps no
            // subscriptions, so the topic must be subscribed again each time.
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                if (reconnect) {
                    Log.i(TAG, "connectComplete reconnect")
                } else {
                    Log.i(TAG, "connectComplete first")
                }
                subscribeTopic()
                sendConnected()
            }
        }
        mqttClient!!.setCallback(callbackListener)
    }

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // The broker connection, the client's receiver and its binding to MqttService would
        // otherwise outlive this service.
        disconnectMqtt()
        mqttClient?.unregisterResources()
        super.onDestroy()
    }

    /**
     * A non-null intent is an explicit start and only goes foreground; connecting waits for code
     * 5. A null intent is a sticky restart, which connects at once with fields that are still
     * null, so the UserAccount fallbacks apply.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            startForegroundService()
        } else {
            connectMqtt()
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.i(TAG, "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
    }


    /**
     * 内部方法
     */

    /**
     * 发送订单更新数据
     */
    private fun sendOrderUpdate(order: Order) {
        // Code 3 carries the order as a Parcelable; the log shows created_at as HH:mm:ss.
        val message = Message.obtain(null, 3)
        val bundle = Bundle()
        bundle.putParcelable("key_update_order", order)
        Log.i(TAG, "create time: ${
            TimeUtils.millis2String(
                order.created_at,
                SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            )
        }")
        message.data = bundle
        try {
            mClientMessenger?.send(message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Codes 10, 9, 11 and 8 below carry no data. With no registered client, the null-safe send
     * drops them silently.
     */
    private fun sendConnected() {
        val message = Message.obtain(null, 10)
        try {
            mClientMessenger?.send(message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendSubscribeFailed() {
        val message = Message.obtain(null, 9)
        try {
            mClientMessenger?.send(message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendConnectionLost() {
        val message = Message.obtain(null, 11)
        try {
            mClientMessenger?.send(message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendStateRequest() {
        // Sent from connect onFailure so the client can react to a failed connect.
        val message = Message.obtain(null, 8)
        try {
            mClientMessenger?.send(message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * 启动mqtt连接
     */
    private fun connectMqtt() {
        // The client is built lazily and reused, so deviceId only affects the client id when no
        // client exists yet.
        if (mqttClient == null) {
            initClient()
        }
        if (mqttClient!!.isConnected) {
            return
        }
        // A connect MqttException is swallowed and sends nothing; only an asynchronous failure
        // reaches onFailure and sends code 8.
        try {
            val options = buildConnectOptions()
            mqttClient!!.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Log.i(TAG, "mqtt connect success")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    sendStateRequest()
                }

            })
        } catch (e: MqttException) {
        }
    }

    /**
     * The user name is fixed to "jwt" and the password is the token. A token from code 5 wins over
     * UserAccount's accessToken, and with neither no password is set.
     */
    private fun buildConnectOptions(): MqttConnectOptions {
        val options = MqttConnectOptions()
        options.keepAliveInterval = KEEP_ALIVE_INTERVAL
        // A clean session keeps no state on the broker across connects, which is why
        // connectComplete resubscribes.
        options.isCleanSession = true
        options.isAutomaticReconnect = false
        options.userName = "jwt"

        val jwt = if (accessToken.isNullOrEmpty()) {
            UserAccount.instance.accessToken
        } else {
            accessToken
        }

        if (!jwt.isNullOrEmpty()) {
            options.password = jwt.toCharArray()
        }
        Log.i(TAG, "password: <hidden>")
        return options
    }

    /**
     * Nothing happens unless connected. Only a successful disconnect clears mqttClient, so the
     * next connectMqtt builds a fresh client with the current deviceId; after a failure the old
     * client stays.
     */
    private fun disconnectMqtt() {
        if (mqttClient == null) {
            return
        }
        if (!mqttClient!!.isConnected) {
            return
        }
        try {
            mqttClient!!.disconnect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    mqttClient?.unregisterResources()
                    mqttClient = null
                    Log.i(TAG, "mqtt disconnect success")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                }

            })
        } catch (e: MqttException) {
            Log.e(TAG, "Failed to disconnect mqtt server")
        }

    }


    private fun createClient() {
        Log.i(TAG, "clientID: ${UserAccount.instance.identifier}")
        // Uses the same fallback as subscribeTopic, so the client id and the topic name the same
        // device.
        val clientId = if (deviceId.isNullOrEmpty()) {
            UserAccount.instance.identifier
        } else {
            deviceId
        }
        mqttClient = MqttAndroidClient(this, broker, clientId)
    }

    private fun subscribeTopic() {
        try {
            // For a deviceId of "abc" the topic is "/devices/abc".
            val topic = String.format(
                "/devices/%s",
                if (deviceId.isNullOrEmpty()) UserAccount.instance.identifier else deviceId
            )
            mqttClient!!.subscribe(topic, QOS, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Log.i(TAG, "mqtt subscribe success")
                }

                // Sends code 9 on every failure and retries only while still connected; after a
                // lost connection, connectComplete subscribes again once the client reconnects.
                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    sendSubscribeFailed()
                    if (mqttClient?.isConnected == true) subscribeTopic()
                }

            })
        } catch (e: Exception) {
        }

    }

    /**
     * The WeakReference keeps this Handler from holding the service alive; after the service is
     * collected, every code is ignored.
     */
    private class IncomingHandler(service: SocketService) : Handler() {

        private val serviceRef = WeakReference<SocketService>(service)

        override fun handleMessage(msg: Message) {
            //获取弱引用的service
            val service = serviceRef.get()
            when (msg.what) {
                // The bundle strings may be null, which sends createClient, subscribeTopic and
                // buildConnectOptions to the UserAccount values.
                5 -> {
                    // 注册client的messager
                    if (service != null) {
                        service.mClientMessenger = msg.replyTo
                        val bundle = msg.data
                        service.accessToken = bundle.getString("key_access_token")
                        service.deviceId = bundle.getString("key_identifier")
                        service.connectMqtt()
                    }
                }

                3 -> {
                    // 更新订单
                    Log.i(TAG, "MSG_UPDATE_ORDER : ")
                    val bundle = msg.data
                    if (bundle != null) {
                        // The class loader must be set before getParcelable so that Order and
                        // Alert can be unmarshalled.
                        bundle.classLoader = IncomingHandler::class.java.classLoader
                        val order = bundle.getParcelable<Order?>("key_update_order")
                        val alert = bundle.getParcelable<Alert?>("key_update_alert")
                        service?.processOrder(order, alert)
                    }
                }

                // Only disconnects; mClientMessenger is kept, so later sends still reach the old
                // client.
                6 -> {
                    // 注销client的messager
                    service?.disconnectMqtt()
                }

                7 -> {
                    // 语音开关变更
                    val bundle = msg.data
                    if (bundle != null) {
                        service?.voiceOpen = bundle.getBoolean("key_voice_open")
                    }
                }

                13 -> {
                    service?.voicePlayer?.playSound("remind_user")
                }

                14 -> {
                    service?.voicePlayer?.playSound("micro_pay_failure")
                }
                else -> {
                    super.handleMessage(msg)
                }
            }
        }
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel(): String {
        val channelID = "channel"
        val channelName = "channel_name"
        // IMPORTANCE_NONE keeps the required foreground notification from alerting the user;
        // creating a channel again with the same id leaves the existing channel in place.
        val importance = NotificationManager.IMPORTANCE_NONE
        val channel = NotificationChannel(channelID, channelName, importance)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationService =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationService.createNotificationChannel(channel)
        return channelID
    }

    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelID = createChannel()
            val notification = NotificationCompat.Builder(applicationContext, channelID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .build()
            startForeground(foregroundNotificationId, notification)
        } else {
            // Before Android O no channel exists, so an empty Notification is enough for
            // startForeground.
            var notification = Notification()
            startForeground(foregroundNotificationId, notification)
        }
    }

    private fun showAlert(
        alert: Alert,
        target: Alert.Target?
    ) {
        val appContext = application as ManagerApplication
        // The application's counter is the notification id and is raised after each use, so every
        // alert gets a new id instead of replacing the previous one.
        val alertId = appContext.getCounter()
        NotificationHelper(appContext.applicationContext).showNotification(alert, target, alertId)
        appContext.setCounter(alertId + 1)
    }

    private fun processOrder(order: Order?, alert: Alert?) {
        if (order == null) return
        print("order:${order}")
        val appContext = application as ManagerApplication
        // Because && short-circuits, an empty id skips markMessageSeen, and an order is marked
        // seen even when it later fails the age check.
        val messageSeen = !order.id.isNullOrEmpty() && appContext.markMessageSeen(order.id!!)
        // The span is counted in whole minutes of 60000 ms, so an order 6 min 59 s old gives 6 and
        // passes, while 7 minutes gives 7 and is dropped.
        val withinSixMinutes = TimeUtils.getTimeSpanByNow(order.created_at, 60000) <= 6
        if (messageSeen && withinSixMinutes) {
            sendOrderUpdate(order)
            sendMessageFeedback(order.id!!, MessageState(true, "mqtt"))
            // The update and the feedback do not depend on the alert; only the voice needs a
            // non-null alert with a sound.
            if (alert == null) return
            val value = (order.amount!! / 100).toString()
            if (voiceOpen && !alert.sound.isNullOrEmpty()) {
                voicePlayer.playPayment(value, resolveSoundKey(order))
            }
        }
    }

    /**
     * trade_type is checked first, so an order whose trade_type contains "pay.deposit" gets
     * deposit_reduce even when its tags hold "deposit.charge".
     */
    private fun resolveSoundKey(order: Order): String {
        if (order.trade_type!!.contains("pay.deposit")) {
            return "deposit_reduce"
        } else if (order.tags?.isNotEmpty() == true && order.tags?.contains("deposit.charge") == true) {
            return "deposit_increase"
        } else {
            return "default_pay"
        }
    }

    /**
     * Runs in GlobalScope on the IO dispatcher, so the call is not cancelled when the service is
     * destroyed; any failure is only printed.
     */
    private fun sendMessageFeedback(id: String, state: MessageState): Job = GlobalScope.launch(
        Dispatchers.IO
    ) {
        try {
            ApiClient.messageFeedbackAsync(id, state).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startForegroundService() {
        startForegroundNotification()
    }

}
